/*
 * Orders StopInfo records by goBack, and within equal goBack values by ascending sequenceNo.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

public class GoBackSequenceComparator implements Comparator {
	public int compareGoBackThenSequence(StopInfo left, StopInfo right) {
		if (left.goBack.equals(right.goBack)) {
			// ascending order
			if (left.sequenceNo > right.sequenceNo)
				return 1;
			if (left.sequenceNo < right.sequenceNo)
				return -1;
			return 0;
		}
		// Unequal goBack values use their natural compareTo, whose result may be any negative or
		// positive number, not just -1 or 1.
		return left.goBack.compareTo(right.goBack);
	}
	public int compare(Object left, Object right) {
		return compareGoBackThenSequence((StopInfo) left, (StopInfo) right);
	}
	
}
