package com.calretro.busquerysystemsfm.recentinfo;

public class RecentBoldFace {
	static final String fileName = "recentBoldFace.txt";
	static String defaultBoldFace = "0";

	// server config "boldface"
	public static void setDefaultBoldFace(String value) {
		if (value != null)
			defaultBoldFace = value;
	}

	public static boolean getBoldFace() {
		String value = RecentFile.readLine(RecentFile.path(fileName));
		if (value == null)
			value = defaultBoldFace;
		return value.equals("1");
	}

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
