package com.calretro.busquerysystemsfm.recentinfo;

import java.util.ArrayList;

// Route ids (or id prefixes) the user hid, one a line
public class MaskedRouteId {
	static final String fileName = "maskedRouteId.txt";

	public static synchronized ArrayList<String> readFile() {
		return RecentFile.readList(RecentFile.path(fileName));
	}

	public static synchronized void add(String routeId) {
		ArrayList<String> list = readFile();
		if (!list.contains(routeId)) {
			list.add(routeId);
			RecentFile.writeList(RecentFile.path(fileName), list);
		}
	}

	public static synchronized void remove(String routeId) {
		ArrayList<String> list = readFile();
		if (list.remove(routeId))
			RecentFile.writeList(RecentFile.path(fileName), list);
	}

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
