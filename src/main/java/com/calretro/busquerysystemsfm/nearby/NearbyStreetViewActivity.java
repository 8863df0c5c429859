package com.calretro.busquerysystemsfm.nearby;

import android.app.Activity;
import android.os.Bundle;

// Street View at a stop; started by BasicMapDemoActivity and AdaptorBusStop (lagitude, logitude, Title, Language)
public class NearbyStreetViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: NearbyStreetViewActivity.onCreate");
	}
}
