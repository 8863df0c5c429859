/*
 * Callable that fetches the stop locations of one route id from BusRouteService; a null or empty
 * result makes BusLocationClusterer fall back to local stop info.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class RouteStopFetchTask implements Callable {
	final BusLocationClusterer owner;
	
	public RouteStopFetchTask(final BusLocationClusterer owner, String routeId)
	{
		super();this.owner = owner;
		
		this.routeId = routeId;
	}
	
	String routeId;
	
	public ArrayList fetchRouteStops()
	{
		return BusRouteService.getRouteStopLocations(routeId);
	}
	
	@Override
	public Object call() 
	{

		return fetchRouteStops();

	}
}
