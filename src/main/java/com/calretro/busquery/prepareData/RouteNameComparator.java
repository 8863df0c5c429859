/*
 * Raw Comparator that orders route keys by String.compareTo; a non-string element throws
 * ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class RouteNameComparator implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2) {
		return compareNames((String) obj1,
				(String) obj2);
	}
	public int compareNames(String name1, String name2) {
		return name1.compareTo(name2);
	}
}
