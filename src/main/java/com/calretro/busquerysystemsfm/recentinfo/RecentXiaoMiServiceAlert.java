package com.calretro.busquerysystemsfm.recentinfo;

import com.calretro.busquerysystemsfm.Config;

public class RecentXiaoMiServiceAlert {
	// one file per city: DBResource sets Config.recentXiaoMiServiceAlertFile + cityId
	static String recentLanguageFile = null;

	public static void setfile(String file) {
		recentLanguageFile = file;
	}

	static String getFile() {
		if (recentLanguageFile == null)
			return Config.recentXiaoMiServiceAlertFile;
		return recentLanguageFile;
	}

	public static String readRecentLanguage() {
		return RecentFile.readLine(getFile());
	}

	public static void writeRecentLanguage(String newLan) {
		RecentFile.writeLine(getFile(), newLan);
	}

	public static void deleteSettingFile() {
		RecentFile.delete(getFile());
	}
}
