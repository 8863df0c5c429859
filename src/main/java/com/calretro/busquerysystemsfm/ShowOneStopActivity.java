package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.Bundle;

// The arrival times of every route at one stop (with the routes to transfer to).
// Extras: StopName (String[]), Lagitude/Logitude (double[]), Language; from a route: StopInfoList, ShowTransferRoute="1", Radius
public class ShowOneStopActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: ShowOneStopActivity.onCreate");
	}
}
