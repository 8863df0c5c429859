package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.nearby.MapSearchActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyDetailActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyStreetViewActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/*
 * Nearby search from the main screen: the 搜尋附近商店 button opens NearbyActivity at the device's location, a
 * category lists the places the replacement Google Places server finds around it (nearest first, paged), the map
 * button shows them on MapSearchActivity's map, and a keyword without hits says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class NearbySearchTest {

	// the device stands at Taipei Main Station
	static final double LAT = 25.0477, LNG = 121.5170;

	// Permissions, the enabled GPS provider and the last known fix are all set before
	// AppStart.launch, so the main screen starts with the device already placed at lat, lng.
	static MainActivity launchAt(double lat, double lng) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		return AppStart.launch();
	}

	// Each row as its string form; the "" + turns a null item into "null" rather than throwing.
	static ArrayList<String> listTexts(ListView list) {
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add("" + list.getAdapter().getItem(i));
		return texts;
	}

	// Clicks the first row whose text starts with the prefix, passing no view and using the
	// position as the id; with no such row it fails and lists every row.
	static void click(ListView list, String startOfText) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (("" + list.getAdapter().getItem(i)).startsWith(startOfText)) {
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(startOfText + " not in " + listTexts(list));
	}

	// the list once the screen's search thread has answered (its adapter before replaced)
	static ListView filled(ListView list, Object before) throws Exception {
		// The answer is seen as the adapter object being replaced. This waits at most 500 rounds
		// of about 50 ms and returns the list even on timeout, so a missing answer fails the
		// caller's next assertion. A null before waits for any adapter at all.
		for (int i = 0; i < 500 && list.getAdapter() == before; i++)
			idle(1);
		return list;
	}

	// a click that searches: the list once it is answered
	static void search(ListView list, String startOfText) throws Exception {
		// Taken before the click: a fast answer could replace the adapter before a later read, and
		// the wait would never end.
		Object before = list.getAdapter();
		click(list, startOfText);
		filled(list, before);
	}

	static void screenshot(Activity activity, String job) throws Exception {
		View window = activity.getWindow().getDecorView();
		// Two rounds let pending layout finish. The window must have been laid out, since
		// createBitmap throws on a zero width or height.
		idle(2);
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Relative to the working directory; mkdirs creates target/screenshots on first use.
		File png = new File("target/screenshots/" + job + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	// Each round runs what is queued on the main looper, then sleeps 50 ms so the screens' own
	// threads can post their results.
	static void idle(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	// The markers sit in the private field existMarkers; renaming it makes this throw
	// NoSuchFieldException.
	@SuppressWarnings("unchecked")
	static List<Marker> markers(MapSearchActivity map) throws Exception {
		Field f = MapSearchActivity.class.getDeclaredField("existMarkers");
		f.setAccessible(true);
		return (List<Marker>) f.get(map);
	}

	@Test
	public void aCategoryListsThePlacesAroundNearestFirstPagedAndShowsThemOnTheMap() throws Exception {
		MainActivity main = launchAt(LAT, LNG);
		// This is the 搜尋附近商店 button; the screen is only recorded as started, so it is built from
		// the recorded intent.
		main.findViewById(R.id.layoutMainLocateRoute).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), intent.getComponent().getClassName());
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, intent).setup().get();
		ListView list = (ListView) nearby.findViewById(R.id.lvNearby);
		// the maker's popular types first, then the categories
		assertEquals("★ 餐廳", listTexts(list).get(0));
		assertTrue(listTexts(list).contains("捷運站"));

		search(list, "捷運站");
		ArrayList<String> texts = listTexts(list);
		System.out.println("Nearby 捷運站: " + texts);
		// within 1000 m, nearest first, a page of five and the next page on demand
		assertTrue(texts.get(0), texts.get(0).startsWith("台北車站 ★4.3\n距離:"));
		// Five places and the "更多..." row.
		assertEquals(6, texts.size());
		assertEquals("更多...", texts.get(5));
		search(list, "更多...");
		texts = listTexts(list);
		// The next page replaces the list, again six rows.
		assertEquals(6, texts.size());
		assertTrue(texts.get(5), texts.get(5).startsWith("西門站"));
		screenshot(nearby, "nearby-list");

		nearby.findViewById(R.id.btnNearbyShowOnMap).performClick();
		intent = shadowOf(nearby).getNextStartedActivity();
		MapSearchActivity map = Robolectric.buildActivity(MapSearchActivity.class, intent).setup().get();
		idle(10);
		// the radar search's places in view (the user zooms out), titled once the detail is fetched on a click
		assertEquals(1, markers(map).size());
		Field mapField = MapSearchActivity.class.getDeclaredField("mMap");
		mapField.setAccessible(true);
		((GoogleMap) mapField.get(map)).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 14));
		idle(5);
		List<Marker> markers = markers(map);
		assertTrue("" + markers.size(), markers.size() >= 6);
		// A marker has an empty title until it is clicked.
		assertEquals("", markers.get(0).getTitle());
		Marker station = null;
		for (Marker m : markers)
			if (Math.abs(m.getPosition().latitude - 25.04776) < 1e-6)
				station = m;
		// The private listener is called directly, as a tap on the map would.
		Field f = MapSearchActivity.class.getDeclaredField("clickMarker");
		f.setAccessible(true);
		((GoogleMap.OnMarkerClickListener) f.get(map)).onMarkerClick(station);
		// Checked with no idle, so the title must be set by the time onMarkerClick returns.
		assertEquals("台北車站", station.getTitle());
		// its info window opens the place's detail (MapSearchActivity.showNearbyDetail)
		f = MapSearchActivity.class.getDeclaredField("clickInfoWindow");
		f.setAccessible(true);
		((GoogleMap.OnInfoWindowClickListener) f.get(map)).onInfoWindowClick(station);
		intent = shadowOf(map).getNextStartedActivity();
		assertEquals(NearbyDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The place id travels in the "speechinput" extra.
		assertEquals("tw-place-01", intent.getStringExtra("speechinput"));
		System.out.println("Map " + ((TextView) map.findViewById(R.id.tvMapInstruction)).getText() + map.getActionBar().getTitle() + ": " + markers.size() + " markers");
		screenshot(map, "nearby-map");
	}

	@Test
	public void aPlaceShowsItsDetailReviewsFromTheMakersRuleAndItsStreetView() throws Exception {
		MainActivity main = launchAt(LAT, LNG);
		main.findViewById(R.id.layoutMainLocateRoute).performClick();
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) nearby.findViewById(R.id.lvNearby);
		// back during a search keeps the categories; a double tap lists each place once
		click(list, "捷運站");
		// Back is pressed while the search thread is still running; the 40 rounds give a late
		// answer time to arrive.
		nearby.onBackPressed();
		idle(40);
		assertEquals("★ 餐廳", listTexts(list).get(0));
		Object before = list.getAdapter();
		click(list, "捷運站");
		// A second click before the first answer.
		click(list, "捷運站");
		filled(list, before);
		// Lets a second answer land, if any, before the rows are counted; six rows means the
		// places were not listed twice.
		idle(20);
		assertEquals(6, listTexts(list).size());
		click(list, "台北車站");
		Intent intent = shadowOf(nearby).getNextStartedActivity();
		assertEquals(NearbyDetailActivity.class.getName(), intent.getComponent().getClassName());
		NearbyDetailActivity detail = Robolectric.buildActivity(NearbyDetailActivity.class, intent).setup().get();
		idle(10);
		String info = ((TextView) detail.findViewById(R.id.tvNearbyDetailInfo)).getText().toString();
		String hours = ((TextView) detail.findViewById(R.id.tvNearbyDetailOpenHours)).getText().toString();
		String reviews = ((TextView) detail.findViewById(R.id.tvNearbyDetailReviews)).getText().toString();
		System.out.println("Detail " + ((TextView) detail.findViewById(R.id.tvNearbyDetailName)).getText() + "\n" + info + "\n" + hours + "\n" + reviews);
		assertTrue(info, info.contains("地址: 台北市中正區北平西路3號") && info.contains("電話: 02 2371 3558") && info.contains("評分: 4.3"));
		assertTrue(hours, hours.contains("星期一: 05:00–24:00"));
		// the maker's rule for Taipei shows the reviews rated 4 and more
		assertTrue(reviews, reviews.contains("王小明") && reviews.contains("轉乘方便"));
		assertTrue(reviews, !reviews.contains("人很多"));
		// The place's photo must have been loaded as a bitmap.
		assertTrue(((android.widget.ImageView) detail.findViewById(R.id.ivNearbyDetailPhoto)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		screenshot(detail, "nearby-detail");

		detail.findViewById(R.id.btnNearbyDetailStreetView).performClick();
		intent = shadowOf(detail).getNextStartedActivity();
		NearbyStreetViewActivity street = Robolectric.buildActivity(NearbyStreetViewActivity.class, intent).setup().get();
		// The right button turns the view; the title below expects heading 90°.
		street.findViewById(R.id.btnStreetViewRight).performClick();
		idle(10);
		assertTrue(((TextView) street.findViewById(R.id.tvStreetViewTitle)).getText().toString().startsWith("台北車站\n25.04776, 121.51706  方向:90°"));
		assertTrue(((android.widget.ImageView) street.findViewById(R.id.ivStreetView)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		screenshot(street, "nearby-streetview");
	}

	@Test
	public void aKeywordWithoutHitsSaysNothingFound() throws Exception {
		MainActivity main = launchAt(LAT, LNG);
		main.findViewById(R.id.layoutMainLocateRoute).performClick();
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((TextView) nearby.findViewById(R.id.edNearbyKeyword)).setText("麥當勞");
		ListView list = (ListView) nearby.findViewById(R.id.lvNearby);
		Object before = list.getAdapter();
		nearby.findViewById(R.id.btnNearbySearch).performClick();
		assertTrue(listTexts(filled(list, before)).get(0).startsWith("麥當勞 台北車站餐廳"));
		((TextView) nearby.findViewById(R.id.edNearbyKeyword)).setText("不存在的店");
		before = list.getAdapter();
		nearby.findViewById(R.id.btnNearbySearch).performClick();
		// No hits still replaces the adapter, with an empty one, so the wait ends.
		assertEquals(0, filled(list, before).getAdapter().getCount());
		assertTrue(((TextView) nearby.findViewById(R.id.tvNearbyTitle)).getText().toString().endsWith("找不到符合的地點"));

		// the nearby-places app's own main screen (its config's first DB "nearby"), as MainActivity sets it up
		main.nearbyPOI = new NearbyPOI();
		// The main screen is both arguments, as MainActivity passes itself.
		main.nearbyPOI.setupLayout(main, main);
		main.nearbyPOI.showMainScreen();
		ListView categories = (ListView) main.findViewById(R.id.lvNearbyPoi);
		click(categories, "捷運站");
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The category row carries the Places type, not its shown name.
		assertEquals("subway_station", intent.getStringExtra(MainActivity.QUERY));
		// The default of 0 makes the check fail if the extra is missing.
		assertEquals(LAT, intent.getDoubleExtra(MainActivity.LAGITUDE, 0), 1e-9);
		((TextView) main.findViewById(R.id.edNearbyPoiKeyword)).setText("博物館");
		// The keyword typed above is what the menu item searches for.
		shadowOf(main).clickMenuItem(R.id.mainmenu_nearbypoi);
		nearby = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// null as before waits for the new screen's first adapter.
		assertTrue(listTexts(list = filled((ListView) nearby.findViewById(R.id.lvNearby), null)).get(0).startsWith("國立臺灣博物館 ★4.5"));
		screenshot(main, "nearby-poi-main");
	}
}
