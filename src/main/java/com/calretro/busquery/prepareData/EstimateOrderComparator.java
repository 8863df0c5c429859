/*
 * Sorts EstimateEntry objects in ascending order of primaryKey and breaks ties with secondaryKey;
 * compare casts both arguments and delegates to compareByPosition.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class EstimateOrderComparator implements Comparator {
    final BusPositionQuery owner;

    EstimateOrderComparator(BusPositionQuery owner) {
        this.owner = owner;
    }

    public int compare(Object o1, Object o2) {
    	return compareByPosition((EstimateEntry) o1, (EstimateEntry) o2);
    }
    /**
     * Example: (2,5) sorts before (2,9), which sorts before (3,1); only entries equal on both keys
     * compare as 0.
     */
    public int compareByPosition(EstimateEntry o1, EstimateEntry o2) {
        if (o1.primaryKey < o2.primaryKey) {
            return -1;
        } else if (o1.primaryKey > o2.primaryKey) {
            return 1;
        } else {
        	if (o1.secondaryKey < o2.secondaryKey) {
        		return -1;
        	} else if (o1.secondaryKey > o2.secondaryKey) {
        		return 1;
        	} else {
        		return 0;
        	}
        }       
    }
}
