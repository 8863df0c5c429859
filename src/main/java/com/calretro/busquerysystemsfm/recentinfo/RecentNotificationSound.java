package com.calretro.busquerysystemsfm.recentinfo;

public class RecentNotificationSound {
	static final String fileName = "recentNotificationSound.txt";

	public static void writeRecentMode(String newMode) {
		RecentFile.writeLine(RecentFile.path(fileName), newMode);
	}
}
