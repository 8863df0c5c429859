package com.calretro.busquerysystemsfm.nearby;

import android.app.Activity;
import android.os.Bundle;

// Detail of one nearby place; started by MapSearchActivity (lagitude, logitude, placelagitude, placelogitude,
// speechinput = placeId, Title, address = the NearbyInfo, Language, querytype, query)
public class NearbyDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: NearbyDetailActivity.onCreate");
	}
}
