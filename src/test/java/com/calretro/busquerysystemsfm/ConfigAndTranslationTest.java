package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calretro.busquery.util.FileUtil;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndTranslationTest {

	@Test
	public void theShippedConfigAndDictionaryGiveTheCityAndTheTexts() {
		Context context = RuntimeEnvironment.getApplication();
		// Reads the shipped config, which lists one city and one DB.
		DBResource.readConfig(context, true);
		assertEquals(Arrays.asList("tpe"), Config.cityId);
		assertEquals(Arrays.asList("busdb"), Config.dbMainFile);
		// Each DB's directory is citydb/<dbMainFile> under the app's files directory.
		assertEquals(context.getFilesDir() + "/citydb/busdb", Config.sqlDBFile.get(0));

		// In Zh_tw a text translates to itself.
		assertEquals("Zh_tw", DBResource.getLanguageAndSetTranslationEncoding(context));
		assertEquals("確定", Translation.translation("確定"));
		Translation.setLanguage("En");
		assertEquals("OK", Translation.translation("確定"));
		assertEquals("To", Translation.translation("往"));
		// The three-argument form picks by the language it is given, whatever setLanguage set.
		assertEquals("離開", Translation.translation("Zh_tw", "離開", "Exit"));
		assertEquals("Exit", Translation.translation("En", "離開", "Exit"));
	}

	@Test
	public void aNewerDbOnTheServerIsTakenWholeOrAsTheDiffFromTheLocalTag() throws Exception {
		DBResource.readConfig(RuntimeEnvironment.getApplication(), true);
		// The local routetag is the one the server tags are compared with.
		FileUtil.writeFile(Config.sqlDBFile.get(0) + "/routetag", "20250101-000000");

		// The same tag as the local one: nothing to update.
		Config.updateDBStatus(new JSONArray("[{\"db\":\"busdb\",\"routetag\":\"20250101-000000\"}]"), "1");
		assertFalse(Config.getDBStatus());

		// A newer tag means the whole DB until a matching diff is offered.
		Config.updateDBStatus(new JSONArray("[{\"db\":\"busdb\",\"routetag\":\"20250301-120000\"}]"), "1");
		assertTrue(Config.getDBAllStatus());
		// This diff starts from another tag, so it does not apply to the local DB.
		Config.updateDBDiffStatus(new JSONArray("[{\"db\":\"busdb\",\"file\":\"busdb_20241201-000000\"}]"));
		assertTrue("no diff from this DB's tag: the whole DB", Config.getDBAllStatus());
		Config.updateDBDiffStatus(new JSONArray("[{\"db\":\"busdb\",\"file\":\"busdb_20250101-000000\"}]"));
		assertFalse(Config.getDBAllStatus());
		assertTrue(Config.getDBDiffStatus());
		// With the server back at the local tag, the diff offered earlier no longer counts.
		Config.updateDBStatus(new JSONArray("[{\"db\":\"busdb\",\"routetag\":\"20250101-000000\"}]"), "1");
		Config.updateDBDiffStatus(new JSONArray("[{\"db\":\"busdb\",\"file\":\"busdb_20250101-000000\"}]"));
		assertFalse("the DB is current again: no diff left to take", Config.getDBStatus());
	}
}
