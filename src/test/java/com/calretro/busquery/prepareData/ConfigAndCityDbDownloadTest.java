package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OutsideServer;

public class ConfigAndCityDbDownloadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startOutsideServer() throws Exception {
		OutsideServer.startOnce();
	}

	@Test
	public void configOfTheCityAndItsDbComeFromTheMakersServer() throws Exception {
		BusQueryFacade.resetHosts(new String[] { "busxx*exampleyy*", "bus2xx*exampleyy*" });
		BusQueryFacade.setSvr(0);
		ArrayList<String> citylist = new ArrayList<String>();
		citylist.add("busdb");

		JSONObject config = BusQueryFacade.getConfigAndWriteLog("tpe", "1.0", "serial1", 1, citylist, "sn1", "com.calretro.busquerysystemsfm", false, "0", "3-7-17", "20240101-000000");
		assertEquals("Taipei bus routes updated", config.getString("msgbusen"));
		assertEquals("https://tdx.transportdata.tw/api/basic", config.getString("motcroot2"));
		JSONArray dbinfo = config.getJSONArray("dbinfo");
		assertEquals(1, dbinfo.length());
		assertEquals("busdb", dbinfo.getJSONObject(0).getString("db"));
		assertEquals("20250301-120000", dbinfo.getJSONObject(0).getString("routetag"));

		File dir = tmp.getRoot();
		assertTrue(BusQueryFacade.downloadBusDB("busdb", dir.getPath()));
		File[] served = new File("stubs/data/www/citydb5/busdb").listFiles();
		assertEquals(5, served.length);
		for (File file : served)
			assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(dir, "busdb/" + file.getName()).toPath()));
	}
}
