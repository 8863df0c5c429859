/*
 * Callable that runs one getBusInfoFull query with the fields given at construction and returns
 * its JSONObject, or null if the call throws. It stores the query's duration in milliseconds in
 * BusDataFetcher6.threadTimes at timingSlot. That array is static and shared, so concurrent tasks
 * need distinct slots to keep their timings apart.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

class BusInfoQueryTask implements Callable
{
    String baseUrl;
    String cityCode;
    String routeId;
    String direction;
    int stopSeq;
    ArrayList stops;
    String stopId;
    String stopName;
    boolean flag;
    String extraJ;
    String extraK;
    String extraL;
    int timingSlot = 0;

    public BusInfoQueryTask(String baseUrl, String cityCode,
                            String routeId, String direction, int stopSeq, ArrayList stops,
                            String stopId, String stopName, boolean flag, String extraJ,
                            String extraK, String extraL, int timingSlot)
    {
        this.baseUrl = baseUrl;
        this.cityCode = cityCode;
        this.routeId = routeId;
        this.direction = direction;
        this.stopSeq = stopSeq;
        this.stops = stops;
        this.stopId = stopId;
        this.stopName = stopName;
        this.flag = flag;
        this.extraJ = extraJ;
        this.extraK = extraK;
        this.extraL = extraL;
        this.timingSlot = timingSlot;
    }

    public JSONObject queryBusInfo()
    {
        JSONObject json = null;
        try
        {
            long stamp1 = System.currentTimeMillis();
            json = BusDataFetcher6.getBusInfoFull(baseUrl, cityCode, routeId, direction, stopSeq, stops, stopId, stopName, flag, extraJ, extraK, extraL);
            long stamp2 = System.currentTimeMillis();
            // The timing is written only after a successful return; a call that throws leaves the
            // slot unchanged and yields null.
            BusDataFetcher6.threadTimes[timingSlot] = (int) (stamp2 - stamp1);
        } catch(Throwable e)
        {
        }
        return json;
    }

    public Object call()
    {
        return queryBusInfo();
    }
}
