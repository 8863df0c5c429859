package com.calretro.busquery.prepareData;

/**
 * Holds a stop's name, address and coordinates as strings, tied to an owning fetcher.
 */
public class StopRecord {
	String stopName;
	String address;
	String latitude;
	String longitude;

	public StopRecord(BusDataFetcher ownerInstance)
	{
		owner = ownerInstance;
	}

	final BusDataFetcher owner;


}
