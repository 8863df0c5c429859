package com.calretro.busquerysystemsfm.recentinfo;

public class RecentNearStopSortOrder {
	static final String fileName = "recentNearStopSortOrder.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
