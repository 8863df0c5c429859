package com.calretro.busquerysystemsfm;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndTranslationTest {

	@Test
	public void theShippedConfigAndDictionaryGiveTheCityAndTheTexts() {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		assertEquals(Arrays.asList("tpe"), Config.cityId);
		assertEquals(Arrays.asList("busdb"), Config.dbMainFile);
		assertEquals(context.getFilesDir() + "/citydb/busdb", Config.sqlDBFile.get(0));

		assertEquals("Zh_tw", DBResource.getLanguageAndSetTranslationEncoding(context));
		assertEquals("確定", Translation.translation("確定"));
		Translation.setLanguage("En");
		assertEquals("OK", Translation.translation("確定"));
		assertEquals("To", Translation.translation("往"));
		assertEquals("離開", Translation.translation("Zh_tw", "離開", "Exit"));
		assertEquals("Exit", Translation.translation("En", "離開", "Exit"));
	}
}
