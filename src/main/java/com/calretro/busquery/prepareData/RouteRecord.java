/*
 * Plain holder for one route entry's code, label, text and time, plus its owning downloader.
 */
package com.calretro.busquery.prepareData;

public class RouteRecord {               
    String code;
    String label;
    String text;
    String time;
    
    final ChicagoBusDownloader owner;
    public RouteRecord(ChicagoBusDownloader down) {
    	owner = down;
    }
}
