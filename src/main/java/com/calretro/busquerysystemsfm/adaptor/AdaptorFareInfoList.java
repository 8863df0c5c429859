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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// Fare table of the fare dialog: one row per destination stop of the route, from the fare map of
// BusQueryFacade.getMRTFare (stopId -> "f1_f2_f3_travel" strings, "@" for no travel time; keys "header", "srclist")
public class AdaptorFareInfoList extends BaseAdapter {
	static final int[] fareViewId = { R.id.tvAdaptorFareInfoListF1, R.id.tvAdaptorFareInfoListF2,
			R.id.tvAdaptorFareInfoListF3, R.id.tvAdaptorFareInfoListF4 };

	Activity activity;
	Context mContext;
	String mRouteId;
	String mLanguage;
	ArrayList<MRTFareInfo> mFareInfoList = new ArrayList<MRTFareInfo>();
	ArrayList<String> mHeader = null;

	public static class MRTFareInfo {
		public String stopId;
		public String stop;
		public String sequence;
		public String[] fare;
		public String travelTime;
	}

	public AdaptorFareInfoList(Activity activity, Context context, String routeId, HashMap<String, ArrayList<String>> fares, String lang) {
		this.activity = activity;
		mContext = context;
		mLanguage = lang;
		setData(routeId, fares);
	}

	public void setData(String routeId, HashMap<String, ArrayList<String>> fares) {
		mRouteId = routeId;
		ArrayList<MRTFareInfo> list = new ArrayList<MRTFareInfo>();
		mHeader = null;
		if (fares != null) {
			mHeader = fares.get("header");
			for (String stopId : fares.keySet()) {
				if (stopId.equals("header") || stopId.equals("srclist"))
					continue;
				StopInfo stopInfo = null;
				try {
					stopInfo = ShowDetailInfo.getStopInfoByStopId(routeId, stopId);
				} catch (Exception ex) {}
				for (String fareStr : fares.get(stopId)) {
					String[] terms = fareStr.split("_", -1);
					MRTFareInfo info = new MRTFareInfo();
					info.stopId = stopId;
					info.stop = (stopInfo != null && !stopInfo.name().isEmpty()) ? stopInfo.name() : stopId;
					info.sequence = (stopInfo != null) ? "" + stopInfo.sequenceNo : "";
					info.fare = new String[Math.max(0, terms.length - 1)];
					System.arraycopy(terms, 0, info.fare, 0, info.fare.length);
					info.travelTime = terms[terms.length - 1].equals("@") ? "" : terms[terms.length - 1];
					list.add(info);
				}
			}
		}
		Collections.sort(list, new Comparator<MRTFareInfo>() {
			@Override
			public int compare(MRTFareInfo a, MRTFareInfo b) {
				int sa = toInt(a.sequence);
				int sb = toInt(b.sequence);
				if (sa != sb)
					return sa - sb;
				return a.stop.compareTo(b.stop);
			}
		});
		mFareInfoList = list;
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception ex) {
			return Integer.MAX_VALUE;
		}
	}

	static String firstFare(MRTFareInfo info) {
		for (String fare : info.fare) {
			if (!fare.isEmpty())
				return fare;
		}
		return "";
	}

	public boolean hasTravelTime() {
		for (MRTFareInfo info : mFareInfoList) {
			if (!info.travelTime.isEmpty())
				return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		return mFareInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFareInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_fareinfolist_item, null);
			try {
				FontFace.setFont(mLanguage, mContext, (TextView) view.findViewById(R.id.tvAdaptorFareInfoListName));
			} catch (Exception ex) {}
		}
		MRTFareInfo info = mFareInfoList.get(position);
		boolean bHK = mRouteId != null && mRouteId.startsWith("hk");
		((TextView) view.findViewById(R.id.tvAdaptorFareInfoListName)).setText(info.stop);
		for (int k = 0; k < fareViewId.length; k++) {
			TextView tvFare = (TextView) view.findViewById(fareViewId[k]);
			if (k == 3 && (mHeader == null || mHeader.size() != 4)) {
				tvFare.setVisibility(View.GONE);
			} else if (bHK) {
				// the Hong Kong table has one fare column (F3): the first fare given
				tvFare.setVisibility(k == 2 ? View.VISIBLE : View.GONE);
				tvFare.setText(k == 2 ? firstFare(info) : "");
			} else if (k < info.fare.length) {
				tvFare.setVisibility(View.VISIBLE);
				tvFare.setText(info.fare[k]);
			} else {
				tvFare.setVisibility(View.INVISIBLE);
			}
		}
		TextView tvTravelTime = (TextView) view.findViewById(R.id.tvAdaptorFareInfoListTravelTime);
		if (bHK) {
			tvTravelTime.setVisibility(View.VISIBLE);
			tvTravelTime.setText(info.sequence);
		} else if ((mHeader != null && mHeader.size() > 0) || !hasTravelTime()) {
			tvTravelTime.setVisibility(View.GONE);
		} else {
			tvTravelTime.setVisibility(View.VISIBLE);
			tvTravelTime.setText(info.travelTime);
		}
		return view;
	}
}
