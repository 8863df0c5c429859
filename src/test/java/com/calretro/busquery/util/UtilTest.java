package com.calretro.busquery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

public class UtilTest {

	@Test
	public void aSpokenRouteQuestionFindsTheRouteBetweenTheTwoStops() throws Exception {
		// The DB readers keep static state, so an earlier test's data is cleared before this one
		// loads.
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		// The route file's parent folder is passed as the DB folder.
		assertTrue(ReadBusInfoDB.initialize(new File(UtilTest.class.getResource("/citydb/bustest/route").toURI()).getParent(), "Zh_tw"));

		String fromTo = Util.parsingTwoDestinationSentence("從老松國小到臺北車站要搭什麼車");
		// The two places come back joined by "@@".
		assertEquals("老松國小@@臺北車站", fromTo);
		String[] stations = fromTo.split("@@");
		ArrayList routes = Util.getRouteInfoFromTo(stations[0], stations[1]);
		assertEquals(1, routes.size());
		assertEquals("tpe218", ((StopInfo) routes.get(0)).routeId);
		assertEquals("218", ((StopInfo) routes.get(0)).routeName());
		// Swapping the stops finds nothing, since order along the route counts.
		assertEquals("the route runs only the other way", 0, Util.getRouteInfoFromTo(stations[1], stations[0]).size());
	}
}
