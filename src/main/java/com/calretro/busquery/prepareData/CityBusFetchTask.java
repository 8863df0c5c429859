/*
 * Callable that fetches live bus positions for one city name on a pool thread: names starting with
 * nyc go to BusDataFetcher5 with a null parameter map, and all others go to
 * BusRouteService.getBusLocations.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class CityBusFetchTask implements Callable {
	final BusLocationClusterer owner;
	
	public CityBusFetchTask(final BusLocationClusterer owner, String city)
	{
		super();this.owner = owner;
		
		this.city = city;
	}
	
	String city;
	
	public ArrayList fetchCityBuses()
	{
		if(city.startsWith("nyc"))
		{
			return BusDataFetcher5.fetchInBackground("nyc",(HashMap)null);
		}
		else
			return BusRouteService.getBusLocations(this.city);
		
	}
	
	@Override
	public Object call() 
	{

		return fetchCityBuses();

	}
}
