package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

public class ReadBusInfoDBTest {

	static String dbFolder(String name) throws Exception {
		// A city DB is a folder, so the route file is looked up among the test resources and its
		// parent folder is taken.
		return new File(ReadBusInfoDBTest.class.getResource("/citydb/" + name + "/route").toURI()).getParent();
	}

	@Test
	public void loadsTheCityDbsAsTheAppDoesAndAnswersTheStopsOfARouteInOrder() throws Exception {
		ArrayList dbs = new ArrayList();
		dbs.add(dbFolder("bustest"));
		dbs.add(dbFolder("bustest2"));
		assertTrue(ReadBusInfoDB.initialize(dbs, "Zh_tw"));
		// Initialize can return before loading ends; this polls up to 500 × 10 ms, about 5 s,
		// before the check below fails.
		for (int i = 0; i < 500 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(10);
		assertTrue(ReadBusInfoDB.isInitialized());
		assertNotNull("the second DB is loaded after the first", ReadBusInfoDB.getRouteInfo("kee103"));

		ArrayList stops = ReadStopInfo.getStopInfoByRouteId("tpe218");
		assertEquals(3, stops.size());
		String[] names = { "老松國小", "西門", "臺北車站" };
		for (int i = 0; i < 3; i++) {
			StopInfo stop = (StopInfo) stops.get(i);
			// Stops come back in route order, with sequence numbers counting from 1.
			assertEquals(i + 1, stop.sequenceNo);
			assertEquals(names[i], stop.name());
		}
		StopInfo first = (StopInfo) stops.get(0);
		assertEquals(25.0360, first.lat(), 1e-9);
		assertEquals(121.5010, first.log(), 1e-9);
		assertEquals("N", first.bearing());
		assertEquals("218", ReadBusInfoDB.getRouteName("tpe218"));
	}
}
