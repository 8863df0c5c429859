package com.calretro.busquery.prepareData;

public class PendingRecord {
	String name;
	String address;
	String phone;
	String website;
	final PlaceDetailDownloader owner;

	public PendingRecord(PlaceDetailDownloader owner) {
		this.owner = owner;
	}
}
