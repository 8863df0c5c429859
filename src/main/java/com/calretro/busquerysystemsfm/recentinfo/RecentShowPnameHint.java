package com.calretro.busquerysystemsfm.recentinfo;

public class RecentShowPnameHint {
	static final String fileName = "recentShowPnameHint.txt";

	public static String readRecentLanguage() {
		return RecentFile.readLine(RecentFile.path(fileName));
	}
}
