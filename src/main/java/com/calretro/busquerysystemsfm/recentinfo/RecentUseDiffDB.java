package com.calretro.busquerysystemsfm.recentinfo;

public class RecentUseDiffDB {
	static final String fileName = "recentUseDiffDB.txt";

	public static String readRecentMode() {
		return RecentFile.readLine(RecentFile.path(fileName));
	}

	public static void writeRecentMode(String newMode) {
		RecentFile.writeLine(RecentFile.path(fileName), newMode);
	}
}
