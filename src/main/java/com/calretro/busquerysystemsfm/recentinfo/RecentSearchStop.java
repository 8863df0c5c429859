package com.calretro.busquerysystemsfm.recentinfo;

public class RecentSearchStop {
	static final String fileName = "recentSearchStop.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
