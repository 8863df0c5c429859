package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// London (TfL) arrival-time import (Countdown URA instant_V1 and the TfL Unified API, api.tfl.gov.uk), plus small helpers used across the tree.
public class BusDataImporter {

	// spliced into URLs and query keys where nothing belongs: must stay ""
	public static String getVersion() {
		return "";
	}

	public static String addMinutes(String time, int minutes) {
		return new ArrivalEstimator().addMinutes(time, minutes);
	}

	public static int timeDifference(String time1, String time2) {
		return BusArrivalFetcher.timeDifference(time1, time2);
	}

	public static String toTitleCase(String input) {
		return BusDataPreparer.toTitleCase(input);
	}

	// one CSV line; commas inside double quotes do not split, "" is a quote
	public static String[] splitCsvLine(String line) {
		ArrayList fields = new ArrayList();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else
					quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field = new StringBuilder();
			} else
				field.append(c);
		}
		fields.add(field.toString());
		return (String[]) fields.toArray(new String[fields.size()]);
	}

	public static String buildCountdownUrl(String routeId) {
		return "http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?LineName=" + routeId +
			"&ReturnList=LineName,EstimatedTime,StopID,DirectionID,RegistrationNumber,StopPointIndicator,DestinationName";
	}

	public static String buildTflArrivalsUrl(String routeId) {
		return "https://api.tfl.gov.uk/Line/" + routeId + "/Arrivals";
	}

	// the day's departures of a London bus route at a stop ("lon" + naptan id), by the TfL Unified API's timetable:
	// the schedule named for today's weekday ("Monday - Friday", "Saturday", "Sunday"), as "HH:mm" lines
	public static String getTodayTimetable(String routeId, String stopId, String direction) {
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			String line = ri != null ? ri.name : routeId.substring(3);
			String naptan = stopId.split("_")[0].substring(3);
			String str = BusDataFetcher6.downloadText("https://api.tfl.gov.uk/Line/" + line.toLowerCase() + "/Timetable/" + naptan +
				"?direction=" + (direction.equals("1") ? "inbound" : "outbound"));
			if( str == null )
				return "";
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
			int day = cal.get(Calendar.DAY_OF_WEEK);
			String today = day == Calendar.SATURDAY ? "saturday" : day == Calendar.SUNDAY ? "sunday" : "monday";
			JSONArray routes = new JSONObject(str).getJSONObject("timetable").getJSONArray("routes");
			StringBuilder sb = new StringBuilder();
			for( int r = 0; r < routes.length(); r++ ) {
				JSONArray schedules = routes.getJSONObject(r).getJSONArray("schedules");
				for( int i = 0; i < schedules.length(); i++ ) {
					JSONObject sch = schedules.getJSONObject(i);
					if( !sch.getString("name").toLowerCase().startsWith(today) )
						continue;
					JSONArray journeys = sch.getJSONArray("knownJourneys");
					for( int j = 0; j < journeys.length(); j++ ) {
						JSONObject jo = journeys.getJSONObject(j);
						if( sb.length() > 0 )
							sb.append("<br>");
						sb.append(String.format("%02d:%02d", Integer.parseInt(jo.getString("hour")) % 24, Integer.parseInt(jo.getString("minute"))));
					}
				}
			}
			return sb.toString();
		} catch( Exception ex ) {}
		return "";
	}

	// the rows of a Countdown (URA instant_V1) reply: the first, [4,"1.0",serverTime], then one per prediction
	// [1,StopID,StopPointIndicator,RegistrationNumber,LineName or LineID,DirectionID,DestinationName,EstimatedTime]
	static ArrayList countdownRows(String countdownText) {
		ArrayList rows = new ArrayList();
		String[] lines = countdownText.split("\n");
		for( int i = 0; i < lines.length; i++ ) {
			if( lines[i].trim().isEmpty() )
				continue;
			try {
				rows.add(new JSONArray(lines[i].trim()));
			} catch( Exception ex ) {}
		}
		return rows;
	}

	static long serverTime(ArrayList rows) {
		for( int i = 0; i < rows.size(); i++ ) {
			JSONArray row = (JSONArray)rows.get(i);
			if( row.getInt(0) == 4 )
				return row.getLong(2);
		}
		return System.currentTimeMillis();
	}

	// the predictions at one stop, soonest first
	public ArrayList parseArrivalList(String prefix, String countdownText) {
		ArrayList list = new ArrayList();
		ArrayList rows = countdownRows(countdownText);
		long now = serverTime(rows);
		for( int i = 0; i < rows.size(); i++ ) {
			JSONArray row = (JSONArray)rows.get(i);
			if( row.getInt(0) != 1 )
				continue;
			int seconds = (int)((row.getLong(7) - now) / 1000);
			if( seconds < 0 )
				continue;
			StopArrivalTime a = new StopArrivalTime();
			a.arrivalTime = seconds;
			a.platform = row.optString(2);
			a.lineName = row.optString(4);
			a.destination = row.optString(6);
			int k = 0;
			while( k < list.size() && ((StopArrivalTime)list.get(k)).arrivalTime <= seconds )
				k++;
			list.add(k, a);
		}
		return list;
	}

	// a route's predictions at all its stops (stopId city + StopID + "_" + (DirectionID - 1)); returns how many
	public int importEstimates(String city, String routeId, String countdownText) {
		ArrayList rows = countdownRows(countdownText);
		long now = serverTime(rows);
		int count = 0;
		for( int i = 0; i < rows.size(); i++ ) {
			JSONArray row = (JSONArray)rows.get(i);
			if( row.getInt(0) != 1 )
				continue;
			int seconds = (int)((row.getLong(7) - now) / 1000);
			if( seconds < 0 )
				continue;
			if( count == 0 )
				EstimateTimeInfo.clear(routeId);
			EstimateTimeInfo.insertLondonEstimateTime(routeId, city + row.getString(1) + "_" + (row.getInt(5) - 1), row.optString(3), "", "", seconds, row.optString(2));
			count++;
		}
		return count;
	}

	// the same from the TfL Unified API's arrivals of a line (direction "outbound" 0, "inbound" 1)
	public void importLondonEstimates(String city, String routeId, String arrivalsJson) {
		try {
			JSONArray arr = new JSONArray(arrivalsJson);
			if( arr.length() > 0 )
				EstimateTimeInfo.clear(routeId);
			for( int i = 0; i < arr.length(); i++ ) {
				JSONObject a = arr.getJSONObject(i);
				String dir = a.optString("direction").equals("inbound") ? "1" : "0";
				EstimateTimeInfo.insertLondonEstimateTime(routeId, city + a.getString("naptanId") + "_" + dir, a.optString("vehicleId"), "", "", a.getInt("timeToStation"), a.optString("platformName"));
			}
		} catch( Exception ex ) {}
	}
}
