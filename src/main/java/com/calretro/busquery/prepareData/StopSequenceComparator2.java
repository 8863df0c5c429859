/*
 * Orders StopInfo records by sequenceNo ascending and ignores every other field, so records with
 * equal numbers compare as 0.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceComparator2 implements Comparator {
	final GetWillingtonBusData data;

	StopSequenceComparator2(GetWillingtonBusData source) {
		this.data = source;
	}
	public int compareSequenceNo(StopInfo left, StopInfo right) {
		// ascending order
		if (left.sequenceNo > right.sequenceNo)
			return 1;
		if (left.sequenceNo < right.sequenceNo)
			return -1;
		return 0;
	}
	public int compare(Object left, Object right) {
		// Under a stable sort such as Collections.sort, records with equal sequenceNo keep their
		// earlier relative order.
		return compareSequenceNo((StopInfo) left, (StopInfo) right);
	}
}
