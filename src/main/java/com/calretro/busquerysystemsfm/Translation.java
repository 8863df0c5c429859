package com.calretro.busquerysystemsfm;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

// Texts of the screens in the chosen language: "Zh_tw" (default) or "En".
// The dictionary is a raw resource (R.string.translation, else "translationglobal"), UTF-8, one phrase a line:
// "traditional<TAB>english[<TAB>simplified]", "\n" for a line break; '#' starts a comment line.
public class Translation {
	public static String language = "Zh_tw";
	public static String encoding = "";
	public static boolean bSimplified = false;

	// any form of a phrase (traditional, english, simplified, and each lower-cased) -> its row
	static HashMap<String, String[]> dict = new HashMap<String, String[]>();
	// simplified -> traditional, phrases and the single characters they differ in
	static HashMap<String, String> s2tMap = new HashMap<String, String>();
	static int s2tMaxLength = 1;

	public static String translation(String lang, String zh, String en) {
		if (lang != null && lang.equals("En")) {
			return en;
		}
		if (bSimplified && zh != null) {
			String[] row = dict.get(zh);
			if (row != null && row.length > 2) {
				return row[2];
			}
		}
		return zh;
	}

	// the phrase in the language set by setLanguage; a text that starts with a known phrase (2 letters or more) has that part translated
	public static String translation(String text) {
		if (text == null) {
			return null;
		}
		String[] row = lookup(text);
		if (row != null) {
			return pick(row);
		}
		for (int i = text.length() - 1; i > 1; i--) {
			row = lookup(text.substring(0, i));
			if (row != null) {
				return pick(row) + text.substring(i);
			}
		}
		return text;
	}

	static String[] lookup(String text) {
		String[] row = dict.get(text);
		if (row == null) {
			row = dict.get(text.toLowerCase());
		}
		return row;
	}

	static String pick(String[] row) {
		if (language.equals("En")) {
			return row[1];
		}
		if (bSimplified && row.length > 2) {
			return row[2];
		}
		return row[0];
	}

	public static boolean readDict(Context context, String name) {
		try {
			int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			if (id == 0) {
				return false;
			}
			InputStream in = context.getResources().openRawResource(id);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] row = line.replace("\\n", "\n").split("\t");
				if (row.length >= 2) {
					addRow(row);
				}
			}
			reader.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void addRow(String[] row) {
		for (int i = 0; i < row.length; i++) {
			dict.put(row[i], row);
			dict.put(row[i].toLowerCase(), row);
		}
		if (row.length > 2 && !row[2].equals(row[0])) {
			s2tMap.put(row[2], row[0]);
			s2tMaxLength = Math.max(s2tMaxLength, row[2].length());
			if (row[2].length() == row[0].length()) {
				for (int i = 0; i < row[2].length(); i++) {
					if (row[2].charAt(i) != row[0].charAt(i)) {
						s2tMap.put("" + row[2].charAt(i), "" + row[0].charAt(i));
					}
				}
			}
		}
	}

	public static void setLanguage(String lang) {
		if (lang != null) {
			language = lang;
		}
	}

	// R.string.chineseencoding: "gb2312"/"gbk"/"Zh_cn" pick the simplified column, anything else the traditional one
	public static void setEncoding(String enc) {
		encoding = enc;
		bSimplified = enc.equalsIgnoreCase("gb2312") || enc.equalsIgnoreCase("gbk") || enc.equalsIgnoreCase("Zh_cn");
	}

	// simplified -> traditional, longest known phrase first
	public static String s2t(String text) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int n = Math.min(s2tMaxLength, text.length() - i);
			for (; n > 0; n--) {
				String t = s2tMap.get(text.substring(i, i + n));
				if (t != null) {
					sb.append(t);
					break;
				}
			}
			if (n == 0) {
				sb.append(text.charAt(i));
				n = 1;
			}
			i += n;
		}
		return sb.toString();
	}

	// texts the server sends in its config ("routebuttontext"): a JSON object {"traditional": "english"}
	public static void updateDict(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String zh = keys.next();
				addRow(new String[]{zh, obj.getString(zh)});
			}
		} catch (Exception e) {
		}
	}

	public static void translateMenu(SubMenu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle() != null) {
				item.setTitle(translation(item.getTitle().toString()));
			}
		}
	}
}
