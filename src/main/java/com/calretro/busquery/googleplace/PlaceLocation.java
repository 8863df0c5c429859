package com.calretro.busquery.googleplace;

// name and position of a place, from Google Place Details
public class PlaceLocation {
	public String placeId;
	public String name;
	public double lat;
	public double log;

	public PlaceLocation(String placeId, String name, double lat, double log) {
		this.placeId = placeId;
		this.name = name;
		this.lat = lat;
		this.log = log;
	}
}
