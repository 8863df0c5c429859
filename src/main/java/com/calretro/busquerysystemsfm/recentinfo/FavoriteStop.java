package com.calretro.busquerysystemsfm.recentinfo;

import com.calretro.busquerysystemsfm.Config;

import java.util.ArrayList;
import java.util.HashMap;

// Favourite stops of the current city (DBResource sets Config.favoriteStopFile + cityId).
// Each line is "stopId:routeId<TAB>stopName<TAB>folder"; a stop without a folder only shows under 'All'.
public class FavoriteStop {
	public static boolean bShowIconOnLeft = true;
	public static boolean bShowAllFavoriteStops = true;
	static String favoriteStopFile = null;

	static ArrayList<FavoriteStopFolderInfo> folderList = new ArrayList<FavoriteStopFolderInfo>();
	static {
		folderList.add(new FavoriteStopFolderInfo("home", "住家", "Home", android.R.drawable.ic_menu_myplaces));
		folderList.add(new FavoriteStopFolderInfo("work", "公司", "Work", android.R.drawable.ic_menu_agenda));
		folderList.add(new FavoriteStopFolderInfo("school", "學校", "School", android.R.drawable.ic_menu_edit));
		folderList.add(new FavoriteStopFolderInfo("other", "其他", "Other", android.R.drawable.ic_menu_more));
	}

	public static class FavoriteStopFolderInfo {
		String folder;
		String chinese;
		String english;
		Integer icon;

		public FavoriteStopFolderInfo(String folder, String chinese, String english, Integer icon) {
			this.folder = folder;
			this.chinese = chinese;
			this.english = english;
			this.icon = icon;
		}

		public String getFolder() {
			return folder;
		}

		public String getChinese() {
			return chinese;
		}

		public String getEnglish() {
			return english;
		}

		public Integer getIcon() {
			return icon;
		}
	}

	public static void setfile(String file) {
		favoriteStopFile = file;
	}

	static String getFile() {
		if (favoriteStopFile == null)
			return Config.favoriteStopFile;
		return favoriteStopFile;
	}

	public static ArrayList<FavoriteStopFolderInfo> getFolder() {
		return new ArrayList<FavoriteStopFolderInfo>(folderList);
	}

	// all favourites: "stopId:routeId" -> stop name
	public static synchronized HashMap<String, String> readFavoriteStop() {
		return readFavoriteStop(null);
	}

	public static synchronized HashMap<String, String> readFavoriteStop(String folder) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String line : RecentFile.readList(getFile())) {
			String[] terms = line.split("\t");
			String stopFolder = terms.length > 2 ? terms[2] : "";
			if (folder == null || folder.equals(stopFolder))
				map.put(terms[0], terms.length > 1 ? terms[1] : "");
		}
		return map;
	}

	// used by SelectFavoriteStopFolder: a stop is kept in one folder ("" for none)
	public static synchronized void add(String stopIdRouteId, String stopName, String folder) {
		ArrayList<String> lines = removeLine(RecentFile.readList(getFile()), stopIdRouteId);
		lines.add(stopIdRouteId + "\t" + stopName + "\t" + (folder == null ? "" : folder));
		RecentFile.writeList(getFile(), lines);
	}

	public static synchronized void remove(String stopIdRouteId) {
		RecentFile.writeList(getFile(), removeLine(RecentFile.readList(getFile()), stopIdRouteId));
	}

	static ArrayList<String> removeLine(ArrayList<String> lines, String stopIdRouteId) {
		ArrayList<String> kept = new ArrayList<String>();
		for (String line : lines) {
			if (!line.split("\t")[0].equals(stopIdRouteId))
				kept.add(line);
		}
		return kept;
	}

	public static void deleteSettingFile() {
		RecentFile.delete(getFile());
	}
}
