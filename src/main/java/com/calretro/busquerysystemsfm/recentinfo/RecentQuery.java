package com.calretro.busquerysystemsfm.recentinfo;

public class RecentQuery {
	static final String fileName = "recentQuery.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
