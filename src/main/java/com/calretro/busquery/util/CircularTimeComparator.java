package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

// by estimateTime; the caller has moved the negative times past the real ones
class CircularTimeComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		int t1 = ((StopInfo)o1).estimateTime;
		int t2 = ((StopInfo)o2).estimateTime;
		return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
	}
}
