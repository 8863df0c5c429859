package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.recentinfo.RecentDisplayUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

// The stops near the user, from the main screen's menu (stop map).
// Extras: Language, lagitude/logitude, address
// The stops within Util.NearestThreshold of the user, the nearest first, one row per stop name with its distance and
// routes; a row opens NearStopActivity with the routes at that stop and their arrival times.
public class MainNearStopActivity extends Activity {
	String mLanguage = "Zh_tw";
	double mLat;
	double mLng;
	ArrayList<ArrayList<StopInfo>> mStops = new ArrayList<ArrayList<StopInfo>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_info);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		if (intent.getStringExtra(MainActivity.LANGUAGE) != null)
			mLanguage = intent.getStringExtra(MainActivity.LANGUAGE);
		mLat = intent.getDoubleExtra(MainActivity.LAGITUDE, 0);
		mLng = intent.getDoubleExtra(MainActivity.LOGITUDE, 0);
		getActionBar().setTitle(Translation.translation(mLanguage, "附近站牌", "Nearby Stops"));
		ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);
		findViewById(R.id.adView).setVisibility(View.GONE);

		TextView tvMessage = (TextView) findViewById(R.id.tvShowInfoUpdateMsg);
		if (mLat == 0 && mLng == 0) {
			tvMessage.setText(Translation.translation(mLanguage, "尚未取得目前位置,請開啟定位後再試", "Your location is not known yet, please turn on location and try again"));
			return;
		}

		// the stop locations nearest first; those of one name are one stop
		LinkedHashMap<String, ArrayList<StopInfo>> stops = new LinkedHashMap<String, ArrayList<StopInfo>>();
		LinkedHashMap<String, Double> distances = new LinkedHashMap<String, Double>();
		ArrayList locationIds = Util.getNearestStopLocation(mLat, mLng, Util.NearestThreshold);
		for (Object locationId : locationIds) {
			StopLocation location = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(locationId);
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByStopLocationId((String) locationId);
			if (location == null || stopInfoList == null)
				continue;
			String name = mLanguage.equals("En") && location.nameEng != null && !location.nameEng.isEmpty() ? location.nameEng : location.name;
			if (!stops.containsKey(name)) {
				stops.put(name, new ArrayList<StopInfo>());
				distances.put(name, location.distance);
			}
			stops.get(name).addAll(stopInfoList);
		}

		boolean bMile = "mile".equals(RecentDisplayUnit.readRecentLanguage());
		ArrayList<String> rows = new ArrayList<String>();
		for (String name : stops.keySet()) {
			StringBuilder routes = new StringBuilder();
			for (StopInfo stopInfo : stops.get(name)) {
				String routeName = stopInfo.routeName();
				if (routeName != null && !(", " + routes + ", ").contains(", " + routeName + ", "))
					routes.append(routes.length() > 0 ? ", " : "").append(routeName);
			}
			double distance = distances.get(name);
			String sDistance = bMile ? String.format("%.2f mi", distance / 1609.344) : Math.round(distance) + Translation.translation(mLanguage, "公尺", "m");
			rows.add(name + "  " + sDistance + (routes.length() > 0 ? "\n" + routes : ""));
			mStops.add(stops.get(name));
		}
		if (rows.isEmpty())
			tvMessage.setText(Translation.translation(mLanguage, "附近" + Math.round(Util.NearestThreshold) + "公尺內沒有站牌", "No stop within " + Math.round(Util.NearestThreshold) + " m"));
		else
			tvMessage.setText(Translation.translation(mLanguage, "離目前位置最近的站牌", "Stops nearest to you"));

		ListView lv = (ListView) findViewById(R.id.lvShowInfoDetaiInfo);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent nearStop = new Intent(MainNearStopActivity.this, NearStopActivity.class);
				nearStop.putExtra("Lagitude", mLat);
				nearStop.putExtra("Logitude", mLng);
				String name = ((String) parent.getItemAtPosition(position)).split("  ")[0];
				HashMap<String, ArrayList<StopInfo>> stop = new HashMap<String, ArrayList<StopInfo>>();
				stop.put(name, mStops.get(position));
				nearStop.putExtra("StopInfoList", stop);
				nearStop.putExtra("Query", name);
				nearStop.putExtra("Language", mLanguage);
				startActivity(nearStop);
			}
		});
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
