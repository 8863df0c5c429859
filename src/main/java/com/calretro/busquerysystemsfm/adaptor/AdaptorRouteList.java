package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemsfm.FontFace;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;

import java.util.ArrayList;

// Route list of RouteListActivity: one row per route with the stop found for it and its arrival time
public class AdaptorRouteList extends BaseAdapter {
	Context mContext;
	Activity activity;
	ArrayList<StopInfo> mStopInfoList;
	String mLanguage;

	public AdaptorRouteList(Context context, Activity activity, ArrayList<StopInfo> stopInfoList, String lang) {
		mContext = context;
		this.activity = activity;
		mLanguage = lang;
		setData(stopInfoList);
	}

	public void setData(ArrayList<StopInfo> stopInfoList) {
		mStopInfoList = (stopInfoList == null) ? new ArrayList<StopInfo>() : stopInfoList;
	}

	@Override
	public int getCount() {
		return mStopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStopInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_routelist_item, null);
			try {
				FontFace.setFont(mLanguage, mContext, (TextView) view.findViewById(R.id.tvAdaptorRouteListName));
				FontFace.setFont(mLanguage, mContext, (TextView) view.findViewById(R.id.tvAdaptorRouteListStopName));
			} catch (Exception ex) {}
		}
		StopInfo stopInfo = mStopInfoList.get(position);
		((TextView) view.findViewById(R.id.tvAdaptorRouteListName)).setText(stopInfo.routeName());
		TextView tvDestination = (TextView) view.findViewById(R.id.tvAdaptorRouteListDestination);
		TextView tvArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorRouteListArrivalTime);
		try {
			tvDestination.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo));
			tvArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId));
		} catch (Exception ex) {
			tvDestination.setText("");
			tvArrivalTime.setText("");
		}
		((TextView) view.findViewById(R.id.tvAdaptorRouteListStopName)).setText(stopInfo.name());
		return view;
	}
}
