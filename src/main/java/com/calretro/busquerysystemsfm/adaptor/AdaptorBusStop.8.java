package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback
{
	Activity activity;
	Context mContext;
	// Stop schedule dialog
	AlertDialog.Builder builderSingleStopArrivalTime;
	Dialog dialogStopArrivalTime;
	AdaptorStopScheduleList stopArrivalTimeAdapter;
	public View dialogViewStopArrivalTime, customTitleStopArrivalTime;
	String stopScheduleDate;
	String mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection, mStopScheduleDialogRouteId;
	HashMap<String, ArrayList<String>> mAllSchedule;
	HashMap<String, String> mDirHasArrivalTime;
	HashMap<String, String> mHasCarInfo;
	String mUsedGoBack;
	ArrayList<String> mScheduleMsg;

	// Arrival Time list dialog
	Dialog dialogArrivalTimeList;
	EditText edCustomArrivalTime;

	String mLanguage;

	View.OnClickListener clickPickDate, clickBack, clickArrivalTime, clickDirectionGo, clickDirectionBack, clickShowPlateNum;


	public void showStopArrivalTime(String routeId, String direction, String arrivalTime, HashMap<String, String> allSchedule, ArrayList<String> scheduleMsg, int bShowArrivalList) {
		float fHeight = 0.95f;
		float fWidth = 1f;
		TextView tvStopScheduleDialogTitle;
		try {

			String dirTime=null, okText="";
			if (builderSingleStopArrivalTime == null) {
				LayoutInflater adbInflater = activity.getLayoutInflater();
				dialogViewStopArrivalTime = adbInflater.inflate(R.layout.adaptor_stopschedule, null);
				if (!Config.bFullScreenDialog) {
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
					fWidth = 0.99f;
					fHeight = 0.9f;
				}
				else {
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
					Rect rectgle= new Rect();
					Window window= activity.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

					View rootView = dialogViewStopArrivalTime;
					rootView.setMinimumWidth((int)(rectgle.width()*1f));
					rootView.setMinimumHeight((int)(rectgle.height()*1f));
				}
				builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);

				LayoutInflater inflater = activity.getLayoutInflater();
				customTitleStopArrivalTime = inflater.inflate(R.layout.custom_dialog_title_stopschedule, null);
			}

			Button btnDialogDate = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogDate);
			btnDialogDate.setText(stopScheduleDate);

			TextView tvDialogNoSchedule = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleNoSchedule);
			tvDialogNoSchedule.setText(Translation.translation(mLanguage, "(發車頻率)", "(Frequency)"));

			// obtain the schedule mode of the route direction, if any
			if (mDirHasArrivalTime != null)
				dirTime = mDirHasArrivalTime.get(direction);
			// a mode starting with "3" carries an arrival time text after its code
			String strArrivalTime = null;
			if (dirTime != null&&dirTime.startsWith("3")) {
				strArrivalTime = dirTime.substring(1);

				if (dirTime.length()>2){
					int minute = 0;
					try {
						minute = Integer.parseInt(dirTime.substring(0, 2));
					}catch (Exception e) {
						minute =0;
					}
					if  (minute>=30&&minute<=39){
						strArrivalTime = dirTime.substring(2);
					}
				}
				btnDialogDate.setVisibility(View.GONE);
				tvDialogNoSchedule.setVisibility(View.GONE);
			}
			else {
				if (dirTime!=null&&dirTime.equals("2")) {
					btnDialogDate.setVisibility(View.GONE);
					tvDialogNoSchedule.setVisibility(View.VISIBLE);
				}
				else {
					btnDialogDate.setVisibility(View.VISIBLE);
					tvDialogNoSchedule.setVisibility(View.GONE);
					btnDialogDate.setOnClickListener(clickPickDate);
				}
			}

			Button btnBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorStopScheduleBack);
			btnBack.setText(Translation.translation(mLanguage, "返回", "Back"));
			btnBack.setOnClickListener(clickBack);
			ListView lvStopSchedule = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorStopSchedule);
			boolean bUsedGoBack = (mAllSchedule.containsKey("1"));

			if (stopArrivalTimeAdapter == null) {
				stopArrivalTimeAdapter = new AdaptorStopScheduleList(activity, mContext, routeId, direction, bUsedGoBack, allSchedule, scheduleMsg, mLanguage, dirTime);
				lvStopSchedule.setAdapter(stopArrivalTimeAdapter);
				lvStopSchedule.setDivider(null);    //hide devider in the listview
				lvStopSchedule.setDividerHeight(0);
			}
			else {
				stopArrivalTimeAdapter.setData(routeId, direction, bUsedGoBack, allSchedule, scheduleMsg, dirTime);
				stopArrivalTimeAdapter.notifyDataSetChanged();
			}
			try {
				lvStopSchedule.setSelection(0);
			}catch (Exception e) {}

			// compute hint
			TextView tvStopScheduleOKHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);
			tvStopScheduleOKHint.setHint("");
			if (dirTime!=null && dirTime.equals("1") && !DownloadEstimateTime.isSupportedGFTSScheduleCity(routeId)) {
				okText = Translation.translation(mLanguage, "點站名可看該站所有預計到站時間，", "Click on stop name to view all planned schedule. ");
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點站名可看所有預計到站時間", "Click on stop name for all schedule"), Toast.LENGTH_SHORT).show();
			}
			okText += Translation.translation(mLanguage, "點行車時間可看以該站開始的行車時間，點選發車時間可查詢其它發車時間行程，注意:各站預計班表是根據過去歷史資料統計平均得到，與實際到站時間會有5-15分鐘的誤差",
					"Click travel time button to set departure and re-estimate travel time. Click departure time for showing other trip");

			if (mScheduleMsg!=null && mScheduleMsg.size()==2 && mScheduleMsg.get(0).isEmpty()==false) {
				String s2 = Translation.translation(mLanguage, mScheduleMsg.get(0), mScheduleMsg.get(1));
				if (s2.startsWith("<attach>"))
					okText = okText + "," + s2.substring(8);
				else
					okText = s2;
			}

			tvStopScheduleOKHint.setText(okText);
			HorizontalScrollView hsvStopScheduleOKHint = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorStopScheduleHint);
			hsvStopScheduleOKHint.setVisibility(View.VISIBLE);
			showAnimation(tvStopScheduleOKHint);

			TextView tvStopScheduleStopName = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleName);
			tvStopScheduleStopName.setText(Translation.translation(mLanguage, "站名", "Stop Name"));

			LinearLayout llArrivalTime = (LinearLayout) dialogViewStopArrivalTime.findViewById(R.id.llAdaptorStopScheduleArrivalTime);
			TextView tvStopScheduleArrivalTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleArrivalTime);

			if (dirTime!=null && dirTime.startsWith("3"))
				llArrivalTime.setVisibility(View.GONE);
			else if (dirTime!=null && dirTime.equals("2"))
				tvStopScheduleArrivalTime.setText(Translation.translation(mLanguage, "估計抵達", "Arrival"));
			else
				tvStopScheduleArrivalTime.setText(Translation.translation(mLanguage, "到站時間", "Arrival"));

			TextView tvStopScheduleTravelTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleTraveltime);
			if (dirTime!=null && dirTime.startsWith("3"))
				tvStopScheduleTravelTime.setText(Translation.translation(mLanguage, "行車時間", "Travel Time"));
			else
				tvStopScheduleTravelTime.setText(Translation.translation(mLanguage, "行車時間", "Travel"));

			tvStopScheduleOKHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);

			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

			tvStopScheduleDialogTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogTitle);
			tvStopScheduleDialogTitle.setText(routeInfo.name);

			TextView tvStopScheduleDialogArrivalTime = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogArrivalTime);
			Button btnStopScheduleDialogArrivalTime = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogArrivalTime);
			if (dirTime!=null && strArrivalTime!=null && !strArrivalTime.isEmpty()) {
				tvStopScheduleDialogArrivalTime.setText(strArrivalTime);
			}
			else {
				if (dirTime!=null && dirTime.equals("2")) {
					btnStopScheduleDialogArrivalTime.setText(Translation.translation(mLanguage, "大約發車時間", "Estimated Schedule"));
				}
				else
					btnStopScheduleDialogArrivalTime.setText(Translation.translation(mLanguage, "預定發車時刻", "Time Schedule"));
			}

			mStopScheduleDialogArrivalTime = arrivalTime;
			mStopScheduleDialogDirection = direction;
			mStopScheduleDialogRouteId = routeId;

			// show the given arrival time when it holds a clock time, else "-"
			if (arrivalTime == null || !arrivalTime.contains(":"))
				tvStopScheduleDialogArrivalTime.setText("-");
			else
				tvStopScheduleDialogArrivalTime.setText(arrivalTime);

			if (dirTime!=null && dirTime.startsWith("3"))
				btnStopScheduleDialogArrivalTime.setVisibility(View.GONE);
			else
				btnStopScheduleDialogArrivalTime.setOnClickListener(clickArrivalTime);

			Button tvStopScheduleDialogGo = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogGo);
			Button tvStopScheduleDialogBack = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogBack);

			if (routeInfo != null) {
				tvStopScheduleDialogGo.setText("→" + routeInfo.destination);
				tvStopScheduleDialogBack.setText("→" + routeInfo.departure);
			}
			tvStopScheduleDialogGo.setOnClickListener(clickDirectionGo);
			tvStopScheduleDialogBack.setOnClickListener(clickDirectionBack);

			// hide the direction buttons when the other direction has no schedule
			if (mAllSchedule!=null&&((mUsedGoBack.equals("1")&&!mAllSchedule.containsKey("0"))||(mUsedGoBack.equals("0")&&!mAllSchedule.containsKey("1")))) {
				tvStopScheduleDialogGo.setVisibility(View.GONE);
				tvStopScheduleDialogBack.setVisibility(View.GONE);
			}

			Button btnStopScheduleCarInfo = (Button) customTitleStopArrivalTime.findViewById(R.id.btnAdapterStopScheduleCarInfo);
			btnStopScheduleCarInfo.setText(Translation.translation(mLanguage, "昨天實際行車記錄", "Driving Log"));
			btnStopScheduleCarInfo.setVisibility(View.GONE);
			if (mHasCarInfo!=null&&mHasCarInfo.get(mStopScheduleDialogDirection)!=null&&mHasCarInfo.get(mStopScheduleDialogDirection).equals("1")) {
				btnStopScheduleCarInfo.setOnClickListener(clickShowPlateNum);
				btnStopScheduleCarInfo.setVisibility(View.VISIBLE);
			}

			if (direction.equals("0")) {
				tvStopScheduleDialogGo.setTextColor(Color.parseColor("#FFFF00"));
				tvStopScheduleDialogBack.setTextColor(Color.parseColor("#FFFFFF"));
			}

			if (direction.equals("1")) {
				tvStopScheduleDialogGo.setTextColor(Color.parseColor("#FFFFFF"));
				tvStopScheduleDialogBack.setTextColor(Color.parseColor("#FFFF00"));
			}

			boolean bEn = mLanguage.toLowerCase().contains("en");
			if (bEn || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
				tvStopScheduleDialogGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
				tvStopScheduleDialogBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			}
			else {
				tvStopScheduleDialogGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
				tvStopScheduleDialogBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			}

			builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);

			showADS(dialogViewStopArrivalTime);
			if (dialogStopArrivalTime == null)
				dialogStopArrivalTime = builderSingleStopArrivalTime.show();
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			int windowWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * fWidth);
			int windowHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * fHeight);
			dialogStopArrivalTime.getWindow().setLayout(windowWidth, windowHeight);
			tvStopScheduleDialogTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogStopArrivalTime.dismiss();
				}
			});
			if (bShowArrivalList==1)
				prepareToShowArrivalTimeList();
		}

		catch (Exception e) { }

	}

	public void showListView(String title, ArrayList<String> arrivalTimeList, AdapterView.OnItemClickListener onItemClickListener) {
		showListView(title, arrivalTimeList, onItemClickListener, null, null, null);
	}

	public void showListView(String title, ArrayList<String> arrivalTimeList, AdapterView.OnItemClickListener onItemClickListener, String extraItemZH, String extraItemEN, View.OnClickListener extraOnClickListener)
	{
		try {
			AlertDialog.Builder builderSingleArrivalTime = new AlertDialog.Builder(mContext);
			AdaptorStopScheduleChoiceOne lvArrivalTime = new AdaptorStopScheduleChoiceOne(activity, mContext, arrivalTimeList, mLanguage);
			LayoutInflater adbInflater = activity.getLayoutInflater();
			View dialogViewArrivalTime;
			dialogViewArrivalTime = adbInflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builderSingleArrivalTime.setView(dialogViewArrivalTime);

			ListView lvArrivalTimeList = (ListView) dialogViewArrivalTime.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvArrivalTimeList.setAdapter(lvArrivalTime);
			lvArrivalTimeList.setOnItemClickListener(onItemClickListener);
			if (extraItemZH!=null) {
				LinearLayout ll = (LinearLayout) dialogViewArrivalTime.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
				ll.setVisibility(View.VISIBLE);
				Button btnExtra = (Button) dialogViewArrivalTime.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
				btnExtra.setText(Translation.translation(mLanguage, extraItemZH, extraItemEN));
				btnExtra.setOnClickListener(extraOnClickListener);
				edCustomArrivalTime = (EditText) dialogViewArrivalTime.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
			}

			LayoutInflater inflater = activity.getLayoutInflater();
			View customTitleStopArrivalTime = inflater.inflate(R.layout.custom_title_busschedule, null);
			LinearLayout llTitle = (LinearLayout) customTitleStopArrivalTime.findViewById(R.id.layoutCustomDialogTitle);
			llTitle.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(title);
			builderSingleArrivalTime.setCustomTitle(customTitleStopArrivalTime);

			dialogArrivalTimeList = builderSingleArrivalTime.show();
			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogArrivalTimeList.dismiss();
				}
			});
		} catch (Exception e) {}
	}

	public void prepareToShowArrivalTimeList() {
		try {
			ArrayList<String> arrivalTimeArrayList = mAllSchedule.get(mStopScheduleDialogDirection);
			if (arrivalTimeArrayList == null || arrivalTimeArrayList.size()==0) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂發車時刻表", "No schedule found for the selection!"), Toast.LENGTH_LONG).show();
				return;
			}
			String dirTime = null;
			if (mDirHasArrivalTime != null)
				dirTime = mDirHasArrivalTime.get(mStopScheduleDialogDirection);

			if (dirTime!=null && dirTime.startsWith("3")) {
				if (dirTime.length() > 2) {
					int minute = 0;
					try {
						minute = Integer.parseInt(dirTime.substring(0, 2));
					} catch (Exception e) {
						minute = 0;
					}
					if (minute >= 30 && minute <= 39)
						mStopScheduleDialogArrivalTime = arrivalTimeArrayList.get(0);
				}
				new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection, 0).execute(new String[0]);
			}
			else {
				if (dirTime != null && dirTime.equals("2"))
					showArrivalTimeListView(Translation.translation(mLanguage, "請選擇大約發車時間", "Select a near Departure Time"), dirTime);
				else
					showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable"), dirTime);
			}

		} catch (Exception e) {}
	}
}
