package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.OutsideServer;

/*
 * The rules the route screen's offers rest on, through the library calls the screen makes: a stop's
 * timetable, the same for a route without one, fares across fare sections and the day's bus log.
 */
public class RouteScreenScriptsTest {

	@BeforeClass
	public static void start() throws Exception {
		OutsideServer.startOnce();
	}

	// the times today's buses of 307 pass 臺北車站 (12 minutes after each departure from 05:30 on), by both scripts
	@Test
	public void aStopTimetableAndNoneForARouteWithout() {
		String html = BusQueryFacade.getStopSchedule("tpe11156", "0", "tpe10102", 2, 10000, "test");
		assertTrue(html, html.startsWith("<font color=#ff0000><u><b>Timetables</b></u></font><br>") && html.contains("05:42") && html.contains("22:42"));
		html = BusQueryFacade.getGTFSStopSchedule("tpe11156", "0", "tpe10102", 2);
		assertTrue(html, html.contains("Scheduled Timetables") && html.contains("05:42"));
		assertEquals("<font color=#ff0000><u><b>Timetables</b></u></font><br>", BusQueryFacade.getStopSchedule("tpe15680", "0", "tpe30102", 2, 10000, "test"));
	}

	// from 忠孝復興 (section 1) 236 goes on to 動物園 (section 2): two sections' fare; on the return, to 臺北車站 in its own
	// section: one
	@Test
	public void aFareAcrossFareSections() {
		HashMap fares = BusQueryFacade.getMRTFare("tpe", "忠孝復興", "tpe10723");
		assertEquals("[30_24_16_25]", "" + fares.get("tpe20103"));
		assertEquals("[15_12_8_10]", "" + fares.get("tpe20203"));
		assertEquals(4, fares.size());
		assertEquals("[全票, 學生票, 優待票]", "" + (ArrayList) fares.get("header"));
		assertEquals("{}", "" + BusQueryFacade.getMRTFare("tpe", "忠孝復興", "tpe11156"));
	}

	// today's log of 307's buses (getdb on carinforealtime): keyed by plate alone
	@Test
	public void aRoutesBusLogByPlate() {
		SimpleDateFormat today = new SimpleDateFormat("MM-dd");
		today.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		HashMap log = BusQueryFacade.getCarLog("tpe11156", today.format(new Date()));
		assertTrue("" + log, log.keySet().contains("KKA-0307") && log.keySet().contains("KKA-0309"));
		for (Object plate : log.keySet())
			assertTrue("" + log, ((String) plate).startsWith("KKA-"));
	}

	// the route info page of a Taipei route (getBus52842): its start and end, fares and first and last bus
	@Test
	public void aRouteInfoPage() {
		String page = BusQueryFacade.getBusSchedule("tpe10723", "236", "0");
		assertTrue(page, page.contains("<td class=\"head\">起站</td><td>臺北車站</td>") && page.contains("<td class=\"head\">訖站</td><td>動物園</td>"));
		assertTrue(page, page.contains("收費方式</td><td>2段票") && page.contains("首班 06:00 末班 23:00"));
	}
}
