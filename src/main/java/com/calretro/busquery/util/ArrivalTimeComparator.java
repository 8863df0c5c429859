package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

// soonest arrival first, stops without an arrival time (negative) last;
// directionType 0 or 1 puts the stops of that direction (goBack) first, 2 takes both alike
class ArrivalTimeComparator implements Comparator {
	int directionType;

	ArrivalTimeComparator(int directionType) {
		this.directionType = directionType;
	}

	public int compare(Object o1, Object o2) {
		StopInfo s1 = (StopInfo)o1;
		StopInfo s2 = (StopInfo)o2;
		if(directionType != 2) {
			boolean b1 = s1.goBack.equals(String.valueOf(directionType));
			boolean b2 = s2.goBack.equals(String.valueOf(directionType));
			if(b1 != b2)
				return b1 ? -1 : 1;
		}
		if((s1.estimateTime < 0) != (s2.estimateTime < 0))
			return s1.estimateTime < 0 ? 1 : -1;
		return s1.estimateTime < s2.estimateTime ? -1 : (s1.estimateTime > s2.estimateTime ? 1 : 0);
	}
}
