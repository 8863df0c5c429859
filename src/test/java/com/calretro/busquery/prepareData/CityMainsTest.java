package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	public static void startServer() throws Exception {
		OutsideServer.startOnce();
	}

	static void load(String db) {
		ReadBusInfoDB.initialize("src/main/workdir/citydb/" + db, "En");
	}

	static EstimateTimeStructure eta(String routeId, String stopId) {
		return EstimateTimeInfo.getEstimateTimeStructure(routeId, stopId);
	}

	// BusDataPreparer.main: a stop's predictions of one direction, gone and other-direction buses left out; the
	// route's buses placed at the stop of their direction nearest to them
	@Test
	public void washingtonPredictionsOfAStopAndBusPositionsOfARoute() {
		load("buswashington");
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
}
