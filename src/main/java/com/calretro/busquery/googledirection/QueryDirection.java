package com.calretro.busquery.googledirection;

import com.calretro.busquery.prepareData.NameEntryCodec;

// keys of the Google Directions API
public class QueryDirection {
	private static String[] apiKeys = {"API_KEY_PLACEHOLDER"};

	public static void setAPI(String keysStr, boolean isEncrypted) {
		try {
			String[] keys = keysStr.split(",");
			if (keys != null && keys.length > 0) {
				apiKeys = new String[keys.length];
				for (int i=0;i < keys.length; i++) {
					if (isEncrypted == false) {
						apiKeys[i] = keys[i];
					} else {
						apiKeys[i] = NameEntryCodec.decode(keys[i]);
					}
				}
			}
		} catch (Exception e) {}
	}
}
