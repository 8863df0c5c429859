package com.calretro.busquery.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.TdxRequestSigner;

import stubs.OutsideServer;

/*
 * The rules the train screens rest on, through the train library as the app calls it, answered by the
 * replacement server from stubs/data/train: station names in either language, the trains of a date (none on a
 * date outside the timetable), fares by class, the TDX paths of the timetable, delays and positions.
 */
public class TrainTimetableTest {

	static String today;

	@BeforeClass
	public static void start() throws Exception {
		OutsideServer.startOnce();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Today is taken in Taipei time to match the timetable's dates, not the JVM's zone.
		format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		today = format.format(new Date());
	}

	static void load(String type, String locale) {
		// TrailType is static, so each test sets it and reloads before its lookups.
		GetTRAInfo.TrailType = type;
		assertTrue(GetTRAInfo.getBasicTrainInfo(locale, null));
	}

	@Test
	public void stationsByChineseOrEnglishNameAndTheTrainsBetweenThemOnADate() throws Exception {
		load("TRA", "Zh_tw");
		assertEquals("1000", GetTRAInfo.getTrainStationId("臺北"));
		assertEquals("Hsinchu", GetTRAInfo.getStationTranslation("新竹"));
		assertEquals("自強(推拉式自強號)", GetTRAInfo.getTrainClassName("1100"));
		// Reloading in English is what lets stations be found by their English names.
		load("TRA", "En");
		assertEquals("1210", GetTRAInfo.getTrainStationId("Hsinchu"));
		assertEquals("Taipei", GetTRAInfo.getStationIdName("1000"));

		JSONArray trains = GetTRAInfo.downloadTwoStationDateTraInfo("1000", "1210", today, "", "", "", false);
		ArrayList<String> numbers = new ArrayList<String>();
		for (int i = 0; i < trains.length(); i++)
			numbers.add(trains.getJSONObject(i).getJSONObject("DT").getString("TN"));
		assertTrue(numbers.toString(), numbers.contains("101") && numbers.contains("105") && !numbers.contains("108"));
		// The short keys hold the station name in both languages.
		assertEquals("Taipei", trains.getJSONObject(0).getJSONObject("OS").getJSONObject("SN").getString("En"));
		// a date outside the timetable has no trains
		assertEquals(0, GetTRAInfo.downloadTwoStationDateTraInfo("1000", "1210", "2001-01-01", "", "", "", false).length());
	}

	@Test
	public void faresByClassAdultOrChild() throws Exception {
		load("TRA", "Zh_tw");
		JSONArray fares = GetTRAInfo.downloadTicketInfo("TRA", "1000", "1210");
		assertEquals("$170", com.calretro.busquerysystemsfm.traininfo.TrainActivity.getNormalPrice(fares, "TRA", "自強", false));
		assertEquals("$85", com.calretro.busquerysystemsfm.traininfo.TrainActivity.getNormalPrice(fares, "TRA", "自強", true));
		assertEquals("$110", com.calretro.busquerysystemsfm.traininfo.TrainActivity.getNormalPrice(fares, "TRA", "區間車", false));
	}

	@Test
	public void theTransportApiTimetableAndTheDelayMovesTheTrain() throws Exception {
		load("TRA", "Zh_tw");
		// The source and version are static and are restored in finally so other tests see their
		// configured values.
		int source = DownloadEstimateTime.downloadSourceTypeTrain;
		String version = TdxRequestSigner.defaultVersion;
		try {
			DownloadEstimateTime.downloadSourceTypeTrain = 0;
			// With this source the results carry the transport API's field names (OriginStopTime,
			// StopTimes) instead of the short keys above.
			JSONArray od = GetTRAInfo.downloadTwoStationDateTraInfo("1000", "3300", today, "", "", "", false);
			assertEquals(2, od.length());
			assertEquals("07:08", od.getJSONObject(0).getJSONObject("OriginStopTime").getString("DepartureTime"));
			assertEquals("$170", com.calretro.busquerysystemsfm.traininfo.TrainActivity.getNormalPrice(GetTRAInfo.downloadTicketInfo("TRA", "1000", "1210"), "TRA", "自強", false));
			JSONArray stops = GetTRAInfo.downloadTrainIdDateTraInfo("108", today, "", "", "", false).getJSONObject(0).getJSONArray("StopTimes");
			assertEquals(6, stops.length());

			TdxRequestSigner.defaultVersion = "v3";
			// train 101 is 5 minutes late: due at 桃園 07:40-07:41, at 08:00 it has left 桃園 (07:46) and not reached 新竹 (08:25)
			System.setProperty("stubs.train.now", "08:00");
			// The replacement server runs in this JVM, so a system property sets the time it
			// answers for.
			JSONObject position = GetTRAInfo.getTrainPosition("101");
			assertEquals("1080", position.getString("StationID"));
			assertEquals(2, position.getInt("TrainStationStatus"));
			JSONArray delays = GetTRAInfo.downloadDelayInfo(null, null);
			// 108 (12 minutes late) runs too; 2101 has no live report
			assertEquals(2, delays.length());
			assertEquals("101:5 108:12", delays.getJSONObject(0).getString("TrainNo") + ":" + delays.getJSONObject(0).getInt("DelayTime") + " "
					+ delays.getJSONObject(1).getString("TrainNo") + ":" + delays.getJSONObject(1).getInt("DelayTime"));
			// at 07:44 it is due at 桃園 (07:45 with the delay)
			System.setProperty("stubs.train.now", "07:44");
			assertEquals(0, GetTRAInfo.getTrainPosition("101").getInt("TrainStationStatus"));
		} finally {
			DownloadEstimateTime.downloadSourceTypeTrain = source;
			TdxRequestSigner.defaultVersion = version;
			// Clearing the property returns the server to the real clock for later tests.
			System.clearProperty("stubs.train.now");
		}
	}
}
