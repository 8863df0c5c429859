package com.calretro.busquerysystemsfm.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsfm.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

// The one-line setting files of the Recent* classes (the RecentFontSize pattern), kept under Config.rootPath
class RecentFile {

	static String path(String fileName) {
		return Config.rootPath + "/" + fileName;
	}

	static String readLine(String file) {
		String content[] = FileUtil.readLine(file);
		if (content != null) {
			if (content.length > 0) {
				return content[0];
			}
		}
		return null;
	}

	static void writeLine(String file, String value) {
		String[] newLanArray = new String[1];
		newLanArray[0] = value;
		FileUtil.writeLine(file, newLanArray);
	}

	static ArrayList<String> readList(String file) {
		ArrayList<String> list = new ArrayList<String>();
		String content[] = FileUtil.readLine(file);
		if (content != null) {
			for (String line : content) {
				if (line != null && !line.trim().isEmpty())
					list.add(line.trim());
			}
		}
		return list;
	}

	static void writeList(String file, ArrayList<String> list) {
		FileUtil.writeLine(file, list.toArray(new String[list.size()]));
	}

	static void delete(String file) {
		try {
			File f = new File(file);
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {}
	}

	// lines "key<TAB>value"
	static HashMap<String, String> readMap(String file) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String line : readList(file)) {
			int at = line.lastIndexOf('\t');
			if (at > 0)
				map.put(line.substring(0, at), line.substring(at + 1));
		}
		return map;
	}

	static void writeMap(String file, HashMap<String, String> map) {
		ArrayList<String> lines = new ArrayList<String>();
		for (String key : map.keySet())
			lines.add(key + "\t" + map.get(key));
		writeList(file, lines);
	}

	// smallest notification index not yet used; the index is the last ':' term of each value
	static int freeIndex(HashMap<String, String> map) {
		HashSet<Integer> used = new HashSet<Integer>();
		for (String value : map.values()) {
			try {
				used.add(Integer.parseInt(value.substring(value.lastIndexOf(':') + 1)));
			} catch (Exception ex) {}
		}
		int index = 0;
		while (used.contains(index))
			index++;
		return index;
	}
}
