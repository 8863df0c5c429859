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
		for (String db : new String[] { "buswashington", "bussydney" })
			dbs.add(new File("src/main/workdir/citydb/" + db).getAbsolutePath());
		assertTrue(ReadBusInfoDB.initialize(dbs, "En"));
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
}
