package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

// Buses of a route placed at the nearest of the given stops (same direction): stopId -> plate numbers.
public class BusPositionQuery {

	public HashMap fetchBusPositions(String routeId, String language, ArrayList stops) {
		HashMap busesByStop = new HashMap();
		ArrayList buses = BusRouteFacade.getBusLocation(routeId);
		if (buses == null || stops == null)
			return busesByStop;
		for (int i = 0; i < buses.size(); i++) {
			BusLocationInfo bus = (BusLocationInfo) buses.get(i);
			StopInfo nearest = null;
			double nearestDistance = Double.MAX_VALUE;
			for (int j = 0; j < stops.size(); j++) {
				StopInfo stop = (StopInfo) stops.get(j);
				if (!stop.goBack.equals("" + bus.direction))
					continue;
				double distance = GPSDistance.GetDistance(stop.lat(), stop.log(), bus.lat, bus.log);
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = stop;
				}
			}
			if (nearest == null)
				continue;
			HashSet plates = (HashSet) busesByStop.get(nearest.stopId);
			if (plates == null) {
				plates = new HashSet();
				busesByStop.put(nearest.stopId, plates);
			}
			plates.add(bus.plateNum);
		}
		return busesByStop;
	}
}
