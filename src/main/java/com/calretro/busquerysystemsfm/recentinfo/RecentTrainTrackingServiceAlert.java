package com.calretro.busquerysystemsfm.recentinfo;

public class RecentTrainTrackingServiceAlert {
	/**
	 * This class only deletes the file; nothing in it reads or writes it.
	 */
	static final String fileName = "recentTrainTrackingServiceAlert.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
