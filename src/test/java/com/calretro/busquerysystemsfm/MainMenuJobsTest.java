package com.calretro.busquerysystemsfm;

import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.joined;
import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.launchAt;
import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.next;
import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.settle;
import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;
import com.calretro.busquerysystemsfm.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystemsfm.recentinfo.RecentLanguage;
import com.calretro.busquerysystemsfm.recentinfo.RecentRewardAds;

// The main screen's menu jobs: settings (a choice kept over a restart), the language switch, help and copyright,
// the privacy page from the maker's server, the rewarded ads stand-in and the rating; nearby stops with no location.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class MainMenuJobsTest {

	// Builds the row's view fresh from the adapter, so rows that are not laid out can be read too.
	// In these tests row 1 is the DB update, row 2 clears the personal settings and row 4 is the
	// distance unit.
	static String settingValue(SettingActivity setting, int position) {
		ListView list = (ListView) setting.findViewById(R.id.lvIntroductionDetailInfo);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvAdaptorSettingValue)).getText().toString();
	}

	@Test
	public void aSettingIsKeptOverARestartAndTheLanguageSwitchRelabelsTheScreens() throws Exception {
		MainActivity main = launchAt(0, 0);
		shadowOf(main).clickMenuItem(R.id.mainmenu_setting);
		SettingActivity setting = (SettingActivity) next(main);
		assertEquals("公尺", settingValue(setting, 4));
		// Clicking the distance unit switches it from 公尺 to 英哩.
		shadowOf((ListView) setting.findViewById(R.id.lvIntroductionDetailInfo)).performItemClick(4);
		settle();
		String screen = joined(show(setting, "settings"));
		assertTrue(screen, screen.contains("距離單位|英哩"));
		// The choice is stored as "mile".
		assertEquals("mile", RecentDisplayUnit.readRecentLanguage());
		// the settings screen opened again (as on the next start) reads the choice back
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class, setting.getIntent()).setup().get();
		assertEquals("英哩", settingValue(again, 4));
		// clearing the personal settings drops the choice and the favourites
		FavoriteStop.add("tpe10102:tpe11156", "臺北車站", "home");
		// Row 2 clears the personal settings, and the favourite added just before goes with them.
		shadowOf((ListView) again.findViewById(R.id.lvIntroductionDetailInfo)).performItemClick(2);
		assertEquals("個人設定已清除", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(RecentDisplayUnit.readRecentLanguage());
		assertTrue(FavoriteStop.readFavoriteStop().isEmpty());
		// With the choice gone, the unit is back to its default, 公尺.
		assertEquals("公尺", settingValue(again, 4));

		// The switch from the default Zh_tw stores En and relabels the main screen in place.
		shadowOf(main).clickMenuItem(R.id.mainmenu_languageswitch);
		settle();
		assertEquals("En", RecentLanguage.readRecentLanguage());
		screen = joined(show(main, "language"));
		assertEquals("Nearby Stops", ((TextView) main.findViewById(R.id.tvMainNearbyStop)).getText().toString());
		assertTrue(screen, screen.contains("Home"));
		shadowOf(main).clickMenuItem(R.id.mainmenu_setting);
		screen = joined(show(next(main), "settingsen"));
		assertTrue(screen, screen.contains("Distance Unit|Meter"));
	}

	@Test
	public void helpCopyrightPrivacyRewardAdsRatingAndNearbyStopsWithoutALocation() throws Exception {
		MainActivity main = launchAt(0, 0);

		// no location yet: the nearby stops say so
		shadowOf(main).clickMenuItem(R.id.mainmenu_favoritestopservice);
		String screen = joined(show(next(main), "nearbystops_nolocation"));
		assertTrue(screen, screen.contains("尚未取得目前位置"));

		// copyright from the menu; help for a query, which goes back to the main screen
		shadowOf(main).clickMenuItem(R.id.mainmenu_copyright);
		screen = joined(show(next(main), "copyright"));
		assertTrue(screen, screen.startsWith("版權宣告|") && screen.contains("TDX"));
		// The listener is called directly with a null view.
		main.clickQuestion.onClick(null);
		// The help opens for a result under RESULT_INTRODUCTION, and onActivityResult below picks
		// it by that code.
		assertEquals(MainActivity.RESULT_INTRODUCTION, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		IntroductionActivity help = (IntroductionActivity) next(main);
		screen = joined(show(help, "help"));
		assertTrue(screen, screen.contains("307：路線名稱"));
		// Clicking a row finishes the help and hands the row back as its result.
		shadowOf((ListView) help.findViewById(R.id.lvIntroductionDetailInfo)).performItemClick(0);
		assertTrue(help.isFinishing());
		// the row is a sample query, which the main screen performs: a route's name opens its stops
		main.onActivityResult(MainActivity.RESULT_INTRODUCTION, Activity.RESULT_OK, shadowOf(help).getResultIntent());
		Intent routeStop = QueryTaskTest.started(main);
		assertEquals(RouteStopActivity.class.getName(), routeStop.getComponent().getClassName());
		assertEquals("tpe11156", routeStop.getStringExtra("RouteID"));

		// the privacy page, from the maker's server, with the app's name
		shadowOf(main).clickMenuItem(R.id.mainmenu_privacypolicy);
		BusScheduleActivity privacy = (BusScheduleActivity) next(main);
		TextView page = (TextView) privacy.findViewById(R.id.tvBusScheduleText);
		// Waits at most 50 settles while the page still shows 下載中.
		for (int i = 0; i < 50 && page.getText().toString().startsWith("下載中"); i++)
			settle();
		screen = joined(show(privacy, "privacy"));
		assertTrue(screen, screen.contains("隱私權政策|公車何車來 隱私權政策"));

		// back on the main screen, the config's rewardads shows the 去除廣告 button; its rewarded ad never loads: no ad,
		// no reward, the ads stay on
		main.onPause();
		main.onResume();
		// SHOWADS is taken before the click, so the check below shows that a failed ad leaves it
		// as it was.
		boolean showAds = Config.SHOWADS;
		Button noAds = (Button) main.findViewById(R.id.btnMainSubFuncMask);
		assertEquals(View.VISIBLE, noAds.getVisibility());
		assertEquals("去除廣告", noAds.getText().toString());
		noAds.performClick();
		// Waits at most 20 settles for the toast.
		for (int i = 0; i < 20 && !"廣告影片準備中，請過幾秒鐘後再試".equals(ShadowToast.getTextOfLatestToast()); i++)
			settle();
		assertEquals("廣告影片準備中，請過幾秒鐘後再試", ShadowToast.getTextOfLatestToast());
		assertNull(RecentRewardAds.getLatestNoAdsTime());
		assertEquals(showAds, Config.SHOWADS);

		// leaving the app on its third use asks for a rating, which opens the app's page in the market
		main.getSharedPreferences("progress", Context.MODE_PRIVATE).edit().putInt("appUsedCount", 2).commit();
		// Registers a store activity for the market intent, so the intent resolves in the sandbox.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
		shadowOf(main).clickMenuItem(R.id.mainmenu_exit);
		AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rating.isShowing());
		// The rating dialog holds up the exit: the main screen is not finishing.
		assertFalse(main.isFinishing());
		rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(market.getData(), started.getData());
	}
}
