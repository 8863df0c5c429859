/*
 * Orders StopInfo records by ascending sequenceNo, returning only -1, 0 or 1 and ignoring every
 * other field.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceOrderComparator implements Comparator {
	final GetWillingtonBusData data;

	StopSequenceOrderComparator(GetWillingtonBusData source) {
		this.data = source;
	}

	/**
	 * For example, sequenceNo 3 against 7 gives -1, placing the stop numbered 3 first.
	 */
	public int compareSequenceNo(StopInfo left, StopInfo right) {
		if (left.sequenceNo > right.sequenceNo)
			return 1;
		if (left.sequenceNo < right.sequenceNo)
			return -1;
		
		return 0;
	}
	
	public int compare(Object left, Object right) {
		return compareSequenceNo((StopInfo) left, (StopInfo) right);
	}
}
