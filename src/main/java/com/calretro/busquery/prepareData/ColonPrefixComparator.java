/*
 * Orders strings only by the text before their first colon, so "12:A" and "12:B" compare equal and
 * keep their relative order in a stable sort.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
class ColonPrefixComparator implements Comparator {
	final IdMapBuilder owner;

	ColonPrefixComparator(IdMapBuilder ownerInstance) {
		owner = ownerInstance;
	}

	public int compareByPrefix(String x, String y) {
		// A string with no colon splits into one part, the whole string, so it is compared in
		// full.
		String[] firstParts = x.split(":");
		String[] secondParts = y.split(":");
		if (firstParts[0].compareTo(secondParts[0]) > 0)
			return 1;
		if (firstParts[0].compareTo(secondParts[0]) < 0) {
			return -1;
		}
		return 0;
	}

	public int compare(Object first, Object second) {
		return compareByPrefix((String) first, (String) second);
	}
}
