package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.Bundle;

// The stops near the user, from the main screen's menu (stop map).
// Extras: Language, lagitude/logitude, address
public class MainNearStopActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: MainNearStopActivity.onCreate");
	}
}
