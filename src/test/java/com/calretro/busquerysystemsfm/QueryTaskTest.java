package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.diaoguemanager.DialogueManager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;

import stubs.BusEta;

// The main screen's queries (spoken words, 最近一班公车, 附近站牌) reach the screen their answer calls for.
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class QueryTaskTest {

	@Test
	public void spokenRouteOpensItsStopsNearestBusListsTheBusesHereNearStopsOpensTheStopsUnknownWordsAreNotUnderstood() throws Exception {
		// the device stands at 臺北車站, where 307, 307區, 236 and 30 stop
		Application app = RuntimeEnvironment.getApplication();
		// Permissions go before the location is simulated and the app launched.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0479);
		here.setLongitude(121.5171);
		here.setTime(System.currentTimeMillis());
		// Unlike setLastKnownLocation, this delivers the fix as a location update.
		shadowOf(locationManager).simulateLocation(here);
		MainActivity main = AppStart.launch();
		// Start of the time window used below to recompute the answers the server could have
		// given.
		long asked = System.currentTimeMillis();

		speak(main, "我要搭307");
		Intent routeStop = started(main);
		assertEquals(RouteStopActivity.class.getName(), routeStop.getComponent().getClassName());
		assertEquals("tpe11156", routeStop.getStringExtra("RouteID"));

		speak(main, "今天天氣很好");
		// the answer comes once the arrival times near the place are downloaded
		for (int i = 0; i < 600 && !new DialogueManager().dont_understand.equals(ShadowToast.getTextOfLatestToast()); i++) {
			// At most 600 rounds of 100 ms; the toast is compared with a fresh DialogueManager's
			// text.
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertEquals(new com.calretro.busquery.diaoguemanager.DialogueManager().dont_understand, ShadowToast.getTextOfLatestToast());
		// An unknown sentence starts no screen.
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.layoutMainNearBus).performClick();
		Intent list = started(main);
		assertEquals(RouteListActivity.class.getName(), list.getComponent().getClassName());
		ArrayList<StopInfo> buses = (ArrayList<StopInfo>) list.getSerializableExtra("StopInfoList");
		// the buses that still come (near midnight not all do; when none does, all of them)
		assertTrue(buses.size() >= 4 || buses.stream().allMatch(bus -> bus.estimateTime >= 0));
		for (StopInfo bus : buses)
			assertEquals("tpe1002", bus.stopLocationId);
		// the answer names the nearest bus's time as the replacement server computed it while the queries ran
		// (when no bus comes, near midnight, that the bus has not left yet)
		StopInfo nearest = buses.get(0);
		// The spoken answer is the latest toast.
		String answer = ShadowToast.getTextOfLatestToast();
		HashSet<String> served = new HashSet<String>();
		// Estimates change with time, so every second from the question to a second after now
		// gives one possible answer; the real one must contain one of them.
		for (long t = asked; t < System.currentTimeMillis() + 1000; t += 1000)
			for (JSONObject e : new BusEta(new File("stubs/data")).estimates("tpe", new Date(t)))
				if (nearest.routeId.equals("tpe" + e.getString("RouteID")) && nearest.stopId.equals("tpe" + e.getString("StopID"))
						&& nearest.goBack.equals("" + e.getInt("Direction")))
					served.add(e.has("EstimateTime") ? "公車是" + nearest.routeName() + "約" + new DialogueManager().convertTimeUnit(e.getInt("EstimateTime")) + "後抵達臺北車站"
							: "附近站牌到" + nearest.name() + "的" + nearest.routeName() + new DialogueManager().noArrivalBusInformation);
		assertTrue(answer + " " + served, served.stream().anyMatch(answer::contains));

		main.findViewById(R.id.layoutMainNearStop).performClick();
		Intent nearStops = started(main);
		assertEquals(NearStopActivity.class.getName(), nearStops.getComponent().getClassName());
		assertTrue(((HashMap) nearStops.getSerializableExtra("StopInfoList")).containsKey("臺北車站"));
	}

	// the words as the speech recognizer gives them back to the main screen
	static void speak(MainActivity main, String words) throws Exception {
		// clickSpeech may start other intents first; all are drained and the last recognizer
		// intent is kept. Without one, recognize stays null.
		main.clickSpeech();
		Intent recognize = null;
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;)
			if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(next.getAction()))
				recognize = next;
		ArrayList<String> results = new ArrayList<String>();
		results.add(words);
		// Hands the words back as the recognizer's result list would.
		shadowOf(main).receiveResult(recognize, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
	}

	// Waits up to 600 rounds of 100 ms. Intents without a component are consumed and skipped.
	static Intent started(Activity activity) throws Exception {
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && started.getComponent() != null)
				return started;
			Thread.sleep(100);
		}
		throw new AssertionError("nothing started");
	}
}
