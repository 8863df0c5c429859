package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopDistance;

import java.util.Comparator;

// nearest stop first
class StopDistanceComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		return Double.compare(((StopDistance)o1).distance, ((StopDistance)o2).distance);
	}
}
