package com.calretro.busquerysystemsfm;

import android.content.Intent;
import android.os.Bundle;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;

import java.util.ArrayList;
import java.util.Collections;

// The arrival times at the favourite stops.
// Extras: Lagitude/Logitude, StopInfoList, favoriteStopGroupIndex, Query="FAVORITESTOPONLY", Language
// With Query="FAVORITESTOPONLY" the stops are the favourites of the tab: 0 all, i the folder i-1 of FavoriteStop.getFolder();
// they are listed with their arrival times, refreshed, as RouteListActivity lists the stops it is given.
public class ArrivalTimeActivity extends RouteListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String language = intent.getStringExtra("Language") == null ? "Zh_tw" : intent.getStringExtra("Language");
		ShowDetailInfo.checkDBStatusAndLoad(this, this, language);
		if ("FAVORITESTOPONLY".equals(intent.getStringExtra("Query"))) {
			int groupIndex = intent.getIntExtra("favoriteStopGroupIndex", 0);
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folder = FavoriteStop.getFolder();
			String title = Translation.translation(language, "常用站牌", "Favorite Stops");
			ArrayList<String> keys;
			if (groupIndex > 0 && groupIndex <= folder.size()) {
				FavoriteStop.FavoriteStopFolderInfo info = folder.get(groupIndex - 1);
				keys = new ArrayList<String>(FavoriteStop.readFavoriteStop(info.getFolder()).keySet());
				title = title + " - " + (language.equals("En") ? info.getEnglish() : info.getChinese());
			} else {
				keys = new ArrayList<String>(FavoriteStop.readFavoriteStop().keySet());
			}
			Collections.sort(keys);
			ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
			for (String key : keys) {
				StopInfo stopInfo = MainFavoriteStop.getStopInfo(key);
				if (stopInfo != null)
					stopInfoList.add(stopInfo);
			}
			intent.putExtra("StopInfoList", stopInfoList);
			intent.putExtra("Query", title);
		}
		super.onCreate(savedInstanceState);
	}
}
