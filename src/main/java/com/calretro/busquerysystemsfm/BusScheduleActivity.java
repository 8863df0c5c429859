package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusQueryFacade;

import java.net.URI;
import java.net.URL;

// A route's timetable, or a page of the maker's server (the privacy policy: ROUTEID="privacy"); RESULT_OK when
// the stop timetables are to be shown next. Extras: ROUTEID, RouteName, address (the page URL), query (a text or HTML
// body), querytype (the title), Language
// The body given in query, else the page at address (downloaded as a browser would ask for it), shown as HTML under
// the title RouteName.
public class BusScheduleActivity extends Activity {
	String mLanguage = "Zh_tw";
	TextView tvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_schedule);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		if (intent.getStringExtra(MainActivity.LANGUAGE) != null)
			mLanguage = intent.getStringExtra(MainActivity.LANGUAGE);
		String title = intent.getStringExtra(MainActivity.ROUTENAME);
		if (title == null || title.isEmpty())
			title = intent.getStringExtra(MainActivity.QUERYTYPE);
		if (title != null)
			getActionBar().setTitle(title);

		tvContent = (TextView) findViewById(R.id.tvBusScheduleContent);
		String body = intent.getStringExtra(MainActivity.QUERY);
		String address = intent.getStringExtra(MainActivity.ADDRESS);
		if (body != null && !body.isEmpty()) {
			tvContent.setText(Html.fromHtml(body.replace("\n", "<br>")));
		} else if (address != null && !address.isEmpty()) {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
