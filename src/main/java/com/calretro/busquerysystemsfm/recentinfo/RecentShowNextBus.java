package com.calretro.busquerysystemsfm.recentinfo;

import com.calretro.busquerysystemsfm.Config;

public class RecentShowNextBus {
	static final String fileName = "recentShowNextBus.txt";

	public static void writeRecentShowNextBus(String value) {
		RecentFile.writeLine(RecentFile.path(fileName), value);
	}

	// the user's choice, else the server default (Config.showNextBus)
	public static boolean bShowNextBus() {
		String value = RecentFile.readLine(RecentFile.path(fileName));
		if (value == null)
			value = Config.showNextBus;
		return value != null && value.equals("1");
	}

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
