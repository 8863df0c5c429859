package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.adaptor.AdaptorRouteList;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

// The favourite stops on the main screen, with their arrival times refreshed while the screen shows;
// the list shows them in the order of mKeys ("stopId:routeId")
public class MainFavoriteStop {
	Context mContext;
	Activity mActivity;
	String mLanguage;
	HashMap<String, String> mFavoriteStop = new HashMap<String, String>();
	ArrayList<String> mKeys = new ArrayList<String>();
	Timer mTimer = null;
	ListView mListView = null;
	double mLat = 0;
	double mLng = 0;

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

	// the rows of the list, one per favourite found in the DB (a favourite of a route no longer there is left out of
	// mKeys too, so that a row's position is its key's); their arrival times are asked for and shown each second
	public void startDownloadFavoriteStop(ListView listView, double lat, double lng) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mListView = listView;
		mLat = lat;
		mLng = lng;
		final ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : mKeys) {
			StopInfo stopInfo = getStopInfo(key);
			if (stopInfo != null) {
				stopInfoList.add(stopInfo);
				keys.add(key);
			}
		}
		mKeys = keys;
		Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
		Util.refreshArrivalTime(stopInfoList);
		final AdaptorRouteList adapter = new AdaptorRouteList(mContext, mActivity, stopInfoList, mLanguage);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StopInfo stopInfo = (StopInfo) parent.getItemAtPosition(position);
				Intent intent = new Intent(mContext, RouteStopActivity.class);
				intent.putExtra("GoBack", Integer.parseInt(stopInfo.goBack));
				intent.putExtra("RouteID", stopInfo.routeId);
				intent.putExtra("StopID", stopInfo.stopId);
				intent.putExtra("Lagitude", stopInfo.lat());
				intent.putExtra("Logitude", stopInfo.log());
				intent.putExtra("Language", mLanguage);
				mActivity.startActivity(intent);
			}
		});
		mActivity.registerForContextMenu(listView);
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Util.refreshArrivalTime(stopInfoList);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}, 1000, 1000);
	}

	// a favourite's key "stopId:routeId" -> the stop of that route in the DB, or null
	public static StopInfo getStopInfo(String key) {
		String[] terms = key.split(":");
		if (terms.length < 2)
			return null;
		ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(terms[1]);
		if (stopInfoList == null)
			return null;
		for (Object stopInfo : stopInfoList) {
			if (((StopInfo) stopInfo).stopId.equals(terms[0]))
				return (StopInfo) stopInfo;
		}
		return null;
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
			if (mListView != null)
				startDownloadFavoriteStop(mListView, mLat, mLng);
		}
	}
}
