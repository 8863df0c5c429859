/*
 * Sorts Strings in natural compareTo order, which compares UTF-16 code units, so uppercase letters
 * come before lowercase ones.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class NameOrderComparator implements Comparator {
	final BusDataPreparer2 source;
	NameOrderComparator(BusDataPreparer2 source) {
		this.source = source;
	}
	public int compareStrings(String left, String right) {
		return left.compareTo(right);
	}
	public int compare(Object left, Object right) {
		return compareStrings((String) left, (String) right);
	}
}
