package com.calretro.busquerysystemsfm.recentinfo;

public class RecentShowEstimateTimeType {
	static final String fileName = "recentShowEstimateTimeType.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
