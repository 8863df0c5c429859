package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystemsfm.ArrivalTimeColor;
import com.calretro.busquerysystemsfm.LowFloorBus;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	Context mContext;
	Activity activity;
	String mLanguage;
	public ArrayList<String> nearStopLocationId;

	public HashMap<String, HashSet<String>> mBusNearStopInfo;
	int selectedStop;

	public ArrayList<String> mNextBusTime = null;
	int mRecentFontIndex = 0;
	public String mNoCarInfoMsg;
	String mGoBack = null;
	boolean bShowTravelTime;
	boolean bShowEstimatedDepart;
	EstimatedDepart mEstimatedDepart;
	View.OnClickListener clickPlateNum;

	public void setShowTravelime(boolean flag) {
		bShowTravelTime = flag;
	}

	public void setStopTravelTime(HashMap<String, Integer> hashMap) {
		synchronized (objTravelTime) {
			this.mStopTravelTime = hashMap;
		}
	}
	public ArrayList<StopInfo> stopInfoList;
	int minD0Seq; //找去程 sequence 最小值,用來當成 先後順序排序的依據.
	int minD1Seq; //找回程 sequence 最小值,用來當成 先後順序排序的依據.
	ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
	HashMap<String, Integer> mStopIdArrivalTime;

	HashMap<String, ArrayList<String>> mAllSchedule;
	HashMap<String, ArrayList<String>> mAllVehicleInfo;
	HashMap<String, String> mDirHasArrivalTime;
	HashMap<String, String> mHasStopSchedule;
	HashMap<String, String> mHasCarInfo;
	HashMap<String, Integer> mStopTravelTime;
	Object objTravelTime = new Object();

	String mHkSchedule = null;

	String bHasPlateNumFlag;

	public void setData(
			ArrayList<StopInfo> aStopInfoList, 
			ArrayList<String> nearStopLocationId,
			String aGoBack, 
			HashMap<String, HashSet<String>> busNearStopInfo,
			ArrayList<RouteStopActivity.RouteFareBuffer> aRouteFareBuffer,
			String estimatedDepartInfo) {
		this.nearStopLocationId = nearStopLocationId;

		mBusNearStopInfo = null;
		this.mRouteFareBuffer = aRouteFareBuffer;
		
		if (busNearStopInfo != null) {
			this.mBusNearStopInfo = (HashMap<String, HashSet<String>>)
					busNearStopInfo.clone();
		}
		
		stopInfoList = new ArrayList<StopInfo>();
		this.minD1Seq = 99999;
		this.minD0Seq = 99999;

		for (int i = 0; i < aStopInfoList.size(); i++) {
			StopInfo si = aStopInfoList.get(i);
			if (aGoBack.isEmpty() || si.goBack.equals(aGoBack)) {
				stopInfoList.add(si);
			}

			String goBack = si.goBack;
			if (si.goBack.equals("1")) {
				if (si.sequenceNo < minD1Seq) {
					minD1Seq = si.sequenceNo;
				}
			}
			if (si.goBack.equals("0")) {
				if (si.sequenceNo < minD0Seq) {
					minD0Seq = si.sequenceNo;
				}
			}
		}

		//紐約路線的車牌格式為 plate@..., 相鄰站牌上重覆的車牌只保留第一個.
		String pp = "";
			for (StopInfo si : stopInfoList) {
				if (!Pd.isNYCGroupCity(si.routeId) && !si.routeId.startsWith("nyc") || si.plateNum == null) {
					continue;
				}

				String[] p = si.plateNum.split("@");
				if (p.length == 2) {
					if (p[0].equals(pp)) {
						si.plateNum = null;
					} else {
						si.plateNum = p[0];
						pp = p[0];
					}
				}
			}

		mNextBusTime = null;
		
		setEstimatedDepart(estimatedDepartInfo);
	}

	public void setBusNearStopInfo(HashMap<String, HashSet<String>> busNearStopInfo) {
		this.mBusNearStopInfo = busNearStopInfo;
	}

	public void setNextBusTime(ArrayList<String> aNextBusTime) {
		mNextBusTime = (ArrayList<String>) aNextBusTime.clone();
	}
	
	public String getHasPlateNumFlag() {
		return bHasPlateNumFlag;
	}

	public void setNoCarInfoMsg(String aNoCarInfoMsg) {
		mNoCarInfoMsg = aNoCarInfoMsg;
	}

	public int toPixel(Context context, int dp) {
		       return (int) (dp * context.getResources().getDisplayMetrics().density);
	    }

	public void setAllSchedule(HashMap<String, ArrayList<String>> aAllSchedule, 
			HashMap<String, String> aDirHasArrivalTime,
			String hkSchedule,
			HashMap<String, String> aHasStopSchedule,
			HashMap<String, String> aHasCarInfo,
			HashMap<String, Integer> aHasTravelTime,
			HashMap<String, ArrayList<String>> aAllVehicleInfo) {
		synchronized (objTravelTime) {
			mAllSchedule = aAllSchedule;
			mDirHasArrivalTime = aDirHasArrivalTime;
			mHkSchedule = hkSchedule;
			mHasStopSchedule = aHasStopSchedule;
			mHasCarInfo = aHasCarInfo;
			mStopTravelTime = aHasTravelTime;
			mAllVehicleInfo = aAllVehicleInfo;
		}
	}

	public static String[] getNextBusInfo(String aPlateNum) {
		String[] ret = new String[2];
		ret[0] = aPlateNum;
		ret[1] = null;
		try {
			if (aPlateNum == null) {
				return ret;
			}
			if (aPlateNum.contains("<>")) {
				int i = aPlateNum.indexOf("<>");
				if (i > 0) {
					ret[1] = aPlateNum.substring(i + 2);
					ret[0] = aPlateNum.substring(0, i);
					if (ret[0].equals("null")) {
						ret[0] = null;
					}
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setEstimatedDepart(String nearByStopInfo) {
		mEstimatedDepart = new EstimatedDepart(nearByStopInfo);
		if (bShowEstimatedDepart) {
			mEstimatedDepart.setEstimatedDepartTime(
					mLanguage,
					mGoBack, this.stopInfoList, this.mBusNearStopInfo);
		}
	}
		public ArrayList<StopInfo> getStopInfoList() {
			return stopInfoList;
		}

		@Override
		public int getCount() {

			return stopInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return stopInfoList.get(position);
		}

		public boolean isInFareBuffer(StopInfo si) {
			if (mRouteFareBuffer == null) {
				return false;
			}
			for (RouteStopActivity.RouteFareBuffer rfb : mRouteFareBuffer) {
				if (rfb.goBack.equals(si.goBack) && rfb.start <= si.sequenceNo && 
					rfb.end >= si.sequenceNo) {
					return true;
				}
			}
			return false;
		}
		public boolean isInFareBufferStart(StopInfo si) {
			if (mRouteFareBuffer == null) {
				return false;
			}
			for (RouteStopActivity.RouteFareBuffer rfb : mRouteFareBuffer) {
				if (rfb.goBack.equals(si.goBack) && rfb.start == si.sequenceNo) {
					return true;
				}
			}
			return false;
		}
		public boolean isInFareBufferEnd(StopInfo si) {
			if (mRouteFareBuffer == null) {
				return false;
			}
			for (RouteStopActivity.RouteFareBuffer rfb : mRouteFareBuffer) {
				if (rfb.goBack.equals(si.goBack) && rfb.end == si.sequenceNo) {
					return true;
				}
			}
			return false;
		}

		public void setSelected(int index) {
			selectedStop = index;
		}

		public View getViewRouteStopHorizontal(final int index, View mView, ViewGroup arg2) {
			LayoutInflater inflater = activity.getLayoutInflater();
			ViewHolder holder;
			View rowView;
			if (mView == null) {
				rowView = inflater.inflate(R.layout.adaptor_routestophorizontal, null);
				holder = new ViewHolder();

				holder.mAdaptor = (LinearLayout) rowView.findViewById(R.id.LinearLayoutBusStop);
				holder.mStopName = (TextView) rowView
						.findViewById(R.id.tvAdaptorRouteStopHorizontalStopName);
				holder.mArrivalTime = (TextView) rowView
						.findViewById(R.id.tvAdaptorRouteStopHorizontalArrivalTime);
				holder.mPlateNum = (TextView) rowView
						.findViewById(R.id.tvAdaptorRouteStopHorizontalCircle);
				holder.mRouteStopFareSection = (TextView) rowView
						.findViewById(R.id.tvAdaptorRouteStopHorizontalFareSection);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) mView.getTag();
				rowView = mView;
			}

			String[] mRecentFontSize = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);

			StopInfo si = stopInfoList.get(index);
			String plateNum = getNextBusInfo(si.plateNum)[0];
			holder.item = si;

			holder.mRouteStopFareSection.setVisibility(View.GONE);
			holder.mStopName.setText(si.name());
			if (this.bShowTravelTime) {
				String travelTime0 = "-";
				try {
					if (mStopTravelTime != null) {
						Integer travelTime = mStopTravelTime.get(si.stopId);
						if (travelTime != null) {
							travelTime0 = travelTime + Translation.translation(mLanguage, "分", "m");
						}				
					}
					
				} catch (Exception e) {

				}
				holder.mArrivalTime.setText(travelTime0);
			} else {
				if (si.estimateTime == -98 && si.platform != null && 
						(DownloadEstimateTime.isSupportedGFTSCity(si.routeId) ||
						 DownloadEstimateTime.isCTAGroupCity(si.routeId) ||
						 DownloadEstimateTime.isOCTGroupCity(si.routeId)
						)) {
					String [] str = si.platform.split("@@");
					holder.mArrivalTime.setText(str[0].substring(0, 5)); //只顯示 hh:mm 到分鐘
				} else if (si.estimateTime == -98 && si.platform != null) {
					String [] str = si.platform.split("@@");
					holder.mArrivalTime.setText(str[0]);
				} else if (si.routeId.startsWith("ptl")) {
					holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(
							si.estimateTime, DownloadEstimateTime.downloadQueueId(si)
						));
				} else {
					holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTimeCircle(
							si.estimateTime, si.routeId, mRecentFontSize));
				}
			}
			holder.mPlateNum.setOnClickListener(null);
			holder.mPlateNum.setText("");

			Drawable mPlateNumBackground0 = activity.getResources().getDrawable(
					R.drawable.circlebackgroundplatformempty);

			if (index == this.selectedStop) {
				mPlateNumBackground0 = activity.getResources().getDrawable(
						R.drawable.circlebackgroundplatformemptygreen);
			}
			
			if ((si.routeId.startsWith("dlr") || 
				si.routeId.startsWith("htp") ||
				si.routeId.startsWith("rom") ||
				si.routeId.startsWith("tao") ||
				si.routeId.startsWith("tai") ||
				si.routeId.startsWith("hua") ||
				si.routeId.startsWith("yil") ||
				si.routeId.startsWith("nan") ||
				si.routeId.startsWith("chc") ||
				si.routeId.startsWith("cyc") ||
				si.routeId.startsWith("cyi") ||
				si.routeId.startsWith("yun") ||
				si.routeId.startsWith("mia") ||
				si.routeId.startsWith("hsn") ||
				si.routeId.startsWith("hsc") ||
				si.routeId.startsWith("pin") ||
				si.routeId.startsWith("pen") ||
				si.routeId.startsWith("tch") ||
				si.routeId.startsWith("ksn") ||
				si.routeId.startsWith("tan") ||
				si.routeId.startsWith("kin") ||
				si.routeId.startsWith("int") ||
				si.routeId.startsWith("ntp") ||
				si.routeId.startsWith("kee") ||
				si.routeId.startsWith("lon") ||
				Pd.isLOSGroupCity(si.routeId) ||
				(si.routeId.startsWith("tpe") && 
					(DownloadEstimateTime.downloadSourceTypeTpe == 1 || 
					 DownloadEstimateTime.downloadSourceTypeTpe == 11)
				) ||
				(si.routeId.startsWith("ntp") &&
					(DownloadEstimateTime.downloadSourceTypeNtp == 1 ||
					 DownloadEstimateTime.downloadSourceTypeNtp == 11)
				) ||
				(si.routeId.startsWith("ntp") && 
					DownloadEstimateTime.downloadSourceTypeNtp == 13) ||
				(si.routeId.startsWith("tpe") && 
					DownloadEstimateTime.downloadSourceTypeTpe == 13) ||
				(si.routeId.startsWith("ntp") &&
						DownloadEstimateTime.downloadSourceTypeNtp == 5) ||
				(si.routeId.startsWith("tpe") && 
						DownloadEstimateTime.downloadSourceTypeTpe == 5) ||
				si.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 15 ||
				si.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 15
							)
					&& plateNum != null && plateNum.isEmpty() == false) {

				if (plateNum.startsWith("@@")) {
					plateNum = plateNum.replace("@@", "");
				}

				LowFloorBus.isLowFloorBus(plateNum);
				
				holder.mPlateNum.setText(plateNum);
				mPlateNumBackground0 = activity.getResources().getDrawable(
						R.drawable.car56right3);
				holder.mPlateNum.setOnClickListener(clickPlateNum);
				holder.mPlateNum.setTag(si);
			}
			if (
				mBusNearStopInfo != null &&
				si.routeId.startsWith("lon") == false &&
				Pd.isLOSGroupCity(si.routeId) == false &&
				si.routeId.startsWith("sin") == false &&
				si.routeId.startsWith("lot") == false
			) {
				HashSet<String> stopList = null;
				if (si.routeId.startsWith("nyc")) {
					stopList = mBusNearStopInfo.get(si.stopLocationId);
				} else {
					stopList = mBusNearStopInfo.get(si.stopId);
				}
				if (stopList != null) {
					StringBuilder sb = new StringBuilder();
					for (String plate : stopList) {
						if (sb.toString().isEmpty() == false) {
							sb.append("\n");
						}
						if (plate.startsWith("@@")) {
							plate = plate.replace("@@", "");
						}

						LowFloorBus.isLowFloorBus(plate);
						
						sb.append(plate);
					}
					
					holder.mPlateNum.setText(sb.toString());
					mPlateNumBackground0 = activity.getResources().getDrawable(
							R.drawable.car56right3);
					holder.mPlateNum.setOnClickListener(clickPlateNum);
					holder.mPlateNum.setTag(si);
				}
			}
			
			
			if (this.isInFareBuffer(si)) {
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));
				if (isInFareBufferEnd(si)) {
					holder.mRouteStopFareSection.setVisibility(View.VISIBLE);
					holder.mRouteStopFareSection.setText(Translation.translation(mLanguage, "分段區間", "FareSec."));
				}
			} else {
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
			}

			holder.mPlateNum.setBackground(mPlateNumBackground0);
			
			if (bShowTravelTime) {
				holder.mArrivalTime.setTextColor(Color.parseColor("#000000"));
			} else {
				int nowDistance = si.estimateTime;
				int nowColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(nowDistance);
				holder.mArrivalTime.setTextColor(nowColor);				
			}
			
			if (mLanguage.toLowerCase().contains("en")) {
				holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			} else {
				holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			}
			holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));

			try {
				if (DownloadEstimateTime.isOCTGroupCity(si.routeId)) {
					holder.mArrivalTime.setText("");
				}
				
				if (mStopIdArrivalTime != null) {
					Integer arrivalTime = mStopIdArrivalTime.get(si.stopId);
					if (arrivalTime != null) {
						int sec = arrivalTime / 60;
						holder.mArrivalTime.setText(sec + Translation.translation(mLanguage, "分", "min"));
					}
				}
			} catch (Exception e) {
				
			}			
			return rowView;
		}

	}
