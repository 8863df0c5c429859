package com.calretro.busquery.dbinfo;

// one line of the DB file stoplocation: a physical stop that routes share
public class StopLocation {
	public String locationId;
	public String name;
	public String nameEng;
	public String nameSrc;
	public String bearing; // the suffix after "@" of the English name
	public double lat;
	public double lon;
	public double distance; // scratch: metres from a point, or a name-similarity score

	public StopLocation(String locationId, String name, String nameEng, String nameSrc, double lat, double lon, String bearing) {
		this.locationId = locationId;
		this.name = name;
		this.nameEng = nameEng;
		this.nameSrc = nameSrc;
		this.lat = lat;
		this.lon = lon;
		this.bearing = bearing;
	}
}
