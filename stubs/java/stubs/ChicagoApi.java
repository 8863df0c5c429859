package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the CTA's Bus Tracker API v2 (www.ctabustracker.com/bustime/api/v2: getpredictions, getvehicles)
 * and Train Tracker API (lapi.transitchicago.com/api/1.0/ttarrivals.aspx), in JSON, from
 * stubs/data/cities/chicago.json. Any key is taken; a request without one gets the API's error form.
 */
public class ChicagoApi implements HttpHandler {

	CityData city;

	public ChicagoApi(File data) throws Exception {
		city = new CityData(data, "chicago", "America/Chicago");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		HashMap<String, String> q = OutsideServer.query(exchange);
		JSONObject reply;
		if (path.endsWith("ttarrivals.aspx"))
			reply = trainArrivals(q);
		else {
			JSONObject body = new JSONObject();
			if (q.get("key") == null || q.get("key").isEmpty())
				body.put("error", new JSONArray().put(new JSONObject().put("msg", "No API access key supplied")));
			else if (path.endsWith("/getpredictions"))
				predictions(q, body);
			else if (path.endsWith("/getvehicles"))
				vehicles(q, body);
			else
				body.put("error", new JSONArray().put(new JSONObject().put("msg", "Invalid RTPI request")));
			reply = new JSONObject().put("bustime-response", body);
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}

	void predictions(HashMap<String, String> q, JSONObject body) {
		ArrayList<JSONObject> found = q.get("vid") != null ? city.arrivals("vehicle", q.get("vid"), "mode", "bus")
				: city.arrivals("stop", q.get("stpid"), "route", q.get("rt"));
		JSONArray prd = new JSONArray();
		String now = city.format(System.currentTimeMillis(), "yyyyMMdd HH:mm");
		for (JSONObject a : found) {
			long at = CityData.at(a);
			long minutes = Math.round(a.getDouble("minutes"));
			prd.put(new JSONObject().put("tmstmp", now).put("typ", "A").put("stpid", a.getString("stop")).put("stpnm", a.optString("stopName"))
					.put("vid", a.getString("vehicle")).put("rt", a.getString("route")).put("rtdir", a.getString("dir"))
					.put("des", a.optString("destination")).put("prdtm", city.format(at, "yyyyMMdd HH:mm")).put("dly", false)
					.put("prdctdn", minutes <= 1 ? "DUE" : "" + minutes));
		}
		if (prd.length() == 0)
			body.put("error", new JSONArray().put(new JSONObject().put("stpid", "" + q.get("stpid")).put("msg", "No service scheduled")));
		else
			body.put("prd", prd);
	}

	void vehicles(HashMap<String, String> q, JSONObject body) {
		JSONArray list = new JSONArray();
		String now = city.format(System.currentTimeMillis(), "yyyyMMdd HH:mm");
		for (JSONObject v : city.vehicles("route", q.get("rt")))
			list.put(new JSONObject(v.toString()).put("tmstmp", now));
		if (list.length() == 0)
			body.put("error", new JSONArray().put(new JSONObject().put("rt", "" + q.get("rt")).put("msg", "No data found for parameter")));
		else
			body.put("vehicle", list);
	}

	JSONObject trainArrivals(HashMap<String, String> q) {
		JSONObject ctatt = new JSONObject().put("tmst", city.format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
		ArrayList<JSONObject> found = city.arrivals("stop", q.get("mapid"), "mode", "train");
		if (q.get("key") == null || q.get("key").isEmpty()) {
			ctatt.put("errCd", "100").put("errNm", "Required parameter 'key' is missing.");
		} else {
			ctatt.put("errCd", "0").put("errNm", JSONObject.NULL);
			JSONArray eta = new JSONArray();
			for (JSONObject a : found)
				eta.put(new JSONObject().put("staId", a.getString("stop")).put("staNm", a.optString("stopName")).put("rn", a.getString("vehicle"))
						.put("rt", a.getString("route")).put("trDr", a.getString("dir")).put("destNm", a.optString("destination"))
						.put("prdt", ctatt.getString("tmst")).put("arrT", city.format(CityData.at(a), "yyyy-MM-dd'T'HH:mm:ss"))
						.put("isApp", a.getDouble("minutes") <= 1 ? "1" : "0").put("isDly", "0"));
			ctatt.put("eta", eta);
		}
		return new JSONObject().put("ctatt", ctatt);
	}
}
