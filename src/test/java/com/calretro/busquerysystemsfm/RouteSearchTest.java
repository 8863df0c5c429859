package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.EstimateTimeStructure;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

// Route search from the main screen's 路線查詢 and a route's stops with the arrival times the replacement server computes.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class RouteSearchTest {

	@Test
	public void typedRouteOpensItsStopsWithServerArrivalTimesPartialNameListsTheRoutesEmptyAndUnknownNamesSaySo() throws Exception {
		MainActivity main = AppStart.launch();
		// the maker's package check has cleared the route maps: the main screen waits for its DB (its own tasks time
		// out) before it opens the route input, which loads the DB again
		main.findViewById(R.id.layoutMainBusRoute).performClick();
		// 900 rounds of 100 ms give it up to about 90 s, since the DB loads twice before the route
		// input starts.
		Intent started = waitForStart(main, 900);
		assertEquals(RouteInputActivity.class.getName(), started.getComponent().getClassName());
		RouteInputActivity input = Robolectric.buildActivity(RouteInputActivity.class, started).setup().get();

		// An empty name and an unknown one each only show a toast; neither starts a screen.
		search(input, "");
		assertEquals("請輸入路線名稱", ShadowToast.getTextOfLatestToast());
		search(input, "999");
		assertEquals("查無此路線: 999", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity removes what it returns, so later checks see only screens started
		// after this.
		assertNull(shadowOf(input).getNextStartedActivity());

		// one route: its stops at once, with the server's arrival times and plates
		search(input, "236");
		Intent routeStop = shadowOf(input).getNextStartedActivity();
		assertEquals(RouteStopActivity.class.getName(), routeStop.getComponent().getClassName());
		assertEquals("tpe10723", routeStop.getStringExtra("RouteID"));
		RouteStopActivity stops = Robolectric.buildActivity(RouteStopActivity.class, routeStop).setup().get();
		// texts() puts each TextView on its own line, so minutes match only as a line holding just
		// the number, such as 12, followed by a line 分.
		String texts = waitForText(stops, "\\n[0-9]+\\n分|即將進站|末班已過");
		assertTrue(texts, texts.contains("236"));
		// Estimates are kept per route id; tpe10723 must hold six entries.
		HashMap estimates = (HashMap) EstimateTimeInfo.arrivalTime.get("tpe10723");
		assertEquals(6, estimates.size());
		// the plate of the bus on its way shows at the stop it has reached (the transport API's RealTimeNearStop)
		texts = waitForText(stops, "EAL-0236");
		System.out.println("Route 236's stops:\n" + texts);
		screenshot(stops, "routestop");
		stops.finish();

		// a partial name: the matching routes listed, one chosen
		search(input, "30");
		Intent list = shadowOf(input).getNextStartedActivity();
		assertEquals(RouteListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("30", list.getStringExtra("Query"));
		// The order is fixed; the second entry is the one tapped below.
		ArrayList<StopInfo> hits = (ArrayList<StopInfo>) list.getSerializableExtra("StopInfoList");
		assertEquals(3, hits.size());
		assertEquals("tpe10030", hits.get(0).routeId);
		assertEquals("tpe11156", hits.get(1).routeId);
		assertEquals("tpe11157", hits.get(2).routeId);
		// the list downloads its routes as one group; with the transport API out of reach, Taipei's own estimate file
		// gives their times
		DownloadEstimateTime.setMOTCRoot("https://transport-api.invalid/MOTC");
		RouteListActivity routes;
		try {
			// Drops any estimates kept for tpe11156, so the times shown must come from this
			// download.
			EstimateTimeInfo.clear("tpe11156");
			routes = Robolectric.buildActivity(RouteListActivity.class, list).setup().get();
			System.out.println("Routes 30:\n" + waitForText(routes, "[0-9]+ *分|即將進站|末班已過"));
			// each route of the group is marked downloaded, so the download queue completes
			TrainScheduleTest.waitFor(() -> Config.getDownloadComplete());
		} finally {
			// The root is static, so it is restored whether or not the wait passed; otherwise
			// later tests would keep the unreachable host.
			DownloadEstimateTime.setMOTCRoot("https://tdx.transportdata.tw/api/basic");
		}
		ListView lv = (ListView) routes.findViewById(R.id.lvShowInfoDetaiInfo);
		// Position 1 is the second match, tpe11156; getChildAt needs the list laid out, which
		// setup() did.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		Intent chosen = shadowOf(routes).getNextStartedActivity();
		assertEquals(RouteStopActivity.class.getName(), chosen.getComponent().getClassName());
		assertEquals("tpe11156", chosen.getStringExtra("RouteID"));
	}

	@Test
	public void aRouteWithNoBusTodaySaysSoAndTheTaipeiOpenDataStandsInWhenTheTransportApiFails() throws Exception {
		MainActivity main = AppStart.launch();
		// route 30 has no bus on the road today: every stop says so
		RouteStopActivity stops = Robolectric.buildActivity(RouteStopActivity.class, routeStopIntent(main, "tpe10030")).setup().get();
		waitForText(stops, "今日未營運|末班|停駛");
		HashMap estimates = (HashMap) EstimateTimeInfo.arrivalTime.get("tpe10030");
		for (Object estimate : estimates.values())
			assertEquals(-4, ((EstimateTimeStructure) estimate).estimateTime);
		stops.finish();

		// the transport API out of reach: Taipei's own estimate file gives the times (it has no plates)
		DownloadEstimateTime.setMOTCRoot("https://transport-api.invalid/MOTC");
		try {
			EstimateTimeInfo.clear("tpe11156");
			stops = Robolectric.buildActivity(RouteStopActivity.class, routeStopIntent(main, "tpe11156")).setup().get();
			waitForText(stops, "\\n[0-9]+\\n分|即將進站");
			estimates = (HashMap) EstimateTimeInfo.arrivalTime.get("tpe11156");
			// Taipei's file gives eight entries for tpe11156.
			assertEquals(8, estimates.size());
			EstimateTimeStructure first = (EstimateTimeStructure) estimates.get("tpe10101");
			assertNotNull(first);
			// Any estimate of -3 or more passes, so the check holds at any hour, while -4 fails
			// it.
			assertTrue(first.estimateTime >= -3);
			assertEquals("", first.plateNum);
		} finally {
			DownloadEstimateTime.setMOTCRoot("https://tdx.transportdata.tw/api/basic");
		}
	}

	// These are the extras RouteStopActivity is started with; the keys must stay spelled exactly
	// as here.
	static Intent routeStopIntent(Activity from, String routeId) {
		Intent intent = new Intent(from, RouteStopActivity.class);
		intent.putExtra("GoBack", 0);
		intent.putExtra("RouteID", routeId);
		intent.putExtra("Lagitude", 25.0478);
		intent.putExtra("Logitude", 121.517);
		intent.putExtra("Language", "Zh_tw");
		return intent;
	}

	static void search(RouteInputActivity input, String name) {
		((EditText) input.findViewById(R.id.etRouteInputName)).setText(name);
		input.findViewById(R.id.btnRouteInputSearch).performClick();
	}

	// Each round runs the main looper's pending tasks, then looks once. An intent with no
	// component is taken off the queue and skipped, so getComponent() on the result is never null.
	static Intent waitForStart(Activity activity, int tenths) throws Exception {
		for (int i = 0; i < tenths; i++) {
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && started.getComponent() != null)
				return started;
			Thread.sleep(100);
		}
		throw new AssertionError("nothing started");
	}

	// the screen's texts once one of them matches regex
	static String waitForText(Activity activity, String regex) throws Exception {
		// Up to 200 rounds of 100 ms, about 20 s; on timeout the error carries the last texts
		// read.
		String texts = "";
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			StringBuilder all = new StringBuilder();
			texts(activity.getWindow().getDecorView(), all);
			texts = all.toString();
			if (java.util.regex.Pattern.compile(regex).matcher(texts).find())
				return texts;
			Thread.sleep(100);
		}
		throw new AssertionError("no text like " + regex + " in " + texts);
	}

	// A view that is not VISIBLE is skipped with all its children; each non-empty TextView adds
	// its text and a newline, in tree order.
	static void texts(View view, StringBuilder all) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			all.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), all);
	}

	// The window must be laid out, because a zero width or height makes createBitmap throw. The
	// path is relative to the working directory, and an existing file is overwritten.
	static void screenshot(Activity activity, String job) throws Exception {
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/" + job + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
