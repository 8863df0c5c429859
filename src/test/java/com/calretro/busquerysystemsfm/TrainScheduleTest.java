package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemsfm.traininfo.TrainActivity;

/*
 * The train and flight jobs from the main screen's 台鐵 / 高鐵 buttons and the 航空班機 menu item, with the device
 * near 新竹 and the replacement server's clock at 08:00 (train 101 runs 5 minutes late): a station's departures
 * (the nearest first), between two stations with fares and seats, one train and where it is, the flights of an
 * airport with its flight display, and favourites. Screenshots in target/screenshots/train-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class TrainScheduleTest {

	@After
	public void clock() {
		// This runs after every test, pass or fail, so the fixed clock doesn't reach tests that
		// launch without it.
		System.clearProperty("stubs.train.now");
	}

	static MainActivity launchNearHsinchu() throws Exception {
		// Set before launch so the first request already sees 08:00.
		System.setProperty("stubs.train.now", "08:00");
		// Granted so the location permission checks pass; the GPS provider is then enabled and
		// given a fix near 新竹.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(24.8020);
		location.setLongitude(120.9720);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		return AppStart.launch();
	}

	// the TrainActivity that MainActivity started, set up as Android would
	static TrainActivity started(MainActivity main) throws Exception {
		// This takes the intent off the queue; if nothing was started it is null and
		// getComponent() throws.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TrainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 200 rounds of 50 ms, about 10 s. The looper is idled once more after the last
		// round, so a result posted then still counts; a timeout fails the assert.
		for (int i = 0; i < 200 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.call());
	}

	// waits for the info line to change, then returns the screen's texts and writes its screenshot
	static String show(final TrainActivity train, String before, String job) throws Exception {
		final TextView info = (TextView) train.findViewById(R.id.tvTrainInfo);
		// With no previous line, any non-empty info passes. With one, the wait needs a different
		// line, so a search that shows the same info line again times out.
		final String old = before == null ? "" : before;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info.getText().length() > 0 && !info.getText().toString().equals(old);
			}
		});
		View window = train.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// A job name used twice overwrites its file, as nodate does.
		File png = new File("target/screenshots/train-" + job + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// the screen's texts and those of every row of the list, shown or scrolled away
		StringBuilder texts = new StringBuilder();
		texts(window, texts);
		ListView list = (ListView) train.findViewById(R.id.lvTrainStation);
		// getView with no convertView builds each row afresh, so rows scrolled off screen are read
		// too; " ||" starts each row.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			texts(list.getAdapter().getView(i, null, list), texts.append(" ||"));
		System.out.println(job + ":" + texts);
		return texts.toString();
	}

	// Each non-empty visible TextView adds " | " and its text; hidden views are skipped with their
	// children.
	static void texts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}

	static String info(TrainActivity train) {
		return ((TextView) train.findViewById(R.id.tvTrainInfo)).getText().toString();
	}

	static void type(TrainActivity train, int id, String text) {
		((TextView) train.findViewById(id)).setText(text);
	}

	@Test
	public void traStationDeparturesTwoStationsOneTrainAndFavourites() throws Exception {
		MainActivity main = launchNearHsinchu();
		main.findViewById(R.id.btnMainSubFunc1).performClick();
		TrainActivity train = started(main);

		// 1. the nearest station's trains of the day, 101 with its delay
		String texts = show(train, null, "station");
		// The nearest station, 新竹, is shown with today's date.
		assertTrue(info(train), info(train).startsWith("新竹 " + TrainActivity.today()));
		assertEquals("新竹", ((android.widget.AutoCompleteTextView) train.findViewById(R.id.actvTrainFrom)).getAdapter().getItem(0));
		// At the 08:00 clock 101 shows its 5-minute delay; 108 is listed at the station too.
		assertTrue(texts, texts.contains("101") && texts.contains("08:22-09:40") && texts.contains("誤點5分") && texts.contains("108"));

		// 2. between two stations (typed in English), with fares and seats
		type(train, R.id.actvTrainFrom, "Taipei");
		type(train, R.id.actvTrainTo, "新竹");
		train.findViewById(R.id.btnTrainTwoStation).performClick();
		texts = show(train, info(train), "twostation");
		// Fares and both seat states appear, and 108, though on the station list, is not on this
		// pair's list.
		assertTrue(texts, texts.contains("07:08-08:20") && texts.contains("$170") && texts.contains("尚有座位") && texts.contains("已無座位") && !texts.contains("108"));

		// 3. one train: tapping 101 shows its stops, where it is, and its delay added to the times to come
		ListView list = (ListView) train.findViewById(R.id.lvTrainStation);
		// Row 0 is 101, leaving 臺北 at 07:08 and reaching 新竹 at 08:20.
		list.performItemClick(list.getChildAt(0), 0, 0);
		texts = show(train, info(train), "onetrain");
		assertTrue(info(train), info(train).contains("目前位置: 桃園 已離站") && info(train).contains("誤點5分"));
		// The 08:20 arrival plus the 5-minute delay gives 預估 08:25; 臺北 is already passed, so its
		// times are followed by the next row with no estimate.
		assertTrue(texts, texts.contains("新竹  08:20-08:22  (預估 08:25)") && texts.contains("臺北  07:05-07:08 |"));

		// 5. the station pair saved as a favourite comes back on the next TRA screen, and runs again when tapped
		type(train, R.id.etTrainNo, "");
		train.findViewById(R.id.btnTrainTwoStation).performClick();
		show(train, info(train), "twostation2");
		train.findViewById(R.id.btnTrainFavorite).performClick();
		// The pair is stored as typed, Taipei-新竹, under Zh_tw and TRA.
		assertTrue(FavoriteTrain.getFavoriteStopList("Zh_tw", "TRA").contains("Taipei-新竹"));
		main.findViewById(R.id.btnMainSubFunc1).performClick();
		TrainActivity again = started(main);
		String first = show(again, null, "favorite");
		ListView favorites = (ListView) again.findViewById(R.id.lvTrainFavorite);
		assertEquals("Taipei-新竹", favorites.getItemAtPosition(0));
		favorites.performItemClick(favorites.getChildAt(0), 0, 0);
		texts = show(again, info(again), "favorite-run");
		assertTrue(texts, texts.contains("07:08-08:20"));
		assertTrue(first.contains("新竹"));
	}

	@Test
	public void aDateWithNoTrainsAndTrainsThatHaveLeft() throws Exception {
		MainActivity main = launchNearHsinchu();
		main.findViewById(R.id.btnMainSubFunc1).performClick();
		TrainActivity train = started(main);
		show(train, null, "nodate");
		type(train, R.id.etTrainDate, "2001-01-01");
		train.findViewById(R.id.btnTrainStation).performClick();
		show(train, info(train), "nodate");
		assertTrue(info(train), info(train).endsWith("查無車次"));

		// yesterday's trains have all left: their rows are faded
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
		// Taipei's zone makes yesterday the date in Taiwan whatever zone the JVM runs in, 24 hours
		// back.
		format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Taipei"));
		type(train, R.id.etTrainDate, format.format(new java.util.Date(System.currentTimeMillis() - 24L * 3600 * 1000)));
		train.findViewById(R.id.btnTrainStation).performClick();
		show(train, info(train), "yesterday");
		ListView list = (ListView) train.findViewById(R.id.lvTrainStation);
		assertTrue(list.getAdapter().getCount() > 0);
		// Rows of departed trains are drawn at alpha 0.7; row 0 is enough, as every train of
		// yesterday has left.
		assertEquals(0.7f, list.getAdapter().getView(0, null, list).getAlpha(), 0.001);
	}

	@Test
	public void thsrSeatsAndAnAirportsFlights() throws Exception {
		MainActivity main = launchNearHsinchu();
		main.findViewById(R.id.btnMainSubFunc2).performClick();
		TrainActivity thsr = started(main);
		String texts = show(thsr, null, "thsr-station");
		assertTrue(info(thsr), info(thsr).startsWith("新竹 "));
		type(thsr, R.id.actvTrainFrom, "臺北");
		type(thsr, R.id.actvTrainTo, "臺中");
		thsr.findViewById(R.id.btnTrainTwoStation).performClick();
		texts = show(thsr, info(thsr), "thsr-twostation");
		assertTrue(texts, texts.contains("0803") && texts.contains("06:40-07:40") && texts.contains("$676") && texts.contains("標準車廂:座位有限"));

		// 4. flights: the nearest airport first, then 松山 with its flight display (CI220 delayed, left 08:20)
		shadowOf(main).clickMenuItem(R.id.mainmenu_air);
		TrainActivity air = started(main);
		texts = show(air, null, "air-nearest");
		assertTrue(texts, texts.contains("BR198") && texts.contains("桃園國際機場"));
		// The airport is typed in the from field and searched as a station.
		type(air, R.id.actvTrainFrom, "臺北松山機場");
		air.findViewById(R.id.btnTrainStation).performClick();
		texts = show(air, info(air), "air-station");
		assertTrue(texts, texts.contains("CI220") && texts.contains("中華航空") && texts.contains("延遲 DELAYED") && texts.contains("實際出發: 08:20") && texts.contains("JL96"));
	}
}
