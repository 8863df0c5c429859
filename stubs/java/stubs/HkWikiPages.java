package stubs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

/*
 * Stand-in for the Hong Kong transport wikis the schedule crawler reads (hkbus.wikia.com, now hkbus.fandom.com;
 * hkferry.fandom.com; hkrail.fandom.com), their pages made from the routes of stubs/data/tools/hkwiki.json:
 * - links are percent-encoded, as MediaWiki writes them; plain http is sent on to https on the fandom host (301), as the wikis do;
 * - hkbus /wiki/<route name>: the route's page, or, where several routes share the name, a table of them
 *   (營辦商 table: name, operator, link to its page, the two ends); /wiki/<page>: a route's page with its
 *   服務時間及班次 section (one wikitable per departure end: days, hours, headway) before 收費;
 * - hkferry /zh/wiki/{港內線,港外線,Template:街渡航線}: the navbox of the ferry lines listed there; /zh/wiki/<page>: a line's timetables;
 * - hkrail /wiki/電車路線: one wikitable per tram route.
 */
public class HkWikiPages implements HttpHandler {

	File data;

	public HkWikiPages(File data) {
		this.data = new File(data, "tools/hkwiki.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String host = ("" + exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		boolean raw = true;
		for (char c : path.toCharArray())
			raw &= c < 0x100;
		if (raw) // a client that sends the UTF-8 bytes of the path unescaped
			path = new String(path.getBytes("ISO-8859-1"), "UTF-8");
		if (!(exchange instanceof HttpsExchange)) {
			try {
				String location = new URI("https", host.replace("hkbus.wikia.com", "hkbus.fandom.com"), path, null).toASCIIString();
				exchange.getResponseHeaders().set("Location", location);
			} catch (Exception e) {
				throw new IOException(e);
			}
			OutsideServer.reply(exchange, 301, "text/html", new byte[0]);
			return;
		}
		JSONObject wiki = new JSONObject(MakerServer.read(data));
		String name = path.replaceFirst("^(/zh)?/wiki/", "");
		String page = null;
		if (host.startsWith("hkbus.")) {
			ArrayList<JSONObject> named = new ArrayList<JSONObject>();
			for (Object o : wiki.getJSONArray("bus")) {
				JSONObject route = (JSONObject) o;
				if (route.getString("page").equals(name))
					page = routePage(route, true);
				if (route.getString("name").equals(name))
					named.add(route);
			}
			if (named.size() == 1)
				page = routePage(named.get(0), true);
			else if (named.size() > 1) {
				StringBuilder table = new StringBuilder("<p>" + name + "可以指：</p>\n<table class=\"wikitable\"><tr><th>路線</th><th>營辦商</th><th>連結</th><th>起點 - 終點</th><th>備註</th></tr>");
				for (JSONObject route : named)
					table.append("<tr><td><a href=\"/wiki/").append(href(name)).append("\">").append(name).append("</a></td><td>").append(route.getString("operator"))
							.append("</td><td><a href=\"/wiki/").append(href(route.getString("page"))).append("\" title=\"").append(route.getString("page")).append("\">")
							.append(route.getString("page")).append("</a></td><td><a href=\"/wiki/").append(href(route.getString("from"))).append("\">").append(route.getString("from"))
							.append("</a> - <a href=\"/wiki/").append(href(route.getString("to"))).append("\">").append(route.getString("to")).append("</a></td><td></td></tr>");
				page = table.append("</table>\n").toString();
			}
		} else if (host.startsWith("hkferry.")) {
			StringBuilder navbox = new StringBuilder();
			for (Object o : wiki.getJSONArray("ferry")) {
				JSONObject line = (JSONObject) o;
				if (line.getString("page").equals(name))
					page = routePage(line, false);
				if (line.getString("index").equals(name))
					navbox.append(" <a href=\"/zh/wiki/").append(href(line.getString("page"))).append("\" title=\"").append(line.getString("page")).append("\">")
							.append(line.getString("name")).append("</a> •");
			}
			if (page == null && (name.equals("港內線") || name.equals("港外線") || name.equals("Template:街渡航線")))
				page = "<table class=\"navbox\"><tr><th>" + name + "</th><td class=\"navbox-list navbox-odd\" style=\"width:100%\"><div style=\"padding:0 0.25em\">" + navbox + "</div></td></tr></table>\n";
		} else if (name.equals("電車路線")) {
			StringBuilder tables = new StringBuilder("<p>香港電車路線</p>\n");
			for (Object o : wiki.getJSONArray("tram"))
				tables.append("<h3>").append(((JSONObject) o).getString("name")).append("</h3>\n").append(timetables((JSONObject) o));
			page = tables.toString();
		}
		if (page == null)
			OutsideServer.reply(exchange, 404, "text/html; charset=UTF-8", ("<html><body>沒有此頁: " + name + "</body></html>").getBytes("UTF-8"));
		else
			OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", ("<html><head><meta charset=\"UTF-8\"><title>" + name + "</title></head><body>\n" + page + "</body></html>\n").getBytes("UTF-8"));
	}

	// a page name as MediaWiki writes it in a link: UTF-8, percent-encoded
	static String href(String name) throws IOException {
		return java.net.URLEncoder.encode(name.replace(' ', '_'), "UTF-8").replace("%3A", ":").replace("+", "_");
	}

	// a bus route's page: its 服務時間及班次 section, then 收費; a ferry line's: its timetables
	static String routePage(JSONObject route, boolean bus) throws IOException {
		if (!bus)
			return "<h1>" + route.getString("name") + "</h1>\n<p>營運: " + route.getString("operator") + "</p>\n" + timetables(route);
		return "<h1>" + route.getString("page") + "</h1>\n<p>公司: " + route.getString("operator") + "，" + route.getString("from") + " - " + route.getString("to") + "</p>\n"
				+ "<h2><span class=\"mw-headline\">服務時間及班次</span></h2>\n" + timetables(route) + "<h2><span class=\"mw-headline\">收費</span></h2>\n<p>全程收費</p>\n";
	}

	// one wikitable per departure end: from [end, days, first, last, headway]
	static String timetables(JSONObject route) throws IOException {
		StringBuilder tables = new StringBuilder();
		JSONArray times = route.getJSONArray("times");
		for (int i = 0; i < times.length(); i++) {
			JSONArray t = times.getJSONArray(i);
			tables.append("<table class=\"wikitable\" style=\"text-align:center\">\n<tr><th colspan=\"3\">由<a href=\"/wiki/").append(href(t.getString(0))).append("\">")
					.append(t.getString(0)).append("</a>開出</th></tr>\n<tr><th>日期</th><th>服務時間</th><th>班次(分鐘)</th></tr>\n<tr><td>").append(t.getString(1))
					.append("</td><td>").append(t.getString(2)).append("-").append(t.getString(3)).append("</td><td>").append(t.getString(4)).append("</td></tr>\n</table>\n");
		}
		return tables.toString();
	}
}
