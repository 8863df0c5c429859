package com.calretro.busquerysystemsfm.recentinfo;

public class RecentAutoHorizontal {
	static final String fileName = "recentAutoHorizontal.txt";

	public static String readRecentMode() {
		return RecentFile.readLine(RecentFile.path(fileName));
	}

	public static void writeRecentMode(String newMode) {
		RecentFile.writeLine(RecentFile.path(fileName), newMode);
	}

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
