/*
 * Wraps one route fetch as a Callable for an executor: call passes the stored stop key, line code,
 * stop list and cache to the owner's fetchRoutes and returns its map.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class RouteLoadTask implements Callable {
	String stopKey;
	String lineCode;
	ArrayList stops;
	HashMap cache;
	
    final ChicagoBusDownloader owner;
	
	public RouteLoadTask(ChicagoBusDownloader down, String key, String line, ArrayList list, HashMap c) {
        owner = down;
        stopKey = key;
        lineCode = line;
        stops = list;
        cache = c;
    }
	
	public HashMap loadRoutes() {
		return owner.fetchRoutes(stopKey, lineCode, stops, cache);
	}
	
    public Object call() {
        return loadRoutes();
    }
}
