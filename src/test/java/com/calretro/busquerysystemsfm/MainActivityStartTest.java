package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import android.widget.TabHost;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class MainActivityStartTest {

	@Test
	public void firstStartInstallsTheBundledDbAndShowsTheMainScreenSecondStartSkipsTheInstall() throws Exception {
		// The first launch sets bNewVersion and copies the bundled DB to rootBusPath.
		MainActivity activity = AppStart.launch();
		assertTrue(DBResource.bNewVersion);
		File route = new File(Config.rootBusPath, "busdb/route");
		assertTrue(route.exists());
		// the route maps that ReadBusInfoDB loaded are cleared again once the server's config arrives: the maker's
		// package check in BusDataFetcher6.getBusInfoFull stays in force, and this package is not the maker's;
		// the stop lists stay
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId("tpe11156");
		assertEquals(8, stops.size());
		assertEquals("tpe10101", ((StopInfo) stops.get(0)).stopId);
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
		assertEquals("全部", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText());

		// The sleep is longer than a second, so a rewrite of the file would show in lastModified
		// even at one-second resolution.
		long installed = route.lastModified();
		Thread.sleep(1100);
		AppStart.launch();
		assertFalse(DBResource.bNewVersion);
		// The second launch leaves the installed route file untouched.
		assertEquals(installed, route.lastModified());
	}
}
