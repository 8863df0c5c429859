package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Taichung's bus fare pages (www.traffic.taichung.gov.tw/bus_price/index-js.asp): with no "bus" in the
 * query, the operators (<select name="bus">); with "bus", that operator's routes (<select name="busline">); with
 * "line", the route's stops (<select name="SOURCE">) and its fares between each two stops as the page's script
 * holds them (var ticket_info / ticket_half_info = new Array(...), stop pairs (0,1),(0,2),(1,2),(0,3)...), computed
 * from the stops' distances and the fare rule in stubs/data/tools/taichungfare.json.
 */
public class TaichungFarePages implements HttpHandler {

	File data;

	public TaichungFarePages(File data) {
		this.data = new File(data, "tools/taichungfare.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		JSONObject fares = new JSONObject(MakerServer.read(data));
		String base = "index-js.asp?Parser=" + query.get("Parser");
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>\n");
		JSONArray operators = fares.getJSONArray("operators");
		if (query.get("line") != null) {
			JSONObject route = null;
			for (int i = 0; i < operators.length(); i++)
				for (Object r : MetroFares.items(operators.getJSONObject(i).getJSONArray("routes")))
					if (((JSONObject) r).getString("id").equals(query.get("line")))
						route = (JSONObject) r;
			if (route == null) {
				OutsideServer.reply(exchange, 404, "text/html", "no such line".getBytes("UTF-8"));
				return;
			}
			JSONArray stops = route.getJSONArray("stops");
			page.append("<h2>").append(route.getString("name")).append("</h2>\n<select name=\"SOURCE\">\n");
			for (int i = 0; i < stops.length(); i++)
				page.append("<option value=\"").append(i + 1).append("\">").append(stops.getJSONArray(i).getString(0)).append("</option>\n");
			page.append("</select>\n<script>\n");
			StringBuilder full = new StringBuilder(), half = new StringBuilder();
			for (int to = 1; to < stops.length(); to++)
				for (int from = 0; from < to; from++) {
					int fare = fare(fares, stops.getJSONArray(to).getDouble(1) - stops.getJSONArray(from).getDouble(1));
					full.append(full.length() > 0 ? "," : "").append(fare);
					half.append(half.length() > 0 ? "," : "").append((fare + 1) / 2);
				}
			page.append("var ticket_info = new Array(").append(full).append(");\n");
			page.append("var ticket_half_info = new Array(").append(half).append(");\n</script>\n");
		} else if (query.get("bus") != null) {
			page.append("<select name=\"busline\">\n<option value=\"\">請選擇路線</option>\n");
			for (int i = 0; i < operators.length(); i++)
				if (operators.getJSONObject(i).getString("id").equals(query.get("bus")))
					for (Object r : MetroFares.items(operators.getJSONObject(i).getJSONArray("routes")))
						page.append("<option value=\"").append(base).append("&line=").append(((JSONObject) r).getString("id")).append("\">")
								.append(((JSONObject) r).getString("name")).append("</option>\n");
			page.append("</select>\n");
		} else {
			page.append("<select name=\"bus\">\n<option value=\"\">請選擇客運</option>\n");
			for (int i = 0; i < operators.length(); i++)
				page.append("<option value=\"").append(base).append("&bus=").append(operators.getJSONObject(i).getString("id")).append("\">")
						.append(operators.getJSONObject(i).getString("name")).append("</option>\n");
			page.append("</select>\n");
		}
		page.append("</body></html>\n");
		OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", page.toString().getBytes("UTF-8"));
	}

	// the base fare up to baseKm, then perKm for each km more
	static int fare(JSONObject rule, double km) {
		km = Math.abs(km);
		double more = Math.max(0, km - rule.getDouble("baseKm"));
		return (int) Math.round(rule.getInt("baseFare") + more * rule.getDouble("perKm"));
	}
}
