/*
 * Orders StopInfo records by the natural order of goBack and, when goBack is equal, by ascending
 * sequenceNo, so stops come out grouped by goBack and in sequence-number order.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

//StopInfo comparator
class StopInfoComparator implements Comparator 
{
	final BusLocationClusterer owner;
	
	StopInfoComparator(final BusLocationClusterer owner)
	{
		super();this.owner = owner;
	}

    public int compareStops(StopInfo o1, StopInfo o2)    
    {
    	if(o1.goBack.equals(o2.goBack))
    	{
    		if(o1.sequenceNo < o2.sequenceNo) return -1;
    		else if(o1.sequenceNo > o2.sequenceNo) return 1;
    		return 0;
    	}
    	
    	return o1.goBack.compareTo(o2.goBack);
    }

    public int compare(Object a, Object b)
    {
		return compareStops((StopInfo)a,(StopInfo)b);
    }
}
