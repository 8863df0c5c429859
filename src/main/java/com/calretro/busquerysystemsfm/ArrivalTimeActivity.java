package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.Bundle;

// The arrival times at the favourite stops.
// Extras: Lagitude/Logitude, StopInfoList, favoriteStopGroupIndex, Query="FAVORITESTOPONLY", Language
public class ArrivalTimeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: ArrivalTimeActivity.onCreate");
	}
}
