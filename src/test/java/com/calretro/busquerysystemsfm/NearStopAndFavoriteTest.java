package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;

// The main screen's nearby stops (menu 站牌地圖 -> MainNearStopActivity -> NearStopActivity) and favourite stops
// (the list on the main screen, a folder's tab -> ArrivalTimeActivity, removing one), with the device near 忠孝復興.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class NearStopAndFavoriteTest {

	// Grants the location permissions. A point other than (0, 0) becomes the GPS provider's last
	// known location and is also delivered as an update. (0, 0) means no location at all, so that
	// exact point cannot be given. The DB is then reloaded once (see below).
	static MainActivity launchAt(double lat, double lng) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (lat != 0 || lng != 0) {
			LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(lat);
			location.setLongitude(lng);
			location.setTime(System.currentTimeMillis());
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
			shadowOf(locationManager).simulateLocation(location);
		}
		MainActivity main = AppStart.launch();
		// behind the maker's package check the config download has cleared the DB the app loaded; the main screen's
		// jobs wait up to 20 s for it before going on. A screen reloads it by its own code (as RouteStopActivity does):
		// done here once, so that the jobs below go on at once
		ShowDetailInfo.checkDBStatusAndLoad(main, main, "Zh_tw");
		return main;
	}

	// the activity the given one started last, created and shown
	static Activity next(Activity from) {
		Intent intent = null;
		// Polls for at most 100 settles (about 50 s) for an intent that names a component; intents
		// without one are passed over. If none comes, classOf fails on the null intent.
		for (int i = 0; i < 100 && (intent == null || intent.getComponent() == null); i++) {
			settle();
			intent = shadowOf(from).getNextStartedActivity();
		}
		Activity next = Robolectric.buildActivity(classOf(intent), intent).setup().get();
		settle();
		return next;
	}

	// The class comes from the component's name; an unknown name becomes a RuntimeException.
	static Class<? extends Activity> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	// Ten rounds of idling the main looper and sleeping 50 ms, about half a second, so that
	// background work can post its results to the main thread and have them run.
	static void settle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	// Collects depth first. A view that is not visible is skipped together with its children, and
	// empty TextViews are left out.
	static ArrayList<String> texts(View view, ArrayList<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
		return texts;
	}

	// the screen's texts (printed) and its screenshot in target/screenshots/<job>.png
	static ArrayList<String> show(Activity activity, String job) throws Exception {
		View window = activity.getWindow().getDecorView();
		ArrayList<String> texts = texts(window, new ArrayList<String>());
		// The action bar title goes first, so checks with startsWith test the screen's title.
		texts.add(0, "" + activity.getActionBar().getTitle());
		System.out.println(job + ": " + texts);
		// Math.max keeps the bitmap at least 1×1, since createBitmap rejects a zero size for a
		// window not laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/" + job + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return texts;
	}

	// getChildAt counts visible child views, so the row must be laid out and the position is
	// counted from the first row shown.
	static String arrival(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.tvAdaptorRouteListArrivalTime)).getText().toString();
	}

	// Joined with "|", a label and its value read as "label|value", as the checks expect.
	static String joined(ArrayList<String> texts) {
		return String.join("|", texts);
	}

	@Test
	public void nearbyStopsNearestFirstThenTheRoutesOfOne() throws Exception {
		// 忠孝復興 is about 50 m away; the other stops are kilometres away
		MainActivity main = launchAt(25.0419, 121.5442);
		shadowOf(main).clickMenuItem(R.id.mainmenu_favoritestopservice);
		settle();
		MainNearStopActivity near = (MainNearStopActivity) next(main);
		String screen = joined(show(near, "nearbystops"));
		assertTrue(screen, screen.contains("附近站牌"));
		ListView list = (ListView) near.findViewById(R.id.lvShowInfoDetaiInfo);
		assertEquals(1, list.getCount());
		// The distance must be 50 to 69 m, followed by the stop's routes.
		assertTrue((String) list.getItemAtPosition(0), ((String) list.getItemAtPosition(0)).matches("忠孝復興  [56][0-9]公尺\n307, 236, 棕9, 307區"));

		shadowOf(list).performItemClick(0);
		NearStopActivity routes = (NearStopActivity) next(near);
		screen = joined(show(routes, "nearstop"));
		assertTrue(screen, screen.startsWith("忠孝復興"));
		ListView routeList = (ListView) routes.findViewById(R.id.lvShowInfoDetaiInfo);
		// 307 both ways, 236 both ways, 棕9, 307區 both ways
		assertEquals(7, routeList.getCount());
		for (int i = 0; i < routeList.getCount(); i++)
			assertEquals("tpe1003", ((StopInfo) routeList.getItemAtPosition(i)).stopLocationId);

		// the map and the spoken query give NearStopActivity several stops by name (Util.getNearestStop): the
		// nearest to the point comes first: 市政府 (棕9) before 忠孝復興 east of their middle, after it west of it
		HashMap<String, ArrayList> stops = new HashMap<String, ArrayList>();
		stops.put("忠孝復興", ReadStopInfo.getStopInfoByStopLocationId("tpe1003"));
		stops.put("市政府", ReadStopInfo.getStopInfoByStopLocationId("tpe1006"));
		// Each point is {longitude, index where 市政府 must come}: first at 121.5600, last of the
		// eight rows at 121.5480.
		double[][] points = { { 121.5600, 0 }, { 121.5480, 7 } };
		for (double[] point : points) {
			Intent intent = new Intent(main, NearStopActivity.class).putExtra("Lagitude", 25.0412).putExtra("Logitude", point[0])
					.putExtra("StopInfoList", stops).putExtra("Query", "目的地點附近的站牌").putExtra("Language", "Zh_tw");
			routeList = (ListView) Robolectric.buildActivity(NearStopActivity.class, intent).setup().get().findViewById(R.id.lvShowInfoDetaiInfo);
			// Eight rows: the seven of 忠孝復興 and the one of 市政府.
			assertEquals(8, routeList.getCount());
			assertEquals("tpe1006", ((StopInfo) routeList.getItemAtPosition((int) point[1])).stopLocationId);
		}
	}

	@Test
	public void favouriteStopsShowOnTheMainScreenAndUnderTheirFolderOnly() throws Exception {
		MainActivity main = launchAt(0, 0);
		FavoriteStop.add("tpe10102:tpe11156", "臺北車站", "home");
		FavoriteStop.add("tpe20103:tpe10723", "動物園", "work");
		// leaving the main screen and coming back to it (once the favourites' part of it and their stops are set up)
		ListView favorites = (ListView) main.findViewById(R.id.lvMainScreenFavoriteStop);
		// Up to 20 rounds of pause, resume and settle, until the favourites' part shows and lists
		// both stops.
		for (int i = 0; i < 20 && (main.findViewById(R.id.llMainScreenFavoriteStop).getVisibility() != View.VISIBLE || favorites.getCount() < 2); i++) {
			main.onPause();
			main.onResume();
			settle();
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.llMainScreenFavoriteStop).getVisibility());
		assertEquals(2, favorites.getCount());
		assertEquals("tpe10102", ((StopInfo) favorites.getItemAtPosition(0)).stopId);
		// the arrival times come in while the main screen shows (refreshed each second)
		for (int i = 0; i < 20 && arrival(favorites, 0).equals("下載中"); i++)
			settle();
		assertFalse(arrival(favorites, 0).equals("下載中"));
		show(main, "favoritestops");

		// the 住家 tab: only the favourite of that folder
		TabHost tabs = (TabHost) main.findViewById(R.id.tabHost);
		// Tab 1 is the 住家 folder, and selecting it starts ArrivalTimeActivity.
		tabs.setCurrentTab(1);
		settle();
		ArrivalTimeActivity arrival = (ArrivalTimeActivity) next(main);
		String screen = joined(show(arrival, "arrivaltime"));
		assertTrue(screen, screen.startsWith("常用站牌 - 住家"));
		ListView list = (ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo);
		assertEquals(1, list.getCount());
		assertEquals("tpe10102", ((StopInfo) list.getItemAtPosition(0)).stopId);
		assertTrue(screen, screen.contains("臺北車站"));

		// removing the first from the main screen's list, by its context menu
		assertTrue(favorites.isLongClickable());
		// A RoboMenuItem carries no menu info, so the one for row 0 is built here around a fresh
		// row view.
		final View first = favorites.getAdapter().getView(0, null, favorites);
		main.onContextItemSelected(new RoboMenuItem(R.id.favoritestopitemmenu_remove) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(first, 0, 0);
			}
		});
		assertEquals(1, favorites.getCount());
		assertEquals("tpe20103", ((StopInfo) favorites.getItemAtPosition(0)).stopId);
		assertFalse(FavoriteStop.readFavoriteStop().containsKey("tpe10102:tpe11156"));
	}
}
