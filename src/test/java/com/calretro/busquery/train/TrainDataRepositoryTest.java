package com.calretro.busquery.train;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;

import stubs.OutsideServer;

public class TrainDataRepositoryTest {

	// TrainDataRepository.main's job on a day it accepts (two weeks to 59 days ahead): the day's timetable is
	// downloaded into SQLite and the trains from one station to another come back, each with its two stops;
	// a train that runs the other way or not on that weekday is not among them, and main's own date gives none.
	@Test
	public void trainsBetweenTwoStationsOfADayInTheWindow() throws Exception {
		// This is set before any request so the downloads resolve to the local server.
		System.setProperty("busquery.fixedIpHost", "127.0.0.1");
		OutsideServer.startOnce();
		File dir = Files.createTempDirectory("tra").toFile();
		TrainDataRepository repo = new TrainDataRepository();

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 20);
		// Starting 20 days ahead, the next Saturday falls 20 to 26 days out, inside the
		// two-weeks-to-59-days window.
		while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
			day.add(Calendar.DATE, 1);
		String saturday = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// The same zip, folder and database paths serve all three queries.
		JSONArray trains = repo.queryTrainsBetweenStations(saturday, "1411", "1025", dir + "/t.zip", dir + "/t", dir + "/t.db", false, false);
		assertEquals(1, trains.length());
		assertEquals("1101", trains.getJSONObject(0).getJSONObject("DailyTrainInfo").getString("TrainNo"));
		assertEquals("06:10", trains.getJSONObject(0).getJSONObject("OriginStopTime").getString("DepartureTime"));
		assertEquals("07:50", trains.getJSONObject(0).getJSONObject("DestinationStopTime").getString("ArrivalTime"));

		day.add(Calendar.DATE, 2);
		String monday = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// Monday has one train more than the Saturday: the one that does not run on that weekday.
		assertEquals(2, repo.queryTrainsBetweenStations(monday, "1411", "1025", dir + "/t.zip", dir + "/t", dir + "/t.db", false, false).length());

		// A fixed past date lies outside the window whatever day the test runs.
		assertEquals(0, repo.queryTrainsBetweenStations("2017-11-13", "1411", "1025", dir + "/t.zip", dir + "/t", dir + "/t.db", false, false).length());
	}
}
