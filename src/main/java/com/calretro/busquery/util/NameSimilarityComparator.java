package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopLocation;

import java.util.Comparator;

// most similar name first: matchStopName keeps the stop locations in distance (the similarity score)
class NameSimilarityComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		return Double.compare(((StopLocation)o2).distance, ((StopLocation)o1).distance);
	}
}
