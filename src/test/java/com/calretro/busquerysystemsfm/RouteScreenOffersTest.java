package com.calretro.busquerysystemsfm;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.app.AlertDialog;

import org.robolectric.shadows.ShadowAlertDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/*
 * What the route screen offers (issue 12), for route 307 (tpe11156) of the bundled Taipei DB, started as
 * RouteListActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class RouteScreenOffersTest {

	static RouteStopActivity startRouteScreen(String routeId) throws Exception {
		MainActivity main = AppStart.launch();
		Intent intent = new Intent(main, RouteStopActivity.class);
		intent.putExtra("GoBack", 0);
		intent.putExtra("RouteID", routeId);
		intent.putExtra("Lagitude", 25.0478);
		intent.putExtra("Logitude", 121.5170);
		intent.putExtra("Language", "Zh_tw");
		RouteStopActivity activity = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		settle(30);
		return activity;
	}

	static void settle(int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
	}

	static void screenshot(Activity activity, String job) throws Exception {
		screenshot(activity.getWindow().getDecorView(), job);
	}

	static void screenshot(View window, String job) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/" + job + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	// waits until the view shows the text
	static String waitFor(View view, String text) throws Exception {
		for (int i = 0; i < 100 && !texts(view).contains(text); i++)
			settle(1);
		String shown = texts(view);
		assertTrue("no \"" + text + "\" in:\n" + shown, shown.contains(text));
		return shown;
	}

	// the dialog with the view that the action opens (not a progress dialog)
	static AlertDialog newDialog(int viewId, Runnable action) throws Exception {
		Object before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		for (int i = 0; i < 100; i++) {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != before && dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null)
				return dialog;
			settle(1);
		}
		throw new AssertionError("no dialog");
	}

	// Job 1: the route's first and last bus and headway, its timetable from the menu, and from there the
	// timetable of one trip at each stop
	@Test
	public void timetableAndFrequency() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe11156");
		waitFor(activity.getWindow().getDecorView(), "今日首班05:30/末班22:30");
		waitFor(activity.getWindow().getDecorView(), "目前每隔8-15分發車");
		screenshot(activity, "frequency");

		shadowOf(activity).clickMenuItem(R.id.routestopmenu_schedule);
		settle(20);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BusScheduleActivity.class.getName(), intent.getComponent().getClassName());
		BusScheduleActivity schedule = Robolectric.buildActivity(BusScheduleActivity.class, intent).setup().get();
		String shown = texts(schedule.getWindow().getDecorView());
		assertTrue(shown, shown.contains("05:30 05:45"));
		assertTrue(shown, shown.contains("22:30"));
		assertTrue(shown, shown.contains("返程"));
		screenshot(schedule, "schedule");

		// its button asks the route screen for the timetable of each stop
		schedule.findViewById(R.id.btnBusScheduleStopSchedule).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(schedule).getResultCode());
		AlertDialog dialog = newDialog(R.id.lvAdaptorStopSchedule, () -> shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null));
		View list = dialog.findViewById(R.id.lvAdaptorStopSchedule);
		shown = waitFor(list, "松山車站");
		assertTrue(shown, shown.contains("板橋站"));
		screenshot(dialog.getWindow().getDecorView(), "stopschedule");
	}

	// Job 2: the fares from a stop to the later stops of the route, one price per fare section entered
	@Test
	public void faresBetweenStops() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe10723");
		waitFor(activity.getWindow().getDecorView(), "查詢行車時間及票價");
		AlertDialog dialog = newDialog(R.id.lvAdaptorFareInfo, () -> activity.findViewById(R.id.tvRouteStopSchedule).performClick());
		String shown = waitFor(dialog.findViewById(R.id.lvAdaptorFareInfo), "忠孝復興");
		// 臺北車站 and 忠孝復興 lie in section 1, 動物園 in section 2
		assertTrue(shown, shown.contains("忠孝復興\n15\n12\n8\n"));
		assertTrue(shown, shown.contains("動物園\n30\n24\n16\n"));
		screenshot(dialog.getWindow().getDecorView(), "fares");
	}
}
