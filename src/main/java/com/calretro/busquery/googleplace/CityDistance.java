package com.calretro.busquery.googleplace;

// a city centre and its distance in metres from the query point
class CityDistance {
	final NearbyAPI owner;
	String cityName;
	double distance;

	CityDistance(NearbyAPI owner, String cityName, double distance) {
		this.owner = owner;
		this.cityName = cityName;
		this.distance = distance;
	}
}
