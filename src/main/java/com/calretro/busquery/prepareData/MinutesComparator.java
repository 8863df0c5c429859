/*
 * Orders Integer values ascending; fetchStopEstimates uses it to sort arrival waits in seconds. A
 * null element throws NullPointerException on unboxing.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class MinutesComparator implements Comparator {
	final BusArrivalFetcher api;
	
	MinutesComparator(BusArrivalFetcher api) {
		this.api = api;
	}
	
    public int compareMinutes(Integer p1, Integer p2)
    {
        if(p1 > p2)
            return 1;
        if(p1 < p2)
            return -1;
        return 0;
    }
    
    @Override
    public int compare(Object obj1, Object obj2) {
        return compareMinutes((Integer)obj1, (Integer)obj2);
    }
}
