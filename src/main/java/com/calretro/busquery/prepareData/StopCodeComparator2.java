/*
 * Orders stop codes lexicographically via String.compareTo after casting both arguments to String;
 * a non-String element throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StopCodeComparator2 implements Comparator {
	final HongKongBusDataBuilder api;
	
	StopCodeComparator2(HongKongBusDataBuilder api) {
		this.api = api;
	}
	
    public int compareStopCodes(String p1, String p2)
    {
        int n = p1.compareTo(p2);
        return n;
    }
    
    @Override
    public int compare(Object obj1, Object obj2) {
        return compareStopCodes((String)obj1, (String)obj2);
    }
}
