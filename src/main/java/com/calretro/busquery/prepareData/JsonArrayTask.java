/*
 * Wraps BusRouteService.loadJsonArray for one URL as a Callable, so the load can run as a task
 * returning the JSONArray.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import org.json.JSONArray;

class JsonArrayTask implements Callable {

	String url;

	public JsonArrayTask(String u) {
		url = u;
	}

	public JSONArray fetchJson() {
		return BusRouteService.loadJsonArray(url);
	}

	@Override
	public Object call() {
		return fetchJson();
	}
}
