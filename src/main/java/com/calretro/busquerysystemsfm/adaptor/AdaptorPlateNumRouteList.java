package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystemsfm.R;

import java.util.ArrayList;

// The routes a vehicle served (BasicMapDemoActivity); an item is the route id
public class AdaptorPlateNumRouteList extends BaseAdapter {
	Context mContext;
	Activity activity;
	ArrayList<String> mRouteIdList;

	public AdaptorPlateNumRouteList(Context context, Activity activity, ArrayList<String> routeIdList) {
		mContext = context;
		this.activity = activity;
		mRouteIdList = (routeIdList == null) ? new ArrayList<String>() : routeIdList;
	}

	@Override
	public int getCount() {
		return mRouteIdList.size();
	}

	@Override
	public Object getItem(int position) {
		return mRouteIdList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_platenumroutelist_item, null);
		String routeId = mRouteIdList.get(position);
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		TextView tvName = (TextView) view.findViewById(R.id.tvAdaptorPlateNumRouteName);
		TextView tvDestination = (TextView) view.findViewById(R.id.tvAdaptorPlateNumRouteDestination);
		if (routeInfo == null) {
			tvName.setText(routeId);
			tvDestination.setText("");
		} else {
			tvName.setText(routeInfo.name);
			tvDestination.setText(routeInfo.departure + " - " + routeInfo.destination);
		}
		return view;
	}
}
