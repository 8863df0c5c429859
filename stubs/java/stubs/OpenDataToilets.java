package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the three open-data APIs of public toilets that ToiletDataFetcher reads, each answering the rows of
 * its source in stubs/data/tools17/toilets.csv with its own keys (values as strings, as these APIs give them):
 * - data.taipei /opendata/datalist/apiAccess?scope=resourceAquire&rid=008ed7cf-...: {"result":{"count","results":[...]}}
 *   with 單位名稱, 地址, 經度, 緯度 and the feature columns;
 * - data.ntpc.gov.tw /od/data/api/5B5E62AB-...?$top=&$skip=: a page of [{name, address, wgs84aX, wgs84aY}];
 * - opendata.epa.gov.tw /ws/Data/OTH00307/?$top=&$skip=: a page of [{Name, Address, Longitude, Latitude}].
 * Other paths of these hosts go to the stand-in registered for the host before this one, if any.
 */
public class OpenDataToilets implements HttpHandler {

	File rows;
	HttpHandler other;

	public OpenDataToilets(File data, HttpHandler other) {
		rows = new File(data, "tools17/toilets.csv");
		this.other = other;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		HashMap<String, String> query = OutsideServer.query(exchange);
		String source = null;
		if (path.equals("/opendata/datalist/apiAccess") && "008ed7cf-2340-4bc4-89b0-e258a5573be2".equals(query.get("rid")))
			source = "taipei";
		else if (path.equals("/od/data/api/5B5E62AB-77FB-4F61-A224-DB11EE6C945A"))
			source = "ntpc";
		else if (path.replaceFirst("/$", "").equals("/ws/Data/OTH00307"))
			source = "epa";
		if (source == null) {
			if (other != null)
				other.handle(exchange);
			else
				OutsideServer.reply(exchange, 404, "text/plain", ("No data set at " + path).getBytes("UTF-8"));
			return;
		}
		JSONArray all = new JSONArray();
		for (String line : Files.readAllLines(rows.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(",", -1);
			if (line.startsWith("#") || f.length < 8 || !f[0].equals(source))
				continue;
			if (source.equals("taipei"))
				all.put(new JSONObject().put("單位名稱", f[1]).put("地址", f[2]).put("緯度", f[3]).put("經度", f[4])
						.put("場所提供行動不便者使用廁所", f[5]).put("貼心公廁", f[6]).put("親子廁間", f[7]));
			else if (source.equals("ntpc"))
				all.put(new JSONObject().put("name", f[1]).put("address", f[2]).put("wgs84aY", f[3]).put("wgs84aX", f[4]));
			else
				all.put(new JSONObject().put("Name", f[1]).put("Address", f[2]).put("Latitude", f[3]).put("Longitude", f[4]));
		}
		String reply;
		if (source.equals("taipei")) {
			reply = new JSONObject().put("result", new JSONObject().put("offset", 0).put("limit", all.length()).put("count", all.length()).put("results", all)).toString();
		} else {
			int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
			int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : all.length();
			JSONArray page = new JSONArray();
			for (int i = skip; i < all.length() && i < skip + top; i++)
				page.put(all.get(i));
			reply = page.toString();
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.getBytes("UTF-8"));
	}
}
