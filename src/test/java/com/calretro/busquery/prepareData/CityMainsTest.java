package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.EstimateTimeStructure;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import stubs.OutsideServer;

// The library calls that the city mains make, each against its city's DB in src/main/workdir and the city API's
// stand-in.
public class CityMainsTest {

	@BeforeClass
	public static void loadCityDbs() throws Exception {
		OutsideServer.startOnce();
		ArrayList dbs = new ArrayList();
		for (String db : new String[] { "buswashington", "bussydney", "buslosangel", "bustoulouse", "busedinburgh", "bussingapore" })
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
		washington.refreshEstimate("wdc10A&wdc5004771&wdc5004771_0", new HashMap(), new Object());
		EstimateTimeStructure eta = eta("wdc10A", "wdc5004771_0");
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
		assertEquals(210, eta.estimateTime, 5);
		assertEquals("0DD1@1.312,103.889<>SG21@23", eta.plateNum);
		singapore.getArrivalInfo("sin10&sin16009&sin16009_0_1", new HashMap(), new Object());
		assertEquals(-1, eta("sin10", "sin16009_0_1").estimateTime);

		com.calretro.busquery.googleplace.NearbyQueryInfo cameras = singapore.getTrafficCameras();
		assertEquals(2, cameras.nearbyInfoList.size());
	}
}
