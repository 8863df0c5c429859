package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Context;

// A user's query - spoken, typed or one of DefaultIntention's ("[text, intention]") - understood and answered by the
// screen that fits it (the routes, a route's stops, the stops near the place)
public class QueryTask {

	public void doQuery(Context context, Activity activity, int queryType, String query, double lat, double lng, String lang) {
		throw new UnsupportedOperationException("not written yet: QueryTask.doQuery");
	}
}
