package com.calretro.busquerysystemsfm;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import stubs.OutsideServer;

/*
 * The app's start here, with Robolectric as its host: starts the replacement server, launches MainActivity as
 * a device's launcher would, lets it settle (its DB loaded, the server's config applied), prints the texts on the
 * screen and writes a screenshot of the window to target/screenshots/main.png. The README's start command runs
 * it (mvn test -Dtest=AppStart); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class AppStart {

	@Test
	public void start() throws Exception {
		// The decor view is the whole window, dialogs' owner included, after launch has let the
		// app settle.
		View window = launch().getWindow().getDecorView();
		System.out.println("Main screen texts:");
		printTexts(window);
		// The window must have been laid out, as a zero width or height makes createBitmap throw.
		// NATIVE graphics mode is what makes draw give real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/main.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	// starts MainActivity and runs its main thread until its DB is loaded (the progress dialog gone) and the
	// server's config applied
	static MainActivity launch() throws Exception {
		OutsideServer.startOnce();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This allows up to 300 rounds of 100 ms, about 30 seconds. Each round runs the work
		// posted to the main thread until the DB is loaded and the config applied.
		for (int i = 0; i < 300 && !(ShowEventAndMotcSourceType.bInitialized && !activity.barProgressDialog.isShowing()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		// About one more second lets work posted after that point run too.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		return activity;
	}

	static void printTexts(View view) {
		// A view that is not VISIBLE is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
