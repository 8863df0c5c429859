/*
 * Sorts String entries ascending with String.compareTo; loadTrainTiming uses it on zero-padded
 * codes so that 09NS9 precedes 10NS10 in a line's list.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringAscComparator implements Comparator {
	final TransportDataPreparer outer;

	StringAscComparator(TransportDataPreparer tap) {
		super(); outer=tap; }
	public int compareStrings(String key1, String key2) {
		return key1.compareTo(key2);
	}
	@Override
	public int compare(Object a, Object b) {
		return compareStrings((String)a,(String)b);
	}
}
