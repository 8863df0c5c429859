package com.calretro.busquery.util;

// a latitude/longitude pair: path points, city centres, cluster centroids
public class LocationInfo {
	public double latitude;
	public double longitude;

	public LocationInfo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String toString() {
		return latitude + "," + longitude;
	}
}
