package com.calretro.busquery.prepareData;

// Line counts of a city DB folder: stop, stoplocation and route files.
public class RouteCounts {
	public int stopCount;
	public int stopLocationCount;
	public int routeCount;

	public RouteCounts(int stopCount, int stopLocationCount, int routeCount) {
		this.stopCount = stopCount;
		this.stopLocationCount = stopLocationCount;
		this.routeCount = routeCount;
	}
}
