package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

// soonest arrival first; stops without an arrival time (negative) last
class EstimateTimeComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		int t1 = ((StopInfo)o1).estimateTime;
		int t2 = ((StopInfo)o2).estimateTime;
		if((t1 < 0) != (t2 < 0))
			return t1 < 0 ? 1 : -1;
		return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
	}
}
