/*
 * Callable that obtains one stop's JSON, from the owner's cache when present or else by download,
 * and turns it into a "code@name,lat,lon" line. As a side effect it records code to name in the
 * owner's stopIdLookup.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class StopFetchTask
  implements Callable
{
final IdMapBuilder owner;

public StopFetchTask(IdMapBuilder ownerInstance, String stopId)
{
	owner = ownerInstance;
	this.stopId = stopId;
}

public String fetchStop() {
	String url = IdMapBuilder.ctbNwfbApiUrl + "/stop/" + stopId;
	// The cache is keyed by the full request address.
	JSONObject stopObj = (JSONObject) owner.stopDetailCache.get(url);
	if (stopObj == null) {
		String raw = owner.fetchUrlWithTimeout(url, 10, 1000, 20000);
		// This parse is outside the try, so a malformed response throws out of call instead of
		// returning null.
		stopObj = new JSONObject(raw);
	}
	try {
		JSONObject data = stopObj.getJSONObject("data");
		String code = data.getString("stop");
		String name = data.getString("name_tc");
		// Missing or non-numeric coordinates leave 0.0, and the line is still produced.
		double lat = 0.0;
		double lon = 0.0;
		try {
			lat = data.getDouble("lat");
			lon = data.getDouble("long");
		} catch (Exception e) {
		}
		// Commas and spaces are removed so the name cannot break the comma-separated fields; "A
		// B,C" becomes "ABC".
		name = name.replace(",", "").replace(" ", "");
		owner.stopIdLookup.put(code, name);
		String address = name + "," + lat + "," + lon;
		String line = code + "@" + address;
		return line;
	} catch (Exception e) {
		System.err.println("Failed to download StopID: " + stopId);
		// A null result marks a stop whose data lacked the expected fields.
		return null;
	}
}

public Object call() {
	return fetchStop();
}

String stopId;
}
