package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's own servers (bus.example, bus2.example, calretro.tech ... calretro10.tech).
 * cgi-bin/getDownloadParameter.pl answers the app's config JSON, made from stubs/data/maker.json (settings for
 * all, and per city code), the request (citycode, citylist, rt, server) and the city DB folders it serves.
 * Other paths (/citydb5/, /citydb5_diff/, /DownloadBusData/, /dbdata/ ...) are files of stubs/data/www; a
 * folder <name> there is also served as <name>.zip, zipped on request. The other .pl scripts come with their jobs.
 */
public class MakerServer implements HttpHandler {

	File www;
	File settings;
	// the maker's other scripts by their path (e.g. "/cgi-bin/getBusSchedule2.pl"), each a stand-in of its own
	HashMap<String, HttpHandler> scripts = new HashMap<String, HttpHandler>();
	CityDbDiff diffs;

	public MakerServer(File data) {
		www = new File(data, "www");
		settings = new File(data, "maker.json");
		scripts.put("/cgi-bin/getPlaceReview2.pl", new PlaceReview(data));
		NearbyFiles.register(scripts, data);
		TrainScripts.register(scripts, data);
		scripts.put("/cgi-bin/getftpserver.pl", new FtpServerList());
		scripts.put("/cgi-bin/getlog.pl", new FtpServerList());
		RouteStops routeStops = new RouteStops(data);
		RouteTimetable timetable = new RouteTimetable(data, routeStops);
		scripts.put("/cgi-bin/getBusFrequency2.pl", new BusFrequency(timetable, data));
		scripts.put("/cgi-bin/getBusSchedule2.pl", new BusSchedule2(timetable));
		scripts.put("/cgi-bin/getBusStopSchedule.pl", new BusStopSchedule(timetable));
		scripts.put("/cgi-bin/getBusEstimatedDepart2.pl", new BusEstimatedDepart(timetable));
		scripts.put("/cgi-bin/getRouteMapOrScheduleUrl.pl", new RouteMapOrScheduleUrl(timetable));
		scripts.put("/cgi-bin/getMRTFare.pl", new MRTFare(data, routeStops, timetable));
		scripts.put("/cgi-bin/getrouteshape.pl", new RouteShape(data));
		CarLog carLog = new CarLog(data);
		scripts.put("/cgi-bin/getCarInfo.pl", new CarInfo(carLog));
		scripts.put("/cgi-bin/getdb.pl", new GetDb(carLog));
		diffs = new CityDbDiff(data);
		scripts.put("/policy/getPersonalPrivacy.pl", new PrivacyPolicy(data));
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(www, path);
		File folder = new File(www, path.replaceFirst("\\.zip$", ""));
		if (path.equals("/cgi-bin/getDownloadParameter.pl"))
			OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", downloadParameter(OutsideServer.query(exchange)).toString().getBytes("UTF-8"));
		else if (scripts.containsKey(path))
			scripts.get(path).handle(exchange);
		else if (path.startsWith("/citydb5_diff/") && path.endsWith(".zip") && diffs.has(path))
			diffs.handle(exchange);
		else if (path.contains(".."))
			OutsideServer.reply(exchange, 403, "text/plain", path.getBytes("UTF-8"));
		else if (file.isFile())
			OutsideServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		else if (path.endsWith(".zip") && folder.isDirectory())
			OutsideServer.reply(exchange, 200, "application/zip", zip(folder));
		else
			OutsideServer.reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
	}

	// The settings for all, those of the city asked for over them, the server to use, and the DB versions of the cities in citylist.
	JSONObject downloadParameter(HashMap<String, String> query) throws IOException {
		JSONObject all = new JSONObject(read(settings));
		JSONObject config = all.getJSONObject("config");
		JSONObject city = all.getJSONObject("city").optJSONObject("" + query.get("citycode"));
		if (city != null) {
			Iterator<String> keys = city.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				config.put(key, city.get(key));
			}
		}

		// the client sends the server it asked in the form of the ddlist entries plus "yy*"; others are sent to the first
		String[] servers = config.getString("ddlist").split(" ");
		int index = Math.max(0, Arrays.asList(servers).indexOf(("" + query.get("server")).replaceFirst("yy\\*$", "")));
		config.put("server", servers[index] + "yy*");
		config.put("nextserver", (index + 1) % servers.length);

		// citylist holds the client's DB names and rt their route tags, comma-separated in the same order
		String[] dbs = ("" + query.get("citylist")).split(",");
		String[] tags = ("" + query.get("rt")).split(",");
		JSONArray dbinfo = new JSONArray();
		JSONArray dbdiff = new JSONArray();
		for (int i = 0; i < dbs.length; i++) {
			File db = new File(www, "citydb5/" + dbs[i]);
			if (dbs[i].isEmpty() || !new File(db, "routetag").isFile())
				continue;
			String tag = read(new File(db, "routetag")).trim();
			dbinfo.put(new JSONObject().put("db", dbs[i]).put("routetag", tag).put("routecount", read(new File(db, "routecount.txt")).trim()));
			String clientTag = i < tags.length ? tags[i] : "";
			String diff = dbs[i] + "_" + clientTag;
			if (!clientTag.isEmpty() && !clientTag.equals(tag) && (new File(www, "citydb5_diff/" + diff).isDirectory() || new File(www, "citydb5_diff/" + diff + ".zip").isFile() || diffs.has(diff)))
				dbdiff.put(new JSONObject().put("db", dbs[i]).put("routetag", clientTag).put("file", diff));
		}
		config.put("dbinfo", dbinfo);
		config.put("dbdiff", dbdiff);
		return config;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	// The files of the folder as entries <folder>/<file>, as the city DB zips hold them.
	static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(folder.getName() + "/"));
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
