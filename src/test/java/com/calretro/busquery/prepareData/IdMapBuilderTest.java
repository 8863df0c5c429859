package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.util.FileUtil;

import stubs.OutsideServer;

// IdMapBuilder's job: its main, run from a working folder with the shipped HK bus DB (citydb3/bushongkongbus), looks
// up the Citybus/NWFB stop ids of the DB's stops that its idmap lacks
public class IdMapBuilderTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File work;
	static String output;
	static String log;

	@BeforeClass
	public static void runTool() throws Exception {
		OutsideServer.startOnce();
		work = tmp.getRoot();
		ToolProcess.copy("citydb3/bushongkongbus", work);
		output = ToolProcess.run(IdMapBuilder.class, work);
		log = FileUtil.read(work + "/idmapSecondPhase.txt", "UTF-8");
	}

	@Test
	public void citybusStopsAndTheNewMappingsAreWritten() throws Exception {
		assertEquals("10001,中環(交易廣場),22.28400,114.15830\n10002,金鐘站,22.27870,114.16490\n10003,恒生銀行大廈,22.27700,114.17100\n"
				+ "10004,跑馬地(上),22.26950,114.18420\n10005,灣仔碼頭,22.28270,114.17520\n20001,北角碼頭,22.29180,114.19700\n"
				+ "20002,筲箕灣,22.27920,114.22900\n20003,柴灣站,22.26460,114.23720\n", FileUtil.read(work + "/stops.txt", "UTF-8"));
		assertTrue(output, output.contains("New Mapping: 6\n7/8\n"));
		assertEquals("hkb10001,001001\n", FileUtil.read(work + "/citydb3/bushongkongbus/idmap", "UTF-8"));
	}

	// the stop at the same place of the route with the same name (恆 read as 恒); else, with as many stops on the route,
	// a name that holds the DB's; a stop that matches neither stays unmapped, and KMB's stops and routes are not asked
	@Test
	public void stopsAreMatchedBySequenceAndName() {
		assertTrue(log, log.contains("Got new mapping : hkb10003 -> 001003 : 恒生銀行大廈 <-> 恒生銀行大廈\n"));
		assertTrue(log, log.contains("Got new mapping : hkb10005 -> 001005 : 灣仔碼頭 <-> 灣仔碼頭\n"));
		assertTrue(log, log.contains("Possible hkb10002 -> 001002 : 金鐘站 金鐘道 <-> 金鐘站\n"));
		assertTrue(log, log.contains("Not matched hkb20003 -> 002003 : 小西灣(藍灣半島) <-> 柴灣站"));
		assertFalse(log, log.contains("hkb3000"));
	}
}
