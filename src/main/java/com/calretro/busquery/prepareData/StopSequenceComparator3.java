/*
 * Orders StopInfo objects ascending by sequenceNo with explicit greater and less checks, returning
 * 0 for equal numbers; fetchRouteTimings uses it to put stops in route order.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceComparator3 implements Comparator {
	public int compareStops(StopInfo key1, StopInfo key2) {
		return key1.sequenceNo>key2.sequenceNo?1:(key1.sequenceNo<key2.sequenceNo?-1:0);
	}
	@Override
	public int compare(Object a, Object b) {
		return compareStops((StopInfo)a,(StopInfo)b);
	}
}
