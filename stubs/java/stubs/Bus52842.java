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
 * Stand-in for the maker's cgi-bin/getBus52842.pl (?routeid=, Taipei and New Taipei routes): the route's info page,
 * an HTML table (class "route_info", header cells "hd") of its name and operator, its start and end (起　點, 訖　點)
 * from the served city DB's route file, its fares (票　價) from stubs/data/route/fare.json and each direction's first
 * and last bus and headways from RouteTimetable. "" for a route the DB lacks.
 */
public class Bus52842 implements HttpHandler {

	File www;
	File fareFile;
	RouteTimetable timetable;

	public Bus52842(File data, RouteTimetable timetable) {
		www = new File(data, "www/citydb5");
		fareFile = new File(data, "route/fare.json");
		this.timetable = timetable;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		String routeId = "" + query.get("routeid");
		String[] route = null;
		File[] dbs = www.listFiles();
		for (int i = 0; dbs != null && i < dbs.length; i++)
			if (new File(dbs[i], "route").isFile())
				for (String line : Files.readAllLines(new File(dbs[i], "route").toPath()))
					if (line.split(",").length > 3 && line.split(",")[3].equals(routeId))
						route = line.split(",");
		StringBuilder html = new StringBuilder();
		if (route != null) {
			String[] name = route[2].split("##");
			html.append("<table class=\"route_info\"><tr><td class=\"hd\">路線</td><td>" + name[0] + "</td></tr>");
			html.append("<tr><td class=\"hd\">業者</td><td>" + (name.length > 1 ? name[1] : "") + "</td></tr>");
			html.append("<tr><td class=\"hd\">起　點</td><td>" + route[1] + "</td></tr>");
			html.append("<tr><td class=\"hd\">訖　點</td><td>" + route[0] + "</td></tr>");
			JSONObject fares = new JSONObject(MakerServer.read(fareFile)).optJSONObject(routeId);
			String fare = "一段票 15元";
			if (fares != null) {
				int sections = 1;
				for (String goBack : new String[] { "0", "1" }) {
					JSONArray list = fares.optJSONArray(goBack);
					for (int i = 0; list != null && i < list.length(); i++)
						sections = Math.max(sections, list.getInt(i));
				}
				fare = sections + "段票 每段" + fares.getJSONArray("header").getString(0) + fares.getJSONArray("price").getInt(0) + "元";
			}
			html.append("<tr><td class=\"hd\">票　價</td><td>" + fare + "</td></tr>");
			for (String goBack : new String[] { "0", "1" }) {
				JSONObject direction = timetable.direction(routeId, goBack);
				if (direction != null)
					html.append("<tr><td class=\"hd\">" + (goBack.equals("0") ? "去程" : "返程") + "</td><td>首班 " + direction.getString("first") + " 末班 "
							+ direction.getString("last") + " 尖峰 " + direction.getInt("peak") + " 分 離峰 " + direction.getInt("offpeak") + " 分</td></tr>");
			}
			html.append("</table>");
		}
		OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes("UTF-8"));
	}
}
