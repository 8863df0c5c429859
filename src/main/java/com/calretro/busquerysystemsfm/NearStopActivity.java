package com.calretro.busquerysystemsfm;

import android.content.Intent;
import android.os.Bundle;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// The stops near a point of the map, with the routes at each.
// Extras: Lagitude/Logitude, StopInfoList, Query (the title), Language, ShowTransferRoute="1"
// The routes at the stops it is given, the nearest stop first, with their arrival times, as RouteListActivity lists them.
public class NearStopActivity extends RouteListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		ShowDetailInfo.checkDBStatusAndLoad(this, this, intent.getStringExtra("Language") == null ? "Zh_tw" : intent.getStringExtra("Language"));
		final double lat = intent.getDoubleExtra("Lagitude", 0);
		final double lng = intent.getDoubleExtra("Logitude", 0);
		ArrayList<StopInfo> stopInfoList = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");
		if (stopInfoList != null && (lat != 0 || lng != 0)) {
			Collections.sort(stopInfoList, new Comparator<StopInfo>() {
				public int compare(StopInfo a, StopInfo b) {
					return Double.compare(GPSDistance.GetDistance(lat, lng, a.lat(), a.log()), GPSDistance.GetDistance(lat, lng, b.lat(), b.log()));
				}
			});
			intent.putExtra("StopInfoList", stopInfoList);
		}
		super.onCreate(savedInstanceState);
	}
}
