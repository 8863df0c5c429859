/*
 * Orders StopInfo records by goBack first, then by ascending sequenceNo, so records with equal
 * goBack form one run sorted by sequenceNo.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class GoBackOrderComparator implements Comparator {
	public int compareGoBackThenSequence(StopInfo left, StopInfo right) {
		if (left.goBack.compareTo(right.goBack) < 0)
			return -1;
		if (left.goBack.compareTo(right.goBack) > 0)
			return 1;

		if (left.sequenceNo < right.sequenceNo)
			return -1;
		if (left.sequenceNo > right.sequenceNo)
			return 1;
		
		return 0;

	}
	public int compare(Object left, Object right) {
		// Elements that are not StopInfo cause a ClassCastException here.
		return compareGoBackThenSequence((StopInfo) left, (StopInfo) right);
	}
	
}
