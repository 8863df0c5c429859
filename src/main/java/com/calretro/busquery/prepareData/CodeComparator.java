/*
 * Sorts raw objects by casting each to String and applying String.compareTo, ascending; the
 * GtfsCityFetcher reference is only stored.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class CodeComparator implements Comparator {
	final GtfsCityFetcher outer;

	CodeComparator(GtfsCityFetcher of) {
		super(); outer=of; }
	public int compareStrings(String key1, String key2) {
		return key1.compareTo(key2);
	}
	@Override
	public int compare(Object a, Object b) {
		return compareStrings((String)a,(String)b);
	}
}
