package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the old TRA timetable host (a fixed IP address in TrainDataRepository; runs point it here with
 * -Dbusquery.fixedIpHost=127.0.0.1): /json/YYYYMMDD.zip holds YYYYMMDD.json, {"TrainInfos": [...]} with the trains
 * of stubs/data/tratimetable/trains.json that run on that day's weekday, their stops numbered in order.
 */
public class OldTraTimetable implements HttpHandler {

	File trains;

	public OldTraTimetable(File data) {
		trains = new File(data, "tratimetable/trains.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.matches("/json/\\d{8}\\.zip")) {
			OutsideServer.reply(exchange, 404, "text/plain", path.getBytes("UTF-8"));
			return;
		}
		String date = path.substring(6, 14);
		Calendar day = Calendar.getInstance();
		try {
			day.setTime(new SimpleDateFormat("yyyyMMdd").parse(date));
		} catch (java.text.ParseException e) {
			throw new IOException(e);
		}
		String weekday = "" + ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);

		JSONArray all = new JSONObject(new String(Files.readAllBytes(trains.toPath()), "UTF-8")).getJSONArray("trains");
		JSONArray running = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject train = all.getJSONObject(i);
			if (!train.getString("days").contains(weekday))
				continue;
			JSONArray stops = train.getJSONArray("stops");
			JSONArray times = new JSONArray();
			for (int j = 0; j < stops.length(); j++)
				times.put(new JSONObject().put("Station", stops.getJSONArray(j).getString(0)).put("Order", "" + (j + 1))
						.put("DepTime", stops.getJSONArray(j).getString(1)).put("ArrTime", stops.getJSONArray(j).getString(2)));
			JSONObject info = new JSONObject(train.toString());
			info.remove("days");
			info.remove("stops");
			running.put(info.put("TimeInfos", times));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(date + ".json"));
		zip.write(new JSONObject().put("TrainInfos", running).toString().getBytes("UTF-8"));
		zip.close();
		OutsideServer.reply(exchange, 200, "application/zip", bytes.toByteArray());
	}
}
