package stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's rail and flight paths (PTX/TDX): Rail/TRA/... and Rail/THSR/...
 * (Station, TrainType, DailyTimetable/Station|OD|TrainDate, ODFare, LiveTrainDelay, TrainLiveBoard[/TrainNo/n],
 * AvailableSeatStatus/Train/Leg/Today, AvailableSeatStatusList/date) and Air/FIDS/Airport/{IATA}. Replies are
 * computed from the request ($filter TrainNo / StationID) and the timetable in stubs/data/train (TrainTimetable):
 * a running train is placed on its line by its times plus its delay.
 */
public class RailApi implements HttpHandler {

	TrainTimetable data;

	public RailApi(File data) {
		this.data = new TrainTimetable(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] p = TransportApi.apiPath(exchange).split("/");
		String raw = "" + exchange.getRequestURI().getRawQuery();
		String trainNo = filter(raw, "TrainNo"), stationId = filter(raw, "StationID");
		Object reply;
		if (p[0].equals("Air"))
			reply = fids(p[p.length - 1]);
		else {
			String type = p[1], what = p.length > 2 ? p[2] : "";
			if (what.equals("Station"))
				reply = stations(type);
			else if (what.equals("TrainType"))
				reply = new JSONArray(classes(type));
			else if (what.equals("DailyTimetable") && p[3].equals("Station"))
				reply = stationTimetable(type, p[4], p[5]);
			else if (what.equals("DailyTimetable") && p[3].equals("OD"))
				reply = odTimetable(type, p[4], p[6], p[7]);
			else if (what.equals("DailyTimetable"))
				reply = trainTimetable(type, p[4], trainNo);
			else if (what.equals("ODFare"))
				reply = odFare(type, p[3], p[5]);
			else if (what.equals("LiveTrainDelay"))
				reply = liveBoard(type, trainNo, stationId);
			else if (what.equals("TrainLiveBoard"))
				reply = new JSONObject().put("TrainLiveBoards", liveBoard(type, p.length > 4 ? p[4] : trainNo, stationId));
			else if (what.startsWith("AvailableSeatStatus"))
				reply = seats(what.equals("AvailableSeatStatusList"));
			else
				reply = new JSONArray();
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}

	// the value of "<key> eq '<value>'" in any non-empty $filter of the query
	static String filter(String rawQuery, String key) throws IOException {
		Matcher m = Pattern.compile(key + " eq '([^']*)'").matcher(URLDecoder.decode(rawQuery.replace("+", "%2B"), "UTF-8").replace("+", " "));
		return m.find() ? m.group(1) : null;
	}

	static JSONObject name(String zh, String en) {
		return new JSONObject().put("Zh_tw", zh).put("En", en);
	}

	JSONObject name(TrainTimetable.Train t, String stationId) {
		TrainTimetable.Station s = data.station(t.type, stationId);
		return s == null ? name(stationId, stationId) : name(s.nameZh, s.nameEn);
	}

	JSONArray stations(String type) {
		JSONArray array = new JSONArray();
		for (TrainTimetable.Station s : data.stations(type)) {
			JSONObject o = new JSONObject().put("StationID", s.id).put("StationName", name(s.nameZh, s.nameEn))
					.put("StationPosition", new JSONObject().put("PositionLat", s.lat).put("PositionLon", s.lon));
			if (!s.reservationCode.isEmpty())
				o.put("ReservationCode", s.reservationCode);
			array.put(o);
		}
		return array;
	}

	String classes(String type) {
		JSONArray array = new JSONArray();
		for (String[] c : data.classes(type))
			array.put(new JSONObject().put("TrainTypeID", c[1]).put("TrainTypeName", name(c[3], c[4])));
		return array.toString();
	}

	JSONObject dailyTrainInfo(TrainTimetable.Train t) {
		String[] c = data.trainClass(t.type, t.classId);
		TrainTimetable.Stop first = t.stops.get(0), last = t.stops.get(t.stops.size() - 1);
		return new JSONObject().put("TrainNo", t.trainNo).put("Direction", t.direction).put("TrainClassificationID", t.classId).put("TrainTypeID", t.classId)
				.put("TrainClassificationName", name(c[3], c[4])).put("StartingStationID", first.stationId).put("StartingStationName", name(t, first.stationId))
				.put("EndingStationID", last.stationId).put("EndingStationName", name(t, last.stationId)).put("Line", t.line).put("Note", name(t.noteZh, t.noteEn));
	}

	// a station's trains of the day, in the v2 form: names as plain texts, the times at this station
	JSONArray stationTimetable(String type, String stationId, String date) {
		JSONArray array = new JSONArray();
		for (TrainTimetable.Train t : data.trains(type, date)) {
			TrainTimetable.Stop here = t.stopAt(stationId);
			if (here == null || here.departure.isEmpty())
				continue;
			String[] c = data.trainClass(t.type, t.classId);
			JSONObject info = dailyTrainInfo(t);
			array.put(new JSONObject().put("TrainDate", date).put("StationID", stationId).put("TrainNo", t.trainNo).put("Direction", t.direction)
					.put("TrainClassificationName", name(c[3], c[4])).put("StartingStationName", info.getJSONObject("StartingStationName").getString("Zh_tw"))
					.put("EndingStationName", info.getJSONObject("EndingStationName").getString("Zh_tw")).put("ArrivalTime", here.arrival)
					.put("DepartureTime", here.departure).put("Line", t.line).put("Note", t.noteZh).put("NoteEng", t.noteEn));
		}
		return array;
	}

	JSONObject stopTime(TrainTimetable.Train t, TrainTimetable.Stop s) {
		return new JSONObject().put("StopSequence", s.sequence).put("StationID", s.stationId).put("StationName", name(t, s.stationId))
				.put("ArrivalTime", s.arrival).put("DepartureTime", s.departure);
	}

	JSONArray odTimetable(String type, String from, String to, String date) {
		JSONArray array = new JSONArray();
		for (TrainTimetable.Train t : data.trainsBetween(type, from, to, date))
			array.put(new JSONObject().put("TrainDate", date).put("DailyTrainInfo", dailyTrainInfo(t)).put("OriginStopTime", stopTime(t, t.stopAt(from)))
					.put("DestinationStopTime", stopTime(t, t.stopAt(to))));
		return array;
	}

	JSONArray trainTimetable(String type, String date, String trainNo) {
		JSONArray array = new JSONArray();
		for (TrainTimetable.Train t : data.trains(type, date))
			if (trainNo == null || t.trainNo.equals(trainNo)) {
				JSONArray stops = new JSONArray();
				for (TrainTimetable.Stop s : t.stops)
					stops.put(stopTime(t, s));
				array.put(new JSONObject().put("TrainDate", date).put("DailyTrainInfo", dailyTrainInfo(t)).put("StopTimes", stops));
			}
		return array;
	}

	JSONArray odFare(String type, String from, String to) {
		return new TrainScripts(data).fares(type, from, to);
	}

	// the running trains where they are now (optionally one train, or those at one station), with their delays
	JSONArray liveBoard(String type, String trainNo, String stationId) {
		JSONArray array = new JSONArray();
		for (TrainTimetable.Train t : data.trains(type, TrainTimetable.today())) {
			Object[] at = data.position(t);
			if (at == null || (trainNo != null && !t.trainNo.equals(trainNo)))
				continue;
			TrainTimetable.Stop stop = (TrainTimetable.Stop) at[0];
			if (stationId != null && !stop.stationId.equals(stationId))
				continue;
			array.put(new JSONObject().put("TrainNo", t.trainNo).put("StationID", stop.stationId).put("StationName", name(t, stop.stationId))
					.put("TrainStationStatus", at[1]).put("DelayTime", data.delay(t.type, t.trainNo)).put("UpdateTime", TrainTimetable.today() + "T"
							+ TrainTimetable.hhmm(TrainTimetable.now()) + ":00+08:00"));
		}
		return array;
	}

	// THSR seats of today's trains at their stations: O/L/X (Leg/Today), Available/Limited/Full (the dated list)
	JSONObject seats(boolean labels) {
		HashMap<String, JSONArray> byTrain = new HashMap<String, JSONArray>();
		JSONArray trains = new JSONArray();
		for (String[] row : data.live)
			if (row[0].equals("SEAT") && data.train("THSR", row[1]) != null) {
				if (!byTrain.containsKey(row[1])) {
					byTrain.put(row[1], new JSONArray());
					trains.put(new JSONObject().put("TrainNo", row[1]).put("StopStations", byTrain.get(row[1])));
				}
				byTrain.get(row[1]).put(new JSONObject().put("StationID", row[2]).put("StandardSeatStatus", labels ? label(row[3]) : row[3])
						.put("BusinessSeatStatus", labels ? label(row[4]) : row[4]));
			}
		return new JSONObject().put("AvailableSeats", trains);
	}

	static String label(String symbol) {
		return symbol.equals("O") ? "Available" : symbol.equals("L") ? "Limited" : "Full";
	}

	// an airport's flight display of today: its departures and arrivals, scheduled and actual times and remarks
	JSONArray fids(String airport) {
		JSONArray departures = new JSONArray(), arrivals = new JSONArray();
		String today = TrainTimetable.today();
		for (TrainTimetable.Train t : data.trains("AIR", today)) {
			TrainTimetable.Stop from = t.stops.get(0), to = t.stops.get(t.stops.size() - 1);
			if (!from.stationId.equals(airport) && !to.stationId.equals(airport))
				continue;
			String[] live = new String[11];
			for (String[] row : data.flights)
				if (row[0].equals(t.trainNo))
					live = row;
			JSONObject o = new JSONObject().put("FlightDate", today).put("AirlineID", t.classId).put("FlightNumber", t.trainNo.substring(t.classId.length()))
					.put("DepartureAirportID", from.stationId).put("ArrivalAirportID", to.stationId);
			if (from.stationId.equals(airport))
				departures.put(new JSONObject(o.toString()).put("ScheduleDepartureTime", today + "T" + from.departure).put("ActualDepartureTime", time(today, live[3]))
						.put("DepartureRemark", text(live[5])).put("Terminal", text(live[7])).put("Gate", text(live[8])));
			else
				arrivals.put(new JSONObject(o.toString()).put("ScheduleArrivalTime", today + "T" + to.arrival).put("ActualArrivalTime", time(today, live[4]))
						.put("ArrivalRemark", text(live[6])).put("Terminal", text(live[9])).put("BaggageClaim", text(live[10])));
		}
		return new JSONArray().put(new JSONObject().put("AirportID", airport).put("FIDSDeparture", departures).put("FIDSArrival", arrivals));
	}

	static String text(String s) {
		return s == null ? "" : s;
	}

	static String time(String date, String hhmm) {
		return hhmm == null || hhmm.isEmpty() ? "" : date + "T" + hhmm;
	}
}
