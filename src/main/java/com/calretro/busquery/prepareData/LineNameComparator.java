/*
 * Orders line names lexicographically with String.compareTo, so "10" sorts before "9"; both
 * arguments are cast to String before comparing.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class LineNameComparator implements Comparator {
	final HongKongBusDataBuilder api;
	
	LineNameComparator(HongKongBusDataBuilder api) {
		this.api = api;
	}
	
    public int compareLineNames(String p1, String p2)
    {
        int n = p1.compareTo(p2);
        return n;
    }
    
    @Override
    public int compare(Object obj1, Object obj2) {
        return compareLineNames((String)obj1, (String)obj2);
    }
	
}
