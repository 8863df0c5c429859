package com.calretro.busquery.googleplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.prepareData.MaskDataLoader;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import stubs.OutsideServer;

/*
 * The rules the nearby jobs rest on, through the library's own clients against the replacement servers: the
 * radius, order and pages of a Places search, a place that is not there, the autocomplete of PlaceAPI (its main),
 * and the maker's layer downloads, fetched again only when their version changes.
 */
public class NearbyRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once for the class, so the stub server and the host list are in place before any test
	 * queries.
	 */
	@BeforeClass
	public static void startOutsideServer() throws Exception {
		OutsideServer.startOnce();
		BusQueryFacade.resetHosts(new String[] { "busxx*exampleyy*" });
		BusQueryFacade.setSvr(0);
	}

	@Test
	public void aSearchKeepsToTheRadiusNearestFirstAndPagesOnWithTheToken() throws Exception {
		NearbyAPI api = new NearbyAPI("Zh_tw", "tpe");
		double lat = 25.0477, lng = 121.5170;
		// The radius of 600 is in the unit GPSDistance returns, as the check below compares
		// against it; a null token asks for the first page.
		NearbyQueryInfo page1 = api.queryNearbyInfo(lat, lng, "point_of_interest", 600, null, 0);
		assertEquals(5, page1.nearbyInfoList.size());
		// The first page must hand out a token, since a second page exists.
		assertTrue(page1.nextToken != null);
		NearbyQueryInfo page2 = api.queryNearbyInfo(lat, lng, "point_of_interest", 600, page1.nextToken, 0);
		ArrayList all = new ArrayList(page1.nearbyInfoList);
		all.addAll(page2.nearbyInfoList);
		assertNull(page2.nextToken);
		// Starts at -1 so the first distance, never below 0, passes the nearest-first check.
		double last = -1;
		for (Object o : all) {
			NearbyInfo place = (NearbyInfo) o;
			double d = GPSDistance.GetDistance(lat, lng, place.lat, place.log);
			// Every place across both pages lies within the radius and is no nearer than the one
			// before it.
			assertTrue(place.name + " " + d, d <= 600 && d >= last);
			last = d;
		}
		// Five places on the first page plus one on the second.
		assertEquals(6, all.size());
		// English names when the language asks; nothing within a small radius
		assertEquals("Taipei Main Station", ((NearbyInfo) new NearbyAPI("En", "tpe").queryNearbyInfo(lat, lng, "train_station", 500, null, 0).nearbyInfoList.get(0)).name);
		// A search with no hits gives null, not an empty result.
		assertNull(api.queryNearbyInfo(lat, lng, "hospital", 100, null, 0));
	}

	@Test
	public void aPlaceThatIsNotThereHasNoDetailAndAutocompleteKeepsToTheCountry() throws Exception {
		NearbyAPI api = new NearbyAPI("Zh_tw", "tpe");
		// An unknown place id yields no detail.
		assertNull(api.parseNearbyDetailInfo("tpe", api.queryPlaceDetail("no-such-place"), ""));
		// Autocomplete keeps to the country code: the same input finds one place for HK and none
		// for TW.
		ArrayList hk = new PlaceAPI("Zh_tw").queryPlaceInfo("銅", "HK");
		assertEquals(1, hk.size());
		assertEquals("香港銅鑼灣銅鑼灣站", ((PlaceInfo) hk.get(0)).placeName);
		assertEquals(0, new PlaceAPI("Zh_tw").queryPlaceInfo("銅", "TW").size());
	}

	@Test
	public void singaporesLayersComeFromLtaDataMallBikeRacksWithinTheRadius() throws Exception {
		NearbyAPI api = new NearbyAPI("En", "sin");
		double lat = 1.2930, lng = 103.8520;
		// Each entry reads name, place id and address joined by spaces; a taxi stand's empty
		// address leaves a trailing space.
		assertEquals("Raffles City TAXISTAND:A01 ", names(api.queryNearbyInfo(lat, lng, "TAXISTAND", 1000, null, 0)).get(0));
		assertEquals("Marina - Suntec City parkinglot:1 Lots: 420", names(api.queryNearbyInfo(lat, lng, "parkinglot", 1000, null, 0)).get(0));
		assertEquals("Camera1701 trafficcamera:1701 2025/03/01 12:00", names(api.queryNearbyInfo(lat, lng, "trafficcamera", 1000, null, 0)).get(0));
		ArrayList<String> racks = names(api.queryNearbyInfo(lat, lng, "bike", 1000, null, 0));
		// Bike racks keep their order, and their address joins two fields with "@@".
		assertEquals("[City Hall MRT Exit B bike:sin1 Yellow Box@@40, Esplanade Park bike:sin2 Racks_2-tier@@20]", racks.toString());
	}

	@Test
	public void theBusMapsRoutePathIsTheMakersShapeElseTheRoutesStops() throws Exception {
		java.util.HashSet routes = new java.util.HashSet();
		routes.add("tpe11156");
		// The result maps each route id to its path.
		ArrayList path = (ArrayList) NearbyAPI.downloadRoutePath(routes).get("tpe11156");
		// both directions of stubs/data/route/shape.json's tpe11156, eight points each
		assertEquals(16, path.size());
		assertEquals(25.0137, ((com.calretro.busquery.util.LocationInfo) path.get(0)).latitude, 1e-9);
		routes.clear();
		routes.add("tpe99999");
		// A route with no shape adds no entry, so the map stays empty.
		assertTrue(NearbyAPI.downloadRoutePath(routes).isEmpty());
	}

	@Test
	public void theBusMapHasTheBusesOnTheRoadOfTheNearestCities() throws Exception {
		// The city centres must be set before a bus position query, which picks its cities by
		// distance from them.
		NearbyAPI.setCityCenter(FileUtil.readLine("src/main/res/raw/citycenter.txt"));
		NearbyQueryInfo buses = new NearbyAPI("Zh_tw", "tpe").queryNearbyInfo(25.0477, 121.5170, NearbyAPI.BUSPOSITION, 1000, null, 0, "1");
		assertTrue(buses.nearbyInfoList.size() > 0);
		for (Object o : buses.nearbyInfoList) {
			NearbyInfo bus = (NearbyInfo) o;
			// "BusPosition<plate>:<route id of the city DB>:<direction>", named by its plate (the route maps are empty here)
			assertTrue(bus.placeId, bus.placeId.matches("BusPosition" + bus.name + ":(tpe|ntp|kee|int|tao)\\d+:[01]"));
		}
	}

	/**
	 * Builds lines in the form "name placeId address", so one string assertion covers all three
	 * fields.
	 */
	static ArrayList<String> names(NearbyQueryInfo info) {
		ArrayList<String> names = new ArrayList<String>();
		for (Object o : info.nearbyInfoList)
			names.add(((NearbyInfo) o).name + " " + ((NearbyInfo) o).placeId + " " + ((NearbyInfo) o).address);
		return names;
	}

	@Test
	public void aLayerWhoseVersionIsUnchangedIsNotDownloadedAgain() throws Exception {
		String dir = tmp.getRoot().getPath() + "/bike";
		String first = GetTpeNtpTrafficImageData.downloadMOTCBikeFile(dir);
		assertTrue(first, first.startsWith("tpe500101001,YouBike2.0_捷運市政府站(3號出口),25.04108,121.56531"));
		// With the version unchanged, a second call must return this overwritten text instead of
		// fetching again.
		FileUtil.writeFile(dir + "/motcbike.csv", "kept");
		assertEquals("kept", GetTpeNtpTrafficImageData.downloadMOTCBikeFile(dir));
		// Hong Kong's cameras come from their own zip
		String hk = GetTpeNtpTrafficImageData.downloadHKTrafficFile(tmp.getRoot().getPath() + "/hk");
		assertEquals("軒尼詩道 銅鑼灣 trafficcamera:1 ", names(new NearbyAPI("Zh_tw", "hkb").queryNearbyInfo(22.28, 114.18, "trafficcamera", 1000, null, 0, hk)).get(0));
		// a new version on the server: the zip again
		FileUtil.writeFile(dir + "/motcbikeimage.zip.version", "20000101-000000");
		assertEquals(first, GetTpeNtpTrafficImageData.downloadMOTCBikeFile(dir));

		// the masks' places are kept while the config's mask version stays, their stock is fetched each time
		String maskDir = tmp.getRoot().getPath() + "/mask";
		// The version is static, so it has to be set before the loader runs.
		MaskDataLoader.version = "1";
		assertEquals(4, new MaskDataLoader().loadRealtimeMask(maskDir).nearbyInfoList.size());
		// Replacing the cached location file while the version stays at 1 shows the cache is read
		// rather than refetched.
		FileUtil.writeFile(maskDir + "/masklocation.csv", "5901012345,25.0,121.0");
		NearbyQueryInfo masks = new MaskDataLoader().loadRealtimeMask(maskDir);
		assertEquals(2, masks.nearbyInfoList.size());
		NearbyInfo kept = (NearbyInfo) masks.nearbyInfoList.get(0);
		assertEquals("站前健保藥局 25.0 MASK:5901012345 台北市中正區館前路12號@@(02)23111234@@120@@40@@2020/03/20 10:30:00",
				kept.name + " " + kept.lat + " " + kept.placeId + " " + kept.address);
		// A new version refetches the locations, which restores all four places.
		MaskDataLoader.version = "2";
		assertEquals(4, new MaskDataLoader().loadRealtimeMask(maskDir).nearbyInfoList.size());
	}
}
