/*
 * Orders stop-location ids with String.compareTo; as a raw Comparator it casts both arguments to
 * String, so other types throw.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StopLocationIdComparator2 implements Comparator{
	public int compareValues(String location1, String location2){
		return location1.compareTo(location2);
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareValues((String)o1, (String)o2);
	}

}
