/*
 * Callable that calls BusDataFetcher6.downloadUrl for one host name, start index and count, logs
 * through ReadBusInfoDB before and after, and returns the downloaded string.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.concurrent.Callable;

class DownloadHostTask implements Callable
{
    String hostName;
    int startIndex;
    int count;

    public DownloadHostTask(String hostName, int startIndex, int count)
    {
        this.hostName = hostName;
        this.startIndex = startIndex;
        this.count = count;
    }

    public String downloadHost()
    {
        ReadBusInfoDB.log("DownloadHostmonster start: " + hostName);
        // The end entry is logged only if downloadUrl returns without throwing.
        String strJson = BusDataFetcher6.downloadUrl(hostName, startIndex, count);
        ReadBusInfoDB.log("DownloadHostmonster end: " + hostName);
        return strJson;
    }

    public Object call()
    {
        return downloadHost();
    }
}
