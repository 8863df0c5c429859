/*
 * Sorts Strings by natural compareTo order; "B" comes before "a" because 'B' is 66 and 'a' is 97.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringOrderComparator2 implements Comparator {
	final GetWillingtonBusData source;
	StringOrderComparator2(GetWillingtonBusData source) {
		this.source = source;
	}
	public int compareStrings(String left, String right) {
		return left.compareTo(right);
	}
	public int compare(Object left, Object right) {
		return compareStrings((String) left, (String) right);
	}
}
