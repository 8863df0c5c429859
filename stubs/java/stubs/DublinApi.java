package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Dublin's Real Time Passenger Information API (data.smartdublin.ie/cgi-bin/rtpi/realtimebusinformation,
 * JSON) and Irish Rail's realtime API (api.irishrail.ie/realtime/realtime.asmx/getStationDataByCodeXML_WithNumMins,
 * XML), from stubs/data/cities/dublin.json (mode "bus" or "rail").
 */
public class DublinApi implements HttpHandler {

	CityData city;

	public DublinApi(File data) throws Exception {
		city = new CityData(data, "dublin", "Europe/Dublin");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		if (exchange.getRequestURI().getPath().contains("getStationDataByCodeXML")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfObjStationData xmlns=\"http://api.irishrail.ie/realtime/\">\n");
			int numMins = Integer.parseInt(q.getOrDefault("NumMins", "90"));
			for (JSONObject a : city.arrivals("stop", q.get("StationCode"), "mode", "rail")) {
				if (a.getDouble("minutes") < 0 || a.getDouble("minutes") > numMins)
					continue;
				xml.append("<objStationData><Servertime>").append(city.format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss")).append("</Servertime>")
					.append("<Traincode>").append(a.getString("vehicle")).append("</Traincode><Stationcode>").append(a.getString("stop")).append("</Stationcode>")
					.append("<Destination>").append(a.getString("destination")).append("</Destination><Duein>").append(Math.round(a.getDouble("minutes")))
					.append("</Duein><Exparrival>").append(city.format(CityData.at(a), "HH:mm")).append("</Exparrival><Direction>").append(a.getString("dir"))
					.append("</Direction><Traintype>").append(a.getString("route")).append("</Traintype></objStationData>\n");
			}
			xml.append("</ArrayOfObjStationData>");
			OutsideServer.reply(exchange, 200, "text/xml", xml.toString().getBytes("UTF-8"));
			return;
		}
		JSONObject res = new JSONObject().put("stopid", "" + q.get("stopid")).put("timestamp", city.format(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss"));
		JSONArray results = new JSONArray();
		for (JSONObject a : city.arrivals("stop", q.get("stopid"), "mode", "bus")) {
			if (q.get("routeid") != null && !q.get("routeid").equalsIgnoreCase(a.getString("route")))
				continue;
			long minutes = Math.round(a.getDouble("minutes"));
			results.put(new JSONObject().put("arrivaldatetime", city.format(CityData.at(a), "dd/MM/yyyy HH:mm:ss")).put("duetime", minutes <= 0 ? "Due" : "" + minutes)
					.put("route", a.getString("route")).put("destination", a.optString("destination")).put("operator", "bac"));
		}
		res.put("errorcode", results.length() == 0 ? "1" : "0").put("errormessage", results.length() == 0 ? "No Results" : "")
			.put("numberofresults", results.length()).put("results", results);
		OutsideServer.reply(exchange, 200, "application/json", res.toString().getBytes("UTF-8"));
	}
}
