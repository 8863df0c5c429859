package com.calretro.busquerysystemsfm.recentinfo;

public class RecentClickStopButton {
	static final String fileName = "recentClickStopButton.txt";

	public static void writeRecentMode(String newMode) {
		RecentFile.writeLine(RecentFile.path(fileName), newMode);
	}

	// clicking a stop shows its button bar unless the user switched it off ("0")
	public static boolean isClickStopShowButton() {
		String mode = RecentFile.readLine(RecentFile.path(fileName));
		if (mode == null)
			return true;
		return mode.equals("1");
	}

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
