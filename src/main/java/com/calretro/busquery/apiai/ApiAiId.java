package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

// intent ids of the api.ai (Dialogflow) agent that DialogueManager answers
public class ApiAiId {
	public static String IntentNearestBus = "IntentNearestBus";
	public static String IntentNearestBusTo = "IntentNearestBusTo";
	public static String IntentBusTo = "IntentBusTo";
	public static String IntentNearestBusFromTo = "IntentNearestBusFromTo";
	public static String IntentNearestBusRoute = "IntentNearestBusRoute";
	public static String IntentNearestBusRouteFromTo = "IntentNearestBusRouteFromTo";
	public static String IntentNearestBusRouteTo = "IntentNearestBusRouteTo";
	public static String IntentBusFromTo = "IntentBusFromTo";
	public static String IntentBusStop = "IntentBusStop";
	public static String IntentNearStop = "IntentNearStop";

	// a city DB folder may hold the ids of its own agent in the file apiaiid, one "IntentName,id" a line;
	// without that file the ids stay as they are
	public static boolean prepareApiAiId(String dbPath) {
		String[] lines = FileUtil.readLine(dbPath + "/apiaiid");
		if(lines == null)
			return true;
		try {
			for(int i=0;i<lines.length;i++) {
				String[] nameId = lines[i].split(",");
				if(nameId.length == 2)
					ApiAiId.class.getField(nameId[0].trim()).set(null, nameId[1].trim());
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
