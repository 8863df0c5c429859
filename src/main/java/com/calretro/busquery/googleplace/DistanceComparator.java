package com.calretro.busquery.googleplace;

import com.calretro.busquery.util.GPSDistance;

import java.util.Comparator;

// NearbyInfo nearest to (lat, lng) first
class DistanceComparator implements Comparator {
	double lat;
	double lng;

	DistanceComparator(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public int compare(Object o1, Object o2) {
		NearbyInfo n1 = (NearbyInfo)o1;
		NearbyInfo n2 = (NearbyInfo)o2;
		return Double.compare(GPSDistance.GetDistance(lat, lng, n1.lat, n1.log), GPSDistance.GetDistance(lat, lng, n2.lat, n2.log));
	}
}
