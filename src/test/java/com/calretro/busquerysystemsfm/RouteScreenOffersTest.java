package com.calretro.busquerysystemsfm;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import com.google.android.gms.maps.model.Marker;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.ImageView;
import com.calretro.busquerysystemsfm.nearby.NearbyStreetViewActivity;
import android.app.AlertDialog;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.calretro.busquerysystemsfm.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemsfm.service.BusArrivalNotification;
import com.calretro.busquerysystemsfm.service.CarTrackingNotification;
import com.calretro.busquerysystemsfm.recentinfo.CarTracking;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;
import stubs.RouteLog;
import static org.robolectric.Shadows.shadowOf;

/*
 * What the route screen offers, for route 307 (tpe11156) of the bundled Taipei DB, started as
 * RouteListActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1200dp", shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class RouteScreenOffersTest {

	// the screens and services a test started, ended after it so that their timers stop
	static ArrayList<Object> controllers = new ArrayList<Object>();

	// setup runs the screen through create, start and resume; the controller is kept so end() can
	// stop it.
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	// Runs create, then one start command with flags 0 and start id 1.
	static <T extends android.app.Service> T startService(Class<T> service, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		controllers.add(controller);
		return controller.get();
	}

	// Screens are paused, stopped and destroyed, services destroyed; a failing teardown is ignored
	// so the others still end.
	@After
	public void end() {
		for (Object controller : controllers)
			try {
				if (controller instanceof ActivityController)
					((ActivityController<?>) controller).pause().stop().destroy();
				else
					((ServiceController<?>) controller).destroy();
			} catch (Exception e) {
			}
		// The list is static, so without clearing, the next test would tear these down a second
		// time.
		controllers.clear();
	}

	// The extra keys must be spelled exactly as the route screen reads them. About 3 s of settling
	// lets the first downloads land.
	static RouteStopActivity startRouteScreen(String routeId) throws Exception {
		MainActivity main = AppStart.launch();
		Intent intent = new Intent(main, RouteStopActivity.class);
		intent.putExtra("GoBack", 0);
		intent.putExtra("RouteID", routeId);
		intent.putExtra("Lagitude", 25.0478);
		intent.putExtra("Logitude", 121.5170);
		intent.putExtra("Language", "Zh_tw");
		RouteStopActivity activity = open(RouteStopActivity.class, intent);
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
		// Math.max(1, ...) keeps createBitmap from throwing on a dialog that has not been laid out
		// yet.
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

	// Hidden subtrees are skipped whole. Texts are joined depth first, one per line, which is the
	// order the fare check relies on.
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
		// At most 300 rounds; the final assertion prints everything shown.
		for (int i = 0; i < 300 && !texts(view).contains(text); i++)
			settle(1);
		String shown = texts(view);
		assertTrue("no \"" + text + "\" in:\n" + shown, shown.contains(text));
		return shown;
	}

	// the dialog with the view that the action opens (not a progress dialog); 0: a dialog with a list of items
	static AlertDialog newDialog(int viewId, Runnable action) throws Exception {
		// Taken first so a dialog already on screen is never returned as the new one.
		Object before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		for (int i = 0; i < 100; i++) {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// A progress dialog fails both checks, so the loop keeps waiting past it.
			if (dialog != before && dialog != null && dialog.isShowing() && (viewId == 0 ? dialog.getListView() != null : dialog.findViewById(viewId) != null))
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
		waitFor(activity.getWindow().getDecorView(), "查詢各站預訂時刻表");
		screenshot(activity, "frequency");

		shadowOf(activity).clickMenuItem(R.id.routestopmenu_schedule);
		settle(20);
		// The timetable is started for a result, so it is read from the for-result record.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BusScheduleActivity.class.getName(), intent.getComponent().getClassName());
		BusScheduleActivity schedule = open(BusScheduleActivity.class, intent);
		String shown = texts(schedule.getWindow().getDecorView());
		assertTrue(shown, shown.contains("05:30 05:45"));
		assertTrue(shown, shown.contains("22:30"));
		assertTrue(shown, shown.contains("返程"));
		screenshot(schedule, "schedule");

		// its button asks the route screen for the timetable of each stop
		schedule.findViewById(R.id.btnBusScheduleStopSchedule).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(schedule).getResultCode());
		// The result is handed back by hand, since the built screens pass no results between them;
		// the route screen then opens the stop timetables.
		AlertDialog dialog = newDialog(R.id.lvAdaptorStopSchedule, () -> shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null));
		View list = dialog.findViewById(R.id.lvAdaptorStopSchedule);
		shown = waitFor(list, "松山車站");
		assertTrue(shown, shown.contains("板橋站"));
		screenshot(dialog.getWindow().getDecorView(), "stopschedule");

		// the stop timetables are by weekday, Sunday first, also where the week starts on Monday
		java.util.Locale locale = java.util.Locale.getDefault();
		// France's week starts on Monday; the date given is a Sunday, which must still map to "0".
		java.util.Locale.setDefault(java.util.Locale.FRANCE);
		try {
			ListView stops = activity.findViewById(R.id.lvRouteStopDetaiInfo);
			assertEquals("0", ((com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop) stops.getAdapter()).getWeekDay("2026-12-13"));
		} finally {
			// Restored in finally so later tests keep the default locale.
			java.util.Locale.setDefault(locale);
		}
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

	// the Maps stand-in's markers (titles, else snippets) or polylines ("line") that a screen set
	static ArrayList<String> onMap(Object screen, String what) throws Exception {
		// The screen's private mMap is the map object whose "markers" or "polylines" list is read.
		Field field = screen.getClass().getDeclaredField("mMap");
		field.setAccessible(true);
		Object map = field.get(screen);
		if (map == null) // not ready yet
			return new ArrayList<String>();
		Field list = map.getClass().getDeclaredField(what);
		list.setAccessible(true);
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<Object> copy = null;
		// the map's lists grow on the screen's own threads while they are read
		while (copy == null)
			try {
				// Copying retries until no other thread changed the list during the copy.
				copy = new ArrayList<Object>((List<?>) list.get(map));
			} catch (java.util.ConcurrentModificationException e) {
			}
		for (Object item : copy)
			items.add(item instanceof Marker ? (((Marker) item).getTitle() != null ? ((Marker) item).getTitle() : ((Marker) item).getSnippet()) : "line");
		return items;
	}

	// the next screen that the activity started of that class
	static Intent started(Activity activity, Class<?> screen) throws Exception {
		// Each read consumes the intent, so screens of other classes are dropped. Only empty reads
		// settle, but every read counts toward the 100.
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent == null)
				settle(1);
			else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()))
				return intent;
		}
		throw new AssertionError("not started: " + screen);
	}

	// Job 4: the route map from the route screen's menu: its stops, its shape and the buses on the road
	@Test
	public void routeMap() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe11156");
		shadowOf(activity).clickMenuItem(R.id.routestopmenu_map);
		Intent intent = started(activity, BasicMapDemoActivity.class);
		BasicMapDemoActivity map = open(BasicMapDemoActivity.class, intent);
		ArrayList<String> markers = onMap(map, "markers");
		// Waits up to 300 rounds until the bus, the first stop and a line have all been drawn.
		for (int i = 0; i < 300 && !(markers.contains("KKA-0307") && markers.contains("[1] 板橋站") && onMap(map, "polylines").size() > 0); i++) {
			settle(1);
			markers = onMap(map, "markers");
		}
		assertTrue("" + markers, markers.contains("[1] 板橋站"));
		assertTrue("" + markers, markers.contains("[4] 松山車站"));
		// the bus of stubs/data/eta/buses.txt on this direction at every hour (KKA-0308 starts at 00:05)
		assertTrue("" + markers, markers.contains("KKA-0307"));
		// Exactly one polyline: the route's shape.
		assertEquals("[line]", "" + onMap(map, "polylines"));
		screenshot(map, "routemap");
	}

	// the first text view showing the text
	static TextView findText(View view, String text) {
		// The first match in depth-first order, hidden subtrees skipped. null when none, so a
		// caller's performClick then throws.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	// waits until the route screen shows the plate at a stop; a near-stop download that failed (a busy machine)
	// marks the screen's near-stop source bad, and the screen's next refresh tries again once that is undone
	static void waitForPlate(RouteStopActivity activity, String plate) throws Exception {
		View window = activity.getWindow().getDecorView();
		for (int i = 0; i < 400 && !texts(window).contains(plate); i++) {
			// Every 50th round clears the bad mark so the next refresh downloads again.
			if (i % 50 == 49)
				activity.mBadNearStopInfo = false;
			settle(1);
		}
		waitFor(window, plate);
	}

	// Job 3: the buses on the road shown at the stops they reached, and a bus's log of today from its plate
	@Test
	public void busesOnTheRoadAndABusLog() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe11156");
		View window = activity.getWindow().getDecorView();
		waitForPlate(activity, "KKA-0307");
		screenshot(activity, "buses");
		AlertDialog dialog = newDialog(R.id.lvStopScheduleArrivalTimeList, () -> findText(window, "KKA-0307").performClick());
		// the stops it passed on this trip, from the first
		String shown = waitFor(dialog.getWindow().getDecorView(), "今天行車記錄");
		assertTrue(shown, shown.contains("KKA-0307"));
		waitFor(dialog.findViewById(R.id.lvStopScheduleArrivalTimeList), "板橋站");
		screenshot(dialog.getWindow().getDecorView(), "buslog");
		// its plate button lists the route's buses of today (getdb on carinforealtime)
		AlertDialog log = newDialog(R.id.lvStopScheduleArrivalTimeList, () -> findText(dialog.getWindow().getDecorView(), "KKA-0307").performClick());
		waitFor(log.getWindow().getDecorView(), "KKA-0309");
		screenshot(log.getWindow().getDecorView(), "buslist");
	}

	// Job 5: a stop's dialog (a click on its name) opens the routes that pass the stop with their arrival times,
	// and the street view at the stop
	@Test
	public void oneStopAndStreetView() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe11156");
		View window = activity.getWindow().getDecorView();
		waitFor(window, "臺北車站");
		ListView stops = activity.findViewById(R.id.lvRouteStopDetaiInfo);
		// getChildAt(1) is row 1 only while the list shows its first row at the top.
		AlertDialog dialog = newDialog(R.id.tvBtnRouteStopStreetView, () -> stops.performItemClick(stops.getChildAt(1), 1, 1));
		View buttons = dialog.getWindow().getDecorView();
		findText(buttons, "其它公車").performClick();
		Intent intent = started(activity, ShowOneStopActivity.class);
		ShowOneStopActivity oneStop = open(ShowOneStopActivity.class, intent);
		String shown = waitFor(oneStop.getWindow().getDecorView(), "236");
		assertTrue(shown, shown.contains("臺北車站"));
		screenshot(oneStop, "onestop");

		// The stop's dialog is still open after the first button, and the street view is started
		// from the route screen.
		dialog.findViewById(R.id.tvBtnRouteStopStreetView).performClick();
		intent = started(activity, NearbyStreetViewActivity.class);
		NearbyStreetViewActivity streetView = open(NearbyStreetViewActivity.class, intent);
		waitFor(streetView.getWindow().getDecorView(), "臺北車站");
		ImageView picture = streetView.findViewById(R.id.ivStreetView);
		// The street view picture loads on another thread.
		for (int i = 0; i < 100 && picture.getDrawable() == null; i++)
			settle(1);
		assertTrue(picture.getDrawable() != null);
		screenshot(streetView, "streetview");
	}

	// the stop's dialog of the route screen, opened by a click on the stop at that row
	static AlertDialog stopDialog(RouteStopActivity activity, int row) throws Exception {
		ListView stops = activity.findViewById(R.id.lvRouteStopDetaiInfo);
		return newDialog(R.id.tvBtnRouteStopStreetView, () -> stops.performItemClick(stops.getChildAt(row), row, row));
	}

	// Job 6: an arrival alert on a stop starts the alert service, whose notification tells the arrival time and
	// opens the route screen; cancelling all removes the alert
	@Test
	public void arrivalAlert() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe11156");
		// The overlay permission is granted before the alert is set.
		ShadowSettings.setCanDrawOverlays(true);
		waitFor(activity.getWindow().getDecorView(), "臺北車站");
		// 松山車站, the last stop, has a bus on its way at every hour
		AlertDialog dialog = stopDialog(activity, 3);
		AlertDialog choice = newDialog(R.id.lvStopScheduleArrivalTimeList, () -> findText(dialog.getWindow().getDecorView(), "提醒").performClick());
		ListView minutes = choice.findViewById(R.id.lvStopScheduleArrivalTimeList);
		waitFor(minutes, "到站前 25 分鐘提醒");
		// Child 12 is the 25-minute choice, stored as "stopID:routeID=minutes:0".
		minutes.performItemClick(minutes.getChildAt(12), 12, 12);
		assertEquals("{tpe10104:tpe11156=25:0}", "" + BusArrivalTimeStop.readBusArrivalStop());

		// The started service is only recorded; startService runs it.
		Intent start = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(BusArrivalNotification.class.getName(), start.getComponent().getClassName());
		BusArrivalNotification service = startService(BusArrivalNotification.class, start);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alert = null;
		// a bus at the stop (0 s) gives none: the service's next refresh, 20 s on, tells the next bus
		for (int i = 0; i < 250 && alert == null; i++) {
			settle(1);
			for (Notification n : shadowOf(manager).getAllNotifications())
				if (("" + n.tickerText).contains("分鐘後抵達松山車站"))
					alert = n;
		}
		assertTrue("" + shadowOf(manager).getAllNotifications(), alert != null);
		assertTrue("" + alert.tickerText, ("" + alert.tickerText).startsWith("307 : "));
		Intent open = shadowOf(alert.contentIntent).getSavedIntent();
		assertEquals(RouteStopActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("tpe11156", open.getStringExtra("RouteID"));
		assertEquals("tpe10104", open.getStringExtra("StopID"));

		// cancel all: the alert is gone, and so is its notification
		activity.getApplication().sendBroadcast(new Intent(BusArrivalNotification.ACTION_CANCELALL));
		settle(5);
		assertEquals("{}", "" + BusArrivalTimeStop.readBusArrivalStop());
		for (Notification n : shadowOf(manager).getAllNotifications())
			assertFalse("" + n.tickerText, ("" + n.tickerText).contains("松山車站"));
	}

	// the first view with the id that is shown
	static View findShown(View view, int id) {
		// The first shown view with the id, depth first; null when none.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view.getId() == id)
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findShown(((ViewGroup) view).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	// Job 7: tracking a bus from its log: the bell of a stop ahead starts the tracking service and its notification;
	// cancelling all stops it
	@Test
	public void busTracking() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe11156");
		ShadowSettings.setCanDrawOverlays(true);
		View window = activity.getWindow().getDecorView();
		waitForPlate(activity, "KKA-0307");
		AlertDialog log = newDialog(R.id.lvStopScheduleArrivalTimeList, () -> findText(window, "KKA-0307").performClick());
		View bell = null;
		for (int i = 0; i < 100 && bell == null; i++) {
			settle(1);
			// Only stops ahead of the bus show a bell, and the log fills in late.
			bell = findShown(log.findViewById(R.id.lvStopScheduleArrivalTimeList), R.id.ivCarInfoAlarm);
		}
		screenshot(log.getWindow().getDecorView(), "buslogahead");
		// A final copy so the lambda can use it.
		final View ring = bell;
		AlertDialog distances = newDialog(R.id.lvStopScheduleArrivalTimeList, () -> ring.performClick());
		ListView choice = distances.findViewById(R.id.lvStopScheduleArrivalTimeList);
		waitFor(choice, "500公尺");
		// Row 1 is the second distance choice; its "500公尺" row is awaited first.
		choice.performItemClick(choice.getChildAt(1), 1, 1);
		assertEquals(1, CarTracking.readBusArrivalStop().size());
		// The tracking key starts with route id and plate.
		assertTrue("" + CarTracking.readBusArrivalStop(), CarTracking.readBusArrivalStop().keySet().iterator().next().startsWith("tpe11156:KKA-0307:"));

		Intent start = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(CarTrackingNotification.class.getName(), start.getComponent().getClassName());
		startService(CarTrackingNotification.class, start);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// the service places the bus on its first refresh, 10 s after its start
		for (int i = 0; i < 300 && shadowOf(manager).getAllNotifications().size() < 2; i++)
			settle(1);
		// The loop waits for two notifications; tracked checks that one is the bus.
		assertTrue("" + shadowOf(manager).getAllNotifications(), tracked(manager));
		activity.getApplication().sendBroadcast(new Intent(CarTrackingNotification.ACTION_CANCELALLCARTRACKING));
		settle(5);
		assertEquals(0, CarTracking.readBusArrivalStop().size());
		assertFalse(tracked(manager));
	}

	// whether a notification tracks the bus ("307 即將抵達<stop>...")
	static boolean tracked(NotificationManager manager) {
		// Matches the title extra, not the ticker text.
		for (Notification n : shadowOf(manager).getAllNotifications())
			if (("" + n.extras.get(Notification.EXTRA_TITLE)).startsWith("307 即將抵達"))
				return true;
		return false;
	}

	// Job 8: a stop added to the favourite stops from its dialog, and the route log the screen writes
	@Test
	public void favouriteStopAndRouteLog() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe10723");
		waitFor(activity.getWindow().getDecorView(), "忠孝復興");
		AlertDialog dialog = stopDialog(activity, 1);
		// Viewid 0 waits for the list of folders; the stop goes into the first one.
		AlertDialog folders = newDialog(0, () -> findText(dialog.getWindow().getDecorView(), "常用站牌").performClick());
		ListView list = folders.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle(2);
		// The favourite is keyed by stop id, then route id.
		assertTrue("" + FavoriteStop.readFavoriteStop(), FavoriteStop.readFavoriteStop().containsKey("tpe20102:tpe10723"));

		// The screen writes its route id to the route log.
		assertTrue("" + RouteLog.lines, String.join(" ", RouteLog.lines).contains("tpe10723"));
	}

	// a route without a timetable (棕9) shows no first and last bus, and its stop schedule says there is none
	@Test
	public void aRouteWithoutTimetable() throws Exception {
		RouteStopActivity activity = startRouteScreen("tpe15680");
		View window = activity.getWindow().getDecorView();
		waitFor(window, "圓山");
		// Extra settling so a late first and last bus line would have appeared before its absence
		// is checked.
		settle(20);
		assertFalse(texts(window), texts(window).contains("今日首班"));
		// Asks for the first stop's schedule; the answer is only a toast.
		activity.clickViewScheduleInside(0);
		settle(5);
		assertEquals("查無預訂時刻表及行車時間相關資訊", "" + ShadowToast.getTextOfLatestToast());
	}
}
