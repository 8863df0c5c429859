package com.calretro.busquerysystemsfm.recentinfo;

public class RecentFeedbackAlertMsg {
	static final String fileName = "recentFeedbackAlertMsg.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
