/*
 * Sorts Integer values ascending by intValue and returns only -1, 0 or 1; a null element throws
 * when intValue is called.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class IntegerComparator implements Comparator {
	
	public int compareIntegers(Integer left, Integer right) {
		// ascending order
		if (left.intValue() > right.intValue())
			return 1;
		if (left.intValue() < right.intValue())
			return -1;
		return 0;
	}
	public int compare(Object left, Object right) {
		return compareIntegers((Integer) left, (Integer) right);
	}
}
