package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsfm.BusScheduleActivity;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.LowFloorBus;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystemsfm.recentinfo.RecentXiaoMiServiceAlert;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	Dialog dialog;
	public Dialog dialogPlateNum;
	String mLanguage;
	
	public ArrayList<StopInfo> stopInfoList;      //此RouteId所有站點
	
	Context mContext;
	Activity activity;
	
	AdaptorCarInfo carInfoArrivalTimeAdapter;
	
	public boolean bShowCarInfoHint=true;
	
	String mHkSchedule=null;
	HashMap<String, String> mDirHasArrivalTime;
	private CarInfo mFirstCarInfo;

	View.OnClickListener clickPlateNumList;
	View.OnClickListener clickStopArrivalTime;
	View.OnClickListener clickToday;
	View.OnClickListener clickYesterday;
	View.OnClickListener clickPreYesterday;
	AdapterView.OnItemClickListener lvclickCarInfoItem;
	View.OnClickListener clickGetOffNotification;
	DialogInterface.OnDismissListener onClickCarInfoDismissListener;

	
	public void showHongkongBusSchedule() {
		try {
			if(mHkSchedule != null && !mHkSchedule.isEmpty()) {
				if(stopInfoList==null || stopInfoList.size()==0)
					return;
				
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfoList.get(0).routeId);
				showBusSchedule(routeInfo, mHkSchedule);
			}
			else {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無服務時間訊息", "No schedule info available"), Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public void showBusSchedule(RouteInfo routeInfo, String routeNo) {
		try {
			String[] pair = routeNo.split("@@");
			String hkbusLink = "";
			if(pair.length > 1) {
				routeNo = pair[0];
				hkbusLink = pair[1];
				if(hkbusLink.equals("null")) {
					hkbusLink = "";
				}
				else if(!hkbusLink.startsWith("http")) {
					hkbusLink = "http://hkbus.wikia.com" + hkbusLink;
				}
			}
			
			StringBuilder sb = new StringBuilder();
			String[] css = FileUtil.readLine(activity.getResources().openRawResource(activity.getResources().getIdentifier("hkbus", "raw", activity.getPackageName())));
			if(css == null) {
				css = new String[] { "" };
			}
			sb.append("<!DOCTYPE html><html><head><style>");
			for(int i = 0; i < css.length; i++) {
				sb.append(css[i]);
			}
			sb.append("</style></head><body>");
			sb.append(routeNo);
			if(!hkbusLink.isEmpty()) {
				sb.append("<br>資料來源: <a href=\"" + hkbusLink + "\">香港巴士大典(" + hkbusLink + ")</a>");
				sb.append("<br>授權: <a href=\"http://www.wikia.com/Licensing\">CC-BY-SA</a>");
			}
			sb.append("</body></html>");
			
			Intent intent = new Intent(mContext, BusScheduleActivity.class);
			intent.putExtra("ROUTEID", routeInfo.routeId);
			intent.putExtra("RouteName", routeInfo.companyName + routeInfo.name + "號線");
			intent.putExtra("address", "");
			intent.putExtra("query", sb.toString());
			intent.putExtra("Language", mLanguage);
			
			activity.startActivity(intent);
		}
		catch(Exception e)
		{
		}
	}

	//for popup buttons
    public String getDate(int day)
    {
    	try{
        long lTime=new Date().getTime();
        Date dateYesterday=new Date(lTime-day*86400000);
        int month=dateYesterday.getMonth()+1;
        int date=dateYesterday.getDate();
        return String.format("%02d", month)+"-"+String.format("%02d",date);		//04-01
    	}catch(Exception e){}
    	return "";
    }
    
	public String getDate() {
		return getDate(mCarInfoDateIndex);
	}
		
	public String mClickedPlateNum;
	int mCarInfoDateIndex;

	public void loadCarInfoByDate(int dateIndex)
	{
try{
		if(dialogPlateNum!=null)
			dialogPlateNum.dismiss();
		new loadCarInfoTask(mClickedPlateNumRouteId,"",dateIndex,null,null).execute();
	}
catch(Exception e){}
	}

	public String mClickedPlateNumRouteId;
	public ArrayList<String> mClickedPlateNumList;

	public ArrayList<String> getPlateNumList(JSONArray carIdList)
	{
		ArrayList<String> plateNumList=new ArrayList<String>();
		if(carIdList==null){
			return plateNumList;
		}

		try{
			for(int i=0;i<carIdList.length();i++)
				plateNumList.add(carIdList.getString(i));
			Collections.sort(plateNumList, new Comparator<String>() {
				  @Override
				  public int compare(String v1, String v2) {
					  return v1.compareTo(v2);
				  }
			});
		}catch(Exception e){
		}

		return plateNumList;
	}
	
	
	public String mNoCarInfoMsg;
	public void showCarInfo(String routeId, String stopSeq, JSONObject DrivingLogJSON, int dateIndex,HashMap<String, Integer> StopScheduleList,String sDirection)
	{try{
		bShowCarInfoHint=false;
		Config.nShowedCarInfoHint=1000;

		int nScheduleList=0;
		if(mDirHasArrivalTime!=null)
		{
			if(mDirHasArrivalTime.containsKey("0"))
				nScheduleList++;
			if(mDirHasArrivalTime.containsKey("1"))
				nScheduleList++;
		}
		
		
		boolean bContainPDA=false;
		if(mFirstCarInfo!=null && mFirstCarInfo.color==Color.WHITE)
			bContainPDA=true;
		
		mCarInfoDateIndex=dateIndex;
				
        if(DrivingLogJSON==null){
			ToastCompat.makeText(mContext, Translation.translation(mLanguage, "暫時查無行車記錄,請重新再試一次", "No driving log available. Please try again!"), Toast.LENGTH_SHORT).show();
			return;
        }

		String sn="";
		try{sn=DrivingLogJSON.get("n").toString();
		if(sn.equals("1") && !bContainPDA)
			sn=Translation.translation(mLanguage, "同時段", "");
		else
			sn="";
        }catch(Exception e){sn="";}

		String strPlateNum=DrivingLogJSON.getString("p");
		JSONArray carIdList= DrivingLogJSON.getJSONArray("car");
		mClickedPlateNumRouteId=routeId;
		mClickedPlateNumList=getPlateNumList(DrivingLogJSON.getJSONArray("l"));
		
		if(stopSeq!=null && !stopSeq.isEmpty() && strPlateNum.equals(stopSeq)==false)
			carIdList=new JSONArray("[]");
		carInfoArrivalTimeAdapter=new AdaptorCarInfo(activity, mContext, routeId, carIdList, mLanguage, StopScheduleList, nScheduleList,stopSeq,mNoCarInfoMsg,dateIndex,sDirection);
		View stopScheduleArrivalTimeListView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
		AlertDialog.Builder dialog;
		float width = 1.0f;	// 1 or 0.99
		float height = 0.9f;
		{
			if(!Config.bFullScreenDialog) {
				dialog = new AlertDialog.Builder(mContext);
				width = 0.99f;
				height = 0.9f;
			}
			else {
				dialog = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

				Rect displayRectangle = new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
				stopScheduleArrivalTimeListView.setMinimumWidth((int)(displayRectangle.width() * 1.00f));
				stopScheduleArrivalTimeListView.setMinimumHeight((int)(displayRectangle.height() * 1.00f));
				height = 0.95f;
			}
		}
		dialog.setView(stopScheduleArrivalTimeListView);
		
		LinearLayout llBtn=(LinearLayout)stopScheduleArrivalTimeListView.findViewById(R.id.llStopScheduleArrivalTimeListBtn);
		llBtn.setVisibility(View.VISIBLE);
		
		Button btnGetOffNotification=(Button)stopScheduleArrivalTimeListView.findViewById(R.id.btnStopScheduleArrivalTimeListBtn);
		btnGetOffNotification.setVisibility(View.VISIBLE);
		btnGetOffNotification.setText(Translation.translation(mLanguage, "上下車提醒", "Arrival notify"));
		btnGetOffNotification.setOnClickListener(clickGetOffNotification);
		if(dateIndex!=0 || stopSeq==null)
			btnGetOffNotification.setVisibility(View.GONE);
		
		Button speaker=(Button)stopScheduleArrivalTimeListView.findViewById(R.id.btnStopScheduleArrivalTimeListSayStopName);
		showSpeakerBtnForSayStopName(speaker);
		if(dateIndex!=0 || stopSeq==null)
			speaker.setVisibility(View.GONE);
		
		ListView lvStopScheduleArrivalTimeList=(ListView)stopScheduleArrivalTimeListView.findViewById(R.id.lvStopScheduleArrivalTimeList);
		lvStopScheduleArrivalTimeList.setAdapter(carInfoArrivalTimeAdapter);
		lvStopScheduleArrivalTimeList.setOnItemClickListener(lvclickCarInfoItem);
		lvStopScheduleArrivalTimeList.setDividerHeight(0);
		lvStopScheduleArrivalTimeList.setDivider(null);
		
		{
		try{if((bContainPDA==false && dateIndex==0)){
			int nLastInderex=carInfoArrivalTimeAdapter.getPastCarLogSize();
			lvStopScheduleArrivalTimeList.setSelection(nLastInderex>=3?nLastInderex-3:0);

			//紀錄第一班車
			int nTotalList=carInfoArrivalTimeAdapter.carInfoList.size();
			if(nTotalList>(nLastInderex+1)){
				mFirstCarInfo=(CarInfo) carInfoArrivalTimeAdapter.getItem(nLastInderex+1);
			}
			else			
				mFirstCarInfo=null;
        }
        else
        {//選中最接近的時間
		try{
			if(mFirstCarInfo!=null){
				int nMinDiffSite=carInfoArrivalTimeAdapter.findNearestItemByArrivalTime(mFirstCarInfo.arrivalName);
				recalculatTravelTime(nMinDiffSite);
				
				if(mFirstCarInfo.color!=Color.WHITE)
					nMinDiffSite-=3;	
				lvStopScheduleArrivalTimeList.setSelection(nMinDiffSite<0?0:nMinDiffSite);
			}
		}catch(Exception e){}

        }
		}catch(Exception e){}
		
		}

		View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_carinfo, null);
		LinearLayout llCustomDialogTitle=(LinearLayout)title.findViewById(R.id.layoutCustomDialogTitle);
		llCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
		
		TextView dialogTitle=(TextView) title.findViewById(R.id.tvCarInfoDialogTitle);
		TextView dialogSubTitle=(TextView) title.findViewById(R.id.tvCarInfoDialogPlateNum);
		Button btnCarInfoDialogPlateNum=(Button) title.findViewById(R.id.btnCarInfoDialogPlateNum);

		
		
		String title2ndStart="";
        try{
              int nLastInderex=carInfoArrivalTimeAdapter.getPastCarLogSize();
              if(carInfoArrivalTimeAdapter.getCount()>nLastInderex && mCarInfoDateIndex==0 && bContainPDA==false)
 				title2ndStart=Translation.translation(mLanguage, "及將到站預測", " and predictions");
        }catch(Exception e){}

		if(dateIndex==0)
			dialogTitle.setText(Translation.translation(mLanguage, "今天"+sn+"行車記錄"+title2ndStart, "Driving Log Today"+title2ndStart));
		else if(dateIndex==2)
			dialogTitle.setText(Translation.translation(mLanguage, "前天"+sn+"行車記錄"+title2ndStart, "Driving Log Yesterday-1"+title2ndStart));
		else
			dialogTitle.setText(Translation.translation(mLanguage, "昨天"+sn+"行車記錄"+title2ndStart, "Driving Log Yesterday"+title2ndStart));
		
		
		dialogSubTitle.setText(Translation.translation(mLanguage, "車牌號碼", "Car No"));
		dialogSubTitle.setVisibility(View.GONE);
		
		btnCarInfoDialogPlateNum.setText(Translation.translation(mLanguage, "各站時刻", "Stop Time"));
		mClickedPlateNum=strPlateNum;
		btnCarInfoDialogPlateNum.setOnClickListener(clickStopArrivalTime);
		
		Button btnCarInfoDialogPlateNumTop=(Button) title.findViewById(R.id.btnCarInfoDialogPlateNumTop);
		btnCarInfoDialogPlateNumTop.setText(strPlateNum);
		try{
			if(LowFloorBus.isLowFloorBus(strPlateNum)){
				btnCarInfoDialogPlateNumTop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite,0, 0, 0);
			}
			else{
				btnCarInfoDialogPlateNumTop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32,0, 0, 0);
			}
		}catch(Exception e){}
		btnCarInfoDialogPlateNumTop.setOnClickListener(clickPlateNumList);
		
		
		Button btnCarInfoDialogToday=(Button) title.findViewById(R.id.btnCarInfoDialogToday);
		btnCarInfoDialogToday.setText(getDate(0).replace("-", "/"));
		btnCarInfoDialogToday.setOnClickListener(clickToday);
		
		Button btnCarInfoDialogYesterday=(Button) title.findViewById(R.id.btnCarInfoDialogYesterday);
		btnCarInfoDialogYesterday.setText(getDate(1).replace("-","/"));
		btnCarInfoDialogYesterday.setOnClickListener(clickYesterday);
		
		Button btnCarInfoDialogPreYesterday=(Button) title.findViewById(R.id.btnCarInfoDialogPreYesterday);
		btnCarInfoDialogPreYesterday.setText(getDate(2).replace("-", "/"));
		btnCarInfoDialogPreYesterday.setOnClickListener(clickPreYesterday);
		
		//根據不同的Dialog,改變BTN上的顏色
		if(dateIndex==0){
			btnCarInfoDialogToday.setTextColor(Color.parseColor("#ffffbb"));
			btnCarInfoDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
			btnCarInfoDialogPreYesterday.setTextColor(Color.parseColor("#ffffff"));
		}
		else if(dateIndex==2){
			btnCarInfoDialogToday.setTextColor(Color.parseColor("#ffffff"));
			btnCarInfoDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
			btnCarInfoDialogPreYesterday.setTextColor(Color.parseColor("#ffffbb"));
		}
		else{
			btnCarInfoDialogToday.setTextColor(Color.parseColor("#ffffff"));
			btnCarInfoDialogYesterday.setTextColor(Color.parseColor("#ffffbb"));
			btnCarInfoDialogPreYesterday.setTextColor(Color.parseColor("#ffffff"));
		}
		
		dialog.setCustomTitle(title);
		
				
		try{
			LinearLayout llAdView=(LinearLayout)stopScheduleArrivalTimeListView.findViewById(R.id.llAdView);
			llAdView.setVisibility(View.VISIBLE);
			showADS(stopScheduleArrivalTimeListView);

			showDrivingLogHint(sDirection);
			
		}catch(Exception e){}

		dialogPlateNum=dialog.show();
		
		Resources resources = activity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int wdialog=(int) (metrics.widthPixels*width);
		int hdialog=(int) (metrics.heightPixels*height);
		dialogPlateNum.getWindow().setLayout(wdialog, hdialog);
		
		dialogTitle.setOnClickListener(new Button.OnClickListener()
		{@Override public void onClick(View v) {dialogPlateNum.dismiss();}});
		
		dialogPlateNum.setOnDismissListener(onClickCarInfoDismissListener);
		
		if(this.dialog!=null && this.dialog.isShowing())
			this.dialog.dismiss();
	}
		catch (final Exception e) {
		}
	}
	
	
	public void recalculatTravelTime(int nMinDiffSite)
	{
		if(carInfoArrivalTimeAdapter!=null)
		try{
			carInfoArrivalTimeAdapter.reCalculateTravelTime(nMinDiffSite);
			carInfoArrivalTimeAdapter.notifyDataSetChanged();
		}catch(Exception e){}
	}

	public Dialog dialogXiaoMi;

	public void showArrivalServiceAlertXiaoMiHint(String msgTC,String msgEng)
	{
		try {
		 AlertDialog.Builder adb =new AlertDialog.Builder(mContext);
		 LayoutInflater mLayoutInflater = activity.getLayoutInflater();
		 adb.setCancelable(false);
		 adb.create();
		 View confirmView=mLayoutInflater.inflate(R.layout.adaptor_confirmdialog, null);
		 adb.setView(confirmView);
		  
		 ((TextView) confirmView.findViewById(R.id.tvAdaptorConfirmText)).setText(Translation.translation(mLanguage, msgTC,msgEng));
		
		 CheckBox checkbox=((CheckBox)confirmView.findViewById(R.id.cbAdaptorConfigm));
		 checkbox.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
		
		 Button btnConfirm =(Button) confirmView.findViewById(R.id.btnAdaptorConfirm);
		 btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
		 btnConfirm.setTag(checkbox);
			
		 btnConfirm.setOnClickListener(new Button.OnClickListener()
		 {@Override public void onClick(View v) {
			CheckBox isCheck=(CheckBox)((Button) v).getTag();
			//保存此值
			if(isCheck.isChecked())
			{
				RecentXiaoMiServiceAlert.writeRecentLanguage("1");
			}
			dialogXiaoMi.dismiss();
			onDisplayPopupPermission();
		}});
	
		View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
		TextView dialogTitle=(TextView) title.findViewById(R.id.tvCustomDialogTitleMain);
		dialogTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
		adb.setCustomTitle(title);
		dialogXiaoMi=adb.show();
		} catch (final Exception e) {}
	}

	public void showArrivalServiceAlertMessage(String msgTC,String msgEng)
	{
		try {if(RecentArrivalServiceAlert.readRecentLanguage()!=null) return;
		
		 AlertDialog.Builder adb =new AlertDialog.Builder(mContext);
		 LayoutInflater mLayoutInflater = activity.getLayoutInflater();
		 adb.setCancelable(false);
		 adb.create();
		 View confirmView=mLayoutInflater.inflate(R.layout.adaptor_confirmdialog, null);
		 adb.setView(confirmView);
		  
		 ((TextView) confirmView.findViewById(R.id.tvAdaptorConfirmText)).setText(Html.fromHtml(Translation.translation(mLanguage, msgTC,msgEng)));
		
		 CheckBox checkbox=((CheckBox)confirmView.findViewById(R.id.cbAdaptorConfigm));
		 checkbox.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
		
		 Button btnConfirm =(Button) confirmView.findViewById(R.id.btnAdaptorConfirm);
		 btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
		 btnConfirm.setTag(checkbox);
			
		 btnConfirm.setOnClickListener(new Button.OnClickListener()
		 {@Override public void onClick(View v) {
			CheckBox isCheck=(CheckBox)((Button) v).getTag();
			//保存此值
			if(isCheck.isChecked())
			{
				RecentArrivalServiceAlert.writeRecentLanguage("1");
			}
			dialogXiaoMi.dismiss();
		}});

         try{
			if(Config.notificationHintPicture!=null)
			{
			String notificationHintPicPath=Gr.getNotificationHintPicPath(Config.getNotificationHintPicture("notification"), mLanguage);
			if(notificationHintPicPath!=null)
			{
				LinearLayout webViewLayout = ((LinearLayout)confirmView.findViewById(R.id.llConfirmDialogWebView));
				webViewLayout.setVisibility(View.VISIBLE);
				WebView webView=(WebView)confirmView.findViewById(R.id.wvConfirmDialog);
				ShowDetailInfo.showWebView(webView, notificationHintPicPath);
			}
			}
         }catch(Exception e){
         }
	
		View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
		TextView dialogTitle=(TextView) title.findViewById(R.id.tvCustomDialogTitleMain);
		dialogTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
		adb.setCustomTitle(title);
		dialogXiaoMi=adb.show();
		} catch (final Exception e) {}
	}
}
