/*
 * Orders raw objects by casting both to String and applying String.compareTo, ascending; the
 * GtfsCityFetcher kept in outer is only stored.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class NameComparator2 implements Comparator {
	final GtfsCityFetcher outer;

	NameComparator2(GtfsCityFetcher of) {
		super(); outer=of; }
	public int compareStrings(String key1, String key2) {
		return key1.compareTo(key2);
	}
	@Override
	public int compare(Object a, Object b) {
		return compareStrings((String)a,(String)b);
	}
}
