/*
 * Sorts arrival clock-time strings for BusArrivalFetcher by plain String.compareTo, so zero-padded
 * "HH:mm" values come out in time order.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class ClockTimeComparator implements Comparator {
	final BusArrivalFetcher api;
	
	ClockTimeComparator(BusArrivalFetcher api) {
		this.api = api;
	}
	
    public int compareClockTimes(String p1, String p2)
    {
        int n = p1.compareTo(p2);
        return n;
    }
    
    @Override
    public int compare(Object obj1, Object obj2) {
        return compareClockTimes((String)obj1, (String)obj2);
    }
}
