package com.calretro.busquerysystemsfm.recentinfo;

import com.calretro.busquerysystemsfm.Config;

import java.util.HashMap;

// Arrival alarms of BusArrivalNotification: key "stopId:routeId", value "minutes:index"
// (the notification id is BusArrivalNotification.startNotificationID + index)
public class BusArrivalTimeStop {
	static String busArrivalFile = null;

	public static void setfile(String file) {
		busArrivalFile = file;
	}

	static String getFile() {
		if (busArrivalFile == null)
			return Config.busArrivalAlertFile;
		return busArrivalFile;
	}

	public static synchronized HashMap<String, String> readBusArrivalStop() {
		return RecentFile.readMap(getFile());
	}

	public static synchronized void add(String stopIdRouteId, String minutes) {
		HashMap<String, String> map = readBusArrivalStop();
		String old = map.get(stopIdRouteId);
		String index;
		if (old != null && old.contains(":"))
			index = old.substring(old.lastIndexOf(':') + 1);
		else
			index = "" + RecentFile.freeIndex(map);
		map.put(stopIdRouteId, minutes + ":" + index);
		RecentFile.writeMap(getFile(), map);
	}

	public static synchronized void remove(String stopIdRouteId) {
		HashMap<String, String> map = readBusArrivalStop();
		if (map.remove(stopIdRouteId) != null)
			RecentFile.writeMap(getFile(), map);
	}
}
