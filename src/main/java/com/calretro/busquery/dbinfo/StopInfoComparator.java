package com.calretro.busquery.dbinfo;

import java.util.Comparator;

// by direction (goBack), then by sequenceNo
class StopInfoComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		StopInfo s1 = (StopInfo)o1;
		StopInfo s2 = (StopInfo)o2;
		if(!s1.goBack.equals(s2.goBack))
			return s1.goBack.compareTo(s2.goBack);
		return s1.sequenceNo < s2.sequenceNo ? -1 : (s1.sequenceNo > s2.sequenceNo ? 1 : 0);
	}
}
