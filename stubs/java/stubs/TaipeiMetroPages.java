package stubs;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Taipei Metro's mobile pages (m.metro.taipei) that RouteDataPreparer reads, made from the TRTC lines of
 * stubs/data/tools/metrofares.json (the same stations the metro's ticket API stand-in, stubs.MetroFares, answers):
 * - /roadmap.asp: the route map's station picker, one <optgroup> a line (its colour, label "<code> <name>") with an
 *   <option value='<code>-<station id>'><line name> <station name></option> a station;
 * - /station.asp?id=<code>-<station id>: the station's page with its map link (Longitude=...&Latitude=...).
 */
public class TaipeiMetroPages implements HttpHandler {

	File data;

	public TaipeiMetroPages(File data) {
		this.data = new File(data, "tools/metrofares.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONArray lines = new JSONObject(MakerServer.read(data)).getJSONArray("TRTC");
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>台北捷運</title></head><body>\n");
		if (path.equals("/roadmap.asp")) {
			page.append("<form action='station.asp'>\n<select name='id' onchange='this.form.submit()'>\n");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				page.append("<optgroup style='background-color: ").append(line.getString("color")).append("; color: #ffffff;' label='")
						.append(line.getString("line")).append(" ").append(line.getString("label")).append("'>\n");
				for (Object s : line.getJSONArray("stations")) {
					JSONArray station = (JSONArray) s;
					page.append("<option value='").append(line.getString("line")).append("-").append(station.getString(0)).append("'>")
							.append(line.getString("label")).append(" ").append(station.getString(1)).append("</option>\n");
				}
				page.append("</optgroup>\n");
			}
			page.append("</select>\n</form>\n");
		} else if (path.equals("/station.asp")) {
			String id = "" + OutsideServer.query(exchange).get("id");
			JSONArray found = null;
			for (int i = 0; i < lines.length(); i++)
				for (Object s : lines.getJSONObject(i).getJSONArray("stations"))
					if (id.equals(lines.getJSONObject(i).getString("line") + "-" + ((JSONArray) s).getString(0)))
						found = (JSONArray) s;
			if (found == null) {
				OutsideServer.reply(exchange, 404, "text/html", ("No station " + id).getBytes("UTF-8"));
				return;
			}
			page.append("<h2>").append(found.getString(0)).append(" ").append(found.getString(1)).append("</h2>\n")
					.append("<a href='station_map.asp?Longitude=").append(found.get(3)).append("&Latitude=").append(found.get(2)).append("'>車站位置</a>\n");
		} else {
			OutsideServer.reply(exchange, 404, "text/html", ("No page " + path).getBytes("UTF-8"));
			return;
		}
		page.append("</body></html>\n");
		OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", page.toString().getBytes("UTF-8"));
	}
}
