package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.Bundle;

// Help and copyright of the app; a sample query picked here goes back to MainActivity as the String extra "query".
// Extras: CopyRightD (the copyright text of the city), Language
public class IntroductionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: IntroductionActivity.onCreate");
	}
}
