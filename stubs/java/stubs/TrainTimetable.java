package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*
 * The small timetable behind the train stand-ins (TrainScripts for the maker's train scripts, RailApi for the
 * transport API's Rail and Air paths): stations and airports, train classes and airlines, the trains and flights
 * with their stops and running weekdays, and today's live state (delays, seats, the flight display), all read
 * from stubs/data/train. Dates are served from yesterday to 4 weeks ahead, as the real timetables are; the clock
 * is Taipei's, or "HH:mm" from the system property stubs.train.now.
 */
public class TrainTimetable {

	public static class Station {
		String type, id, nameZh, nameEn, reservationCode, country;
		double lat, lon, km;
	}

	public static class Stop {
		String stationId, arrival, departure;
		int sequence;
	}

	public static class Train {
		String type, trainNo, classId, noteZh, noteEn, days;
		int direction, line;
		ArrayList<Stop> stops = new ArrayList<Stop>();

		Stop stopAt(String stationId) {
			for (Stop stop : stops)
				if (stop.stationId.equals(stationId))
					return stop;
			return null;
		}
	}

	ArrayList<Station> stations = new ArrayList<Station>();
	ArrayList<String[]> classes = new ArrayList<String[]>();
	ArrayList<Train> trains = new ArrayList<Train>();
	ArrayList<String[]> live = new ArrayList<String[]>();
	ArrayList<String[]> flights = new ArrayList<String[]>();

	public TrainTimetable(File data) {
		try {
			File dir = new File(data, "train");
			for (String[] c : rows(new File(dir, "stations.csv"))) {
				Station s = new Station();
				s.type = c[0];
				s.id = c[1];
				s.nameZh = c[2];
				s.nameEn = c[3];
				s.lat = Double.parseDouble(c[4]);
				s.lon = Double.parseDouble(c[5]);
				s.km = Double.parseDouble(c[6]);
				s.reservationCode = c.length > 7 ? c[7] : "";
				s.country = c.length > 8 ? c[8] : "";
				stations.add(s);
			}
			classes = rows(new File(dir, "classes.csv"));
			for (String[] c : rows(new File(dir, "trains.csv"))) {
				Train t = new Train();
				t.type = c[0];
				t.trainNo = c[1];
				t.classId = c[2];
				t.direction = Integer.parseInt(c[3]);
				t.line = Integer.parseInt(c[4]);
				t.days = c[5];
				t.noteZh = c[6];
				t.noteEn = c[7];
				for (String s : c[8].split(" ")) {
					String[] p = (s + " ").split("/");
					Stop stop = new Stop();
					stop.stationId = p[0];
					stop.arrival = p[1].trim();
					stop.departure = p[2].trim();
					stop.sequence = t.stops.size() + 1;
					t.stops.add(stop);
				}
				trains.add(t);
			}
			live = rows(new File(dir, "live.csv"));
			flights = rows(new File(dir, "flights.csv"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static ArrayList<String[]> rows(File file) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath()))
			if (!line.startsWith("#") && !line.trim().isEmpty())
				rows.add(line.split(",", -1));
		return rows;
	}

	// "tra", "thsr", or an airline type such as "AIR" / "air"
	static String type(String type) {
		type = ("" + type).toUpperCase();
		return type.contains("AIR") ? "AIR" : type;
	}

	Station station(String type, String id) {
		for (Station s : stations)
			if (s.type.equals(type(type)) && (s.id.equals(id) || s.reservationCode.equals(id) || s.nameZh.equals(id) || s.nameEn.equalsIgnoreCase(id)))
				return s;
		return null;
	}

	ArrayList<Station> stations(String type) {
		ArrayList<Station> list = new ArrayList<Station>();
		for (Station s : stations)
			if (s.type.equals(type(type)))
				list.add(s);
		return list;
	}

	String[] trainClass(String type, String id) {
		for (String[] c : classes)
			if (c[0].equals(type(type)) && c[1].equals(id))
				return c;
		return new String[] { type, id, "", id, id, "0" };
	}

	ArrayList<String[]> classes(String type) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		for (String[] c : classes)
			if (c[0].equals(type(type)))
				list.add(c);
		return list;
	}

	// the trains of a type running on a date (yyyyMMdd or yyyy-MM-dd); none outside the served dates
	ArrayList<Train> trains(String type, String date) {
		ArrayList<Train> list = new ArrayList<Train>();
		int weekday = weekday(date);
		for (Train t : trains)
			if (t.type.equals(type(type)) && weekday >= 0 && t.days.contains("" + weekday))
				list.add(t);
		return list;
	}

	Train train(String type, String trainNo) {
		for (Train t : trains)
			if (t.type.equals(type(type)) && t.trainNo.equals(trainNo))
				return t;
		return null;
	}

	// the trains that stop at both, from before to
	ArrayList<Train> trainsBetween(String type, String from, String to, String date) {
		ArrayList<Train> list = new ArrayList<Train>();
		for (Train t : trains(type, date)) {
			Stop a = t.stopAt(from), b = t.stopAt(to);
			if (a != null && b != null && a.sequence < b.sequence)
				list.add(t);
		}
		return list;
	}

	// 0..6 (Sunday 0) for a served date, -1 for a date outside yesterday .. 4 weeks ahead or no date
	static int weekday(String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
			format.setLenient(false);
			Date day = format.parse(date.replace("-", "").replace("/", ""));
			Date today = format.parse(format.format(new Date()));
			long days = (day.getTime() - today.getTime()) / (24L * 3600 * 1000);
			if (days < -1 || days > 28)
				return -1;
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
			calendar.setTime(day);
			return calendar.get(Calendar.DAY_OF_WEEK) - 1;
		} catch (Exception e) {
			return -1;
		}
	}

	static String today() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return format.format(new Date());
	}

	static int now() {
		String now = System.getProperty("stubs.train.now");
		if (now == null) {
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
			now = format.format(new Date());
		}
		return minutes(now);
	}

	static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	static String hhmm(int minutes) {
		minutes = (minutes + 24 * 60) % (24 * 60);
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	// today's delay of a train in minutes, or null when the train has no live report
	Integer delay(String type, String trainNo) {
		for (String[] row : live)
			if (row[0].equals(type(type)) && row[1].equals(trainNo))
				return Integer.valueOf(row[2]);
		return null;
	}

	// where a running train is now, its times moved by its delay: {stop, status 0 arriving / 1 at the station /
	// 2 left}; null when it is not running now or has no live report
	Object[] position(Train train) {
		Integer delay = delay(train.type, train.trainNo);
		if (delay == null || train.stops.isEmpty())
			return null;
		int now = now();
		Stop first = train.stops.get(0), last = train.stops.get(train.stops.size() - 1);
		if (now < minutes(first.departure) + delay || now > minutes(last.arrival) + delay)
			return null;
		for (int i = train.stops.size() - 1; i >= 0; i--) {
			Stop stop = train.stops.get(i);
			int arrival = minutes(stop.arrival.isEmpty() ? stop.departure : stop.arrival) + delay;
			int departure = minutes(stop.departure.isEmpty() ? stop.arrival : stop.departure) + delay;
			if (now > departure)
				return new Object[] { stop, 2 };
			if (now >= arrival)
				return new Object[] { stop, 1 };
			if (now >= arrival - 2)
				return new Object[] { stop, 0 };
		}
		return null;
	}

	// the fare of a class between two stations by distance; a child pays half
	int fare(String type, String classId, Station from, Station to, boolean child) {
		double rate = Double.parseDouble(trainClass(type, classId)[5]);
		int price = (int) Math.round(Math.abs(to.km - from.km) * rate);
		return child ? (price + 1) / 2 : price;
	}
}
