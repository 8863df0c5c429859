package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// Vehicles that drove a route on a day (BusQueryFacade.getCarLog: plateNum -> direction -> GPS times),
// ordered by the time each was first seen
public class AdaptorCarLog extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mLanguage;
	ArrayList<CarLog> mCarLogList = new ArrayList<CarLog>();

	public static class CarLog {
		public String plateNum;
		public ArrayList<String> directions = new ArrayList<String>();
		public String firstTime = null;
		public String lastTime = null;
	}

	public AdaptorCarLog(Activity activity, Context context, HashMap<String, HashMap<String, ArrayList<String>>> carLogMap, String lang) {
		this.activity = activity;
		mContext = context;
		mLanguage = lang;
		if (carLogMap != null) {
			for (String plateNum : carLogMap.keySet()) {
				HashMap<String, ArrayList<String>> dirTimes = carLogMap.get(plateNum);
				if (dirTimes == null)
					continue;
				CarLog carLog = new CarLog();
				carLog.plateNum = plateNum;
				for (String direction : dirTimes.keySet()) {
					ArrayList<String> times = dirTimes.get(direction);
					if (times == null || times.size() == 0)
						continue;
					carLog.directions.add(direction);
					for (String time : times) {
						if (carLog.firstTime == null || time.compareTo(carLog.firstTime) < 0)
							carLog.firstTime = time;
						if (carLog.lastTime == null || time.compareTo(carLog.lastTime) > 0)
							carLog.lastTime = time;
					}
				}
				if (carLog.firstTime != null)
					mCarLogList.add(carLog);
			}
		}
		Collections.sort(mCarLogList, new Comparator<CarLog>() {
			@Override
			public int compare(CarLog a, CarLog b) {
				return a.firstTime.compareTo(b.firstTime);
			}
		});
	}

	@Override
	public int getCount() {
		return mCarLogList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCarLogList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_carlog_item, null);
		CarLog carLog = mCarLogList.get(position);
		((TextView) view.findViewById(R.id.tvAdaptorCarLogPlateNum)).setText(carLog.plateNum);
		StringBuilder direction = new StringBuilder();
		for (String d : carLog.directions) {
			if (direction.length() > 0)
				direction.append("/");
			direction.append(d.equals("1") ? Translation.translation(mLanguage, "返程", "Back") : Translation.translation(mLanguage, "去程", "Go"));
		}
		((TextView) view.findViewById(R.id.tvAdaptorCarLogDirection)).setText(direction.toString());
		((TextView) view.findViewById(R.id.tvAdaptorCarLogTime)).setText(carLog.firstTime + " - " + carLog.lastTime);
		return view;
	}
}
