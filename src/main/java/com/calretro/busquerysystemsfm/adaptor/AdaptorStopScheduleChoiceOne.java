package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.FontFace;
import com.calretro.busquerysystemsfm.R;

import java.util.ArrayList;

// Single-choice list of texts (times, stops, distances) in the dialogs; the chosen row is highlighted and the row
// at goBackIndex (if any) is the heading between the two directions
public class AdaptorStopScheduleChoiceOne extends BaseAdapter {
	Activity activity;
	Context mContext;
	ArrayList<String> mData;
	String mLanguage;
	int mSelectedIndex = -1;
	public int goBackIndex = -1;

	public AdaptorStopScheduleChoiceOne(Activity activity, Context context, ArrayList<String> data, String lang) {
		this.activity = activity;
		mContext = context;
		mLanguage = lang;
		setData(data);
	}

	public void setData(ArrayList<String> data) {
		mData = (data == null) ? new ArrayList<String>() : data;
		mSelectedIndex = -1;
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedulechoiceone_item, null);
			try {
				FontFace.setFont(mLanguage, mContext, (TextView) view.findViewById(R.id.tvAdaptorStopScheduleChoiceOne));
			} catch (Exception ex) {}
		}
		TextView tvText = (TextView) view.findViewById(R.id.tvAdaptorStopScheduleChoiceOne);
		tvText.setText(mData.get(position));
		if (position == goBackIndex) {
			tvText.setTypeface(null, Typeface.BOLD);
			tvText.setTextColor(Color.WHITE);
			tvText.setBackgroundColor(Color.parseColor("#666666"));
		} else {
			tvText.setTypeface(null, Typeface.NORMAL);
			tvText.setTextColor(Color.BLACK);
			tvText.setBackgroundColor(position == mSelectedIndex ? Color.parseColor("#ffee88") : Color.TRANSPARENT);
		}
		return view;
	}
}
