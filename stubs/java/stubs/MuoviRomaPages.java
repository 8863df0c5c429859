package stubs;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Rome's muovi.roma.it bus pages (HTML), from stubs/data/cities/rome.json:
 * /paline/?cerca=<line> lists the paths (percorsi) of the line under "Linee trovate", one link a direction;
 * /paline/percorso/<id> lists the path's stops under "Fermate", each linked to the path seen from that stop;
 * /paline/percorso/<id>?id_palina=<stop> shows the page's clock (<div id="orario">) and one <div class="stat"> a
 * bus of the path for that stop with its clock time there (a tracked bus links its id_veicolo; a bus still standing
 * at the stop keeps the time it came). The pages' clock is Rome's, or "HH:mm" today from the system property
 * stubs.rome.now.
 */
public class MuoviRomaPages implements HttpHandler {

	File data;

	public MuoviRomaPages(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		String path = exchange.getRequestURI().getPath();
		CityData city = new CityData(data, "rome", "Europe/Rome");
		JSONArray routes = city.json().getJSONArray("routes");
		StringBuilder page = new StringBuilder("<html><head><title>Muoversi a Roma</title></head><body>\n");
		if (path.equals("/paline/") && query.get("cerca") != null) {
			page.append("<h2>Linee trovate</h2>\n<ul>\n");
			for (int i = 0; i < routes.length(); i++) {
				JSONObject r = routes.getJSONObject(i);
				if (r.getString("line").equals(query.get("cerca")))
					page.append("<li><a href='/paline/percorso/" + r.getString("percorso") + "?nav=1'>" + r.getString("line") + " Direz. " + r.getString("direction").replace("'", "&#39;") + "</a></li>\n");
			}
			page.append("</ul>\n<h2>Fermate trovate</h2>\n");
		} else if (path.startsWith("/paline/percorso/")) {
			JSONObject route = null;
			for (int i = 0; i < routes.length(); i++)
				if (path.equals("/paline/percorso/" + routes.getJSONObject(i).getString("percorso")))
					route = routes.getJSONObject(i);
			if (route == null) {
				OutsideServer.reply(exchange, 404, "text/html", "<html><body>Percorso non trovato</body></html>".getBytes("UTF-8"));
				return;
			}
			String stop = query.get("id_palina");
			long now = System.currentTimeMillis();
			if (System.getProperty("stubs.rome.now") != null) {
				SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				clock.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
				try {
					now = clock.parse(city.format(now, "yyyy-MM-dd") + " " + System.getProperty("stubs.rome.now")).getTime();
				} catch (ParseException e) {
					throw new IOException(e);
				}
			}
			page.append("<div id=\"orario\">" + city.format(now, "dd/MM/yyyy HH:mm") + "</div>\n");
			page.append("<h2>Linea " + route.getString("line") + " Direz. " + route.getString("direction") + "</h2>\n");
			if (stop != null)
				for (JSONObject a : city.arrivals("percorso", route.getString("percorso"), "stop", stop)) {
					String time = city.format(now + (long) (a.getDouble("minutes") * 60000), "HH:mm");
					String bus = a.getString("vehicle").isEmpty() ? "<img src='/paline/s/orario.png' alt='orario'>"
							: "<a href='/paline/veicolo?id_veicolo=" + a.getString("vehicle") + "&nav=1'><img src='/paline/s/bus.png' alt='bus'></a>";
					page.append("<div class=\"stat\">" + bus + " " + time + " <a href='/paline/palina/" + stop + "?nav=1'>" + stopName(route, stop) + "</a></div>\n");
				}
			page.append("<h2>Fermate</h2>\n<ul>\n");
			JSONArray stops = route.getJSONArray("stops");
			for (int i = 0; i < stops.length(); i++)
				page.append("<li><a class=\"nound\" href=\"/paline/percorso/" + route.getString("percorso") + "?id_palina=" + stops.getJSONArray(i).getString(0) + "&nav=1\">"
						+ stops.getJSONArray(i).getString(1) + "</a></li>\n");
			page.append("</ul>\n");
		} else {
			OutsideServer.reply(exchange, 404, "text/html", "<html><body>Pagina non trovata</body></html>".getBytes("UTF-8"));
			return;
		}
		page.append("</body></html>\n");
		OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", page.toString().getBytes("UTF-8"));
	}

	static String stopName(JSONObject route, String stop) {
		JSONArray stops = route.getJSONArray("stops");
		for (int i = 0; i < stops.length(); i++)
			if (stops.getJSONArray(i).getString(0).equals(stop))
				return stops.getJSONArray(i).getString(1);
		return stop;
	}
}
