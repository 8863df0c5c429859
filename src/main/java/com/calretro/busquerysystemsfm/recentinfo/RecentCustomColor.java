package com.calretro.busquerysystemsfm.recentinfo;

import android.graphics.Color;

import java.util.HashMap;

// User colours of the 'user defined' style, one file per slot (0-3 arrival time, 4 stop name, 5 plate number,
// 6 sequence circle flags); each holds "textColor backgroundColor". Server defaults come from setColor.
public class RecentCustomColor {
	public static String defaultCustomColorSet = null;
	static HashMap<Integer, String> serverColor = new HashMap<Integer, String>();

	static String getFile(int slot) {
		return RecentFile.path("recentCustomColor" + slot + ".txt");
	}

	public static String readRecentLanguage(int slot) {
		String color = RecentFile.readLine(getFile(slot));
		if (color == null)
			color = serverColor.get(slot);
		return color;
	}

	public static void writeRecentLanguage(int slot, int textColor, int backgroundColor) {
		RecentFile.writeLine(getFile(slot), textColor + " " + backgroundColor);
	}

	// server config "customcolor": slots separated by ',', each "text background" (int or #rrggbb)
	public static void setColor(String colors) {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		try {
			String[] slots = colors.split(",");
			for (int i = 0; i < slots.length; i++) {
				String[] pair = slots[i].trim().split(" ");
				if (pair.length != 2)
					continue;
				map.put(i, parseColor(pair[0]) + " " + parseColor(pair[1]));
			}
			serverColor = map;
		} catch (Exception ex) {}
	}

	static int parseColor(String color) {
		if (color.startsWith("#"))
			return Color.parseColor(color);
		return Integer.parseInt(color);
	}
}
