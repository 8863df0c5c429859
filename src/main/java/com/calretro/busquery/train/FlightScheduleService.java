package com.calretro.busquery.train;

import com.calretro.busquery.util.TdxRequestSigner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// realtime flight schedules (FlightInfo rows)
public class FlightScheduleService
{
	static HashMap downloadFlags = new HashMap();

	// the flight information display of an airport (transport API Air/FIDS/Airport/{IATA}): one FlightInfo per
	// departure and arrival of the date (yyyy-MM-dd; all when empty); none when the download is switched off for the type
	public static ArrayList downloadSchedule(String s, String s1, String s2)
	{
		ArrayList flightInfos = new ArrayList();
		if (Boolean.FALSE.equals(downloadFlags.get(s)))
			return flightInfos;
		try {
			String urlStr = TdxRequestSigner.buildUrl(s) + "/Air/FIDS/Airport/" + s1 + "?$format=JSON";
			HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			TdxRequestSigner.signPtxRequest(urlStr, conn, false);
			if (conn.getResponseCode() != 200)
				return flightInfos;
			InputStream in = conn.getInputStream();
			if ("gzip".equals(conn.getContentEncoding()))
				in = new GZIPInputStream(in);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line);
			reader.close();
			JSONArray airports = new JSONArray(sb.toString());
			for (int i = 0; i < airports.length(); i++) {
				JSONObject airport = airports.getJSONObject(i);
				addFlights(flightInfos, airport.optJSONArray("FIDSDeparture"), true, s2);
				addFlights(flightInfos, airport.optJSONArray("FIDSArrival"), false, s2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flightInfos;
	}

	static void addFlights(ArrayList flightInfos, JSONArray flights, boolean departure, String date)
	{
		if (flights == null)
			return;
		for (int i = 0; i < flights.length(); i++) {
			JSONObject flight = flights.getJSONObject(i);
			if (date != null && !date.isEmpty() && !flight.optString("FlightDate").equals(date))
				continue;
			FlightInfo info = new FlightInfo();
			info.airLineId = flight.optString("AirlineID");
			info.flightNo = flight.optString("FlightNumber");
			info.departureAirport = flight.optString("DepartureAirportID");
			info.arrivalAirport = flight.optString("ArrivalAirportID");
			if (departure) {
				info.departureTime = hhmm(flight.optString("ScheduleDepartureTime"));
				info.actualDeparture = hhmm(flight.optString("ActualDepartureTime"));
				info.departureMark = flight.optString("DepartureRemark");
				info.departureTerminal = flight.optString("Terminal");
				info.departureGate = flight.optString("Gate");
			} else {
				info.arrivalTime = hhmm(flight.optString("ScheduleArrivalTime"));
				info.actualArrival = hhmm(flight.optString("ActualArrivalTime"));
				info.arrivalMark = flight.optString("ArrivalRemark");
				info.arrivalTerminal = flight.optString("Terminal");
				info.arrivalGate = flight.optString("Gate");
				info.belt = flight.optString("BaggageClaim");
			}
			flightInfos.add(info);
		}
	}

	// "2024-05-01T08:20" or "...T08:20:00" gives "08:20"
	static String hhmm(String dateTime)
	{
		int t = dateTime.indexOf('T');
		return t < 0 || dateTime.length() < t + 6 ? "" : dateTime.substring(t + 1, t + 6);
	}

	public static void setDownloadFlag(String s, boolean flag)
	{
		downloadFlags.put(s, flag);
	}
}
