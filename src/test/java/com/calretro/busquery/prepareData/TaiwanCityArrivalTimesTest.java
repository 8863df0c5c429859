package com.calretro.busquery.prepareData;

import static com.calretro.busquery.prepareData.CityArrivalTimesTest.download;
import static com.calretro.busquery.prepareData.CityArrivalTimesTest.minutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import stubs.OutsideServer;

// The arrival times of a route in the Taiwan cities other than Taipei, as the app asks for them (the route's stops in
// DownloadEstimateTime's queue), from the city's own bus system or else the transport API, both answered by the
// replacement server from the buses of stubs/data/eta/buses.txt.
public class TaiwanCityArrivalTimesTest {

	@BeforeClass
	public static void loadCityDbs() throws Exception {
		OutsideServer.startOnce();
		ArrayList dbs = new ArrayList();
		for (String db : new String[] { "bustaichungdb", "bustaoyuandb", "busnewtpedb" })
			dbs.add(new File("src/main/workdir/citydb/" + db).getAbsolutePath());
		assertTrue(ReadBusInfoDB.initialize(dbs, "Zh_tw"));
		// Loading may go on after initialize returns, so this waits up to 5 seconds (500 × 10 ms)
		// for it to finish.
		for (int i = 0; i < 500 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(10);
	}

	// the minutes until a bus that leaves the first stop every tripMinutes from midnight (Taipei) is at the stop
	// reached stopMinutes after the first; -1 (the app's -1, -3 or -98, read as minutes) once the last trip, leaving by 23:59,
	// has passed the stop
	static int expected(int stopMinutes, int tripMinutes) {
		Calendar taipei = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
		int second = taipei.get(Calendar.HOUR_OF_DAY) * 3600 + taipei.get(Calendar.MINUTE) * 60 + taipei.get(Calendar.SECOND);
		// The added period and the second modulo keep eta in [0, trip) when the stop time is
		// behind the clock. For example, at 00:10:00 with stop 4 and trip 12: (240 - 600) % 720 =
		// -360, plus 720 gives 360 seconds, which is 6 minutes to the 00:16 bus.
		int eta = ((stopMinutes * 60 - second) % (tripMinutes * 60) + tripMinutes * 60) % (tripMinutes * 60);
		// A bus that would come after midnight belongs to no trip today.
		return second + eta < 86400 ? Math.round(eta / 60f) : -1;
	}

	// DownloadEstimateTime.main's route, source type 5: Taichung's stop pages, stop by stop
	@Test
	public void taichungArrivalsStopByStopBothDirectionsAndARouteWithoutServiceToday() throws Exception {
		DownloadEstimateTime.downloadSourceTypeTch = 5;
		download("tch1");
		// The 1-minute tolerance covers rounding and the clock moving between the fetch and this
		// check.
		assertEquals(expected(4, 12), minutes("tch1", "tch100102"), 1);
		// Before 00:02 the day's first trip that way has not started, and the app reports -1 for
		// it.
		assertEquals("the other direction's bus leaves 2 minutes later", inMinutes(0).compareTo("00:02") < 0 ? -1 : expected(2 + 8, 12), minutes("tch1", "tch100113"), 1);
		download("tch0033");
		// Arrival times are kept as strings, so "no bus" is the string "-1".
		assertEquals("no bus today", "-1", EstimateTimeInfo.getArrivalTime("tch0033", "tch3302"));
	}

	// BusRouteFacade.main: the next-bus query of a Taoyuan route from the city's site; a route the site doesn't run
	@Test
	public void taoyuanNextBusTimesFromTheCitysSite() throws Exception {
		// Clearing first means the values come from this fetch only, not from an earlier test's.
		EstimateTimeInfo.clear("tao3010");
		BusRouteFacade.getNextBusTime("tao3010", true);
		assertEquals(expected(10, 20), minutes("tao3010", "tao201003"), 1);
		assertEquals(expected(6, 24), minutes("tao3010", "tao201012"), 1);
		// A route the site does not run makes the loader return false.
		assertFalse(new EstimateFetcher().loadRouteEstimates("tao9999", "", null, null, true, true, null));
	}

	// the other Taoyuan sources as the config picks them: the site and the transport API combined (6), the site
	// stop by stop for the direction asked (5), every bus due at each stop (3, Taichung's own 3 too)
	@Test
	public void taoyuanCombinedPerStopAndAllBusesDueSources() throws Exception {
		DownloadEstimateTime.downloadSourceTypeTao = 6;
		download("tao3010");
		assertEquals(expected(10, 20), minutes("tao3010", "tao201003"), 1);

		EstimateTimeInfo.clear("tao3010");
		// Only direction "1" is asked for, so the cleared direction-0 stop stays empty.
		HashSet back = new HashSet(java.util.Arrays.asList("1"));
		assertTrue(new EstimateFetcher().loadTaoyuanEstimates("tao3010", "", null, null, "v2", null, back));
		assertEquals(expected(6, 24), minutes("tao3010", "tao201012"), 1);
		assertEquals("only the direction asked for", null, EstimateTimeInfo.getArrivalTime("tao3010", "tao201003"));

		assertTrue(new EstimateFetcher().loadRoutes("tao3010", "", null, null));
		String plate = EstimateTimeInfo.getEstimateTimeStructure("tao3010", "tao201004").plateNum;
		// the bus is on its way to the last stop during the first 15 minutes of its 20-minute round
		int toLastStop = expected(15, 20);
		// Values of 14 and 15, and -1, go unchecked: the bus may reach the stop between the fetch
		// and this check.
		if (-1 < toLastStop && toLastStop < 14)
			assertTrue(plate, plate.matches("TAA-3001<>TAA-3001@[0-9]+"));
		else if (toLastStop > 15)
			assertFalse("no bus on its way: no list", plate.contains("<>"));
	}

	/**
	 * This is HH:mm in Taipei time; past midnight it wraps, so 23:59 plus 2 reads 00:01.
	 */
	static String inMinutes(int minutes) {
		Calendar taipei = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
		taipei.add(Calendar.MINUTE, minutes);
		return String.format("%02d:%02d", taipei.get(Calendar.HOUR_OF_DAY), taipei.get(Calendar.MINUTE));
	}

	// the route screen's next-bus guess: the stops before the first bus on the road that have no bus on the way get the
	// next departure that isn't within the gap, at its time there; the stops from the bus on keep their own
	@Test
	public void nextBusGuessFromTheScheduleForTheStopsBeforeTheFirstBus() throws Exception {
		EstimateTimeInfo.clear("tao3010");
		EstimateTimeInfo.insertEstimateTime("tao3010", "tao201001", "", "10:00", "", -1, null);
		EstimateTimeInfo.insertEstimateTime("tao3010", "tao201003", "", "10:00", "", 120, null);
		EstimateTimeInfo.insertEstimateTime("tao3010", "tao201004", "", "10:00", "", -3, null);
		// The schedule has one direction ("0"), stop offsets of 0, 5, 10 and 15 minutes in "r",
		// and departures in 2 and 30 minutes in "s".
		org.json.JSONArray schedule = new org.json.JSONArray().put(new org.json.JSONObject().put("d", "0")
				.put("r", new org.json.JSONArray("[0,5,10,15]")).put("s", new org.json.JSONArray().put(inMinutes(2)).put(inMinutes(30))));
		java.util.HashMap near = new java.util.HashMap();
		// The bus near tao201003 makes it the first stop with a bus on the way; the stops before
		// it get the schedule.
		near.put("tao201003", new HashSet(java.util.Arrays.asList("TAA-3001")));
		BusRouteFacade.fillNextBusTimeToEstimateTimeInfo("tao3010", schedule, near, 5);
		assertEquals("-98", EstimateTimeInfo.getArrivalTime("tao3010", "tao201001"));
		assertEquals("the departure in 2 minutes is within the gap", inMinutes(30), EstimateTimeInfo.getEstimateTimeStructure("tao3010", "tao201001").dataTime);
		// tao201002 is 5 minutes down the line, so it gets the departure in 30 minutes plus 5,
		// which is 35.
		assertEquals(inMinutes(35), EstimateTimeInfo.getEstimateTimeStructure("tao3010", "tao201002").dataTime);
		assertEquals("120", EstimateTimeInfo.getArrivalTime("tao3010", "tao201003"));
		assertEquals("after the bus: left as it is", "-3", EstimateTimeInfo.getArrivalTime("tao3010", "tao201004"));
	}

	// a refresh with the data time of the one before, after the plates were cleared: the sooner bus and its plate
	@Test
	public void aRefreshAtTheSameDataTimeAfterThePlatesWereClearedTakesTheSoonerBusAndItsPlate() {
		EstimateTimeInfo.clear("tpe307");
		EstimateTimeInfo.insertEstimateTime("tpe307", "tpe1001", "ABC-123", "10:00", "", 300, null);
		// With the plates cleared, the second insert at the same data time is compared afresh. The
		// sooner 240 wins and the plate is set again.
		EstimateTimeInfo.clearPlateNum("tpe307");
		EstimateTimeInfo.insertEstimateTime("tpe307", "tpe1001", "ABC-123", "10:00", "", 240, null);
		assertEquals("ABC-123", EstimateTimeInfo.getEstimateTimeStructure("tpe307", "tpe1001").plateNum);
		assertEquals("240", EstimateTimeInfo.getArrivalTime("tpe307", "tpe1001"));
	}

	// the maker's times of a bus at the stops it was seen at: a stop between two too far apart takes the nearest before it
	@Test
	public void aStopBetweenSeenStopsTooFarApartTakesTheTimeOfTheNearestOneBefore() {
		java.util.HashMap times = new java.util.HashMap();
		times.put(1, "10:00");
		times.put(2, "10:05");
		times.put(20, "10:40");
		// Stop 10 lies between stops 2 and 20, so it takes stop 2's 10:05, marked with the E
		// suffix.
		assertEquals("10:05E", BusDataFetcher6.estimateArrival(times, 10));
	}

	// the route screen's fare dialog (get on, get off): each stop after the one boarded at up to the one left at, with
	// the stage's full, half and e-ticket fares; the way back found by the stops' names; a route without fares
	@Test
	public void faresFromTheStopBoardedAtToEachStopUpToTheOneLeftAt() throws Exception {
		java.util.HashMap fares = BusQueryFacade.getCityBusFare("tch1", "tch100101", "tch100102", "Zh_tw");
		assertEquals("[18_9_16_@]", "" + fares.get("tch100102"));
		// Stops past the one left at are not in the map.
		assertFalse("beyond the stop left at", fares.containsKey("tch100103"));
		assertEquals("[全票, 半票, 電子票證]", "" + fares.get("header"));
		fares = BusQueryFacade.getCityBusFare("tao3010", "tao201011", "tao201014", "En");
		// The Taoyuan trip is asked in English but matched back by the stops' names, and the fare
		// rises by stage from 36 to 54.
		assertEquals("[36_18_34_@]", "" + fares.get("tao201012"));
		assertEquals("[54_27_52_@]", "" + fares.get("tao201014"));
		// A route without fares gives null here, unlike the empty map of getMRTFare.
		assertEquals(null, BusQueryFacade.getCityBusFare("tch0033", "tch3301", "tch3304", "Zh_tw"));
	}

	// New Taipei's source 5: the city's open-data estimates of the whole route; a direction with no bus today
	@Test
	public void newTaipeiArrivalsFromTheCitysOpenData() throws Exception {
		int was = DownloadEstimateTime.downloadSourceTypeNtp;
		// The source type is static, so it is saved and restored in finally to keep later tests on
		// the configured source.
		DownloadEstimateTime.downloadSourceTypeNtp = 5;
		try {
			download("ntp99");
			assertEquals(expected(5, 15), minutes("ntp99", "ntp209902"), 1);
			// New Taipei marks a direction with no bus today as "-4", not the "-1" Taichung uses.
			assertEquals("no bus that way today", "-4", EstimateTimeInfo.getArrivalTime("ntp99", "ntp209912"));
			assertTrue("from the open data itself", new EstimateFetcher().fetchEtaFull("ntp99", "", null, null, true, null));
			assertFalse("a route it doesn't have", new EstimateFetcher().fetchEtaFull("ntp98", "", null, null, true, null));
		} finally {
			DownloadEstimateTime.downloadSourceTypeNtp = was;
		}
	}
}
