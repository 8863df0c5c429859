package com.calretro.busquerysystemsfm;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

// The arrival times of every route at one stop (with the routes to transfer to).
// Extras: StopName (String[]), Lagitude/Logitude (double[]), Language; from a route: StopInfoList, ShowTransferRoute="1", Radius
public class ShowOneStopActivity extends Activity {

	ArrayList<StopInfo> stopInfoList;
	ArrayAdapter<String> adapter;
	Timer timer;
	String mLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_one_stop);
		mLanguage = getIntent().getStringExtra("Language");
		String[] stopName = getIntent().getStringArrayExtra("StopName");
		stopInfoList = (ArrayList<StopInfo>) getIntent().getSerializableExtra("StopInfoList");
		if (stopInfoList == null)
			stopInfoList = new ArrayList<StopInfo>();
		String title = stopName != null && stopName.length > 0 ? stopName[stopName.length - 1] : "";
		if ("1".equals(getIntent().getStringExtra("ShowTransferRoute")))
			title += " " + Translation.translation(mLanguage, "附近公車轉乘", "Nearby buses");
		((TextView) findViewById(R.id.tvShowOneStopTitle)).setText(title);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.lvShowOneStop)).setAdapter(adapter);
		ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);
		if (Config.downloadEstimateTime != null)
			Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
		showArrivalTime();

		// the arrival times as they are downloaded
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						showArrivalTime();
					}
				});
			}
		}, 1000, 1000);
	}

	// one line per route at the stop: the route, where it goes and when it comes
	void showArrivalTime() {
		Util.refreshArrivalTime(stopInfoList);
		adapter.clear();
		for (StopInfo info : stopInfoList) {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(info.routeId);
			String toward = "";
			if (routeInfo != null)
				toward = " " + Translation.translation(mLanguage, "往", "To") + " " + (info.goBack.equals("0") ? routeInfo.destination : routeInfo.departure);
			adapter.add(info.routeName() + toward + "  " + info.name() + "  "
					+ ShowDetailInfo.convertEstimateTime(info.estimateTime, DownloadEstimateTime.downloadQueueId(info)));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}
}
