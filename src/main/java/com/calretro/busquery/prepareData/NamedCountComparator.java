/*
 * Orders NameCountPair objects by count, smallest first; names are ignored, so pairs with equal
 * counts compare as 0.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class NamedCountComparator implements Comparator {
	public int compareCount(NameCountPair left, NameCountPair right) {
		// ascending order
		if (left.count > right.count)
			return 1;
		if (left.count < right.count)
			return -1;
		return 0;
	}
	public int compare(Object left, Object right) {
		return compareCount((NameCountPair) left, (NameCountPair) right);
	}
}
