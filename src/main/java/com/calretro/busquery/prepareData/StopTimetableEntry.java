package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// One stop row of a GTFS timetable: its sequence, station key, the "HH:MM:SS" times and their trip pattern positions.
class StopTimetableEntry {
	int sequence;
	String stopKey;
	ArrayList times;
	ArrayList positions;

	StopTimetableEntry(int sequence, String stopKey, ArrayList times, ArrayList positions) {
		this.sequence = sequence;
		this.stopKey = stopKey;
		this.times = times;
		this.positions = positions;
	}
}
