package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.Bundle;

// The route-number input (keypad and speech) leading to the route's stops.
// Extras: lagitude/logitude, Language
public class RouteInputActivity extends Activity {
	// the example the speech input shows, from the server's config ("speechrecognitionhint")
	static String speechRecognitionHint = null;

	public static void setSpeechRecognitionHint(String hint) {
		speechRecognitionHint = hint;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: RouteInputActivity.onCreate");
	}
}
