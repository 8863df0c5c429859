package com.calretro.busquery.prepareData;

// Length of the app's route id (without the city prefix) for cities whose ids are TDX SubRouteIDs cut short:
// a 4-char RouteID plus one sub-route char. -1 where the app uses the TDX RouteID itself.
public class SubRouteIdLength {
	static String[] subRouteCities = {"int", "hsn", "hsc", "mia", "chc", "nan", "yun", "cyi", "cyc", "pin", "yil", "hua", "tai"};

	public static int forCity(String city) {
		for (int i = 0; i < subRouteCities.length; i++) {
			if (subRouteCities[i].equals(city))
				return 5;
		}
		return -1;
	}
}
