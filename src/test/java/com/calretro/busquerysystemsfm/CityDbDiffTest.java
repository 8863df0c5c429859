package com.calretro.busquerysystemsfm;

import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.launchAt;
import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.next;
import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.settle;
import static com.calretro.busquerysystemsfm.NearStopAndFavoriteTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.AlertDialog;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import com.calretro.busquery.util.FileUtil;

import com.calretro.busquery.dbinfo.ReadStopInfo;

// The newest city DB as a diff: an app whose installed Taipei DB is an older version (the one in
// stubs/data/dbversions) is told by the maker's config that a diff exists; its next job downloads the diff the server
// computes, applies it over the installed DB and reloads: the new route's stops are there, the deleted line is gone.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class CityDbDiffTest {

	// The first launch installs the bundled DB, so the busdb directory exists before the older
	// version's files are copied over it.
	@Test
	public void theDiffOfAnOlderInstalledDbIsDownloadedAppliedAndLoaded() throws Exception {
		// 市政府, a stop of route 棕9 that the older DB lacks
		launchAt(25.0413, 121.5641);
		// The tag names both the older version's directory and the diff the server keeps for it:
		// busdb_20250101-000000.
		String oldTag = "20250101-000000";
		File installed = new File(Config.rootBusPath, "busdb");
		for (File file : new File("stubs/data/dbversions/busdb_" + oldTag).listFiles())
			Files.copy(file.toPath(), new File(installed, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The timetag marks the installed DB as this version, so the next launch compares this tag
		// with the server's.
		Files.write(new File(installed, "timetag").toPath(), oldTag.getBytes("UTF-8"));

		// The second launch reads the older tag and the server's config, and finds a diff for it.
		MainActivity main = launchAt(25.0413, 121.5641);
		// A diff is pending instead of the whole DB.
		assertTrue(Config.getDBDiffStatus());
		assertFalse(Config.getDBAllStatus());
		// Before the diff, route tpe15680 has no stops and tpe10723 has seven.
		assertEquals(0, ReadStopInfo.getStopInfoByRouteId("tpe15680").size());
		assertEquals(7, ReadStopInfo.getStopInfoByRouteId("tpe10723").size());

		// Opening the nearby stops runs the next job, which downloads the diff, applies it and
		// reloads.
		shadowOf(main).clickMenuItem(R.id.mainmenu_favoritestopservice);
		MainNearStopActivity near = (MainNearStopActivity) next(main);
		show(near, "nearbystops_afterdiff");
		// The diff is kept under rootDiffBusPath, under the same busdb_<tag> name as the server's
		// file.
		File diff = new File(Config.rootDiffBusPath, "busdb_" + oldTag);
		assertTrue(new File(diff, "stop").isFile());
		// Once the diff is applied, no update is pending.
		assertFalse(Config.getDBStatus());
		// The new route gains its three stops, and tpe10723 goes from seven stops to six.
		assertEquals(3, ReadStopInfo.getStopInfoByRouteId("tpe15680").size());
		assertEquals(6, ReadStopInfo.getStopInfoByRouteId("tpe10723").size());
		ListView list = (ListView) near.findViewById(R.id.lvShowInfoDetaiInfo);
		// Only 市政府 is near the launch point.
		assertEquals(1, list.getCount());
		assertTrue((String) list.getItemAtPosition(0), ((String) list.getItemAtPosition(0)).startsWith("市政府  "));
		// the installed DB itself is still the older one, at the server's tag now
		assertEquals(oldTag, new String(Files.readAllBytes(new File(installed, "routetag").toPath()), "UTF-8").trim());
		assertEquals("20250301-120000", new String(Files.readAllBytes(new File(installed, "timetag").toPath()), "UTF-8").trim());
	}

	// an older version, which the server keeps a diff for: the settings' "download the newest DB" fetches the whole DB
	@Test
	public void theSettingsDownloadTheWholeNewestDbAlsoWhenADiffIsServed() throws Exception {
		// With (0, 0) no location is set; this launch only installs the bundled DB.
		launchAt(0, 0);
		File installed = new File(Config.rootBusPath, "busdb");
		for (File file : new File("stubs/data/dbversions/busdb_20250101-000000").listFiles())
			Files.copy(file.toPath(), new File(installed, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(installed, "timetag").toPath(), "20250101-000000".getBytes("UTF-8"));

		MainActivity main = launchAt(0, 0);
		assertFalse(Config.getDBAllStatus());
		assertTrue(Config.getDBDiffStatus());
		shadowOf(main).clickMenuItem(R.id.mainmenu_setting);
		SettingActivity setting = (SettingActivity) next(main);
		// Row 1 of the settings is the DB update, and it reports the newer data.
		assertEquals("有新的路線資料", MainMenuJobsTest.settingValue(setting, 1));
		// The row asks for confirmation; its positive button starts the download of the whole DB.
		shadowOf((ListView) setting.findViewById(R.id.lvIntroductionDetailInfo)).performItemClick(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls for at most 50 settles (about 25 s of sleep) until a showing AlertDialog reports
		// the outcome.
		AlertDialog done = null;
		for (int i = 0; i < 50 && (done == null || !done.isShowing()); i++) {
			settle();
			done = ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
		}
		String message = shadowOf(done).getMessage().toString();
		show(setting, "settings_downloaddb");
		System.out.println("settings_downloaddb: " + message);
		// The report gives route counts before and after, as the line counts of the older and the
		// newest route files.
		int before = FileUtil.readLine("stubs/data/dbversions/busdb_20250101-000000/route").length;
		int newest = FileUtil.readLine("stubs/data/www/citydb5/busdb/route").length;
		assertTrue(message, message.contains("更新前") && message.contains("路線: " + before) && message.contains("更新後") && message.contains("路線: " + newest));
		// The installed route file matches the newest one line for line: the whole DB was taken,
		// not the diff.
		assertEquals(newest, FileUtil.readLine(new File(installed, "route").getPath()).length);
		assertFalse(Config.getDBStatus());
		// a restart finds the DB current
		launchAt(0, 0);
		assertFalse(Config.getDBStatus());
	}
}
