package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.nearby.MapSearchActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyDetailActivity;
import com.google.android.gms.maps.model.Marker;

/*
 * The map layers from the main screen: public bikes (menu 附近自行車站) on the map with their availability from the
 * transport API, road cameras (menu 附近路況) and the toilets, speed cameras and face-mask stock of the categories,
 * each from the maker's /DownloadBusData zips, listed nearest first within the radius.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class NearbyLayersTest {

	// Reads MapSearchActivity's private mMap, then that GoogleMap's polylines list, by reflection.
	// It breaks if either field is renamed. The list is returned as it is, so later calls see the
	// lines drawn since.
	static List polylines(MapSearchActivity map) throws Exception {
		java.lang.reflect.Field f = MapSearchActivity.class.getDeclaredField("mMap");
		f.setAccessible(true);
		java.lang.reflect.Field lines = com.google.android.gms.maps.GoogleMap.class.getDeclaredField("polylines");
		lines.setAccessible(true);
		return (List) lines.get(f.get(map));
	}

	@Test
	public void bikesCamerasToiletsSpeedCamerasAndMasksShowAroundTheDevice() throws Exception {
		MainActivity main = NearbySearchTest.launchAt(NearbySearchTest.LAT, NearbySearchTest.LNG);

		// bikes: the stations in view, each with its bikes and free spaces
		shadowOf(main).clickMenuItem(R.id.mainmenu_nearbyubike);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MapSearchActivity.class.getName(), intent.getComponent().getClassName());
		MapSearchActivity map = Robolectric.buildActivity(MapSearchActivity.class, intent).setup().get();
		NearbySearchTest.idle(10);
		ArrayList<String> titles = new ArrayList<String>();
		for (Marker m : NearbySearchTest.markers(map))
			titles.add(m.getTitle());
		System.out.println("Bikes: " + titles);
		// Exactly one bike station lies in view of the device.
		assertEquals(1, titles.size());
		// this station reports no availability to the transport API: its size instead
		assertTrue(titles.get(0), titles.get(0).startsWith("YouBike2.0_臺北車站(忠孝)\n距離:"));
		assertTrue(titles.get(0), titles.get(0).contains("全部車輛:30\n臺北市中正區忠孝西路一段49號"));
		NearbySearchTest.screenshot(map, "nearby-bike");

		// road cameras within 2 km
		shadowOf(main).clickMenuItem(R.id.mainmenu_nearbytraffic);
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ArrayList<String> texts = NearbySearchTest.listTexts(NearbySearchTest.filled((ListView) nearby.findViewById(R.id.lvNearby), null));
		System.out.println("Cameras: " + texts);
		// Three road cameras lie within the radius, the nearest first.
		assertEquals(3, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("忠孝西路-中山南路口\n距離:273公尺"));
		NearbySearchTest.screenshot(nearby, "nearby-camera");

		// toilets, speed cameras and masks from the categories within 1 km
		main.findViewById(R.id.layoutMainLocateRoute).performClick();
		nearby = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) nearby.findViewById(R.id.lvNearby);
		NearbySearchTest.search(list, "公廁");
		texts = NearbySearchTest.listTexts(list);
		assertEquals(2, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("台北車站一樓公廁\n距離:61公尺  親子廁所 無障礙"));
		// Goes back between category searches.
		nearby.onBackPressed();
		NearbySearchTest.search(list, "測速照相");
		texts = NearbySearchTest.listTexts(list);
		assertEquals(2, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("台北市中正區忠孝西路一段\n距離:"));
		nearby.onBackPressed();
		// Taipei's parking lots ship with the app, their free spaces from the transport API
		NearbySearchTest.search(list, "停車場");
		texts = NearbySearchTest.listTexts(list);
		System.out.println("Parking: " + texts);
		assertEquals(2, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("台北車站地下停車場\n距離:"));
		NearbySearchTest.click(list, "台北車站地下停車場");
		NearbyDetailActivity detail = Robolectric.buildActivity(NearbyDetailActivity.class, shadowOf(nearby).getNextStartedActivity()).setup().get();
		String info = ((TextView) detail.findViewById(R.id.tvNearbyDetailInfo)).getText() + "\n" + ((TextView) detail.findViewById(R.id.tvNearbyDetailReviews)).getText();
		System.out.println("Parking lot: " + info);
		assertTrue(info, info.contains("總車位:520") && info.contains("剩餘車位:48") && info.contains("02-23111111"));
		nearby.onBackPressed();
		// luggage lockers from LaLaLocker, a click books one on its site (its client installs its own default socket
		// factory, made in this test's sandbox: the later tests of this JVM get the one before back)
		javax.net.ssl.SSLSocketFactory sockets = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
		NearbySearchTest.search(list, "行李寄放");
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
		texts = NearbySearchTest.listTexts(list);
		System.out.println("Lockers: " + texts);
		assertEquals(2, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("台北車站 M1 出口旁\n距離:"));
		NearbySearchTest.click(list, "台北車站 M1 出口旁");
		String booking = shadowOf(nearby).getNextStartedActivity().getDataString();
		assertTrue(booking, booking.startsWith("https://www.lalalocker.com/zh-TW/store/?q=&store=tpe-m1&lat=25.0477&lng=121.517"));
		nearby.onBackPressed();
		NearbySearchTest.search(list, "口罩");
		texts = NearbySearchTest.listTexts(list);
		System.out.println("Masks: " + texts);
		// the pharmacies of the zip's places and of /bus/masklocation.csv, with their stock
		assertEquals(4, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("站前健保藥局\n距離:"));
		assertTrue(texts.toString(), texts.toString().contains("中山健保藥局\n距離:"));
		NearbySearchTest.screenshot(nearby, "nearby-mask");

		// highway cameras within 7 km, on the map with the congested sections of the transport API on demand (the
		// task waits its turn behind MainActivity's favourite-stop task, which waits up to 20 s for the route maps)
		shadowOf(main).clickMenuItem(R.id.mainmenu_nearbyhighway);
		nearby = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		texts = NearbySearchTest.listTexts(NearbySearchTest.filled((ListView) nearby.findViewById(R.id.lvNearby), null));
		assertEquals(3, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("台1線 忠孝橋\n距離:"));
		nearby.findViewById(R.id.btnNearbyShowOnMap).performClick();
		map = Robolectric.buildActivity(MapSearchActivity.class, shadowOf(nearby).getNextStartedActivity()).setup().get();
		NearbySearchTest.idle(5);
		android.widget.Button congestion = (android.widget.Button) map.findViewById(R.id.imgShowInfo);
		assertEquals("顯示國道省道\n擁擠路段", congestion.getText().toString());
		congestion.performClick();
		// Each congested section is a list of points, and every pair of neighbours draws one
		// polyline: a section of 4 points gives 3 segments.
		int segments = 0;
		for (Object section : com.calretro.busquery.prepareData.DataDownloadFacade.downloadTrafficCongestion())
			segments += ((List) section).size() - 1;
		// Waits at most 500 idles for all the segments to be drawn.
		for (int i = 0; i < 500 && polylines(map).size() < segments; i++)
			NearbySearchTest.idle(1);
		System.out.println("Congested segments drawn: " + polylines(map).size());
		assertEquals(segments, polylines(map).size());
		// While the sections show, the button offers the cameras again.
		assertEquals("顯示攝影機", congestion.getText().toString());
		// off again: the congested sections leave the map
		congestion.performClick();
		// The second click removes every congested polyline.
		assertEquals(0, polylines(map).size());
	}
}
