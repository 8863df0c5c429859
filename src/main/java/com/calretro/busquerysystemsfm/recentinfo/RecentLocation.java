package com.calretro.busquerysystemsfm.recentinfo;

public class RecentLocation {
	static final String fileName = "recentLocation.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
