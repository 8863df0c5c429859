package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.EstimateTimeStructure;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import stubs.OutsideServer;

// The library calls that the city mains make, each against its city's DB in src/main/workdir and the city API's
// stand-in.
public class CityMainsTest {

	/**
	 * The initialized flag is not cleared here; the wait is up to 500 × 10 ms = 5 s.
	 */
	@BeforeClass
	public static void loadCityDbs() throws Exception {
		OutsideServer.startOnce();
		ArrayList dbs = new ArrayList();
		for (String db : new String[] { "buswashington", "bussydney", "buslosangel", "bustoulouse", "busedinburgh", "bussingapore", "busbrussel", "busrome", "buswellington" })
			dbs.add(new File("src/main/workdir/citydb/" + db).getAbsolutePath());
		assertTrue(ReadBusInfoDB.initialize(dbs, "En"));
		for (int i = 0; i < 500 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(10);
	}

	static EstimateTimeStructure eta(String routeId, String stopId) {
		return EstimateTimeInfo.getEstimateTimeStructure(routeId, stopId);
	}

	// BusDataPreparer.main: a stop's predictions of one direction, gone and other-direction buses left out; the
	// route's buses placed at the stop of their direction nearest to them
	@Test
	public void washingtonPredictionsOfAStopAndBusPositionsOfARoute() {
		BusDataPreparer washington = new BusDataPreparer();
		// The request key is the route id, the stop id and the stop id with its direction suffix,
		// joined by "&".
		washington.refreshEstimate("wdc10A&wdc5004771&wdc5004771_0", new HashMap(), new Object());
		EstimateTimeStructure eta = eta("wdc10A", "wdc5004771_0");
		// estimateTime is in seconds.
		assertEquals(6 * 60, eta.estimateTime);
		assertTrue(eta.platformNum, eta.platformNum.contains("6 mins</font></b> (BusID: 8012)<br>"));
		assertTrue(eta.platformNum.contains("27 mins"));
		assertFalse("the other direction's bus", eta.platformNum.contains("8040"));

		ArrayList buses = new ArrayList();
		HashMap atStops = washington.fetchRouteBusPositions("wdc52", buses);
		assertEquals("[2610]", "" + atStops.get("wdc1001270_0"));
		assertEquals("[2622]", "" + atStops.get("wdc1001390_1"));
		assertEquals(2, buses.size());
	}

	// BusDepartureFetcher.main: a stop's departures of the route's number and line code, the estimated time where
	// the bus reports it, the planned one where it does not; another route at the same stop left out
	@Test
	public void sydneyDeparturesEstimatedOrPlanned() {
		new BusDepartureFetcher().fetchStopEstimates("syd61-50-sj2-1&syd225636&syd225636_0", new HashMap(), new Object());
		EstimateTimeStructure eta = eta("syd61-50-sj2-1", "syd225636_0");
		assertEquals(7 * 60, eta.estimateTime, 60);
		assertTrue(eta.platformNum, eta.platformNum.startsWith("To Bondi Junction<br>"));
		assertTrue(eta.platformNum.contains("next2: <b><font color=\"#0000aa\">19 min"));
		assertTrue(eta.platformNum.contains("next3: <b><font color=\"#0000aa\">Planned depart at: "));
	}

	// MetroDataDownloader.main: a stop's runs in seconds, under a minute shown as "< 1 min", the run already gone
	// left out; the route's vehicles with their direction from the run id
	@Test
	public void losAngelesPredictionsAndVehicles() {
		MetroDataDownloader la = new MetroDataDownloader();
		la.updatePredictions("los78&los03935&los03102@92_216_1", new HashMap(), new Object());
		EstimateTimeStructure eta = eta("los78", "los03102@92_216_1");
		// 30 ± 5 s is a run under a minute away, which is shown as "< 1 min".
		assertEquals(30, eta.estimateTime, 5);
		String[] lines = eta.platformNum.split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("● < 1 min (Arrival at "));
		assertTrue(lines[1], lines[1].startsWith("● next2: 14 min"));

		ArrayList vehicles = la.fetchVehicles("los92");
		assertEquals(2, vehicles.size());
		assertEquals(1, ((BusLocationInfo) vehicles.get(1)).direction);
	}

	// TisseoDepartureLoader.main: the line's departures at a stop point, a departure without real time shown as
	// planned, another line at the same stop left out
	@Test
	public void toulouseDeparturesOfTheLine() {
		new TisseoDepartureLoader().fetchEstimates("tou11821949021891621&tou3377699720882922&tou3377699720882922_0", new HashMap(), new Object());
		EstimateTimeStructure eta = eta("tou11821949021891621", "tou3377699720882922_0");
		assertEquals(3 * 60, eta.estimateTime, 60);
		String[] departures = eta.platformNum.split("<br>");
		assertEquals("To Marengo-SNCF", departures[0]);
		assertEquals(4, departures.length);
		assertTrue(departures[3], departures[3].startsWith("● next3: <b><font color=\"#0000aa\">Planned depart at: "));
	}

	// BusDataFetcher.main: a stop's departures asked by its NaPTAN code (the DB's idmap), of the route's own
	// direction only (the other 19 and another service left out); a route's vehicles by the stop they head for
	@Test
	public void edinburghDeparturesOfTheRouteDirectionAndVehicles() {
		new BusDataFetcher().fetchStopTimesByStopId("edb19!92&edb36246286&edb36246286_0", new HashMap(), new Object());
		EstimateTimeStructure eta = eta("edb19!92", "edb36246286_0");
		assertEquals(4 * 60, eta.estimateTime);
		assertEquals("471", eta.plateNum);
		assertTrue(eta.platformNum, eta.platformNum.startsWith("To Granton<br>"));
		assertTrue(eta.platformNum.contains("next2: <b><font color=\"#0000aa\">17 min"));
		assertFalse(eta.platformNum.contains("466"));

		HashMap toStops = new HashMap();
		assertEquals(1, BusDataFetcher.fetchVehiclesAsync("edbN3!66", toStops).size());
		assertEquals("[3021]", "" + toStops.get("edb36246301_0"));
	}

	// BusDataPreparer2.main: the service's next buses at a stop, the first with its load, type, wheelchair mark
	// and position, the later ones as timeline slots (one without its feature left out); a stop the service does
	// not call at keeps no time; the traffic cameras with the time of their picture
	@Test
	public void singaporeArrivalsOfTheServiceAndTrafficCameras() {
		BusDataPreparer2 singapore = new BusDataPreparer2();
		String text = singapore.getArrivalInfo("sin10&sin80009&sin80009_0_1", new HashMap(), new Object());
		assertTrue(text, text.startsWith("往 <b>Kent Ridge Ter</b><br><font color=\"#99ff99\">●</font> <font color=\"#0000ff\"><b>"));
		assertTrue(text, text.endsWith("<br><font color=\"#dc1000\">●</font> <font color=\"#0000ff\"><b>24</b> 分</font>&#9855;<font color=\"#4C9AFB\">(SD)</font>"));
		EstimateTimeStructure eta = eta("sin10", "sin80009_0_1");
		// 210 s is 3.5 minutes, with 5 s either way.
		assertEquals(210, eta.estimateTime, 5);
		assertEquals("0DD1@1.312,103.889<>SG21@23", eta.plateNum);
		singapore.getArrivalInfo("sin10&sin16009&sin16009_0_1", new HashMap(), new Object());
		// -1 is the estimate of a stop the service does not call at.
		assertEquals(-1, eta("sin10", "sin16009_0_1").estimateTime);

		com.calretro.busquery.googleplace.NearbyQueryInfo cameras = singapore.getTrafficCameras();
		assertEquals(2, cameras.nearbyInfoList.size());
	}

	// a Singapore service's frequencies by the day's four periods: from its first bus to its last, a period without
	// service left out
	@Test
	public void singaporeFrequencySlotsFromTheFirstBusToTheLast() {
		BusDataPreparer2 singapore = new BusDataPreparer2();
		// Each slot is start@end@min@max. The first bus at 09:30 drops the 06:30–08:30 period and
		// starts the next slot at 09:30; the last bus at 23:30 ends the last slot.
		assertEquals("[09:30@16:59@10@12, 17:00@19:00@6@9, 19:01@23:30@12@15]", "" + singapore.buildScheduleSlots("0930", "2330", "5-8@10-12@6-9@12-15"));
		// Empty third and fourth periods give no slots, and the last slot ends where its own
		// period ends.
		assertEquals("[06:30@08:30@5@8, 08:31@16:59@10@12]", "" + singapore.buildScheduleSlots("0630", "2330", "5-8@10-12@@"));
	}

	// StopTimeFetcher.main: the line's passages at the stop, read from the stop's page where the other lines are
	// left out
	@Test
	public void brusselsPassagesOfTheLineAtTheStop() {
		assertTrue(new StopTimeFetcher().queryRoute("bru045b-&bru3126&bru3126_0", new HashMap(), new Object()));
		EstimateTimeStructure eta = eta("bru045b-", "bru3126_0");
		assertEquals(3 * 60, eta.estimateTime);
		assertEquals("\u25cf next: <b><font color=\"#0000aa\">3 min</font></b><br>\u25cf next2: <b><font color=\"#0000aa\">12 min</font></b>", eta.platformNum);
	}

	// StopTimeFetcher: a vehicle shown by the "now" icon is at 0 min; a line with no passage on the stop's page
	// keeps no time
	@Test
	public void brusselsVehicleNowAndLineWithoutPassage() {
		StopTimeFetcher brussels = new StopTimeFetcher();
		brussels.queryRoute("bru059b-&bru3126&bru3126_1", new HashMap(), new Object());
		EstimateTimeStructure eta = eta("bru059b-", "bru3126_1");
		assertEquals(0, eta.estimateTime);
		assertTrue(eta.platformNum, eta.platformNum.startsWith("\u25cf next: <b><font color=\"#0000aa\">0 min"));
		assertTrue(eta.platformNum.contains("next3: <b><font color=\"#0000aa\">19 min"));
		brussels.queryRoute("bru069b-&bru3126&bru3126_1", new HashMap(), new Object());
		assertEquals(-1, eta("bru069b-", "bru3126_1").estimateTime);
	}

	// BusArrivalFetcher.main: the line's paths found by its number, each path's direction told by where its stop
	// named as the destination stands, and each stop's buses from the path seen from that stop, minutes from the
	// page's clock, with the tracked bus's id
	@Test
	public void romeArrivalsAtTheStopsOfBothDirections() {
		// The property sets the page's clock for this refresh. It is cleared in finally so no
		// later call sees it.
		System.setProperty("stubs.rome.now", "10:00");
		try {
			new BusArrivalFetcher().refresh("rom85", new HashMap(), new Object());
		} finally {
			System.clearProperty("stubs.rome.now");
		}
		EstimateTimeStructure eta = eta("rom85", "rom70102_0");
		assertEquals(4 * 60, eta.estimateTime);
		assertEquals("3012", eta.plateNum);
		assertEquals("<font color=\"#99ff99\">\u25cf</font>Next2: 16 min", eta.platformNum);
		assertEquals(7 * 60, eta("rom85", "rom70203_1").estimateTime);
		assertEquals("3105", eta("rom85", "rom70203_1").plateNum);
	}

	// BusArrivalFetcher: a bus whose time is before the page's clock (still at the stop) leaves the stop without a
	// time, the later buses listed as next; a stop no bus heads for keeps no time
	@Test
	public void romeBusAlreadyThereAndStopWithoutBus() {
		System.setProperty("stubs.rome.now", "23:20");
		try {
			new BusArrivalFetcher().refresh("rom85", new HashMap(), new Object());
		} finally {
			System.clearProperty("stubs.rome.now");
		}
		EstimateTimeStructure eta = eta("rom85", "rom70104_0");
		assertEquals(-1, eta.estimateTime);
		assertEquals("<font color=\"#99ff99\">\u25cf</font>Next2: 14 min<font color=\"#99ff99\">\u25cf</font>Next3: 26 min", eta.platformNum);
		assertEquals(-1, eta("rom85", "rom70101_0").estimateTime);
	}

	// TransitFeedFetcher.main: the route's trips from the maker's list, each trip's update in Metlink's feed (the
	// stop it heads for and its delay) laid on the trip's stop times from the maker: from that stop on, the sooner
	// bus at each stop, in minutes as read below; another route's trip left out; the buses heading for each stop
	@Test
	public void wellingtonTripDelaysAtTheStopsOfTheRoute() {
		// This is a static switch, left on for later tests.
		TransitFeedFetcher.tripUpdatesEnabled = true;
		TransitFeedFetcher wellington = new TransitFeedFetcher();
		// The fetcher is stopped in finally, so a throwing build still shuts it down.
		wellington.start2("wel", 10);
		HashMap buses = new HashMap();
		HashMap delays;
		try {
			delays = TransitFeedFetcher.buildProtoTripDelays("wel20", buses, TransitFeedFetcher.timeZoneOffset("wel20"));
		} finally {
			wellington.stop();
		}
		// The per-stop minutes sit under the key "x". Their stop ids have no city prefix, unlike
		// those in buses.
		HashMap atStops = (HashMap) delays.get("x");
		String[] stops = { "5010_0", "5012_0", "5014_0", "5016_0", "5015_1", "5013_1", "5011_1" };
		int[] minutes = { 7, 1, 6, 11, 2, 5, 10 };
		for (int i = 0; i < stops.length; i++) {
			// null means the stop must have no entry at all.
			Integer expected = wellingtonMinutes(minutes[i]);
			if (expected == null)
				assertEquals(stops[i], null, atStops.get(stops[i]));
			else
				assertEquals(stops[i], expected, Integer.parseInt((String) atStops.get(stops[i])), 1);
		}
		assertFalse(atStops.containsKey("5017_1"));
		assertFalse(atStops.containsKey("5000_0"));
		assertEquals(3, buses.size());
		assertEquals(new HashSet(java.util.Arrays.asList("2350")), buses.get("wel5012_0"));
		assertEquals(new HashSet(java.util.Arrays.asList("2360")), buses.get("wel5015_1"));
	}

	// the minutes TransitFeedFetcher gives an arrival m minutes from now: the maker's Wellington clock time read at
	// the feed table's fixed UTC+13 on the same day; none when that is before the UTC+13 clock (so an hour less in
	// New Zealand's winter, at UTC+12)
	static Integer wellingtonMinutes(int m) {
		long now = System.currentTimeMillis();
		// In New Zealand's summer (UTC+13) both clocks agree, so m = 7 gives 7. In winter, at
		// 10:00 local the UTC+13 clock reads 11:00, so m = 7 gives 10:07, before 11:00, and null.
		// Across midnight, 23:58 local with m = 7 gives at = 5 against clock 1438, also null.
		int at = (int) ((now + TimeZone.getTimeZone("Pacific/Auckland").getOffset(now)) / 60000 % 1440 + m) % 1440;
		int clock = (int) ((now + 13 * 3600000L) / 60000 % 1440);
		return at >= clock ? at - clock : null;
	}
}
