package com.calretro.busquery.prepareData;

// Cities whose timetables come from GTFS through the maker's getBusScheduleGFTS script.
// cityFlags[i] true: the city has its own real-time client, the GTFS schedule only backs it up.
public class GtfsBusFetcher {
	public static String[] cityPrefixes = {"wel", "aus", "ata", "mtr", "hou", "war", "ber", "pra", "par", "rom", "tou", "bru"};
	public static boolean[] cityFlags = {false, false, false, false, false, false, false, false, false, true, true, true};

	public static boolean showStopLocationId(String routeId) {
		return BusScheduleService.isKnownRegion(routeId);
	}
}
