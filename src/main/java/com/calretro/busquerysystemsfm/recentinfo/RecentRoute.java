package com.calretro.busquerysystemsfm.recentinfo;

public class RecentRoute {
	static final String fileName = "recentRoute.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
