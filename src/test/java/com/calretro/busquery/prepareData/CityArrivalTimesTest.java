package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;

import stubs.OutsideServer;

// The arrival times of a route in each city the library serves, as the app asks for them: the route's stops put in
// DownloadEstimateTime's queue, answered by the city's client from the replacement server's data.
public class CityArrivalTimesTest {

	/**
	 * Runs once before this class's tests. Every route used below must be in one of these DBs,
	 * which stay loaded for all the tests.
	 */
	@BeforeClass
	public static void loadCityDbs() throws Exception {
		OutsideServer.startOnce();
		ArrayList dbs = new ArrayList();
		// The paths are made absolute from the working directory, so the DBs are found only when
		// the tests run from the project root.
		for (String db : new String[] { "buschicago", "busottawa", "busdublin", "buslondon", "busportland", "busnewyork", "bustoronto", "buswashingtontrain", "busbarcelona", "buswellingtonwil", "bushongkong", "busyilancounty", "busintercity", "busksdb", "buskeelungdb", "bushsinchutechpark", "busdlr", "bustainan" })
			dbs.add(new File("src/main/workdir/citydb/" + db).getAbsolutePath());
		ReadBusInfoDB.bInitialized = false;
		assertTrue(ReadBusInfoDB.initialize(dbs, "En"));
		// This waits up to 1000 × 10 ms = 10 s. A load still unfinished after that fails no assert
		// here, only the later lookups.
		for (int i = 0; i < 1000 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(10);
	}

	// the stops of the route into the download queue, as the route's screen does; waits until all are answered
	static void download(String routeId) throws Exception {
		DownloadEstimateTime dt = new DownloadEstimateTime();
		dt.addRouteIdToQueue(ReadStopInfo.getStopInfoByRouteId(routeId));
		// This waits at most 1000 × 10 ms = 10 s. The assert after the loop, not the loop itself,
		// fails a route whose stops are not all answered by then.
		for (int i = 0; i < 1000 && !dt.getDownloadStatus(); i++)
			Thread.sleep(10);
		assertTrue("all stops of " + routeId + " answered", dt.getDownloadStatus());
	}

	/**
	 * getArrivalTime gives seconds as a string, rounded to whole minutes: 270 s gives 5. Codes
	 * read wrongly here: "-1" gives round(-0.017) = 0 and "-98" gives -2, so stops without a time
	 * are checked by their string instead.
	 */
	static int minutes(String routeId, String stopId) {
		return Math.round(Integer.parseInt(EstimateTimeInfo.getArrivalTime(routeId, stopId)) / 60f);
	}

	@Test
	public void chicagoBusAndTrainArrivalsSkipPastPredictionsAndStopsWithoutService() throws Exception {
		download("cta22");
		// The ints widen to assertEquals(String, double, double, double), so the last 1 lets the
		// minutes be one off either way.
		assertEquals("the bus 3 minutes gone is skipped: the next comes in 4", 4, minutes("cta22", "cta1836_0"), 1);
		assertEquals("1201", EstimateTimeInfo.getEstimateTimeStructure("cta22", "cta1836_0").plateNum);
		assertEquals(7, minutes("cta22", "cta1840_0"), 1);
		assertEquals("no service scheduled", "-1", EstimateTimeInfo.getArrivalTime("cta22", "cta1850_0"));

		download("ctaLRed");
		assertEquals(3, minutes("ctaLRed", "cta40380_0"), 1);
		assertEquals("no train the other way", "-1", EstimateTimeInfo.getArrivalTime("ctaLRed", "cta40380_1"));

		ArrayList buses = new ArrayList();
		// buses is filled by the call. The returned map goes from stop id to seconds, here for the
		// route's bus 1201.
		HashMap arrivals = DataDownloadFacade.downloadCTAStopArrivalTime("cta22", "1201", buses);
		assertEquals(2, buses.size());
		assertEquals(0, ((BusLocationInfo) buses.get(0)).direction);
		// Integer division truncates, so 479 s gives 7. The 1-minute delta covers a value near a
		// minute's end.
		assertEquals(7, ((Integer) arrivals.get("cta1840_0")) / 60, 1);
		// A stop the bus has passed is either absent or holds a non-negative time, never a
		// negative one.
		assertFalse(arrivals.containsKey("cta1836_0") && (Integer) arrivals.get("cta1836_0") < 0);
	}

	@Test
	public void ottawaArrivalsByGpsOrElseByTheScheduleAsTheAppShowsThem() throws Exception {
		download("oct95");
		assertEquals(6, minutes("oct95", "oct3017_0"));
		// -98 marks a stop with only a scheduled time. dataTime then holds that time as 5
		// characters.
		assertEquals("only the schedule: -98 with its time", "-98", EstimateTimeInfo.getArrivalTime("oct95", "oct3018_0"));
		assertEquals(5, EstimateTimeInfo.getEstimateTimeStructure("oct95", "oct3018_0").dataTime.length());
		assertEquals("no trip left", "-1", EstimateTimeInfo.getArrivalTime("oct95", "oct3019_0"));
	}

	@Test
	public void dublinBusAndIrishRailArrivalsOfTheRouteAndItsDirectionOnly() throws Exception {
		download("dub46A");
		assertEquals(5, minutes("dub46A", "dub2_0"), 1);
		assertEquals("another route's bus only: no results", "-1", EstimateTimeInfo.getArrivalTime("dub46A", "dub3_0"));
		download("iriDART");
		assertEquals(8, minutes("iriDART", "iriPERSE_0"));
		assertEquals("E917", EstimateTimeInfo.getEstimateTimeStructure("iriDART", "iriPERSE_0").plateNum);
		assertEquals(3, minutes("iriDART", "iriPERSE_1"));
	}

	@Test
	public void londonBusFromCountdownTubeFromTheUnifiedApiAndOneBusAlongItsStops() throws Exception {
		download("lon73");
		assertEquals(3, minutes("lon73", "lon490000077E_0"));
		assertEquals("a bus gone is skipped", 6, minutes("lon73", "lon490000078F_0"));
		assertEquals(9, minutes("lon73", "lon490000079G_1"));
		download("lotVictoria");
		assertEquals(2, minutes("lotVictoria", "lot940GZZLUOXC_0"));
		assertEquals(4, minutes("lotVictoria", "lot940GZZLUOXC_1"));

		ArrayList stopTimes = new DownloadEstimateTime().downloadLondonStopArrivalTime("lon490000077E_0", "target/lonstop");
		assertEquals(2, stopTimes.size());
		assertEquals("Oxford Circus", ((StopArrivalTime) stopTimes.get(0)).destination);

		ArrayList buses = new ArrayList();
		HashMap arrivals = DataDownloadFacade.downloadLonStopArrivalTime("lon73", "LX11AAA", buses);
		assertEquals(2, arrivals.size());
		assertEquals("lon490000077E_0", ((BusLocationInfo) buses.get(0)).stopInfo.stopId);
		assertEquals("05:30<br>05:42<br>00:10", BusQueryFacade.getStopSchedule("lon73", "lon490000077E_0", "0", 1, 1, ""));
	}

	@Test
	public void portlandStopsInOneRequestEstimatedOrByTheScheduleAndTheBusesNearStops() throws Exception {
		download("ptl9");
		assertEquals(5, minutes("ptl9", "ptl7787_0"));
		assertEquals("3012", EstimateTimeInfo.getEstimateTimeStructure("ptl9", "ptl7787_0").plateNum);
		assertEquals("-98", EstimateTimeInfo.getArrivalTime("ptl9", "ptl7788_0"));
		assertEquals(3, minutes("ptl9", "ptl7788_1"));
		HashMap near = DataDownloadFacade.downloadPortlandRouteVehicle("ptl9");
		assertTrue(((java.util.HashSet) near.get("ptl7787_0")).contains("3012"));
		assertTrue(((java.util.HashSet) near.get("ptl7788_1")).contains("3020"));
	}

	@Test
	public void newYorkArrivalsWithTheConfigsKeyBusPositionsAndRouteShape() throws Exception {
		// The key setters change static state that is not put back, so "mta-key" stays set for
		// every later call in the JVM.
		BusDataFetcher5.setApiKey("");
		// The request key is the route id, the stop id and the stop id with its direction suffix,
		// joined by "&".
		assertFalse("no key: SIRI's error", new NewYorkBusFetcher().refreshStopEstimates("nycB63&nyc308209&nyc308209_0", null, null));
		BusRouteFacade.setNYCData("mta-key");
		download("nycB63");
		assertEquals(4, minutes("nycB63", "nyc308209_0"));
		assertEquals(2, minutes("nycB63", "nyc308209_1"));
		assertEquals("a bus without an expected time is not an arrival", 8, minutes("nycB63", "nyc308210_0"));
		assertEquals("only a bus gone by", "-1", EstimateTimeInfo.getArrivalTime("nycB63", "nyc308211_0"));

		HashMap arrivals = new HashMap();
		ArrayList buses = BusRouteFacade.getNYCBusLocation("nycB63", arrivals);
		assertEquals(2, buses.size());
		assertEquals(4, Math.round(((Integer) arrivals.get("nyc308209_0")) / 60f));
		assertEquals(1, BusRouteFacade.getRouteShape("nycB63").size());
	}

	@Test
	public void torontoPredictionsForAllStopsOfTheRouteByDirectionVehiclesAndCameras() throws Exception {
		download("ttc504");
		assertEquals(3, minutes("ttc504", "ttc1234_0"));
		assertEquals("4401", EstimateTimeInfo.getEstimateTimeStructure("ttc504", "ttc1234_0").plateNum);
		assertEquals(6, minutes("ttc504", "ttc1234_1"));
		assertEquals(7, minutes("ttc504", "ttc1236_0"));
		assertEquals("no predictions", "-1", EstimateTimeInfo.getArrivalTime("ttc504", "ttc1238_0"));
		assertFalse("an agency the feed does not know", new GtfsCityFetcher().downloadRoute("ttc504", null, null, "nosuch"));

		ArrayList buses = BusRouteFacade.getBusLocation("ttc504");
		assertEquals(2, buses.size());
		assertEquals(1, ((BusLocationInfo) buses.get(1)).direction);
		assertEquals("KING ST W / SPADINA AVE", new GtfsCityFetcher().getTrafficCameras().nearbyInfoList.get(0).name);
	}

	@Test
	public void washingtonMetrorailTrainsOfTheLineAndTrackArrivingNowOrInMinutes() throws Exception {
		download("wdtRD");
		assertEquals(4, minutes("wdtRD", "wdtA01_0"));
		// "0" is kept for a train arriving now. minutes() would read 0 for "-1" too, hence the
		// string compare.
		assertEquals("ARR", "0", EstimateTimeInfo.getArrivalTime("wdtRD", "wdtA01_1"));
		assertEquals("no train of the line", "-1", EstimateTimeInfo.getArrivalTime("wdtRD", "wdtA02_0"));
		WashingtonDcTransitFetcher f = new WashingtonDcTransitFetcher();
		// run is called directly, so the load finishes on this thread and result is filled before
		// the next line reads it.
		new ProviderLoadThread(f, "RD", "Rail").run();
		assertEquals(2, new org.json.JSONObject(f.result).getJSONArray("Stations").length());
	}

	@Test
	public void barcelonaBusesDueAtEachStopOfTheLine() throws Exception {
		download("barV15");
		assertEquals(5, minutes("barV15", "bar1265_0"));
		assertEquals(0, minutes("barV15", "bar1266_0"));
		assertEquals("-1", EstimateTimeInfo.getArrivalTime("barV15", "bar1267_0"));
	}

	@Test
	public void wellingtonArrivalsTrackedOrByTimetableTheDaysDeparturesAndTheRoutesHiddenToday() throws Exception {
		download("wil2");
		assertEquals(4, minutes("wil2", "wil5000_0"));
		assertEquals(7, minutes("wil2", "wil5000_1"));
		assertEquals("a cancelled bus is skipped: the next by its timetable", 11, minutes("wil2", "wil5002_0"));

		assertEquals(java.util.Arrays.asList("wil60e"), GetWillingtonBusData.getMaskedRouteIdToday());
		// Here the last argument picks the form. 1 gives the day's departures under "a"; 0 with a
		// departure time gives that trip's stops under "s", with their times in "t".
		org.json.JSONArray day = new org.json.JSONArray(new GetWillingtonBusData().downloadSchedule("wil2", "", "", 1));
		assertEquals("[\"06:30\",\"07:00\"]", day.getJSONObject(0).getJSONArray("a").toString());
		org.json.JSONArray trip = new org.json.JSONArray(new GetWillingtonBusData().downloadSchedule("wil2", "", "07:00", 0));
		assertEquals("07:06", trip.getJSONObject(0).getJSONArray("s").getJSONObject(1).getString("t"));
	}

	@Test
	public void camerasOfTheNearbyMapNearLondonFromHongKongsListAndFromEitherSpeedCameraCsv() throws Exception {
		// The coordinates are lat then lon. Of the cameras served, only one lies within 5 km of
		// this point.
		assertEquals("only the camera within 5 km", 1, new LondonDataSource().getTrafficCameras(51.5136, -0.1365, null, null).nearbyInfoList.size());

		// The file is deleted before the asserts, so a failing assert leaves nothing behind; an
		// exception in the download or parse leaves the file.
		File csv = File.createTempFile("hktrafficimage", ".csv");
		new HongKongBusDataBuilder().downloadTrafficCameras(csv.getPath());
		com.calretro.busquery.googleplace.NearbyQueryInfo hk = new GetTpeNtpTrafficImageData().parseTrafficImage(new String(java.nio.file.Files.readAllBytes(csv.toPath()), "UTF-8"));
		csv.delete();
		assertEquals(2, hk.nearbyInfoList.size());
		assertEquals("Nathan Road near Jordan Road - Northbound", hk.nearbyInfoList.get(0).name);
		assertEquals(22.3048, hk.nearbyInfoList.get(0).lat, 1e-6);

		// One header line and one row. The quoted ADDRESS becomes the name and LONGITUDE the log
		// field.
		String portal = "ADDRESS,FIRST APPROACH,GO-LIVE DATE,LATITUDE,LONGITUDE\n\"3450 W 71st St\",EB,12/22/2014,41.7644,-87.7097\n";
		assertEquals("3450 W 71st St", new ChicagoBusDownloader().parseSpeedCameras(portal).nearbyInfoList.get(0).name);
		assertEquals(-87.7097, new BusDataFetcher5().parseSpeedCameras(portal).nearbyInfoList.get(0).log, 1e-9);
		// London's lines have no header: lat and lon come first, then further fields.
		assertEquals(51.5, new LondonDataSource().parseSpeedCameras("51.5,-0.12,lc1,A4 Cromwell Rd,London\n").nearbyInfoList.get(0).lat, 1e-9);
	}

	@Test
	public void hongKongBusesMinibusesAndTramsByCompanyWithTheStopsDetail() throws Exception {
		download("hkb1A");
		assertEquals(2, minutes("hkb1A", "hkb18492910339410B1_0"));
		assertEquals(5, minutes("hkb1A", "hkb18492910339410B1_1"));
		assertEquals("the last bus gone: no eta", "-1", EstimateTimeInfo.getArrivalTime("hkb1A", "hkb8B3B4A9F5A1D2C11_0"));
		download("hkb11");
		assertEquals(6, minutes("hkb11", "hkb001313_0"));
		download("hkg2004791");
		assertEquals(3, minutes("hkg2004791", "hkg20003337_0"));
		download("hktWB");
		assertEquals(4, minutes("hktWB", "hktWMT_0"));
		String detail = BusRouteFacade.getHKBusRealtime("hkb1A", "hkb18492910339410B1_0", "hkb18492910339410B1", "En");
		assertTrue(detail, detail.contains("(Scheduled Bus)") && detail.indexOf("SAU MAU PING") > 0);
	}

	@Test
	public void taiwanCountyAndInterCityRoutesFromTheTransportApiByRouteNameWithTheStopsStatus() throws Exception {
		download("yil1766");
		int first = Integer.parseInt(EstimateTimeInfo.getArrivalTime("yil1766", "yil17661"));
		// The outcome depends on the time of day the test runs: -3 only after the last trip,
		// otherwise a time within one 18-minute trip.
		assertTrue("within one 18-minute trip, or -3 once the last (23:42) has gone: " + first, first >= 0 && first < 18 * 60 || first == -3 && LocalTime.now().isAfter(LocalTime.of(23, 42)));
		if (first >= 0)
			assertEquals((first + 6 * 60) % (18 * 60), Integer.parseInt(EstimateTimeInfo.getArrivalTime("yil1766", "yil17662")), 60);
		assertEquals("no bus the other way: not in service today", "-4", EstimateTimeInfo.getArrivalTime("yil1766", "yil17664"));
		download("int1815");
		first = Integer.parseInt(EstimateTimeInfo.getArrivalTime("int1815", "int18151"));
		assertTrue("the last trip leaves at 23:20: " + first, first >= 0 || first == -3 && LocalTime.now().isAfter(LocalTime.of(23, 20)));
		assertEquals("-4", EstimateTimeInfo.getArrivalTime("int1815", "int18153"));
	}

	@Test
	public void kaohsiungAndKeelungFromTheirCitysBusSiteBeforeTheTransportApi() throws Exception {
		download("ksn72");
		int first = Integer.parseInt(EstimateTimeInfo.getArrivalTime("ksn72", "ksn7201"));
		assertTrue("a bus every 10-minute trip, or -1 once the last (23:50) has gone: " + first, first >= 0 && first < 10 * 60 || first == -1 && LocalTime.now().isAfter(LocalTime.of(23, 50)));
		// The city site reports a direction without buses as -1, where the transport API gives -4.
		assertEquals("no bus the other way: the site's -1, not the transport API's -4", "-1", EstimateTimeInfo.getArrivalTime("ksn72", "ksn7203"));
		download("kee103");
		first = Integer.parseInt(EstimateTimeInfo.getArrivalTime("kee103", "kee10303"));
		assertTrue("the last trip is there at 23:56: " + first, first >= 0 || first == -1 && LocalTime.now().isAfter(LocalTime.of(23, 56)));
		assertFalse("a city with no ebus site", new EstimateFetcher().loadRouteEstimates("yil1766", "", null, null, false, false, null));
	}

	@Test
	public void theScheduleOfATaiwanRouteInItsDirectionOrTaichungsPage() throws Exception {
		String schedule = DownloadEstimateTime.getBusSchedule("kee103", "103", "0");
		assertTrue(schedule, schedule.startsWith("<h3>103</h3><p><b>平日 Weekdays</b><br>00:00 00:12 00:24 "));
		assertEquals("no bus the other way", "", DownloadEstimateTime.getBusSchedule("ksn72", "72", "1"));
		// With "urlonly", only the schedule page's URL comes back, followed by "@@@OK".
		assertEquals("https://citybus.taichung.gov.tw/ebus/schedule/0033@@@OK", DownloadEstimateTime.getBusSchedule("tch0033", "urlonly", "0"));
	}

	@Test
	public void hsinchuScienceParkShuttleArrivalsAndItsTimetablePdf() throws Exception {
		download("htp1");
		assertEquals(8, minutes("htp1", "htp101"));
		assertEquals("the bus gone is not counted", 12, minutes("htp1", "htp102"));
		assertEquals("none comes", "-1", EstimateTimeInfo.getArrivalTime("htp1", "htp103"));
		assertEquals("https://www.sipa.gov.tw/bus/files/shuttle-timetable.pdf", BusQueryFacade.getHTPScheduleURL());
	}

	@Test
	public void aRoutesPathBetweenTwoPointsWithTheConfigsMapQuestKey() throws Exception {
		BusRouteFacade.setMapQuestKey("");
		assertEquals("no key: MapQuest's error status", 0, BusRouteFacade.downloadRoutePath("tpe11156", 25.0, 121.5, 25.003, 121.502).size());
		BusRouteFacade.setMapQuestKey("mq-key");
		ArrayList path = BusRouteFacade.downloadRoutePath("tpe11156", 25.0, 121.5, 25.003, 121.502);
		assertEquals(6, path.size());
		assertEquals(121.502, ((com.calretro.busquery.util.LocationInfo) path.get(5)).longitude, 1e-9);
	}

	@Test
	public void sourceTwoTheMakersCopyOfTheTransportApiForTheCountiesOrElseTheApi() throws Exception {
		// downloadSourceType is static. It is restored in finally so the other tests keep the
		// source they started with.
		int type = DownloadEstimateTime.downloadSourceType;
		try {
			DownloadEstimateTime.downloadSourceType = 2;
			// This clears times left by an earlier yil1766 download, so the -4 below must come
			// from source 2.
			EstimateTimeInfo.clear("yil1766");
			download("yil1766");
			assertEquals("-4", EstimateTimeInfo.getArrivalTime("yil1766", "yil17664"));
			assertFalse("a route the copy does not have", new HttpHelper().tryDownload("yil9999", null, null, 1, 2));
		} finally {
			DownloadEstimateTime.downloadSourceType = type;
		}
	}

	@Test
	public void aTaiwanRoutesBusesOnTheMapAndAtTheirStops() throws Exception {
		assertTrue(BusRouteFacade.bNeedGetNearStop("kee103"));
		assertFalse(BusRouteFacade.bNeedGetNearStop("lon73"));
		ArrayList buses = BusRouteFacade.getBusLocation("kee103");
		assertEquals(1, buses.size());
		BusLocationInfo bus = (BusLocationInfo) buses.get(0);
		assertEquals("KLA-0103", bus.plateNum);
		HashMap near = BusRouteFacade.getBusNearStop("kee103");
		assertEquals(1, near.size());
		String stopId = (String) near.keySet().iterator().next();
		com.calretro.busquery.dbinfo.StopInfo at = null;
		for (Object o : ReadStopInfo.getStopInfoByRouteId("kee103"))
			if (((com.calretro.busquery.dbinfo.StopInfo) o).stopId.equals(stopId))
				at = (com.calretro.busquery.dbinfo.StopInfo) o;
		assertEquals("the bus is where its stop is", at.lat(), bus.lat, 1e-6);
		// The call writes into the BusLocationInfo objects of the list, so bus, taken from it
		// earlier, shows the new stop.
		BusRouteFacade.mergeAccurateStopIdToBusLocation("kee103", "KLA-0103", buses, new HashMap(), true);
		assertEquals(stopId, bus.stopInfo.stopId);
	}

	@Test
	public void theNextScheduledBusAtEachStopBesideItsEstimate() throws Exception {
		org.json.JSONArray schedule = BusRouteFacade.downloadRouteSchedule("kee103", "0");
		assertEquals(1, schedule.length());
		ArrayList next = BusRouteFacade.parseBusSchedule(schedule, "kee103", "0");
		assertEquals(3, next.size());
		// An empty string is the only sign that no bus is left today, so this branch depends on
		// the clock.
		if ("".equals(next.get(0)))
			assertTrue("no next bus today only once the last trip (23:48) has left", LocalTime.now().isAfter(LocalTime.of(23, 48)));
		else {
			int first = minutesOfDay((String) next.get(0)), second = minutesOfDay((String) next.get(1));
			// Java's % keeps the dividend's sign, so 1440 is added before the last %. For example,
			// 23:56 (1436) then 00:00 (0) gives (-1436 % 1440 + 1440) % 12 = 4.
			assertEquals("4 minutes between stops, trips 12 minutes apart", 4, ((second - first) % (24 * 60) + 24 * 60) % 12);
		}
		assertEquals("no bus runs that way: no time at its stops", java.util.Arrays.asList("", ""),
				BusRouteFacade.parseBusSchedule(BusRouteFacade.downloadRouteSchedule("ksn72", "1"), "ksn72", "1"));
	}

	static int minutesOfDay(String hm) {
		// This expects a zero-padded "HH:MM"; "7:05" would read the wrong characters.
		return Integer.parseInt(hm.substring(0, 2)) * 60 + Integer.parseInt(hm.substring(3, 5));
	}

	@Test
	public void aTaiwanRoutesMapPictureAndTheMetroStationsNearAStop() throws Exception {
		assertEquals("no map picture named", "", BusRouteFacade.downloadRouteMapUrl("kee103"));
		org.json.JSONObject near = new org.json.JSONObject();
		BusRouteFacade.getMRTNearestStation(22.6311, 120.3262, near, 1000);
		assertEquals("凱旋公園", near.getJSONObject("klr").getString("name"));
		assertFalse(near.has("tmr"));
	}

	@Test
	public void theLowFloorBusAndOperatorListsOfTheTools() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("traffic").toFile();
		// forceDownload is static and stays true for later tests in the same JVM.
		BusRouteService.forceDownload = true;
		BusRouteService.saveLowFloorBus(dir.getPath(), "lowfloorbus.txt");
		assertEquals("KLA-0103\n", new String(java.nio.file.Files.readAllBytes(new File(dir, "lowfloorbus.txt").toPath()), "UTF-8"));
		new BusDataBuilder().writeAllOperators(dir.getPath() + "/operatorinfo.txt");
		String operators = new String(java.nio.file.Files.readAllBytes(new File(dir, "operatorinfo.txt").toPath()), "UTF-8");
		assertTrue(operators, operators.contains("KEE01,基隆市公車處,Keelung City Bus\n"));
		// File.delete fails on a directory that is not empty, so its files are deleted first.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	@Test
	public void danhaiLightRailTrainsDueAtEachStationTowardsEachEnd() throws Exception {
		download("dlrV");
		assertEquals(6, minutes("dlrV", "dlrV01_0"));
		assertEquals(8, minutes("dlrV", "dlrV02_0"));
		assertEquals("the train gone is left out", 3, minutes("dlrV", "dlrV02_1"));
		assertEquals("the line ends there", "-1", EstimateTimeInfo.getArrivalTime("dlrV", "dlrV11_0"));
	}

	@Test
	public void theCitySitesRoutePageWithEachStopsStatus() throws Exception {
		assertTrue(new EstimateFetcher().loadEstimatesFromHtml("ksn72", "", null, null));
		int first = Integer.parseInt(EstimateTimeInfo.getArrivalTime("ksn72", "ksn7201"));
		assertTrue("末班駛離 once the last trip has passed, at 23:50: " + first, first >= 0 || first == -3 && LocalTime.now().isAfter(LocalTime.of(23, 50)));
		assertEquals("今日停駛: no service today", "-4", EstimateTimeInfo.getArrivalTime("ksn72", "ksn7203"));
		assertFalse("a city without the site", new EstimateFetcher().loadEstimatesFromHtml("yil1766", "", null, null));
	}
}
