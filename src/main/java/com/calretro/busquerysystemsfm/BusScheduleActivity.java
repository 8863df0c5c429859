package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.Bundle;

// A route's timetable, or a page of the maker's server (the privacy policy: ROUTEID="privacy"); RESULT_OK when
// the stop timetables are to be shown next. Extras: ROUTEID, RouteName, address (the page URL), query (a text or HTML
// body), querytype (the title), Language
public class BusScheduleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: BusScheduleActivity.onCreate");
	}
}
