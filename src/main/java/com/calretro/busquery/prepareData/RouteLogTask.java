/*
 * Thread that sends one route log request to the server ServerPool currently selects, with type,
 * city code, serial, route id and stop id as query parameters. It prints the reply only in debug
 * mode and ignores every failure.
 */
package com.calretro.busquery.prepareData;

import java.net.URLEncoder;

class RouteLogTask extends Thread
{
    int type;
    String cityCode;
    String serial;
    String routeId;
    String stopId;

    public RouteLogTask(int type, String cityCode, String serial, String routeId, String stopId)
    {
        this.type = type;
        this.cityCode = cityCode;
        this.serial = serial;
        this.routeId = routeId;
        this.stopId = stopId;
    }

    public void run()
    {
        try
        {
            // Only routeId and stopId are URL-encoded, using the platform default charset; the
            // other values are inserted as they are.
            String arg = "type=" + type + "&citycode=" + cityCode + "&serial=" + serial + "&routeid=" + URLEncoder.encode(routeId) + "&stopid=" + URLEncoder.encode(stopId);
            String url = BusDataFetcher6.toFullUrl(ServerPool.current() + BusDataFetcher6.getHostPrefix() + "zz*routelog" + BusDataFetcher6.getPathSuffix() + "?" + arg);
            String result = BusDataFetcher6.downloadUrlDefault(url);
            if(BusDataFetcher6.debug)
                System.out.println("WriteLogThread return: " + result);
        } catch(Exception e)
        {
        }
    }
}
