package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusQueryFacade;

import java.net.URI;
import java.net.URL;

// A route's timetable, or a page of the maker's server (the privacy policy: ROUTEID="privacy"); RESULT_OK when
// the stop timetables are to be shown next. Extras: ROUTEID, RouteName, address (the page URL), query (a text or HTML
// body), querytype (the title), Language
public class BusScheduleActivity extends Activity {

	String mLanguage = "Zh_tw";
	TextView tvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_busschedule);
		String routeName = getIntent().getStringExtra("RouteName");
		String address = getIntent().getStringExtra("address");
		String query = getIntent().getStringExtra("query");
		String queryType = getIntent().getStringExtra("querytype");
		if (getIntent().getStringExtra(MainActivity.LANGUAGE) != null)
			mLanguage = getIntent().getStringExtra(MainActivity.LANGUAGE);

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

		tvContent = (TextView) findViewById(R.id.tvBusScheduleText);
		if (query != null && !query.isEmpty())
			tvContent.setText(Html.fromHtml(query));
		else if (address != null && !address.isEmpty()) {
			tvContent.setText(Translation.translation(mLanguage, "下載中...", "Downloading..."));
			new DownloadPageTask().execute(address);
		}
	}

	class DownloadPageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... address) {
			try {
				URL url = new URL(address[0]);
				return BusQueryFacade.downloadHostMonsterInfo(new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null).toASCIIString());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String page) {
			if (page == null || page.isEmpty())
				tvContent.setText(Translation.translation(mLanguage, "無法下載,請稍後再試", "Download failed, please try again later"));
			else
				tvContent.setText(Html.fromHtml(page));
		}
	}
}
