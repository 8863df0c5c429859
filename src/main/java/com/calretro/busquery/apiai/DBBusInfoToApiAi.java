package com.calretro.busquery.apiai;

public class DBBusInfoToApiAi {

	// a stop or route name as the city DB keeps it: without the comma that splits its fields, quotes and line breaks;
	// "@@" and "#" stay, they carry a route's colour (BusDataFetcher4.buildRouteJson: "高雄輕軌@@#7cbd52")
	public static String removeSpecialChar(String name) {
		return name.replaceAll("[,\"\\r\\n]", "");
	}
}
