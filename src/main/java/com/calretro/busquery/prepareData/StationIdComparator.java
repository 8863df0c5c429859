/*
 * Raw Comparator that orders station ids by String.compareTo, so "X-10" precedes "X-9".
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StationIdComparator implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2) {
		return compareIds((String) obj1,
				(String) obj2);
	}
	public int compareIds(String id1, String id2) {
		return id1.compareTo(id2);
	}
}
