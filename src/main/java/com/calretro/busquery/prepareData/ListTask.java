/*
 * Wraps BusRouteService.loadList for one URL as a Callable, so the load can run as a task
 * returning the ArrayList.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class ListTask implements Callable {

	String url;

	public ListTask(String u) {
		url = u;
	}
	
	public ArrayList fetchList() {
		return BusRouteService.loadList(url);
	}

	@Override
	public Object call() {
		return fetchList();
	}
}
