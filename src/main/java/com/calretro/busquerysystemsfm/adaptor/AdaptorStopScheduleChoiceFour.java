package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.calretro.busquerysystemsfm.FontFace;
import com.calretro.busquerysystemsfm.R;

import java.util.ArrayList;

// Departure timetable of one direction, four times a row; a time (tag "goBack@time") opens that trip through
// the parent's clickArrivalTimeListFour
public class AdaptorStopScheduleChoiceFour extends BaseAdapter {
	static final int nColumn = 4;
	static final int[] buttonId = { R.id.btnAdaptorStopScheduleChoiceFour1, R.id.btnAdaptorStopScheduleChoiceFour2,
			R.id.btnAdaptorStopScheduleChoiceFour3, R.id.btnAdaptorStopScheduleChoiceFour4 };

	AdaptorBusStop parent;
	Activity activity;
	Context mContext;
	String mGoBack;
	ArrayList<String> mSchedule;
	ArrayList<String> mVehicleInfo;
	String mLanguage;

	public AdaptorStopScheduleChoiceFour(AdaptorBusStop parent, Activity activity, Context context, String goBack,
			ArrayList<String> schedule, ArrayList<String> vehicleInfo, String lang) {
		this.parent = parent;
		this.activity = activity;
		mContext = context;
		mGoBack = goBack;
		mSchedule = (schedule == null) ? new ArrayList<String>() : schedule;
		mVehicleInfo = vehicleInfo;
		mLanguage = lang;
	}

	@Override
	public int getCount() {
		return (mSchedule.size() + nColumn - 1) / nColumn;
	}

	// the times of the row
	@Override
	public Object getItem(int position) {
		ArrayList<String> times = new ArrayList<String>();
		for (int i = position * nColumn; i < Math.min(mSchedule.size(), (position + 1) * nColumn); i++)
			times.add(mSchedule.get(i));
		return times;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view = convertView;
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedulechoicefour_item, null);
		for (int k = 0; k < nColumn; k++) {
			Button btn = (Button) view.findViewById(buttonId[k]);
			int index = position * nColumn + k;
			if (index >= mSchedule.size()) {
				btn.setVisibility(View.INVISIBLE);
				btn.setOnClickListener(null);
				continue;
			}
			String time = mSchedule.get(index);
			String text = time;
			if (mVehicleInfo != null && index < mVehicleInfo.size() && !mVehicleInfo.get(index).isEmpty())
				text = time + "\n" + mVehicleInfo.get(index);
			btn.setVisibility(View.VISIBLE);
			btn.setText(text);
			btn.setTag(mGoBack + "@" + time);
			btn.setOnClickListener(parent.clickArrivalTimeListFour);
			try {
				FontFace.setFont(mLanguage, mContext, btn);
			} catch (Exception ex) {}
		}
		return view;
	}
}
