package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

// A route's timetable, or a page of the maker's server (the privacy policy: ROUTEID="privacy"); RESULT_OK when
// the stop timetables are to be shown next. Extras: ROUTEID, RouteName, address (the page URL), query (a text or HTML
// body), querytype (the title), Language
public class BusScheduleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_busschedule);
		String routeName = getIntent().getStringExtra("RouteName");
		String address = getIntent().getStringExtra("address");
		String query = getIntent().getStringExtra("query");
		String queryType = getIntent().getStringExtra("querytype");

		((TextView) findViewById(R.id.tvBusScheduleTitle)).setText(routeName == null ? "" : routeName);
		Button btnStopSchedule = (Button) findViewById(R.id.btnBusScheduleStopSchedule);
		if (queryType == null || queryType.isEmpty())
			btnStopSchedule.setVisibility(View.GONE);
		else {
			btnStopSchedule.setText(queryType);
			btnStopSchedule.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			});
		}

		WebView webView = (WebView) findViewById(R.id.wvBusSchedule);
		if (query != null && !query.isEmpty()) {
			((TextView) findViewById(R.id.tvBusScheduleText)).setText(Html.fromHtml(query));
			webView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.svBusScheduleText).setVisibility(View.GONE);
			if (address != null && !address.isEmpty())
				webView.loadUrl(address);
		}
	}
}
