package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for STIB-MIVB's waiting-times page (www.stib-mivb.be/irj/servlet/.../com.stib.HorairesServletService?
 * _line=&_directioncode=&_mode=vh&_stop=): the HTML list of the passages still to come at the stop, every line that
 * calls there, soonest first (the client keeps the page of a stop for 30 seconds and reads each line from it), from
 * stubs/data/cities/brussels.json. Each <li> has the line and the waiting minutes in <span class="time">, or the
 * "now" icon for a vehicle less than a minute away.
 */
public class StibPages implements HttpHandler {

	File data;

	public StibPages(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		if (!exchange.getRequestURI().getPath().endsWith("HorairesServletService") || query.get("_stop") == null) {
			OutsideServer.reply(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
			return;
		}
		CityData city = new CityData(data, "brussels", "Europe/Brussels");
		StringBuilder page = new StringBuilder("<html><body>\n<div class=\"horaires\">\n<h3>" + query.get("_stop") + "</h3>\n<ul class=\"passages\">\n");
		for (JSONObject a : city.arrivals("stop", query.get("_stop"), null, null)) {
			if (a.getDouble("minutes") < 0)
				continue;
			page.append("<li><span class='line line-" + a.getString("line") + "'>" + a.getString("line") + "</span> <span class=\"destination\">" + a.getString("destination") + "</span> ");
			if (a.getDouble("minutes") < 1)
				page.append("<span class=\"icon-now\"></span></li>\n");
			else
				page.append("<span class=\"time\">" + (int) a.getDouble("minutes") + "</span></li>\n");
		}
		page.append("</ul>\n<p class=\"update\">" + city.format(System.currentTimeMillis(), "HH:mm") + "</p>\n</div>\n</body></html>\n");
		OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", page.toString().getBytes("UTF-8"));
	}
}
