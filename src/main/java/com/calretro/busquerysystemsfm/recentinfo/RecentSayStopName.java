package com.calretro.busquerysystemsfm.recentinfo;

public class RecentSayStopName {
	static final String fileName = "recentSayStopName.txt";

	public static String readRecentLanguage() {
		return RecentFile.readLine(RecentFile.path(fileName));
	}

	public static void writeRecentLanguage(String newLan) {
		RecentFile.writeLine(RecentFile.path(fileName), newLan);
	}

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
