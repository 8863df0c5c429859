/*
 * Orders EstimateEntry objects by ascending sortKey and gives 0 for equal keys. For example, keys
 * 3 and 5 yield -1, and 5 and 3 yield 1. Both arguments are cast to EstimateEntry.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class RecordComparator implements Comparator{
    final BusEstimateDownloader downloader;
    RecordComparator(BusEstimateDownloader busestimatedownloader){
        super();
        downloader = busestimatedownloader;
    }

    public int compareRecords(EstimateEntry estimaterecord, EstimateEntry estimaterecord1){
        if(estimaterecord.sortKey < estimaterecord1.sortKey)
            return -1;
        return estimaterecord.sortKey > estimaterecord1.sortKey ? 1 : 0;
    }

    public int compare(Object obj, Object obj1){
        return compareRecords((EstimateEntry)obj, (EstimateEntry)obj1);
    }
}
