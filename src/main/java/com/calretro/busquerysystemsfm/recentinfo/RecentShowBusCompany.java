package com.calretro.busquerysystemsfm.recentinfo;

public class RecentShowBusCompany {
	static final String fileName = "recentShowBusCompany.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
