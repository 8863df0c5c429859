/*
 * Callable that fetches bus info for one city code and route from the getBusInfo.pl endpoint and
 * returns it as a JSONObject. It returns null when the download returns null, when the JSON cannot
 * be parsed, or when anything is thrown.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class BusInfoFetchTask implements Callable
{
    String baseUrl;
    String cityCode;
    String routeId;

    public BusInfoFetchTask(String baseUrl, String cityCode, String routeId)
    {
        this.baseUrl = baseUrl;
        this.cityCode = cityCode;
        this.routeId = routeId;
    }

    public JSONObject fetchBusInfo()
    {
        JSONObject json = null;
        try
        {
            long stamp1 = System.currentTimeMillis();
            // The base URL plus host prefix is passed through toFullUrl before the citycode and
            // routeId query is appended.
            String busInfoUrl = baseUrl + BusDataFetcher6.getHostPrefix() + "/getBusInfo.pl";
            busInfoUrl = BusDataFetcher6.toFullUrl(busInfoUrl);
            String format = "?citycode=%s&routeId=%s";
            String fetchUrl = busInfoUrl + String.format(format, cityCode, routeId);
            String retStr = BusDataFetcher6.downloadWithLog(fetchUrl, 500, 20000);
            long stamp2 = System.currentTimeMillis();
            if(retStr != null) json = new JSONObject(retStr);

            // The raw response is printed even when it is null.
            System.out.println(retStr);
        } catch(Throwable e)
        {
        }
        return json;
    }

    public Object call()
    {
        return fetchBusInfo();
    }
}
