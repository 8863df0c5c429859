package com.calretro.busquerysystemsfm.recentinfo;

public class RecentFilterOutRoute {
	static final String fileName = "recentFilterOutRoute.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
