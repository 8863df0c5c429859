/*
 * Orders StopArrivalTime entries by ascending arrivalTime for the raw Comparator sorting APIs;
 * compare casts both arguments and delegates to compareByArrival.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class ArrivalTimeComparator implements Comparator {
    final BusPositionQuery owner;

    ArrivalTimeComparator(BusPositionQuery owner) {
        this.owner = owner;
    }

    public int compare(Object o1, Object o2) {
    	return compareByArrival((StopArrivalTime) o1, (StopArrivalTime) o2);
    }
    /**
     * Equal times return 0, so a stable sort keeps such entries in their existing order.
     */
    public int compareByArrival(StopArrivalTime o1, StopArrivalTime o2) {
        if (o1.arrivalTime < o2.arrivalTime) {
            return -1;
        } else if (o1.arrivalTime > o2.arrivalTime) {
            return 1;
        }        
        return 0;
    }
}
