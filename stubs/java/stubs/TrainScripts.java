package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's train scripts (cgi-bin/gettrainbasicinfo.pl, getnearesttrainstation.pl,
 * getStationSchedule.pl, getTwoStationSchedule.pl, getTrainSchedule.pl, getTwoStationFare.pl, getTraSeat.pl) and
 * his /train/ files (trainClassification*.json, airline_air.csv), for TRA, THSR and the airline timetable. Each
 * reply is computed from the request and the timetable in stubs/data/train (TrainTimetable), in the JSON or CSV
 * form the client asks for (format=csv, newformat=csv) and parses (com.calretro.busquery.train.GetTRAInfo, TrainApi).
 */
public class TrainScripts implements HttpHandler {

	static final String[] PATHS = { "/cgi-bin/gettrainbasicinfo.pl", "/cgi-bin/getnearesttrainstation.pl", "/cgi-bin/getStationSchedule.pl",
			"/cgi-bin/getTwoStationSchedule.pl", "/cgi-bin/getTrainSchedule.pl", "/cgi-bin/getTwoStationFare.pl", "/cgi-bin/getTraSeat.pl",
			"/train/trainClassification.json", "/train/trainClassificationv2.json", "/train/trainClassificationv3.json", "/train/airline_air.csv" };

	TrainTimetable data;

	public TrainScripts(File data) {
		this(new TrainTimetable(data));
	}

	TrainScripts(TrainTimetable data) {
		this.data = data;
	}

	// registers this stand-in for each of its paths
	public static void register(HashMap<String, HttpHandler> scripts, File data) {
		TrainScripts handler = new TrainScripts(data);
		for (String path : PATHS)
			scripts.put(path, handler);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		HashMap<String, String> q = OutsideServer.query(exchange);
		String type = "" + q.get("type");
		boolean csv = ("" + q.get("format") + q.get("newformat")).contains("csv");
		String reply;
		if (path.startsWith("/train/trainClassification"))
			reply = classes(path.contains("v") ? "TRA" : "THSR");
		else if (path.equals("/train/airline_air.csv"))
			reply = airlines();
		else if (path.endsWith("gettrainbasicinfo.pl"))
			reply = basicInfo(type, q.get("stationid"), csv);
		else if (path.endsWith("getnearesttrainstation.pl"))
			reply = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
		else if (path.endsWith("getStationSchedule.pl"))
			reply = stationSchedule(type, q.get("station"), q.get("date"), csv);
		else if (path.endsWith("getTwoStationSchedule.pl"))
			reply = twoStationSchedule(type, q.get("fromstation"), q.get("tostation"), q.get("date"), csv);
		else if (path.endsWith("getTrainSchedule.pl"))
			reply = trainSchedule(type, q.get("trainid"), q.get("date"), csv);
		else if (path.endsWith("getTwoStationFare.pl"))
			reply = fares(type, q.get("fromstation"), q.get("tostation")).toString();
		else
			reply = traSeats(q.get("date"), q.get("startid"), q.get("endid"));
		OutsideServer.reply(exchange, 200, (csv || path.endsWith(".csv") ? "text/plain" : "application/json") + "; charset=UTF-8", reply.getBytes("UTF-8"));
	}

	// TRA: the version-named file; THSR: the plain one
	String classes(String type) {
		JSONArray array = new JSONArray();
		for (String[] c : data.classes(type))
			array.put(new JSONObject().put("TrainTypeID", c[1]).put("TrainTypeName", new JSONObject().put("Zh_tw", c[3]).put("En", c[4])));
		return array.toString();
	}

	// header, then code,alias,Chinese name,English name
	String airlines() {
		StringBuilder csv = new StringBuilder("code,alias,namezh,nameen\n");
		for (String[] c : data.classes("AIR"))
			csv.append(c[1]).append(",").append(c[2]).append(",").append(c[3]).append(",").append(c[4]).append("\n");
		return csv.toString();
	}

	JSONObject stationJson(TrainTimetable.Station s) {
		JSONObject o = new JSONObject().put("S", s.id).put("SN", s.nameZh).put("SE", s.nameEn).put("PL", s.lat).put("PN", s.lon).put("f", facility(s));
		if (!s.reservationCode.isEmpty())
			o.put("R", s.reservationCode);
		return o;
	}

	JSONArray facility(TrainTimetable.Station s) {
		JSONArray f = new JSONArray();
		if (!s.country.isEmpty())
			f.put(new JSONObject().put("na", s.country));
		return f;
	}

	// all stations of the type (CSV: S,SN,SE,PL,PN,f with the f array's commas as '@'), or the one asked for
	String basicInfo(String type, String stationId, boolean csv) {
		if (stationId != null) {
			TrainTimetable.Station s = data.station(type, stationId);
			return (s == null ? new JSONArray() : new JSONArray().put(stationJson(s))).toString();
		}
		if (!csv) {
			JSONArray array = new JSONArray();
			for (TrainTimetable.Station s : data.stations(type))
				array.put(stationJson(s));
			return array.toString();
		}
		StringBuilder out = new StringBuilder("S,SN,SE,PL,PN,f\n");
		for (TrainTimetable.Station s : data.stations(type))
			out.append(s.id + "," + s.nameZh + "," + s.nameEn + "," + s.lat + "," + s.lon + "," + facility(s).toString().replace(",", "@") + "\n");
		return out.toString();
	}

	// the nearest TRA and THSR stations to a place, with the distance in metres
	String nearest(double lat, double lon) {
		JSONObject reply = new JSONObject();
		for (String type : new String[] { "TRA", "THSR" }) {
			TrainTimetable.Station best = null;
			double bestDistance = 0;
			for (TrainTimetable.Station s : data.stations(type)) {
				double d = distance(lat, lon, s.lat, s.lon);
				if (best == null || d < bestDistance) {
					best = s;
					bestDistance = d;
				}
			}
			reply.put(type, new JSONObject().put("StationID", best.id).put("StationName", best.nameZh).put("StationNameEn", best.nameEn).put("Distance", (int) bestDistance));
		}
		return reply.toString();
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// the trains (flights) leaving or reaching a station on a date: St, Ed (station ids), TN, TC (class id), DT (departure
	// here; for a flight reaching the airport its departure), AT (arrival at its end; here for a flight), D, L, N, NE, Da
	String stationSchedule(String type, String stationId, String date, boolean csv) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		TrainTimetable.Station station = data.station(type, stationId);
		for (TrainTimetable.Train t : data.trains(type, date)) {
			TrainTimetable.Stop here = station == null ? null : t.stopAt(station.id);
			if (here == null)
				continue;
			TrainTimetable.Stop first = t.stops.get(0), last = t.stops.get(t.stops.size() - 1);
			String direction = "" + t.direction;
			String departure = here.departure, arrival = last.arrival;
			if (TrainTimetable.type(type).equals("AIR")) {
				direction = here == first ? "0" : "1";
				departure = first.departure;
				arrival = here == first ? last.arrival : here.arrival;
			} else if (here == last)
				continue;
			rows.add(new String[] { first.stationId, last.stationId, t.trainNo, t.classId, departure, arrival, direction, "" + t.line, t.noteZh, t.noteEn, t.days });
		}
		Collections.sort(rows, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return (a[4] + a[2]).compareTo(b[4] + b[2]);
			}
		});
		String[] header = { "St", "Ed", "TN", "TC", "DT", "AT", "D", "L", "N", "NE", "Da" };
		return table(header, rows, csv);
	}

	static String table(String[] header, ArrayList<String[]> rows, boolean csv) {
		if (csv) {
			StringBuilder out = new StringBuilder(String.join(",", header)).append("\n");
			for (String[] row : rows)
				out.append(String.join(",", row)).append("\n");
			return out.toString();
		}
		JSONArray array = new JSONArray();
		for (String[] row : rows) {
			JSONObject o = new JSONObject();
			for (int i = 0; i < header.length; i++)
				o.put(header[i], row[i]);
			array.put(o);
		}
		return array.toString();
	}

	// the trains from one station to another on a date, in the TWOSTATION CSV form or as OS/DS/DT objects
	String twoStationSchedule(String type, String from, String to, String date, boolean csv) {
		TrainTimetable.Station a = data.station(type, from), b = data.station(type, to);
		StringBuilder out = new StringBuilder("TWOSTATION,OSD,OSA,DSSN,DSD,DSA,TN,TC,D,L,N,NE,Da\n");
		JSONArray array = new JSONArray();
		if (a != null && b != null)
			for (TrainTimetable.Train t : data.trainsBetween(type, a.id, b.id, date)) {
				TrainTimetable.Stop o = t.stopAt(a.id), d = t.stopAt(b.id);
				out.append(a.id + "," + o.departure + "," + o.arrival + "," + b.id + "," + d.departure + "," + d.arrival + "," + t.trainNo + "," + t.classId + ","
						+ t.direction + "," + t.line + "," + t.noteZh + "," + t.noteEn + "," + t.days + "\n");
				array.put(new JSONObject().put("OS", new JSONObject().put("SN", a.id).put("D", o.departure).put("A", o.arrival))
						.put("DS", new JSONObject().put("SN", b.id).put("D", d.departure).put("A", d.arrival))
						.put("DT", new JSONObject().put("TN", t.trainNo).put("TC", t.classId).put("D", t.direction).put("L", t.line)
								.put("N", new JSONObject().put("Zh_tw", t.noteZh).put("En", t.noteEn)).put("Da", t.days)));
			}
		return csv ? out.toString() : array.toString();
	}

	// one train's stops on a date: SN (station id), AT, DT, SQ
	String trainSchedule(String type, String trainNo, String date, boolean csv) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (TrainTimetable.Train t : data.trains(type, date))
			if (t.trainNo.equals(trainNo))
				for (TrainTimetable.Stop s : t.stops)
					rows.add(new String[] { s.stationId, s.arrival, s.departure, "" + s.sequence });
		return table(new String[] { "SN", "AT", "DT", "SQ" }, rows, csv);
	}

	// the adult and child fare of each class between two stations, by distance (ODFare's form)
	JSONArray fares(String type, String from, String to) {
		JSONArray reply = new JSONArray();
		TrainTimetable.Station a = data.station(type, from), b = data.station(type, to);
		if (a == null || b == null)
			return reply;
		JSONArray fares = new JSONArray();
		for (String[] c : data.classes(type)) {
			String name = TrainTimetable.type(type).equals("THSR") ? c[3] : c[3].substring(0, 2);
			fares.put(new JSONObject().put("TicketType", name + "成人").put("FareClass", 1).put("Price", data.fare(type, c[1], a, b, false)));
			fares.put(new JSONObject().put("TicketType", name + "孩童").put("FareClass", 3).put("Price", data.fare(type, c[1], a, b, true)));
		}
		reply.put(new JSONObject().put("OriginStationID", a.id).put("DestinationStationID", b.id).put("Fares", fares));
		return reply;
	}

	// TRA seats left between two stations (their reservation codes) on a date: l (train), s (status)
	String traSeats(String date, String startCode, String endCode) {
		JSONArray reply = new JSONArray();
		TrainTimetable.Station a = data.station("TRA", startCode), b = data.station("TRA", endCode);
		if (a == null || b == null)
			return reply.toString();
		for (TrainTimetable.Train t : data.trainsBetween("TRA", a.id, b.id, date))
			for (String[] row : data.live)
				if (row[0].equals("TRASEAT") && row[1].equals(t.trainNo)) {
					int left = Integer.parseInt(row[2]);
					reply.put(new JSONObject().put("l", t.trainNo).put("s", left == 0 ? "已無座位" : left < 10 ? "座位有限" : "尚有座位"));
				}
		return reply.toString();
	}
}
