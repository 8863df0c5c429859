package stubs;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Part of the stand-in for the maker's server: the timetable of the bundled routes (stubs/data/route/schedule.json)
 * that the schedule scripts answer from, with the stops of the served city DB (RouteStops). Departures run from the first to the last bus of a direction, every
 * "peak" minutes from 07:00 to 09:00 and from 17:00 to 19:00 on weekdays, every "offpeak" minutes otherwise; a
 * stop is passed "minutes" after the departure. Times are Taipei's.
 */
public class RouteTimetable {

	static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
	File file;
	RouteStops routeStops;

	public RouteTimetable(File data, RouteStops routeStops) {
		file = new File(data, "route/schedule.json");
		this.routeStops = routeStops;
	}

	// the direction ("0"/"1") of a route with its stop ids (stops) added, or null when the route has no timetable
	JSONObject direction(String routeId, String goBack) throws IOException {
		JSONObject route = new JSONObject(MakerServer.read(file)).optJSONObject(routeId);
		JSONObject direction = route == null ? null : route.optJSONObject(goBack);
		if (direction != null) {
			JSONArray stops = new JSONArray();
			for (RouteStops.Stop stop : routeStops.stops(routeId, goBack))
				stops.put(stop.stopId);
			direction.put("stops", stops);
		}
		return direction;
	}

	static int minute(String time) {
		String[] hm = time.split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	static String time(int minute) {
		return String.format("%02d:%02d", (minute / 60) % 24, minute % 60);
	}

	static boolean peak(int minute, int weekday) {
		return weekday >= 1 && weekday <= 5 && (minute >= 7 * 60 && minute < 9 * 60 || minute >= 17 * 60 && minute < 19 * 60);
	}

	// the departures from the first stop on a weekday (0 = Sunday ... 6 = Saturday), in minutes of the day, the last one too
	static ArrayList<Integer> departures(JSONObject direction, int weekday) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		int last = minute(direction.getString("last"));
		for (int t = minute(direction.getString("first")); t <= last; t += peak(t, weekday) ? direction.getInt("peak") : direction.getInt("offpeak"))
			list.add(t);
		if (list.isEmpty() || list.get(list.size() - 1) != last)
			list.add(last);
		return list;
	}

	// the index of a stop in the direction, or -1
	static int stopIndex(JSONObject direction, String stopId) {
		JSONArray stops = direction.getJSONArray("stops");
		for (int i = 0; i < stops.length() && i < direction.getJSONArray("minutes").length(); i++)
			if (stops.getString(i).equals(stopId))
				return i;
		return -1;
	}

	static int today() {
		return LocalDate.now(TAIPEI).getDayOfWeek().getValue() % 7;
	}

	static int now() {
		LocalTime now = LocalTime.now(TAIPEI);
		return now.getHour() * 60 + now.getMinute();
	}

	// the weekday of the request: "weekday" (0-6) or "date" (yyyyMMdd) when given, else today's
	static int weekday(String weekday, String date) {
		try {
			return Integer.parseInt(weekday) % 7;
		} catch (Exception e) {
		}
		try {
			return LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).getDayOfWeek().getValue() % 7;
		} catch (Exception e) {
		}
		return today();
	}
}
