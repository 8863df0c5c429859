package com.calretro.busquerysystemsfm.recentinfo;

public class RecentArrivalTimeSortOrder {
	static final String fileName = "recentArrivalTimeSortOrder.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
