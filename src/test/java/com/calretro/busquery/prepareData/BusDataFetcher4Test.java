package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.util.FileUtil;

import stubs.OutsideServer;

// BusDataFetcher4's job as its main runs it: the Kaohsiung light-rail city DB from the transport API's metro paths
public class BusDataFetcher4Test {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String db;

	@BeforeClass
	public static void runTool() throws Exception {
		OutsideServer.startOnce();
		String dir = tmp.getRoot().getPath();
		db = dir + "/citydb2/busklr";
		BusDataFetcher4 fetcher = new BusDataFetcher4();
		fetcher.prepareCityData(dir + "/tmp", db, "klr");
		// The raw downloads land in tmp, and each one must be non-empty before the DB is checked.
		for (String raw : new String[] { "EstimateTimeklr.json", "StopLocationklr.json", "Stopklr.json", "Routeklr.json" })
			assertTrue(raw, new File(dir + "/tmp/" + raw).length() > 0);
	}

	@Test
	public void lightRailStopsLocationsAndRouteAreWritten() throws Exception {
		String[] stops = FileUtil.readLine(db + "/stop");
		// 46 stops are the 23 locations below in both directions.
		assertEquals(46, stops.length);
		// A stop line reads direction, sequence, route, stop plus direction, and the stop id
		// followed by "@@" and its time.
		assertEquals("0,1,klrC,klrC32_0,klrC32@@0", stops[0]);
		// Going out, times count from C32, where the time is 0. Coming back, they count toward
		// C17, so C32 carries the whole line's 3027.
		assertEquals("1,46,klrC,klrC32_1,klrC32@@3027", stops[1]);
		String[] locations = FileUtil.readLine(db + "/stoplocation");
		assertEquals(23, locations.length);
		assertEquals("klrC1,120.31348,籬仔內,22.62714,Lizihnei,籬仔內", locations[0]);
		assertEquals("鼓山區公所,凱旋公園,高雄輕軌@@#7cbd52,klrC,Kaohsiung LRT@@#7cbd52,Gushan District Office,Kaisyuan Park,高雄輕軌@@#7cbd52",
				FileUtil.read(db + "/route", "UTF-8").trim());
	}

	// from the first station C32 going, to the last station C17 coming back: the next station's time directly,
	// the others by adding run and stop times along the line
	@Test
	public void travelTimesAddUpAlongTheLine() {
		String stops = String.join("\n", FileUtil.readLine(db + "/stop"));
		// The next station takes its time directly; later stations add up along the line, so C34's
		// 237 is more than C33's 90.
		assertTrue(stops.contains("0,2,klrC,klrC33_0,klrC33@@90\n"));
		assertTrue(stops.contains("0,3,klrC,klrC34_0,klrC34@@237\n"));
		assertTrue(stops.contains("1,25,klrC,klrC16_1,klrC16@@147\n"));
		assertTrue(stops.contains("0,23,klrC,klrC17_0,klrC17@@3027\n"));
		// C17 ends direction 1 with time 0, and it is the file's last line, with no newline after
		// it.
		assertTrue(stops.endsWith("1,24,klrC,klrC17_1,klrC17@@0"));
	}

	@Test
	public void theAppsReaderTakesTheRouteWithItsColour() {
		// Reads the written DB through the app's own reader; the route's "@@" suffix becomes its
		// colour.
		ReadBusInfoDB.initialize(db, "Zh_tw");
		RouteInfo route = ReadBusInfoDB.getRouteInfo("klrC");
		assertEquals("高雄輕軌", route.name);
		assertEquals("#7cbd52", route.color);
		assertEquals(46, com.calretro.busquery.dbinfo.ReadStopInfo.getStopInfoByRouteId("klrC").size());
	}
}
