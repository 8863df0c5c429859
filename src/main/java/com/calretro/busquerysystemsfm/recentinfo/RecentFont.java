package com.calretro.busquerysystemsfm.recentinfo;

// The font face chosen in Settings (FontFace keeps its index here)
public class RecentFont {
	static final String fileName = "recentFont.txt";

	public static String readRecentLanguage() {
		return RecentFile.readLine(RecentFile.path(fileName));
	}

	public static void writeRecentLanguage(String newLan) {
		RecentFile.writeLine(RecentFile.path(fileName), newLan);
	}

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
