package com.calretro.busquery.util;

import java.util.ArrayList;

public class GPSDistance {
	private static final double EARTH_RADIUS = 6371000; // metres

	// great-circle distance in metres (haversine)
	public static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// centre of a list of LocationInfo: mean of the points as vectors on the sphere
	public static LocationInfo GetCentralGeoCoordinate(ArrayList geoCoordinates) {
		if(geoCoordinates.size() == 1)
			return (LocationInfo)geoCoordinates.get(0);
		double x = 0;
		double y = 0;
		double z = 0;
		for(int i=0;i<geoCoordinates.size();i++) {
			LocationInfo geoCoordinate = (LocationInfo)geoCoordinates.get(i);
			double latitude = Math.toRadians(geoCoordinate.latitude);
			double longitude = Math.toRadians(geoCoordinate.longitude);
			x += Math.cos(latitude) * Math.cos(longitude);
			y += Math.cos(latitude) * Math.sin(longitude);
			z += Math.sin(latitude);
		}
		int total = geoCoordinates.size();
		x = x / total;
		y = y / total;
		z = z / total;
		double centralLongitude = Math.atan2(y, x);
		double centralSquareRoot = Math.sqrt(x * x + y * y);
		double centralLatitude = Math.atan2(z, centralSquareRoot);
		return new LocationInfo(Math.toDegrees(centralLatitude), Math.toDegrees(centralLongitude));
	}
}
