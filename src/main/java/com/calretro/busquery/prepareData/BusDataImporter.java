package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// London (TfL) arrival-time import, plus small helpers used across the tree.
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

	public static String getTodayTimetable(String routeId, String stopId, String direction) {
		throw new UnsupportedOperationException("not written yet: BusDataImporter.getTodayTimetable");
	}

	public ArrayList parseArrivalList(String prefix, String countdownText) {
		throw new UnsupportedOperationException("not written yet: BusDataImporter.parseArrivalList");
	}

	public int importEstimates(String city, String routeId, String countdownText) {
		throw new UnsupportedOperationException("not written yet: BusDataImporter.importEstimates");
	}

	public void importLondonEstimates(String city, String routeId, String arrivalsJson) {
		throw new UnsupportedOperationException("not written yet: BusDataImporter.importLondonEstimates");
	}
}
