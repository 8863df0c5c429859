package com.calretro.busquery.apiai;

public class DBBusInfoToApiAi {

	// a stop or route name as the city DB keeps it: without the characters that split its fields (",", "@", "#")
	// and without quotes and line breaks
	public static String removeSpecialChar(String name) {
		return name.replaceAll("[,@#\"\\r\\n]", "");
	}
}
