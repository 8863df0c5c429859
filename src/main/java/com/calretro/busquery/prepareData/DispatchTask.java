/*
 * Callable that picks a loader by a type code: "tpe" returns the service's loadTaipei text, and
 * "sin" fetches traffic incidents around lat and lon within range.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class DispatchTask implements Callable {
	String type;
	double lat, lon, range;

	final BusRouteService source;

	public DispatchTask(BusRouteService bus, String type_i, double lat_i,
			double lon_i, double range_i) {
		source = bus;
		type = type_i;
		lat = lat_i;
		lon = lon_i;
		range = range_i;
	}

	public String dispatch() {

		try {
			if (type.equals("tpe")) {
				return source.loadTaipei();
			}
			if (type.equals("sin")) {
				return new BusDataPreparer2().getTrafficIncidents(lat, lon,
						range);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Other codes and any thrown error both end here and return an empty string.
		return "";
	}

	@Override
	public Object call() {
		return dispatch();
	}
}
