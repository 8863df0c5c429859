package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

	Context mContext;
	Activity activity;
	String mLanguage;
	View.OnClickListener clickFareInfoGetOn;
	View.OnClickListener clickFareInfoGetOff;
	RadioGroup.OnCheckedChangeListener clickChangeFareInfoDirection;
	AdaptorFareInfoList fareInfoAdapter;

	
	// key: direction (go/back), value: schedule type
	HashMap<String, String> mDirHasArrivalTime;
	ArrayList<String> mFareInfoSrcList;
	View.OnClickListener clickFareInfoStopName;
	View.OnClickListener clickFareInfoDstRoute;
	
	String mFareInfoDialogRouteId;
	String mFareInfoDialogStopName;
	String mFareInfoGoBack;
	String mFareInfoFromStopId;
	String mFareInfoToStopId;
	
	public View customTitleStopArrivalTime;
	
	AlertDialog.Builder builderSingleStopArrivalTime;
	Dialog dialogStopArrivalTime;
	public View dialogViewStopArrivalTime;
	
	View.OnClickListener clickBack;
    
	AdapterView.OnItemClickListener lvclickChangeFareInfoSrc;
	
	public void showMRTFareInfoDetail(String routeId, String stopName,
			HashMap<String, ArrayList<String>> resultData, int scrollToIndex) {
		float layoutWidth = 1.0f;
		float layoutHeight = 0.95f;
		try {
			ArrayList<String> subTitle = resultData.get("header");
			if (builderSingleStopArrivalTime == null) {
				LayoutInflater factory = activity.getLayoutInflater();
				if (subTitle != null && subTitle.size() == 4) {
					dialogViewStopArrivalTime = factory.inflate(R.layout.adaptor_fareinfof1f2f3f4, null);
				} else {
					dialogViewStopArrivalTime = factory.inflate(R.layout.adaptor_fareinfo, null);
				}
				if (!Config.bFullScreenDialog) {
	            	builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
	            	layoutWidth = 0.99f;
	            	layoutHeight = 0.90f;
            	} else {
	            	builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
	            	Rect rectgle = new Rect();
	            	activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
	            	dialogViewStopArrivalTime.setMinimumWidth((int)(rectgle.width()*1f));
	            	dialogViewStopArrivalTime.setMinimumHeight((int)(rectgle.height()*1f));
	            }
				builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);
				
				if (Config.isGetOnOffFareCity(routeId)) {
					customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_fareinfoonoff, null);
				} else {
					customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_mrtfareinfo, null);
				}
			}
			Button btnBack = (Button)dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorFareInfoBack);
			btnBack.setText(Translation.translation(mLanguage, "返回", "Back"));
			btnBack.setOnClickListener(clickBack);
			
			ListView lvFareInfo = (ListView)dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorFareInfo);
			if (fareInfoAdapter == null || Config.isGetOnOffFareCity(routeId)) {
				fareInfoAdapter = new AdaptorFareInfoList(activity, mContext, routeId, resultData, mLanguage);
				lvFareInfo.setAdapter(fareInfoAdapter);
			} else {
				fareInfoAdapter.setData(routeId, resultData);
				fareInfoAdapter.notifyDataSetChanged();
			}
			lvFareInfo.setOnItemClickListener(lvclickChangeFareInfoSrc);
			
			TextView tvHint = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoHint);
			tvHint.setHint("");
			
			if (Config.isGetOnOffFareCity(routeId)) {
				tvHint.setVisibility(View.GONE);
			} else {
				String hintMsg = Translation.translation(mLanguage, "點選入口站名或終點路線可查詢其它捷運票價資訊", "Click Departure or Destination to show other fare information.");
				if (routeId.startsWith("hk")) {
					hintMsg = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
				} else if (Config.isIntercityFareCity(routeId)) {
					hintMsg = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
				}
				tvHint.setText(hintMsg);
				((HorizontalScrollView)dialogViewStopArrivalTime.findViewById(R.id.svAdaptorFareInfoHint)).setVisibility(View.VISIBLE);
				showAnimation(tvHint);
			}
			
			TextView tvTravelTime = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoTravelTime);
			if (routeId.startsWith("hk")) {
				tvTravelTime.setText(Translation.translation(mLanguage, "站序", "Seq"));
			} else {
				tvTravelTime.setText(Translation.translation(mLanguage, "費時", "Travel\nTime"));
			}

			LinearLayout llTravelTime = (LinearLayout)dialogViewStopArrivalTime.findViewById(R.id.llAdaptorFareInfoTravelTime);
			if ((subTitle != null && subTitle.size() > 0) || (
					!routeId.startsWith("hk") && fareInfoAdapter != null && fareInfoAdapter.hasTravelTime() == false)) {
				llTravelTime.setVisibility(View.GONE);
			}
			
			TextView tvName = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoName);
			tvName.setText(Translation.translation(mLanguage, "終點站名", "Destinaton"));
			
			if (Config.isIntercityFareCity(routeId)) {
				tvName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
				
				if (subTitle != null && subTitle.size() == 4) {
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(subTitle.get(0));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(subTitle.get(1));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(subTitle.get(2));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF4)).setText(subTitle.get(3));
				} else if (subTitle != null && subTitle.size() == 3) {
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(subTitle.get(0));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(subTitle.get(1));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(subTitle.get(2));
				} else if (subTitle != null && subTitle.size() == 2) {
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(subTitle.get(0));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setVisibility(View.INVISIBLE);
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(subTitle.get(1));
				} else {
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "票種", "Type"));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setVisibility(View.INVISIBLE);
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "票價", "Price"));
				}
			} else if (routeId.startsWith("hk")) {
				tvName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "票價", "Fare"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setVisibility(View.GONE);
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setVisibility(View.GONE);
			} else if (routeId.substring(0, 3).equals("tam") || 
					routeId.substring(0, 3).equals("tcr")|| 
					routeId.substring(0, 3).equals("klr") ||
					routeId.substring(0, 3).equals("kmr")) {
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "票種", "Type"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(Translation.translation(mLanguage, "類別", "Class"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "票價", "Price"));
			} else if (routeId.substring(0, 3).equals("smr")) {
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "成人票", "Adult"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(Translation.translation(mLanguage, "長者票", "Elder"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "學生票", "Student"));
			} else if (routeId.substring(0, 3).equals("tmr")) {
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "全票", "Full"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(Translation.translation(mLanguage, "兒童票", "Children"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "敬老票", "Elder"));
			} else {
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "單程票", "Single"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(Translation.translation(mLanguage, "悠遊/IC卡", "IC Card"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "優惠票", "Discount"));
			}
			
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			try {
				TextView tvTitle = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogTitle);
				tvTitle.setText(Translation.translation(mLanguage, "捷運票價表", "MRT Fares"));
				if (Config.isIntercityFareCity(routeId)) {
					tvTitle.setText(Translation.translation(mLanguage, routeInfo.name + " 票價表",
							routeInfo.name + " Bus Fares"));
				} else if (routeId.startsWith("hk")) {
					tvTitle.setText(Translation.translation(mLanguage, "巴士票價表", "Bus Fares"));
				}
			} catch (Exception ex) {
				
			}
			mFareInfoDialogRouteId = routeId;
			if (Config.isGetOnOffFareCity(routeId)) {
				try {
					Button btnFareInfoGetOn = (Button)customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOn);
					btnFareInfoGetOn.setOnClickListener(clickFareInfoGetOn);
					Button btnFareInfoGetOff = (Button)customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOff);
					btnFareInfoGetOff.setOnClickListener(clickFareInfoGetOff);
					
					RadioGroup rgGoBack = (RadioGroup)customTitleStopArrivalTime.findViewById(R.id.rgFareInfoRoute);
					RadioButton rbGo = (RadioButton)customTitleStopArrivalTime.findViewById(R.id.rbFareInfoGo);
					RadioButton rbBack = (RadioButton)customTitleStopArrivalTime.findViewById(R.id.rbFareInfoBack);
					if (ShowDetailInfo.getDirectionStops(routeId, "0") > 0)
						rbGo.setText(Translation.translation(mLanguage, "往", "To ") + routeInfo.destination);
					else
						rbGo.setVisibility(View.GONE);
					if (ShowDetailInfo.getDirectionStops(routeId, "1") > 0)
						rbBack.setText(Translation.translation(mLanguage, "往", "To ") + routeInfo.departure);
					else
						rbBack.setVisibility(View.GONE);
					
					if (mFareInfoGoBack.equals("0"))
						rbGo.setChecked(true);
					else 
						rbBack.setChecked(true);
					rgGoBack.setVisibility(View.VISIBLE);
					rgGoBack.setOnCheckedChangeListener(clickChangeFareInfoDirection);
					
					btnFareInfoGetOn.setText(ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId).name());
					btnFareInfoGetOff.setText(ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId).name());
				} catch (Exception e) {
					
				}
			} else {
				TextView tvDeparture = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDeparture);
				tvDeparture.setText(Translation.translation(mLanguage, "起始站名", "Departure"));
				if (Config.isIntercityFareCity(routeId)) {
					tvDeparture.setText(Translation.translation(mLanguage,  "選擇票價起始站名", "Fare Start"));
				} else if (routeId.startsWith("hk")) {
					tvDeparture.setText(Translation.translation(mLanguage,  "選擇上車車站", "GetOn"));
				}
				TextView tvDstRoute = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDstRoute);
				tvDstRoute.setText(Translation.translation(mLanguage, "終點路線", "To Route"));
				
				Button btnDeparture = (Button)customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDeparture);
				ArrayList<String> srcList = resultData.get("srclist");
				if (srcList != null && srcList.size() > 0) {
					mFareInfoSrcList = srcList;
				}
				if (stopName.isEmpty() && mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
					stopName = findStopNameByStopNameSrc(routeId, mFareInfoSrcList.get(0));
					if (stopName == null)
						stopName = mFareInfoSrcList.get(0);
				}
				mFareInfoDialogStopName = stopName;
				
				mFareInfoDialogRouteId = routeId;
				// show only the part of the stop name after its prefix
				if (!Config.isIntercityFareCity(routeId) && !routeId.startsWith("smr")) {
					if (!routeId.startsWith("hk")) {
						String[] s = stopName.split(" ");
						if (s.length == 2)
							stopName = s[1];
					} else {
						String[] s = stopName.split(" : ");
						if (s.length == 2)
							stopName = s[1];
					}
				}
				btnDeparture.setText(stopName);
				btnDeparture.setOnClickListener(clickFareInfoStopName);
				
				Button btnDstRoute = (Button)customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDstRoute);

				if (routeId.startsWith("hk") || Config.isIntercityFareCity(routeId)) {
					((LinearLayout)customTitleStopArrivalTime.findViewById(R.id.llFareInfoDialogDstRoute)).setVisibility(View.GONE);
				}
				
				String[] ss = routeInfo.nameSrc.split(" ");
				String buttonDstRoute = routeInfo.nameSrc;
				if (ss.length == 2) {
					buttonDstRoute = ss[1];
				}
				if (routeId.startsWith("smr")) {
					buttonDstRoute = routeInfo.nameSrc;
				}
				btnDstRoute.setText(buttonDstRoute);
				btnDstRoute.setOnClickListener(clickFareInfoDstRoute);
			}
	        builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);
	        showADS(dialogViewStopArrivalTime);
	        if (dialogStopArrivalTime == null) {
	        	dialogStopArrivalTime = builderSingleStopArrivalTime.show();
	        }
		} catch (Exception e) {
            e.printStackTrace();
            return;
        }
	
		try {
			int width=(int) (mContext.getResources().getDisplayMetrics().widthPixels*layoutWidth); 
			int height=(int)(mContext.getResources().getDisplayMetrics().heightPixels*layoutHeight); 
			dialogStopArrivalTime.getWindow().setLayout(width, height); 
		} catch (Exception ex) {
			
		}
		
	}
	
	public void viewSchedule(StopInfo info, int selectItem) {// 觀看時間。
		try {
			if (mDirHasArrivalTime == null)
				return;
			String stopGoBack = info.goBack;
			String schedule;
			if (!mDirHasArrivalTime.containsKey(stopGoBack))
				stopGoBack = (stopGoBack.equals("0") ? "1" : "0");
			if (mDirHasArrivalTime.containsKey(stopGoBack)) {
				schedule = mDirHasArrivalTime.get(stopGoBack);
			} else {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表及行車時間相關資訊", "Can't find schedule or travel time info."),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (schedule.equals("5")) {
				showHongkongBusSchedule();
			} else if (schedule.equals("4")) {
				showMRTFareInfo(info, schedule);
			} else {
				showAllSchedule(info, stopGoBack, selectItem);
			}
		} catch (Exception ex) {
			
		}
	}
	
	public void showADS(View dialogView) {
		try {
			if (mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
				AdView mAdView = (AdView)dialogView.findViewById(R.id.adView);
				mAdView.loadAd(Config.getAdquest());
			} else {
				((AdView)dialogView.findViewById(R.id.adView)).setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
