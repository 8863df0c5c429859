/*
 * Orders StopInfo objects by ascending sequenceNo. The nested test gives 1 when the first is
 * larger, -1 when it is smaller and 0 when they are equal, so 2 against 7 gives -1.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

public class StopSequenceComparator implements Comparator{
    public int compareSequence(StopInfo stopinfo, StopInfo stopinfo1){
        return stopinfo.sequenceNo <= stopinfo1.sequenceNo ? stopinfo.sequenceNo >= stopinfo1.sequenceNo ? 0 : -1 : 1;
    }

    public int compare(Object obj, Object obj1){
        return compareSequence((StopInfo)obj, (StopInfo)obj1);
    }
}
