package com.calretro.busquerysystemsfm.recentinfo;

public class RecentBusTrackerServiceAlert {
	static final String fileName = "recentBusTrackerServiceAlert.txt";

	public static String readRecentLanguage() {
		return RecentFile.readLine(RecentFile.path(fileName));
	}

	public static void writeRecentLanguage(String newLan) {
		RecentFile.writeLine(RecentFile.path(fileName), newLan);
	}
}
