package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Host override table (config "dns"): hosts of the city timetable sites can be pointed at another host or address.
public class HostResolver {
	static HashMap hostMap = new HashMap();

	// "host,replacement,host,replacement,..." (the pair list format of BusDataFetcher.setNameAliases)
	public static void loadMapping(String table) {
		HashMap map = new HashMap();
		String[] tokens = table.split(",");
		for (int i = 0; i + 1 < tokens.length; i += 2) {
			map.put(tokens[i].trim(), tokens[i + 1].trim());
		}
		hostMap = map;
	}

	public static String resolve(String host) {
		String replacement = (String) hostMap.get(host);
		if (replacement == null || replacement.isEmpty())
			return host;
		return replacement;
	}
}
