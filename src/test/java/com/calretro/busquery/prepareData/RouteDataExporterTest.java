package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

// RouteDataExporter's job as its main runs it: the Taoyuan routes of the New Taipei inter-city DB (the shipped
// working folder's citydb2/busnewtpedb) into citydb2/bustaoyuanintercity and its zip
public class RouteDataExporterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String out;
	static String routes;

	@BeforeClass
	public static void runTool() throws Exception {
		File db = new File(tmp.getRoot(), "citydb2/busnewtpedb");
		db.mkdirs();
		for (File f : new File("src/main/workdir/citydb2/busnewtpedb").listFiles())
			Files.copy(f.toPath(), new File(db, f.getName()).toPath());
		RouteDataExporter.exportCityRoutes(tmp.getRoot() + "/citydb2", "20261211-093000");
		out = tmp.getRoot() + "/citydb2/bustaoyuanintercity";
		routes = FileUtil.read(out + "/route", "UTF-8");
	}

	@Test
	public void taoyuanRoutesWithTheirStopsAndLocationsAreExportedAndZipped() throws Exception {
		assertEquals("桃園,板橋,9103,ntp16101,9103##三重客運,Taoyuan,Banqiao,9103\n"
				+ "林口長庚,臺北車站,1211,ntp16102,1211##台北客運,Linkou Chang Gung,Taipei Main Sta.,1211", routes);
		assertEquals(10, FileUtil.readLine(out + "/stop").length);
		assertEquals("ntp5003,121.3133,桃園火車站,24.9892,Taoyuan Sta.,桃園火車站", FileUtil.readLine(out + "/stoplocation")[2]);
		assertEquals("2-6-10", FileUtil.read(out + "/routecount.txt", "UTF-8"));
		assertEquals("20261211-093000", FileUtil.read(out + "/routetag", "UTF-8"));
		ArrayList<String> entries = new ArrayList<String>();
		ZipFile zip = new ZipFile(out + ".zip");
		for (ZipEntry entry : Collections.list(zip.entries()))
			entries.add(entry.getName());
		zip.close();
		Collections.sort(entries);
		assertEquals("[bustaoyuanintercity/idmap, bustaoyuanintercity/route, bustaoyuanintercity/routecount.txt, bustaoyuanintercity/routetag, "
				+ "bustaoyuanintercity/stop, bustaoyuanintercity/stoplocation, bustaoyuanintercity/subroute]", entries.toString());
	}

	// a route is taken by its terminals (9103 to 桃園) or by one stop in a Taoyuan district (1211 at 林口長庚醫院);
	// 樹林口 and 龜山路 only look like Taoyuan names
	@Test
	public void stopsNamedLikeTaoyuanDistrictsDoNotCount() {
		assertFalse(routes.contains("ntp16103"));
		assertFalse(routes.contains("ntp16104"));
		assertFalse(routes.contains("ntp16105"));
	}

	// the exported DB reads back as the app reads a city DB, each route as it was in the New Taipei DB
	@Test
	public void theExportReadsBackAsTheSameRoutes() {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(tmp.getRoot() + "/citydb2/busnewtpedb", null);
		RouteInfo before = ReadBusInfoDB.getRouteInfo("ntp16101");
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(out, null);
		RouteInfo route = ReadBusInfoDB.getRouteInfo("ntp16101");
		assertEquals("9103", route.name);
		assertEquals(before.departure, route.departure);
		assertEquals(before.destination, route.destination);
		assertEquals(before.nameEng, route.nameEng);
		assertEquals(5, ReadStopInfo.getStopInfoByRouteId("ntp16101").size());
		ArrayList<String> names = new ArrayList<String>();
		for (Object stop : ReadStopInfo.getStopInfoByRouteId("ntp16102"))
			names.add(((StopInfo) stop).nameSrc());
		assertTrue(names.toString(), names.contains("林口長庚醫院"));
	}
}
