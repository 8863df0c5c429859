package com.calretro.busquerysystemsfm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowArrivalTimePredictionHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowClickPlateNumHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowTravelTimeHint;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity  extends FragmentActivity {

    public HashMap<String,String> mStaticSchedule = null;
    public HashMap<String,ArrayList<String>> mDirArrivalTime = null;
    
    public HashMap<String, String> hasArrivalTime = null;
    public Context mContext;
    String mLanguage;
    public String mRouteId;
    
    public HashMap<String, HashMap<Integer, String>> mFareSection = null;
    
    ProgressDialog barProgressDialog;

	Date lastShowHorizontalAlertMessageTime = null;
	boolean bShowedOtherAlert = false;
	boolean bShowedClickPlateNumHint = true;
    
	/**
	 * Confirm Dialog
	 */
	Dialog dialogHint;
	

    /**
     * Parses the static stop schedule of the current route.
     * @param aryBusSchedule
     */
    public void  parseSchedule(JSONArray aryBusSchedule)
    {
    	if(aryBusSchedule == null)
    		return ;

    	try
    	{
    		ArrayList<StopInfo> lstStopInfo = ReadStopInfo.getStopInfoByRouteId(mRouteId);
        	String prefixRouteId = mRouteId.substring(0,3);
        	
	    	mStaticSchedule = new HashMap<String,String>();

        	for(int i=0;i<aryBusSchedule.length();i++)
        	{		        		
        		JSONObject joBusSchedule = aryBusSchedule.getJSONObject(i);
        		
        		// Only Parsing this routeId
        		String rid = joBusSchedule.getString("r");
        		if(rid.equals(mRouteId) == false)
        			continue;
        		
        		String goBack = joBusSchedule.get("d").toString();
        		JSONArray arySchedule = joBusSchedule.getJSONArray("s");
        		
        		for(int j = 0;j< arySchedule.length();j++)
        		{
        			JSONObject jsonStopSchedule = arySchedule.getJSONObject(j);
	        		try
	        		{
	        			String siid = jsonStopSchedule.getString("i");
	        			String t = jsonStopSchedule.getString("t");	
	        			
	        			String sid = prefixRouteId + siid + "_";
	        			
	        			sid = findFullStopId(lstStopInfo,sid);
        				mStaticSchedule.put(sid, t);
	        		}
	        		catch(Exception ex){}	
        		}
        	}
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    

    public void fillStaticSchedule(ArrayList<StopInfo> lstStopInfo)
    {
    	try
    	{
    		if(mStaticSchedule == null)
    			return ;
    		
	    	String arrD[] = {"0","1"};
    		
	    	for(int direction = 0; direction < 2;direction++)
	    	{
	    		String d = arrD[direction];
	    		boolean bCheckConflict = true;
	    		
	    		for(int i=0;i<lstStopInfo.size();i++)
	    		{
	    			StopInfo siTarget = lstStopInfo.get(i);	    			
	    			if(siTarget.goBack.equals(d) == false)
	    				continue;
	    			
	    			if(siTarget.estimateTime >= 0)
	    				break;
	    			
	    			if(bCheckConflict)
	    			{
	    				bCheckConflict = false;
	    	    		if(siTarget.estimateTime == -98)
	    	    		{
	    	    			// 確定是否符合Path1 / Path 2
	    	    			if(mStaticSchedule.get(siTarget.stopId).equals(siTarget.platform) == false)
	    	    			{
	    	    				break;
	    	    			}
	    	    			
	    	    		}
	    	    		else if(mDirArrivalTime != null && mDirArrivalTime.containsKey(d))
	    	    		{
	    	    			if(siTarget.estimateTime != -1)
	    	    				break;
	    	    		}		    				
	    			}		    			
	    			
	    			if(siTarget.estimateTime == -1)
	    			{
	    				// 取出STOPID符合的記錄 放進去
	    				String t = mStaticSchedule.get(siTarget.stopId);
	    				if(t != null)
	    				{
	    					siTarget.estimateTime = -98;
	    					siTarget.platform = t;
	    				}
	    			}
	    		}
	    	}
    	}
    	catch(Exception ex)
    	{
    	}
    }
    
    /**
     * Checks by the city prefix of the route id whether travel time is supported.
     * @param routeId
     * @return
     */
    public boolean isSupportedTravelTimeRoute(String routeId)
    {
    	try
    	{
    		String prefix = routeId.substring(0,3);
    		return prefix.equals("tch") || prefix.equals("tao") || prefix.equals("kin") || prefix.equals("ksn") || prefix.equals("int")
    				|| prefix.equals("kee") || prefix.equals("yil") || prefix.equals("hua") || prefix.equals("tai") || prefix.equals("pin")
    				|| prefix.equals("pen") || prefix.equals("len") || prefix.equals("tpe") || prefix.equals("ntp") || prefix.equals("htp")
    				|| prefix.equals("chc") || prefix.equals("cyc") || prefix.equals("mia") || prefix.equals("yun") || prefix.equals("cyi")
    				|| prefix.equals("tan") || prefix.equals("int") || prefix.equals("hsn") || prefix.equals("hsc") || prefix.equals("nan");
    	}
    	catch(Exception ex) {}
    	
    	return false;
    }
    
    /**
     * Returns the next arrival time of each direction from now.
     * @return
     */
    public String getArrivalTimeStamp()
    {
    	String str = "";
    	try
    	{
	    	if(mDirArrivalTime == null) return str;
	    	Date dtNow = new Date();
	    	String T = String.format("%02d",dtNow.getHours()) + ":" + String.format("%02d",dtNow.getMinutes());
	
	    	String arrD[] = {"0","1"};
	    	
	    	for(int i=0;i<2;i++)
	    	{
	    		String d = arrD[i];
		    	ArrayList<String> arrivalTime = mDirArrivalTime.get(d);
	
		    	if(arrivalTime != null)
		    	{
			    	for(String s: arrivalTime)
			    	{
			    		int iCompare = s.compareTo(T);
			    		
			    		if(iCompare < 0) continue;
			    		
			    		str = str  + d + "_" + s;
			    		break;
			    	}
		    	}
	    	}
    	}
    	catch(Exception ex) {}
    	
    	return str;
    }

    boolean bShowTravelTime = false;    
    public void showTravelTimeAlertMessage()
    {
   		CheckBox cbDialog;
   		
    	try
    	{
    		if(bShowTravelTime == false) return ;
    		
    		String strShowed = RecentShowTravelTimeHint.readRecentLanguage();
    		if(strShowed != null) return ;
    		
    		if(bShowedOtherAlert) return ;
    		bShowedOtherAlert = true;
    		
    		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    		// Get the layout inflater
    	    LayoutInflater inflater = getLayoutInflater();
    		builder.setCancelable(false);
    		
    		View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(dialogView);
    		
    		TextView tvDialog = (TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
			tvDialog.setText(Translation.translation(mLanguage,
					"您可以再點選要上車的站名當做行車時間的起始站！", "Click on stop name to set starting stop."));
    		
    		cbDialog = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
    		cbDialog.setVisibility(View.GONE);
			Button btnConfirm = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnConfirm.setTag(cbDialog);
			
			cbDialog.setChecked(true);
			
			btnConfirm.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					
					final Button btnConfirm = (Button)view;
					CheckBox cbGoto = (CheckBox)btnConfirm.getTag();
					
					if(cbGoto.isChecked())
					{
						RecentShowTravelTimeHint.writeRecentLanguage("1");
					}
					dialogHint.dismiss();
				}
			});
			
			RecentShowTravelTimeHint.writeRecentLanguage("1");
			
			View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
    		TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain);
    		tvTitle.setText(Translation.translation(mLanguage, "🔔 溫馨小提示", "🔔 A little hint"));
    		builder.setCustomTitle(titleView);
    		
			dialogHint = builder.show();
    	}
    	catch(Exception ex){}
    }
    
    public void showArrivalTimePredictionAlertMessage()
    {
   		CheckBox cbDialog;
   		
    	try
    	{ 		
    		String strShowed = RecentShowArrivalTimePredictionHint.readRecentLanguage();
    		if(strShowed != null) return ;
    		
    		if(bShowedOtherAlert) return ;
    		bShowedOtherAlert = true;
    		
    		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    		// Get the layout inflater
    	    LayoutInflater inflater = getLayoutInflater();
    		builder.setCancelable(false);
    		
    		View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(dialogView);
    		
    		TextView tvDialog = (TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
			tvDialog.setText(Translation.translation(mLanguage,
					"本路線(含九巴/龍運巴士/新巴/城巴/新大嶼山巴士/75條專線小巴)提供預估到站時間資訊，點選站牌名即可查詢，預估到站時間是依據開放資料來源提供的訊息，實際抵站時間會受交通情況影響，請提早到巴士站候車。",
					"This route provides arrival time prediction. Click on stop name to query arrival time. The information is based on open-source server. There exists errors (3-5min) with actual bus arrival time"));
    		
    		cbDialog = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
    		cbDialog.setVisibility(View.GONE);
			Button btnConfirm = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnConfirm.setTag(cbDialog);
			
			cbDialog.setChecked(true);
			
			btnConfirm.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					
					final Button btnConfirm = (Button)view;
					CheckBox cbGoto = (CheckBox)btnConfirm.getTag();
					
					if(cbGoto.isChecked())
					{
						RecentShowArrivalTimePredictionHint.writeRecentLanguage("1");
					}
					dialogHint.dismiss();
				}
			});
			
			RecentShowArrivalTimePredictionHint.writeRecentLanguage("1");
			
			View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
    		TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain);
    		tvTitle.setText(Translation.translation(mLanguage, "🔔 溫馨小提示", "🔔 A little hint"));
    		builder.setCustomTitle(titleView);
    		
			dialogHint = builder.show();
    	}
    	catch(Exception ex){}
    }    
    
    public void showClickPlateNumAlertMessage(String text)
    {
   		CheckBox cbDialog;
   		
    	try
    	{
    		if(bShowedClickPlateNumHint)
    		{
    			return ;
    		}
    		
    		
    		if(bShowedOtherAlert)
    		{
    			if(lastShowHorizontalAlertMessageTime == null || (new Date().getTime() - lastShowHorizontalAlertMessageTime.getTime() < 5000))
    				return ;
    		}
    		
    		bShowedOtherAlert = true;
    		
    		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    		// Get the layout inflater
    	    LayoutInflater inflater = getLayoutInflater();
    		builder.setCancelable(false);
    		
    		View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(dialogView);

    		String strPlateNum = "";
    		
    		if(Build.VERSION.SDK_INT < 24)
    			strPlateNum = "<font color=\"#ff0000\"><small>" + text + "</small></font>";
    		else
    			strPlateNum = "<span style=\"background-color:#ef4444;\"><font color=\"#ffffff\"><small>" + text + "</small></font></span>";
    		

        	TextView tvDialog = (TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
        	String str = "";
        	
        	if(mRouteId.startsWith("nyc") || mRouteId.startsWith("lon") || mRouteId.startsWith("cta"))
        	{
	        	str = Translation.translation(mLanguage,
	    					"出現車牌號碼時(例如:" + strPlateNum + ")，" +
	    					"<font color=\"#0000ff\">點車牌號碼</font>可追蹤公車行進軌跡。",
	    					
	    					"When you see the bus number (Ex: " + strPlateNum +"), click on it for <font color=\"#ff0000\">tracking the bus</font>.");    			        		
	        	
	        	tvDialog.setText(Html.fromHtml(str));
        	}
        	else
        	{
	        	str = Translation.translation(mLanguage,
	    					"出現車牌號碼時(例如:" + strPlateNum + ")，" +
	    					"<font color=\"#0000ff\">點車牌號碼</font>可看這輛公車的行車記錄，" +
	    					"含當天已行駛記錄及<font color=\"#0000ff\">全程各站</font>即時到站時間預測，幫您預估從<font color=\"#0000ff\">上車到下車要花多久時間</font>，也可<font color=\"#0000ff\">追蹤公車動態位置</font>。",

	    					"Click on the vehicle no will show the bus driving log and next predictions for <font color=\"#ff0000\">all stop arrival time</font>. There exists errors (3-5min) with actual bus arrival time");    			
	        	
	        	tvDialog.setText(Html.fromHtml(str));
	        	
	        	String hintWebsitLink = null;
	        	try
	        	{
	        		if(Config.notificationHintPicture != null)
	        		{
	        			hintWebsitLink = BusRouteFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("platenum"), mLanguage);
	        			if(hintWebsitLink != null)
	        			{
	        				LinearLayout llConfirmDialogWebView = (LinearLayout)dialogView.findViewById(R.id.llConfirmDialogWebView);
	        				llConfirmDialogWebView.setVisibility(View.VISIBLE);
	        				
	        				WebView wvConfirmDialog = (WebView)dialogView.findViewById(R.id.wvConfirmDialog);
	        				ShowDetailInfo.showWebView(wvConfirmDialog, hintWebsitLink);
	        			}        				
	        		}
	        	}
	        	catch(Exception ex){}
        	}
    		
    		cbDialog = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
    		cbDialog.setVisibility(View.GONE);
			Button btnConfirm = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnConfirm.setTag(cbDialog);
			
			cbDialog.setChecked(true);
			
			btnConfirm.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					
					final Button btnConfirm = (Button)view;
					CheckBox cbGoto = (CheckBox)btnConfirm.getTag();
					
					if(cbGoto.isChecked())
					{
						RecentShowClickPlateNumHint.writeRecentLanguage("1");
					}
					dialogHint.dismiss();
				}
			});
			
			RecentShowClickPlateNumHint.writeRecentLanguage("1");	
			bShowedClickPlateNumHint = true;
			
			View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
    		TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain);
    		tvTitle.setText(Translation.translation(mLanguage, "🔔 溫馨小提示", "🔔 A little hint"));
    		builder.setCustomTitle(titleView);
    		
			dialogHint = builder.show();
    	}
    	catch(Exception ex){}
    }
        
    
	private class ProcessBusEstimateDepartTimeTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return getEstimatedDepartInfo(mRouteId);
		}

		@Override
		protected void onPostExecute(String result)
		{
			mStrEstimatedDepart = result;
			updateLastDepartInfo();
		}
	}

    public String mStrEstimatedDepart = null;
    
    AdaptorBusStop adapterNotHorizontal = null;

	private class ProcessFareSectionTask  extends AsyncTask<Void, Void, HashMap<String, HashMap<Integer, String>>>
	{
		@Override
		protected HashMap<String, HashMap<Integer, String>> doInBackground(Void... params)
		{
			HashMap<String, HashMap<Integer, String>> fareSection = null;
			try
			{
				if(mFareSection != null) return mFareSection;

				if(mRouteId.startsWith("hk"))
					fareSection = BusQueryFacade.getFareSection(mRouteId);
			}
			catch(Exception ex) {}
			
			return fareSection;
		}

		@Override
		protected void onPostExecute(HashMap<String, HashMap<Integer, String>> fareSection)
		{
			try
			{
				mFareSection = fareSection;
				if(mFareSection != null && adapterNotHorizontal != null)
				{
					adapterNotHorizontal.updateFareSection(mFareSection);
					adapterNotHorizontal.notifyDataSetChanged();
				}
			}
			catch(Exception ex) {}			
		}
	}

    /**
     * Try Wait frequent schedule ready
     */
    private class WaitingForFrequencyScheduleReady extends AsyncTask<Void, Void, String>
    {
    	@Override
    	protected void onPreExecute()
    	{
    		barProgressDialog = ProgressDialog.show(mContext, null, null, true);
      		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      		barProgressDialog.setContentView(R.layout.progress_bar);
     	}
    	
     	@Override
    	protected String doInBackground(Void... params)
    	{
     		try
     		{
     			for(int i=0;i<15;i++)
     			{
     				if(hasArrivalTime != null) break;
     				Thread.sleep(200);
     			}
     		}
     		catch(Exception ex)
     		{
     			ex.printStackTrace();
     		}
     		

    	return "";
    	}

    	@Override
    	protected void onPostExecute(String result)
    	{
    		try
    		{
    			if( barProgressDialog != null && barProgressDialog.isShowing())
    			{
    				barProgressDialog.dismiss();
    			}
    		}
    		catch(Exception ex){}
    		
    		showRouteScheduleDialog();
    	}
    }
}
