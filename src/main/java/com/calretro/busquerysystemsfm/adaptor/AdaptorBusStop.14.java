package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	Context mContext;
	Activity activity;

	public static String noOtherRoute = "No other prediction";
	public static String noEnRoute = "No current prediction";

	ProgressDialog barProgressDialog;
	Dialog dialogArrivalTimeList;

	HashMap<String, String> mHasStopSchedule;
	HashMap<String, String> fullStopSchedule;
	String mLanguage;
	public class ViewHolder{
		TextView mStopNameHead;
		TextView mStopName;
		TextView mStopNo;
		TextView mSeqCircle;
		TextView mAdditionalMsg;
		TextView mArrivalTime;
		TextView mPlatform;
		
		TextView mBufferStart;
		TextView mBufferEnd;
		
		LinearLayout mAdaptor;
		LinearLayout mllParentArrivalTime;
		ImageView mArrivalTimeImg;
		ImageView mArrivalTimeImgTriangle;
		ImageView mArrivalTimeImgTriangleSrc;
		ImageView mArrivalTimeImgLine;
		RelativeLayout mllArrivalTime, mArrivalTimeTvLine;
		ImageView mImgLinkedLine;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		RelativeLayout mllLinkedLine;
		ProgressBar mArrivalTimePb;
		TextView mPlateNum;
		ImageButton mRefresh;
		ImageButton mFavorite;
		ImageButton mShowSchedule;
		TextView mRouteStopFareSection;
		TextView mTvNextBusInfo1, mTvNextBusInfo2;
		LinearLayout mLlNextBusInfo;
		
		
		StopInfo item;
		boolean bHasMRTFareInfo;
	}
	String mGoBack = null;
	

	public class ClickStopFunction{
		String tag;
		Integer id;
		String title;
		Integer drawable;
		OnClickListener clickFunc;
		boolean bEnabled = false;
		public ClickStopFunction ( String tag, Integer id, String title, Integer drawable, OnClickListener onClickFunction){
			this.tag = tag;
			this.id = id;
			this.title = title;
			this.drawable = drawable;
			this.clickFunc = onClickFunction;
		}
	}
	
	// loads the stop schedule and shows it in a dialog
	private class GetStopScheduleTask extends AsyncTask<Void, Void, Boolean>{
		String mStopSchedule = "";
		StopInfo mStopInfo;

		public GetStopScheduleTask(ViewHolder holder) {
			this.mStopInfo = holder.item;	
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null,
					null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {					
			try {
				if (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) {
					ArrayList<StopInfo> all = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
					if (all!=null) {
						int startStopId = 10000;
						for (StopInfo stopInfo : all) {
							if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo<startStopId) {
								startStopId = stopInfo.sequenceNo;
							}
							
						}
						int endSeq = mStopInfo.sequenceNo;
						if (mStopInfo.goBack.equals("1")) {
							endSeq = endSeq-(startStopId+1);
						}						
						this.mStopSchedule= BusQueryFacade.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, endSeq, startStopId, Config.pName);
					}
				}
			} catch (Exception e) {				
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean results) {
			try {
				if (null != barProgressDialog && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
			}				
			
			try {				
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				final View vSchedule = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedulehorizontal, null);
				builder.setView(vSchedule);
				TextView tvArrivalTimeList = (TextView) vSchedule.findViewById(R.id.tvAdaptorStopScheduleContent);
				tvArrivalTimeList.setMovementMethod(LinkMovementMethod.getInstance());

				mStopSchedule=mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
				tvArrivalTimeList.setText(Html.fromHtml(mStopSchedule));

				final View vArrivalTimeTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
				LinearLayout llCustomDialogTitle = (LinearLayout) vArrivalTimeTitle.findViewById(R.id.layoutCustomDialogTitle);
				llCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
				TextView tvCustomTitle = (TextView) vArrivalTimeTitle.findViewById(R.id.tvCustomTitle);
				tvCustomTitle.setText(mStopInfo.name());
				builder.setCustomTitle(vArrivalTimeTitle);
				dialogArrivalTimeList=builder.show();
				
				tvCustomTitle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogArrivalTimeList.dismiss();
					}
				});

			} catch (Exception e) {
			}
		}
	}
	
	 private class DownloadNYCBusEstimateTime extends AsyncTask<Void, Void, Boolean> {
		StopInfo mStopInfo;
		ViewHolder mHolder;
		String mRouteIdStopLocationId;
		ArrayList<StopArrivalTime> mStopArrivalTime;
		int mGetScheduleType;
		String mGFTSStopSchedule = "";
		String mStopSchedule = "";

		public DownloadNYCBusEstimateTime(ViewHolder holder, int getScheduleType){
			this.mStopInfo = holder.item;
			
			DownloadEstimateTime downloadEstimateTime = Config.downloadEstimateTime;
			this.mRouteIdStopLocationId = downloadEstimateTime.downloadQueueId(holder.item);
			this.mHolder = holder;
			this.mGetScheduleType = getScheduleType;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
	    protected Boolean doInBackground(Void... args) {
			if (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) {
				try {
					ArrayList<StopInfo> all = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
					if (all!=null) {
						int startStopId = 10000;
						for (StopInfo stopInfo : all) {
							if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo<startStopId) {
								startStopId = stopInfo.sequenceNo;
							}
							
						}
						int endSeq = mStopInfo.sequenceNo;
						if (mStopInfo.goBack.equals("1")) {
							endSeq = endSeq-(startStopId+1);
						}						
						this.mStopSchedule= BusQueryFacade.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, endSeq, startStopId, Config.pName);
					}
				} catch (Exception e) {
					
				}
			}else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId)) {
				
				int endSeq = mStopInfo.sequenceNo;
				mGFTSStopSchedule = BusQueryFacade.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId,  endSeq);
			}
			// london
			else if (mRouteIdStopLocationId.startsWith("lon")) {
				mStopArrivalTime = null;
				if (Config.busArrivalZipFile!=null && Config.busArrivalZipFile.size()>0) {
					DownloadEstimateTime downloadBusArrivalInfo = new DownloadEstimateTime();
					mStopArrivalTime = downloadBusArrivalInfo.downloadLondonStopArrivalTime(mStopInfo.stopId,  Config.busArrivalZipFile.get(0)+"stoparrival");
				}
			}
			// nyc
			else if (mRouteIdStopLocationId.startsWith("nyc")) {
				DataDownloadFacade.downloadEstimateTimeNYCRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("wdc")) {
				DataDownloadFacade.downloadEstimateTimeWDCRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("wdt")) {
				DataDownloadFacade.downloadEstimateTimeWDTRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			// london tube
			else if (mRouteIdStopLocationId.startsWith("lot")) {
				DataDownloadFacade.getLondonTubeData(mRouteIdStopLocationId);
			}
			else if (mRouteIdStopLocationId.startsWith("ctaL")) {
				DataDownloadFacade.downloadEstimateTimeCTALTrainRouteId(mRouteIdStopLocationId);
			}
			else if (mRouteIdStopLocationId.startsWith("syd")) {
				DataDownloadFacade.downloadEstimateTimeSydRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			// chicago bus
			else if (mRouteIdStopLocationId.startsWith("cta")) {
				DataDownloadFacade.downloadEstimateTimeCTARouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("edb")) {
				DataDownloadFacade.downloadEstimateTimeEDBRouteId(mRouteIdStopLocationId);
			}
			else if (mRouteIdStopLocationId.startsWith("oct")) {
				DataDownloadFacade.downloadEstimateTimeOCTRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			// dublin
			else if (mRouteIdStopLocationId.startsWith("dub") || mRouteIdStopLocationId.startsWith("iri")) {
				DataDownloadFacade.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("tou")) {
				DataDownloadFacade.downloadEstimateTimeTOURouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("bar")) {
				DataDownloadFacade.downloadEstimateTimeBarRouteId(mRouteIdStopLocationId);
				int endSeq = mStopInfo.sequenceNo;
				mGFTSStopSchedule="";
			}
			
			//brussels
			else if (mRouteIdStopLocationId.startsWith("bru")) { 
				DataDownloadFacade.downloadEstimateTimeBruRouteId(mRouteIdStopLocationId);
				int endSeq = mStopInfo.sequenceNo;
				mGFTSStopSchedule = BusQueryFacade.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId, endSeq);
			}
			
			else if (mRouteIdStopLocationId.startsWith("ire")) { 
				DataDownloadFacade.downloadEstimateTimeIRERouteId(mRouteIdStopLocationId);
			}
			else if (mRouteIdStopLocationId.startsWith("wil")) { 
				new GetWillingtonBusData().downloadEstimateTime(mRouteIdStopLocationId, null, null);
			}
			
			return true;
		}
		
		@Override 
		protected void onPostExecute(Boolean results) {
			String scheduleSuffix;
			if (mGFTSStopSchedule!=null && !mGFTSStopSchedule.isEmpty()) {
				scheduleSuffix="<br>"+mGFTSStopSchedule;
				fullStopSchedule.put(mStopInfo.stopId, scheduleSuffix);
			}else {
				scheduleSuffix="";
			}
			// show additional message
			if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) ||DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId) || mStopInfo.routeId.startsWith("lon") ) {
				mHolder.mArrivalTimePb.setVisibility(View.GONE);
				mHolder.mPlateNum.setVisibility(View.GONE);
				
				Drawable arrowDown = activity.getResources().getDrawable(R.drawable.collapse);
				mHolder.mArrivalTimeImg.setBackground(arrowDown); 
				mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);

				if (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) {
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					try {
						if (mStopSchedule!=null && !mStopSchedule.isEmpty()) {
							mStopSchedule=mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));

							mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopSchedule));
							mHolder.item.nameEng = "2"+mStopSchedule;
						}else {
							mHolder.item.nameEng = "2";
							mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, "<查詢逾時,請再試一次>", "<Timeout. Please try again!>"));
						}
						
					} catch (Exception e) {
					}					
				} else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)) {
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()) {
						mHolder.mAdditionalMsg.setText(Html.fromHtml(mGFTSStopSchedule));
						mHolder.item.nameEng = "2"+mGFTSStopSchedule;
					} else {
						mHolder.item.nameEng = "2";
						mHolder.mAdditionalMsg.setText(noOtherRoute);
					}
				} else {
					if (mStopArrivalTime!=null && mStopArrivalTime.size()!=0) {
						String arrivalTime = formatStopArrivalTime(mStopArrivalTime, mStopInfo.routeId);
						mHolder.mAdditionalMsg.setText(Html.fromHtml(arrivalTime));
						mHolder.item.nameEng = "2"+arrivalTime;
					}else {
						mHolder.item.nameEng = "2";
						mHolder.mAdditionalMsg.setText(noOtherRoute);
					}
				}
			}
			else {		
				mHolder.mPlateNum.setVisibility(View.GONE);
				mHolder.mArrivalTimePb.setVisibility(View.GONE);
				mHolder.mArrivalTime.setVisibility(View.VISIBLE);
				mHolder.mArrivalTime.setText("▲");
				Drawable arrowDown = activity.getResources().getDrawable(R.drawable.scheduleclose);
				mHolder.mArrivalTimeImg.setBackground(arrowDown); 
				
				if (RouteStopActivity.bUsedLinkedLineArrival(mHolder.item.routeId)) {
						
				}
				else
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				mHolder.mArrivalTime.setVisibility(View.GONE);

				ArrayList<StopInfo> refreshList=new ArrayList<StopInfo>();
				refreshList.add(mStopInfo);
				Util.refreshArrivalTime(refreshList);

				mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
				mHolder.mFavorite.setVisibility(View.VISIBLE);
				
				if (DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)) {
					mHolder.mShowSchedule.setVisibility(View.VISIBLE);
				}
				if (mStopInfo.routeId.startsWith("bru") || mStopInfo.routeId.startsWith("wil") || mStopInfo.routeId.startsWith("ire") || DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId) 
						|| DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId) || mStopInfo.routeId.startsWith("bar") || DataDownloadFacade.isNYCGroupCity(mStopInfo.routeId)) {
					String pre = "";
					if (mStopInfo.routeId.startsWith("bar"))
						pre = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
					else 
						pre = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
					
					if (mStopInfo.platform!=null && !mStopInfo.platform.isEmpty()) {
						// CTA estimate time is -98
						if (mStopInfo.estimateTime==-98 && mStopInfo.platform!=null && (DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)) ) {
							mHolder.mAdditionalMsg.setText(Html.fromHtml(pre+mStopInfo.platform.split("@@")[1]+scheduleSuffix));
						}else {
							if (mStopInfo.routeId.startsWith("wil") || mStopInfo.routeId.startsWith("ire") ) 
								mHolder.mAdditionalMsg.setText(Html.fromHtml(pre+mStopInfo.platform.split("@@")[0]+scheduleSuffix));
							else
								mHolder.mAdditionalMsg.setText(Html.fromHtml(pre+mStopInfo.platform+scheduleSuffix));
						}
					}else {
						mHolder.mAdditionalMsg.setText(Html.fromHtml(pre+noEnRoute+scheduleSuffix));
					}
				}
				else if (mStopInfo.routeId.startsWith("lot") || mStopInfo.routeId.startsWith("ctaL")) {
					if (mStopInfo.platform!=null && !mStopInfo.platform.isEmpty()) {
						mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopInfo.platform));
					}else {
						mHolder.mAdditionalMsg.setText(noEnRoute);
					}					
				}else if (mStopInfo.platform!=null && !mStopInfo.platform.isEmpty()) {
					String[] subName = mStopInfo.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
					if (subName.length>=2) {
						mHolder.mAdditionalMsg.setText(subName[1]+"\n"+mStopInfo.platform);
					}
					else if (subName.length>0) {
						mHolder.mAdditionalMsg.setText(subName[subName.length-1]+"\n"+mStopInfo.platform);
					}
				}
				else {
					String[] subName = mStopInfo.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
					if (subName.length>=2) {
						mHolder.mAdditionalMsg.setText(subName[1]+"\n"+noEnRoute);
					}
					else if (subName.length>0) {
						mHolder.mAdditionalMsg.setText(subName[subName.length-1]+"\n"+noEnRoute);
					}

				}
				mHolder.item.nameEng = "2";
				
				HashSet<String> needRealtime = new HashSet<String>();
				needRealtime.add(mRouteIdStopLocationId);
				Config.downloadEstimateTime.addRouteIdToQueue(needRealtime);
				
				if (mHolder.item.routeId.startsWith("nyc")) {
					showItemArrivalTime(mStopInfo, mHolder, true);
				}
			}
		}
	}
	

}
