package com.calretro.busquerysystemsfm.recentinfo;

public class RecentFavoriteStopServiceAlert {
	static final String fileName = "recentFavoriteStopServiceAlert.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
