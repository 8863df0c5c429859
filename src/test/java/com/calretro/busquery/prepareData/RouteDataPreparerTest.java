package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.util.FileUtil;

import stubs.OutsideServer;

// RouteDataPreparer's job: its main, run from a working folder, reads the Taipei Metro route map and each station's page
// into tmp/; the route and station JSON it builds (main passes objects it drops) comes from the same pages and the
// metro's ticket API
public class RouteDataPreparerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		OutsideServer.startOnce();
	}

	@Test
	public void theRouteMapAndTheStationPagesAreSavedInTmp() throws Exception {
		File work = tmp.newFolder("work");
		ToolProcess.copy("tmp", work);
		String output = ToolProcess.run(RouteDataPreparer.class, work);
		String roadmap = FileUtil.read(work + "/tmp/StopTPEMRT.json", "UTF-8");
		assertTrue(roadmap, roadmap.contains("<optgroup style='background-color: #0070bd; color: #ffffff;' label='BL 板南線'>"));
		assertTrue(roadmap, roadmap.contains("<option value='R-R05'>淡水信義線 大安</option>"));
		assertTrue(output, output.contains("{板南線 龍山寺=0, 板南線 忠孝復興=9, 板南線 臺北車站=4}"));
		// one page a station of the line read last (the names restart with each line)
		assertTrue(FileUtil.read(work + "/tmp/StopTPEMRT.json0", "UTF-8").contains("Longitude=121.5697&Latitude=25.0325'"));
		assertTrue(new File(work, "tmp/StopTPEMRT.json2").isFile());
	}

	// each line both ways: the travel time from the line's first station going, from its last coming back (minutes of
	// the ticket API, kept in seconds), each station where its page puts it
	@Test
	public void stationsGetTheirTravelTimesAndPlaces() throws Exception {
		File dir = tmp.newFolder("tmp");
		JSONObject routes = new JSONObject(), stations = new JSONObject(), lines = new JSONObject();
		new RouteDataPreparer().prepareRouteData(dir.getPath(), routes, stations, lines);
		JSONArray stops = routes.getJSONArray("result");
		assertEquals(12, stops.length());
		JSONObject zhongxiao = stops.getJSONObject(4);
		assertEquals("BL板南線", zhongxiao.getString("routeId"));
		assertEquals("板南線 忠孝復興", zhongxiao.getString("stationNameZh"));
		assertEquals("BL-BL15_0", zhongxiao.getString("stationId"));
		assertEquals("BL-BL15@@540", zhongxiao.getString("stopLocationId"));
		assertEquals("BL-BL15@@0", stops.getJSONObject(5).getString("stopLocationId"));
		assertEquals(3, stops.getJSONObject(5).getInt("seqNo"));
		assertEquals("BL-BL10@@540", stops.getJSONObject(1).getString("stopLocationId"));
		assertEquals("25.0416", zhongxiao.getString("latitude"));
		assertEquals("121.5437", zhongxiao.getString("longitude"));
		assertEquals(6, stations.getJSONArray("result").length());
		JSONObject line = lines.getJSONArray("result").getJSONObject(1);
		assertEquals("R 淡水信義線@@#e3002c", line.getString("name"));
		assertEquals("淡水信義線 象山", line.getString("departure"));
		assertEquals("淡水信義線 臺北車站", line.getString("destination"));
	}
}
