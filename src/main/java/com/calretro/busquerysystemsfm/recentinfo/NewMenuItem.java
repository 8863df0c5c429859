package com.calretro.busquerysystemsfm.recentinfo;

import com.calretro.busquerysystemsfm.Config;

import java.util.ArrayList;

// Menu items still marked 'new': one name a line, copied from the raw file Config.newmenuitemMainFile
// by DBResource; an item leaves the list once the user opened it
public class NewMenuItem {
	public static final String DISPLAYFONT = "displayfont";
	static String newMenuItemFile = null;

	public static void setfile(String file) {
		newMenuItemFile = file;
	}

	static String getFile() {
		if (newMenuItemFile == null)
			return Config.newmenuitemfile;
		return newMenuItemFile;
	}

	public static synchronized ArrayList<String> readFile() {
		return RecentFile.readList(getFile());
	}

	public static synchronized void remove(String item) {
		ArrayList<String> list = readFile();
		if (list.remove(item))
			RecentFile.writeList(getFile(), list);
	}
}
