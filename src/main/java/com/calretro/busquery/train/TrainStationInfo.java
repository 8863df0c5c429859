package com.calretro.busquery.train;

import java.util.ArrayList;

// a rail station or airport: names, id, position and its Facility list
public class TrainStationInfo
{
	public String nameZh;
	public String nameEn;
	public String stationId;
	public double lat;
	public double lon;
	public ArrayList facility;
	public String countryCode = "";

	public TrainStationInfo(String nameZh, String nameEn, String stationId, double lat, double lon, ArrayList facilityList)
	{
		this.nameZh = nameZh;
		this.nameEn = nameEn;
		this.stationId = stationId;
		this.lat = lat;
		this.lon = lon;
		this.facility = facilityList;
	}
}
