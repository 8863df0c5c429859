package com.calretro.busquerysystemsfm.recentinfo;

public class RecentShowMask {
	static final String fileName = "recentShowMask.txt";

	public static void writeRecentLanguage(String newLan) {
		RecentFile.writeLine(RecentFile.path(fileName), newLan);
	}

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
