package com.calretro.busquerysystemsfm;

import android.content.Intent;
import android.os.Bundle;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// The stops near a point of the map, with the routes at each.
// Extras: Lagitude/Logitude, StopInfoList, Query (the title), Language, ShowTransferRoute="1"
// StopInfoList is a HashMap of stop name -> the routes' StopInfo there (Util.getNearestStop); the stops are listed
// nearest first, each with its routes and their arrival times, as RouteListActivity lists them.
public class NearStopActivity extends RouteListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		ShowDetailInfo.checkDBStatusAndLoad(this, this, intent.getStringExtra("Language") == null ? "Zh_tw" : intent.getStringExtra("Language"));
		final double lat = intent.getDoubleExtra("Lagitude", 0);
		final double lng = intent.getDoubleExtra("Logitude", 0);
		ArrayList<ArrayList<StopInfo>> stops = new ArrayList<ArrayList<StopInfo>>();
		if (intent.getSerializableExtra("StopInfoList") instanceof HashMap) {
			for (Object stopInfoList : ((HashMap) intent.getSerializableExtra("StopInfoList")).values())
				stops.add((ArrayList<StopInfo>) stopInfoList);
		}
		Collections.sort(stops, new Comparator<ArrayList<StopInfo>>() {
			public int compare(ArrayList<StopInfo> a, ArrayList<StopInfo> b) {
				return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
			}
		});
		ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
		for (ArrayList<StopInfo> stop : stops)
			stopInfoList.addAll(stop);
		intent.putExtra("StopInfoList", stopInfoList);
		super.onCreate(savedInstanceState);
	}

	// metres from the point to the nearest of the stop's places
	static double distance(ArrayList<StopInfo> stop, double lat, double lng) {
		double distance = Double.MAX_VALUE;
		for (StopInfo stopInfo : stop)
			distance = Math.min(distance, GPSDistance.GetDistance(lat, lng, stopInfo.lat(), stopInfo.log()));
		return distance;
	}
}
