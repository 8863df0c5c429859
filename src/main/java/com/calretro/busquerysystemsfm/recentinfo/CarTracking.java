package com.calretro.busquerysystemsfm.recentinfo;

import com.calretro.busquerysystemsfm.Config;

import java.util.ArrayList;
import java.util.HashMap;

// Vehicles followed by CarTrackingNotification. Key "routeId:plateNum", or for a get-off alarm
// "routeId:plateNum:stopName@@stopId@@visit:lat:lon:alarmText:meters"; value the notification index
// (the notification id is CarTrackingNotification.startNotificationID + index)
public class CarTracking {
	static String carTrackingFile = null;

	public static void setfile(String file) {
		carTrackingFile = file;
	}

	static String getFile() {
		if (carTrackingFile == null)
			return Config.carTackeringFile;
		return carTrackingFile;
	}

	public static synchronized HashMap<String, String> readBusArrivalStop() {
		return RecentFile.readMap(getFile());
	}

	public static synchronized void add(String id, String distanceMeter) {
		String key = id;
		if (id.split(":").length != 2)
			key = id + ":" + distanceMeter;
		HashMap<String, String> map = readBusArrivalStop();
		if (map.containsKey(key))
			return;
		map.put(key, "" + RecentFile.freeIndex(map));
		RecentFile.writeMap(getFile(), map);
	}

	public static synchronized void remove(String key) {
		HashMap<String, String> map = readBusArrivalStop();
		if (map.remove(key) != null)
			RecentFile.writeMap(getFile(), map);
	}

	static ArrayList<String> findKeys(HashMap<String, String> map, String id) {
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : map.keySet()) {
			if (key.equals(id) || key.startsWith(id + ":"))
				keys.add(key);
		}
		return keys;
	}

	// the notification index of the entry made for id (an entry key starts with id), null when none
	public static synchronized String getNotifyIDByRouteId(String id) {
		HashMap<String, String> map = readBusArrivalStop();
		ArrayList<String> keys = findKeys(map, id);
		if (keys.size() == 0)
			return null;
		return map.get(keys.get(0));
	}

	public static synchronized void removePossibleId(String id) {
		HashMap<String, String> map = readBusArrivalStop();
		ArrayList<String> keys = findKeys(map, id);
		for (String key : keys)
			map.remove(key);
		if (keys.size() > 0)
			RecentFile.writeMap(getFile(), map);
	}
}
