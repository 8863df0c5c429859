package com.calretro.busquery.googleplace;

import java.util.Comparator;

// nearest city first
class NearestCityComparator implements Comparator {
	final NearbyAPI owner;

	NearestCityComparator(NearbyAPI owner) {
		this.owner = owner;
	}

	public int compare(Object o1, Object o2) {
		return Double.compare(((CityDistance)o1).distance, ((CityDistance)o2).distance);
	}
}
