package com.calretro.busquery.prepareData;

// A route's timetable page (the route screen's schedule menu, through DownloadEstimateTime.getBusSchedule): the
// route id, its name ("urlonly" for the page address alone) and the direction, as BusScheduleFetcher.fetchRouteSchedule
// takes them and fetches the page from the city's or the maker's server.
public class GtfsBusScheduleFetcher {

	public static String downloadBusSchedule(String routeId, String routeName, String direction) {
		return BusScheduleFetcher.fetchRouteSchedule(routeId, routeName, direction);
	}
}
