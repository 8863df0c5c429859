package stubs;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Hong Kong's open ETA APIs: KMB (data.etabus.gov.hk/v1/transport/kmb/eta/{stop}/{route}/{service}),
 * Citybus (rt.data.gov.hk/v2/transport/citybus/eta/CTB/{stop}/{route}), green minibus
 * (data.etagmb.gov.hk/eta/stop/{stop}) in JSON, and HK Tramways' next trams (www.hktramways.com/nextTram/geteat.php,
 * XML), from stubs/data/cities/hongkong.json ("company" KMB, CTB, GMB or TRAM of each arrival).
 */
public class HkEtaApi implements HttpHandler {

	CityData city;

	public HkEtaApi(File data) throws Exception {
		city = new CityData(data, "hongkong", "Asia/Hong_Kong");
	}

	String iso(long millis) {
		return city.format(millis, "yyyy-MM-dd'T'HH:mm:ssXXX");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().replaceFirst("^/", "").split("/");
		String now = iso(System.currentTimeMillis());
		if (path[0].equals("nextTram")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
			for (JSONObject a : city.arrivals("company", "TRAM", "stop", OutsideServer.query(exchange).get("stop_code")))
				xml.append("<metadata stop_code=\"").append(a.getString("stop")).append("\" seq=\"1\" tram_id=\"").append(a.getString("vehicle"))
					.append("\" tram_dest_en=\"").append(a.getString("dest")).append("\" tram_dest_tc=\"").append(a.optString("destTc")).append("\" arrive_in_second=\"")
					.append(Math.round(a.getDouble("minutes") * 60)).append("\" eat=\"").append(iso(CityData.at(a))).append("\" is_arrived=\"0\"/>");
			OutsideServer.reply(exchange, 200, "text/xml", xml.append("</root>").toString().getBytes("UTF-8"));
			return;
		}
		JSONArray data = new JSONArray();
		JSONObject reply = new JSONObject().put("type", "ETA").put("version", "1.0").put("generated_timestamp", now);
		if (path.length == 7 && path[2].equals("kmb") || path.length == 7 && path[2].equals("citybus")) {
			boolean kmb = path[2].equals("kmb");
			String stop = kmb ? path[4] : path[5], route = kmb ? path[5] : path[6];
			int seq = 1;
			for (JSONObject a : city.arrivals("company", kmb ? "KMB" : "CTB", "stop", stop)) {
				if (!a.getString("route").equals(route))
					continue;
				// a stop whose bus is not tracked has its entry with no eta and a remark
				boolean tracked = a.has("minutes");
				data.put(new JSONObject().put("co", kmb ? "KMB" : "CTB").put("route", route).put("dir", a.getString("dir")).put("service_type", 1).put("seq", 1)
						.put("dest_en", a.getString("dest")).put("dest_tc", a.optString("destTc")).put("eta_seq", seq++).put("eta", tracked ? iso(CityData.at(a)) : JSONObject.NULL)
						.put("rmk_en", a.optString("remark")).put("rmk_tc", "").put("data_timestamp", now));
			}
		} else if (path.length == 3 && path[0].equals("eta") && path[1].equals("stop")) {
			for (JSONObject a : city.arrivals("company", "GMB", "stop", path[2])) {
				JSONObject eta = new JSONObject().put("eta_seq", 1).put("diff", Math.round(a.getDouble("minutes"))).put("timestamp", iso(CityData.at(a)))
						.put("remarks_en", a.optString("remark")).put("remarks_tc", JSONObject.NULL);
				data.put(new JSONObject().put("route_id", Integer.parseInt(a.getString("route"))).put("route_seq", Integer.parseInt(a.getString("dir")))
						.put("stop_seq", 1).put("enabled", true).put("eta", new JSONArray().put(eta)));
			}
			reply.put("generated_timestamp", now);
		} else {
			OutsideServer.reply(exchange, 422, "application/json", "{\"code\":\"422\",\"message\":\"Invalid/Missing parameter(s).\"}".getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.put("data", data).toString().getBytes("UTF-8"));
	}
}
