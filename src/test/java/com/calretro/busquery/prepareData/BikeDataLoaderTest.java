package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import stubs.OutsideServer;

// BikeDataLoader's job as its main runs it: availability, then the stations of the 11 cities into motcbike.csv, read back
public class BikeDataLoaderTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String csv;
	static HashMap<String, NearbyInfo> bikes = new HashMap<String, NearbyInfo>();

	@BeforeClass
	public static void runTool() throws Exception {
		OutsideServer.startOnce();
		BikeDataLoader bd = new BikeDataLoader();
		// Availability is refreshed before saving, so the saved stations and those read back carry
		// their counts.
		bd.refreshAvailability();
		String file = tmp.getRoot() + "/tmpTrafficData/motcbike.csv";
		bd.saveStations(file);
		csv = FileUtil.read(file, "UTF-8");
		NearbyQueryInfo info = bd.loadNearbyBikes(csv, false);
		for (NearbyInfo bike : info.nearbyInfoList)
			bikes.put(bike.placeId, bike);
	}

	@Test
	public void stationsOfEveryCityAreWrittenAndReadBackWithTheirAvailability() {
		assertTrue(csv, csv.contains("tpe500101001,捷運市政府站(3號出口),25.04108,121.56531,28,臺北市信義區忠孝東路五段6號\n"));
		assertTrue(csv, csv.contains("ksn501201001,捷運美麗島站,22.63149,120.30197,32,高雄市新興區中山一路115號"));
		// Eight stations across all cities survive the write and the read back.
		assertEquals(8, bikes.size());
		NearbyInfo cityHall = bikes.get("bike:tpe500101001");
		assertEquals("捷運市政府站(3號出口)", cityHall.name);
		assertEquals(25.04108, cityHall.lat, 1e-9);
		assertEquals(121.56531, cityHall.log, 1e-9);
		// The address is followed by "@@"-joined numbers; the first, 28, is the same value as the
		// CSV's fifth column.
		assertEquals("臺北市信義區忠孝東路五段6號@@28@@5@@23@@1", cityHall.address);
	}

	@Test
	public void aStationWithNoAvailabilityOrNoAddressKeepsItsPlace() {
		assertEquals("臺北市中正區忠孝西路一段49號@@30", bikes.get("bike:tpe500101003").address);
		// A station with no address gets "-" in its place, and missing availability shows as
		// zeros.
		assertEquals("-@@20@@0@@0@@0", bikes.get("bike:ntp500201002").address);
	}
}
