package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

// metro lines are kept in the city DB as routes whose id starts with a metro "city" code
public class MRTRoute {
	private static String[] mrtCityCodes = {"smr", "tam", "tcr", "klr", "tmr", "kmr"};

	public static boolean isMRTRoute(String routeId) {
		if(routeId == null)
			return false;
		for(int i=0;i<mrtCityCodes.length;i++) {
			if(routeId.startsWith(mrtCityCodes[i]))
				return true;
		}
		return false;
	}

	public static boolean isMRTStop(StopInfo stopInfo) {
		return isMRTRoute(stopInfo.routeId);
	}
}
