package com.calretro.busquerysystemsfm.recentinfo;

import java.util.ArrayList;

// Favourite train trips per rail type ("TRA"/"THSR") and language, one a line
public class FavoriteTrain {

	static String getFile(String language, String type) {
		return RecentFile.path("favoriteTrain" + type + language + ".txt");
	}

	public static ArrayList<String> getFavoriteStopList(String language, String type) {
		return RecentFile.readList(getFile(language, type));
	}

	// adds a train or station pair once, at the end
	public static void addFavoriteStop(String language, String type, String favorite) {
		ArrayList<String> list = getFavoriteStopList(language, type);
		if (!list.contains(favorite)) {
			list.add(favorite);
			RecentFile.writeList(getFile(language, type), list);
		}
	}

	public static void deleteSettingFile(String language) {
		RecentFile.delete(getFile(language, "TRA"));
		RecentFile.delete(getFile(language, "THSR"));
	}
}
