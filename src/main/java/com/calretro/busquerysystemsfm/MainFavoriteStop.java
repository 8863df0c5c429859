package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;

// The favourite stops on the main screen, with their arrival times refreshed while the screen shows;
// the list shows them in the order of mKeys ("stopId:routeId")
public class MainFavoriteStop {
	Context mContext;
	Activity mActivity;
	String mLanguage;
	HashMap<String, String> mFavoriteStop = new HashMap<String, String>();
	ArrayList<String> mKeys = new ArrayList<String>();
	Timer mTimer = null;

	public MainFavoriteStop(Context context, Activity activity, String lang) {
		mContext = context;
		mActivity = activity;
		mLanguage = lang;
		reLoadFavoriteStop();
	}

	public void reLoadFavoriteStop() {
		mFavoriteStop = FavoriteStop.readFavoriteStop();
		ArrayList<String> keys = new ArrayList<String>(mFavoriteStop.keySet());
		Collections.sort(keys);
		mKeys = keys;
	}

	public boolean bHasFavoriteStop() {
		return mKeys.size() > 0;
	}

	public void startDownloadFavoriteStop(ListView listView, double lat, double lng) {
		throw new UnsupportedOperationException("not written yet: MainFavoriteStop.startDownloadFavoriteStop");
	}

	// the main screen leaves: no more refreshing, and the shared downloader pauses until MainActivity resumes it
	public void stopDownloadFavoriteStop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		Config.downloadEstimateTime.pauseDownload();
	}

	public void removeFavoriteStop(int position) {
		if (position >= 0 && position < mKeys.size()) {
			FavoriteStop.remove(mKeys.get(position));
			reLoadFavoriteStop();
		}
	}
}
