/*
 * Orders raw list elements as Strings using String.compareTo, which compares UTF-16 code units, so
 * "10" sorts before "9"; a non-String element throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
class CityComparator implements Comparator {
	final HongKongBusDataBuilder owner;

	CityComparator(HongKongBusDataBuilder ownerInstance) {
		owner = ownerInstance;
	}

	public int compareStrings(String x, String y) {
		return x.compareTo(y);
	}

	public int compare(Object first, Object second) {
		return compareStrings((String) first, (String) second);
	}
}
