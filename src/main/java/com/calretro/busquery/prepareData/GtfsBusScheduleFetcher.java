package com.calretro.busquery.prepareData;

// GTFS timetable of a route for a future date, from the maker's server.
public class GtfsBusScheduleFetcher {

	public static String downloadBusSchedule(String city, String routeId, String futureDate) {
		throw new UnsupportedOperationException("not written yet: GtfsBusScheduleFetcher.downloadBusSchedule");
	}
}
