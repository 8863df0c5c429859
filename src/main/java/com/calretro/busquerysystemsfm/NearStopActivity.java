package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.Bundle;

// The stops near a point of the map, with the routes at each.
// Extras: Lagitude/Logitude, StopInfoList, Query (the title), Language, ShowTransferRoute="1"
public class NearStopActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: NearStopActivity.onCreate");
	}
}
