package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemsfm.FontFace;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// Planned arrival time of one trip at each stop, with the travel time from the chosen stop.
// scheduleList holds "stopId@time" in trip order; allSchedule maps stopId (or "seq@@name" for GTFS cities) to the time.
public class AdaptorStopScheduleList extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mLanguage;
	String mRouteId;
	String mDirection;
	String mDirTime;
	int mSelectedIndex = 0;
	ArrayList<StopSchedule> mList = new ArrayList<StopSchedule>();

	static class StopSchedule {
		String name;
		String time;
		String travelTime = "";

		StopSchedule(String name, String time) {
			this.name = name;
			this.time = time;
		}
	}

	public AdaptorStopScheduleList(Activity activity, Context context, String routeId, String direction, boolean bUsedGoBack,
			HashMap<String, String> allSchedule, ArrayList<String> scheduleList, String lang, String dirTime) {
		this.activity = activity;
		mContext = context;
		mLanguage = lang;
		setData(routeId, direction, bUsedGoBack, allSchedule, scheduleList, dirTime);
	}

	public void setData(String routeId, String direction, boolean bUsedGoBack, HashMap<String, String> allSchedule,
			ArrayList<String> scheduleList, String dirTime) {
		mRouteId = routeId;
		mDirection = direction;
		mDirTime = dirTime;
		ArrayList<StopSchedule> list = new ArrayList<StopSchedule>();
		if (scheduleList != null && scheduleList.size() > 0) {
			for (String item : scheduleList) {
				int at = item.lastIndexOf('@');
				if (at <= 0)
					continue;
				list.add(new StopSchedule(getStopName(item.substring(0, at)), item.substring(at + 1)));
			}
		} else if (allSchedule != null) {
			ArrayList<String> keys = new ArrayList<String>(allSchedule.keySet());
			Collections.sort(keys);
			boolean bSeqKey = keys.size() > 0 && keys.get(0).contains("@@");
			if (bSeqKey) {
				for (String key : keys)
					list.add(new StopSchedule(key.substring(key.indexOf("@@") + 2), allSchedule.get(key)));
			} else {
				ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
				if (stops != null) {
					for (StopInfo si : stops) {
						if (bUsedGoBack && !si.goBack.equals(direction))
							continue;
						String time = allSchedule.get(si.stopId);
						if (time != null)
							list.add(new StopSchedule(si.name(), time));
					}
				}
			}
		}
		mList = list;
		reCalculateTravelTime(0);
	}

	String getStopName(String stopId) {
		try {
			StopInfo si = ShowDetailInfo.getStopInfoByStopId(mRouteId, stopId);
			if (si != null && !si.name().isEmpty())
				return si.name();
		} catch (Exception ex) {}
		return stopId;
	}

	static int toMinute(String time) {
		try {
			String[] hm = time.trim().split(":");
			return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
		} catch (Exception ex) {
			return -1;
		}
	}

	// travel time from the stop at curIndex to each later stop of the trip
	public void reCalculateTravelTime(int curIndex) {
		mSelectedIndex = curIndex;
		int start = (curIndex >= 0 && curIndex < mList.size()) ? toMinute(mList.get(curIndex).time) : -1;
		for (int i = 0; i < mList.size(); i++) {
			StopSchedule item = mList.get(i);
			item.travelTime = "";
			int t = toMinute(item.time);
			if (i < curIndex || start < 0 || t < 0)
				continue;
			int diff = t - start;
			if (diff < 0)
				diff += 24 * 60;
			if (diff >= 60)
				item.travelTime = (diff / 60) + Translation.translation(mLanguage, "時", "h") + (diff % 60) + Translation.translation(mLanguage, "分", "m");
			else
				item.travelTime = diff + Translation.translation(mLanguage, "分", "m");
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position).time;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedulelist_item, null);
			try {
				FontFace.setFont(mLanguage, mContext, (TextView) view.findViewById(R.id.tvAdaptorStopScheduleListName));
				FontFace.setFont(mLanguage, mContext, (TextView) view.findViewById(R.id.tvAdaptorStopScheduleListArrivalTime));
			} catch (Exception ex) {}
		}
		StopSchedule item = mList.get(position);
		((TextView) view.findViewById(R.id.tvAdaptorStopScheduleListName)).setText(item.name);
		TextView tvTime = (TextView) view.findViewById(R.id.tvAdaptorStopScheduleListArrivalTime);
		tvTime.setText(item.time);
		// for a "3x" schedule mode the dialog hides the arrival-time column
		tvTime.setVisibility((mDirTime != null && mDirTime.startsWith("3")) ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(R.id.tvAdaptorStopScheduleListTravelTime)).setText(item.travelTime);
		view.setBackgroundColor(position == mSelectedIndex ? Color.parseColor("#ffee88") : Color.TRANSPARENT);
		return view;
	}
}
