package com.calretro.busquerysystemsfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemsfm.gps.GPSTracker;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowPredictLastDepart;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowScheduleHint;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RouteStopActivity extends FragmentActivity{
    public Context mContext;
    public String mRouteId;
	public String mRouteName;
	int mGoBack = 0;
	
	HashMap<String, String> mBusFrequency = null;
	HashMap<String, String> mHasCarInfo = null;
	
	String mHkSchedule =null;
	
	public ArrayList<StopInfo> stopInfoList;
	
	boolean stopScheduleHintShowed = false;
	
	public boolean bScheduleSet = false;
	public HashMap<String, ArrayList<String>> allSchedule = null;
	public HashMap<String, ArrayList<String>> allVehicleInfo = null;
	public HashMap<String, String> hasArrivalTime = null;
	public HashMap<String, String> hasStopSchedule = null;
	public HashMap<String, String> hasRouteSchedule = null;
	
	//horizontal
	public boolean bShowHorizontal = true;
	AdaptorBusStop adaptor0 = null;
	AdaptorBusStop adaptor1 = null;
	
	HashMap<String, Integer> mStopTravelTime = null;
	HashMap<String, String> mRouteTripTime = new HashMap<String, String>();
	
	String stopScheduleTitle="";
	boolean bFrequencyShowed = false;
	public String mNoCarInfoMsg = null;
	public String mShowRouteSchedule = null;
	
	//support eng
	String mLanguage;
	
	ImageView imgOpenStopScheduleHint;
	LinearLayout llRouteStopSchedule;
	TextView tvRouteStopDirection;
	TextView tvRouteStopHorizontalBack;
	TextView tvRouteStopHorizontalFreqBack;
	TextView tvRouteStopHorizontalGo;
	TextView tvRouteStopSchedule;
	
	View.OnClickListener clickViewSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickViewScheduleInside(0);
		}
	};

	public void showBusSchedule(final String routeId, String orgNote) {
		String link ="";
		try{
			
		StringBuilder noteBuff = new StringBuilder();
		if(routeId.startsWith("len") || routeId.startsWith("kin")
				|| routeId.startsWith("ntp") || routeId.startsWith("tpe")
				|| routeId.startsWith("kee") || routeId.startsWith("smr")){
			String b[];
			if(routeId.startsWith("smr"))
				b = FileUtil.readLine(getResources().openRawResource(getResources().getIdentifier("smr", "raw" ,getPackageName())));
			else
				b = FileUtil.readLine(getResources().openRawResource(getResources().getIdentifier("busst", "raw" ,getPackageName())));
			if(b == null)
				return;
			noteBuff.append("<!DOCTYPE html><html><head><style>");
			for(int i=0;i<b.length;i++)
				noteBuff.append(b[i]);
			noteBuff.append("</style></head><body>");
			noteBuff.append(orgNote);
			noteBuff.append("</body></html>");
		}
		else {
			//for htp
			String[] gap = orgNote.split("@@@");
			String note = orgNote;
			if(gap != null && gap.length >= 2){
				link = gap[0];
				if(routeId.startsWith("htp") && link != null){
					try{
						String url = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(link);
						final Intent allGoodIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				        allGoodIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				        startActivity(allGoodIntent);
					    }
					    catch(Exception e){
					    	e.printStackTrace();
					    }
					    return;
				}
				else if(routeId.startsWith("tao") && gap[1].contains("PDF-")){
					try{
					String url = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(link);
					final Intent allGoodIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        allGoodIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			        startActivity(allGoodIntent);
				    }
				    catch(Exception e){
				    	e.printStackTrace();
				    }
					return;
				}
				note = gap[1];
			}
			noteBuff.append(note);
		}

		Intent myIntent = new Intent(mContext, BusScheduleActivity.class);
		myIntent.putExtra("ROUTEID", routeId);
		if(routeId != null && routeId.startsWith("smr")){
			try{
				ArrayList<StopInfo> info = ReadStopInfo.getStopInfoByStopLocationId(routeId);
				if(info != null && info.size()>0){
					myIntent.putExtra("RouteName", info.get(0).name());
				}
			} catch(Exception e){
				
			}
		}
		else{
			myIntent.putExtra("RouteName", mRouteName);
		}
		myIntent.putExtra("address", link);
		myIntent.putExtra("query", noteBuff.toString());
        myIntent.putExtra("Language", mLanguage);
		myIntent.putExtra("querytype", stopScheduleTitle);
        startActivityForResult(myIntent, 105);
		}
		catch(Exception e){
			
		}
	}

	public void showBusFrequency() {
		try{
		enableHkRouteMapMenu();
		
		if(mBusFrequency != null){
			bFrequencyShowed = true;
			//0 and 1
			String pos[];
			if(bShowHorizontal)
				pos = new String[]{"0", "1"};
			else
				pos = new String[]{mGoBack + ""};
			for(String a : pos){
			String firstAndLastBus = mBusFrequency.get(a);
			if(firstAndLastBus != null){
				//first/last bus   avg bus
				String bus[] = firstAndLastBus.split("_");
				String first = bus[0];
				String last = bus[1];
				if(first.equals("@"))
					first = "";
				if(last.equals("@"))
					last = "";
				String showPred1 = "";
				if(!first.isEmpty() && !last.isEmpty()){
					showPred1 = Translation.translation(mLanguage, "今日首班", "FirstBus:");
					showPred1 += bus[0] + "/" +Translation.translation(mLanguage, "末班", "LastBus:");
					showPred1 += bus[1];
				}
				String showPred2 = "";
				if(!bus[2].equals("@") && !bus[3].equals("@")){
					//peak offpeak
					String range = bus[2]+"-"+bus[3]+Translation.translation("分");
					if(bus[2].equals(bus[3])){
						range = bus[2] + Translation.translation("分");
					}
					showPred2 += " "+Translation.translation("目前每隔")+range+Translation.translation("發車");
				}
				else if(!bus[4].equals("@")){
					showPred2 += " "+Translation.translation(mLanguage, "下一班", "NextBus:")+bus[4]+Translation.translation(mLanguage, "發車", "");
				}
				String tripTime = "";
				if(mRouteTripTime.get(a) != null && !mRouteTripTime.get(a).isEmpty()){
					tripTime += Translation.translation(mLanguage, "(單趟行程所需時間約", "(Single Trip Time:")+mRouteTripTime.get(a)+Translation.translation(mLanguage,"分鐘)", "min)");
				}
				
				
				String showMsg = showPred1+showPred2;
				if(!tripTime.isEmpty()){
					if(!showMsg.isEmpty())
						showMsg += "\n";
					showMsg += tripTime;
				}

				if(bus[2].equals("-98"))
					showMsg = bus[3];
				if(!showMsg.isEmpty()){
					if(!bShowHorizontal){
						tvRouteStopDirection.setVisibility(View.VISIBLE);
						tvRouteStopDirection.setText(showMsg);
					}
					else{//two direction
						try{
							//check bus
							int go=0, back = 0;
							for(int i=0;i<stopInfoList.size();i++){
								if(stopInfoList.get(i).goBack.equals("0"))
									go++;
								if(stopInfoList.get(i).goBack.equals("1"))
									back++;
							}
							
						if(go>0 && a.equals("0")){
							tvRouteStopDirection.setVisibility(View.VISIBLE);
							tvRouteStopDirection.setText(showMsg);
						}
						else if(back>0 && a.equals("1")){
							tvRouteStopHorizontalFreqBack.setVisibility(View.VISIBLE);
							tvRouteStopHorizontalFreqBack.setText(showMsg);
						}
						}
						catch(Exception e){
							
						}
					}
				}
				else{
					if(isTaiwanCity(mRouteId) == true)
						tvRouteStopDirection.setVisibility(View.GONE);
				}
			}
			}
			
			//reset
			allSchedule = new HashMap<String, ArrayList<String>>();
			allVehicleInfo = new HashMap<String, ArrayList<String>>();
			hasArrivalTime = new HashMap<String, String>();
			hasStopSchedule = new HashMap<String, String>();
			hasRouteSchedule = new HashMap<String, String>();
			//read schedule
			Iterator<String> it = mBusFrequency.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				String freq = mBusFrequency.get(key);
				String tmpInfo[] = freq.split("_");
				if(!tmpInfo[5].equals("@")){//6 is schedule
					String all[] = tmpInfo[5].split(",");
					ArrayList<String> allInfo = new ArrayList<String>();
					for(int g=0;g<all.length;g++){
						allInfo.add(all[g]);
					}
					allSchedule.put(key, allInfo);
				}
				
				if(!tmpInfo[6].equals("0"))
					hasArrivalTime.put(key, tmpInfo[6]);
				
				if(tmpInfo.length > 7 && !tmpInfo[7].equals("0"))
					hasStopSchedule.put(key, tmpInfo[7]);

				if(tmpInfo.length > 8 && !tmpInfo[8].equals("@"))
					hasRouteSchedule.put(key, tmpInfo[8]);
				
				if(tmpInfo.length > 9 && !tmpInfo[9].equals("@") ){//10 has vehicle info
					String all[] = tmpInfo[9].split(",");
					ArrayList<String> allInfo = new ArrayList<String>();
					for(int g=0;g<all.length;g++){
						allInfo.add(all[g]);
					}
					allVehicleInfo.put(key, allInfo);
				}
				
			}
			
			//check this stop has schedule
			String pp = hasArrivalTime.get(mGoBack+"");
			//hide the direction text unless the code is 31~39
			if(pp != null && pp.startsWith("3")){
				int t = 0;
				try{t = Integer.parseInt(pp.substring(0, 2));}catch(Exception e){}
				if(!(t >30 && t<=39)){
					tvRouteStopDirection.setVisibility(View.GONE);
				}
			}
			
			
			AdaptorBusStop adaptor = chooseAdaptor();
				
				if(adaptor != null){
				
				String stopGoBack = mGoBack+"";
				if(!hasArrivalTime.containsKey(stopGoBack)){
					stopGoBack = "1";
					if(mGoBack!=0)
						stopGoBack = "0";
					
					if(!hasArrivalTime.containsKey(stopGoBack)){
						stopGoBack = mGoBack+"";
					}
				}
				
				ArrayList<String> test = allSchedule.get(stopGoBack);
				if(test != null && test.size()>0 || hasArrivalTime.containsKey(stopGoBack)){
					llRouteStopSchedule.setVisibility(View.VISIBLE);
					
					tvRouteStopDirection.setOnClickListener(clickViewSchedule);
					tvRouteStopSchedule.setOnClickListener(clickViewSchedule);
					if(bShowHorizontal){
						tvRouteStopHorizontalFreqBack.setOnClickListener(clickViewSchedule);
						tvRouteStopHorizontalGo.setOnClickListener(clickViewSchedule);
						tvRouteStopHorizontalBack.setOnClickListener(clickViewSchedule);
					}
					
					boolean bShowedOur = false;
					if(RecentShowScheduleHint.readRecentLanguage() == null){
						RecentShowScheduleHint.writeRecentLanguage("1");
						bShowedOur = false;
					}
					else
						bShowedOur = true;
					
					String tmpp = hasArrivalTime.get(stopGoBack);
					if(tmpp != null && tmpp.equals("1")){
						stopScheduleTitle =Translation.translation(mLanguage, "查詢各站預訂時刻表及大約行車時間","View Timetable and Travel Time");
						tvRouteStopSchedule.setText(stopScheduleTitle);
					}
					else if(tmpp != null && tmpp.equals("2")){
						stopScheduleTitle =Translation.translation(mLanguage, "查詢大約行車時間","View Travel Time");
						tvRouteStopSchedule.setText(stopScheduleTitle);
					}
					else if(tmpp != null && tmpp.startsWith("3")){
						tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢大約行車時間", "View Travel Time"));
					}
					else if(tmpp != null && tmpp.startsWith("4")){
                        if(!stopScheduleHintShowed && !bShowHorizontal){
                            stopScheduleHintShowed = true;
                            imgOpenStopScheduleHint.setVisibility(View.VISIBLE);
							if(mLanguage.toLowerCase().equals("en"))
								ShowDetailInfo.animate(imgOpenStopScheduleHint, R.drawable.mrtfareen,  false, bShowedOur);
							else
								ShowDetailInfo.animate(imgOpenStopScheduleHint, R.drawable.mrtfare,  false, bShowedOur);
                        }
						
						tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢行車時間及票價", "View Travel Time and Fares"));
					}
					else if(tmpp != null && tmpp.startsWith("5")){
						tvRouteStopSchedule.setText(Translation.translation(mLanguage," 查詢服務時間表 "," View Service Schedule "));
					}
					else if(isTaiwanCity(mRouteId) == true){
						llRouteStopSchedule.setVisibility(View.GONE);
						tvRouteStopSchedule.setVisibility(View.GONE);
					}
				}
				else{
					if(isTaiwanCity(mRouteId) == true){
						llRouteStopSchedule.setVisibility(View.GONE);
						tvRouteStopSchedule.setVisibility(View.GONE);
					}
				}

				//routes starting with "lon" get stop schedules in both directions
				if(mRouteId.startsWith("lon")){
					hasStopSchedule.put("0", "1");
					hasStopSchedule.put("1", "1");
				}
				
				if(bScheduleSet == false){
					//reset nameEng
					try{
					for(StopInfo stop : stopInfoList)
						stop.nameEng = "0";
					}
					catch(Exception e){
						
					}

					if(bShowHorizontal){
						if(adaptor0 != null){
						adaptor0.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo, mStopTravelTime, allVehicleInfo);
						adaptor0.notifyDataSetChanged();
						}
						if(adaptor1 != null){
						adaptor1.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo, mStopTravelTime, allVehicleInfo);
						adaptor1.notifyDataSetChanged();
						}
					}
					else{
						
					adaptor.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo, mStopTravelTime, allVehicleInfo);
					adaptor.notifyDataSetChanged();
					}
	
					bScheduleSet = true;
				}
			
			try{
				if(hasRouteSchedule != null && hasRouteSchedule.containsKey(mGoBack + "")){
					if(hasRouteSchedule.get(mGoBack + "").equals("0")){
						String noScheMsg=Translation.translation(mLanguage, "目前沒有發車時間表", "No Departure Schedule at Current Time");
						tvRouteStopDirection.setVisibility(View.VISIBLE);
						tvRouteStopDirection.setText(noScheMsg);
					}
				}
				
				if(mNoCarInfoMsg != null){
					if(bShowHorizontal){
						if(adaptor0 != null)
							adaptor0.setNoCarInfoMsg(mNoCarInfoMsg);
						if(adaptor1 != null)
							adaptor1.setNoCarInfoMsg(mNoCarInfoMsg);
					}
					else{
						adaptor.setNoCarInfoMsg(mNoCarInfoMsg);
					}
				}
			}
			catch(Exception e){}
				}
		}
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		
		try{
			
			// for debug
	        if(Config.showSourceType){
	        	String country = mRouteId.substring(0,3);
	 		   int type = DownloadEstimateTime.getSourceType(country);
	 		   
	 		   tvRouteStopDirection.setVisibility(View.VISIBLE);
	       	   tvRouteStopDirection.setText("testType: "+type);
	        }
			
	      //show route schedule if requested
	        if(mShowRouteSchedule != null && mShowRouteSchedule.equals("1")){
	        	mShowRouteSchedule = null;
	        	showRouteSchedule();
	        }
		}catch(Exception e){
			
		}
	}
	
    public void clickViewScheduleInside(int type){
    	try{
   		 AdaptorBusStop adaptor = chooseAdaptor();
   		 if(adaptor != null){

			 int whichSel = 0;
			 if(mRouteId.startsWith("tmr") || mRouteId.startsWith("tam") || mRouteId.startsWith("tcr") || mRouteId.startsWith("klr") || mRouteId.startsWith("kmr")){
				 try{
					 whichSel = findNearestStop(adaptor.getStopInfoList());
				 }catch (Exception e){}
			 }

   			   StopInfo b = (StopInfo) adaptor.getItem(whichSel);
   			   if(b != null){
   				   //reset
   				   if(allSchedule != null && hasArrivalTime != null)
   					   adaptor.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo, mStopTravelTime, allVehicleInfo);
   				   adaptor.viewSchedule(b, type);
   			   }
   		 }
		 	
    	}catch(Exception e){}
	}

	public int findNearestStop(ArrayList<StopInfo> src){
		int nearest = 0;
		try {
			GPSTracker gps = new GPSTracker(this, null);
			if(MainActivity.mUseSimulatedMyLocation){
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			}

			double userLatitude = 0;
			double userLongitude = 0;

			// check if GPS enabled
			if(gps.canGetLocation()){
				userLatitude = gps.getLatitude();
				userLongitude = gps.getLongitude();
			}
			gps.stopUsingGPS();

			double minDistance=100*1000;
			for(int i=0;i<src.size();i++){
				StopInfo info = src.get(i);
				double distance = GPSDistance.GetDistance(userLatitude, userLongitude, info.lat(), info.log());
				if(distance <minDistance){
					minDistance = distance;
					nearest = i;
				}
			}
			return nearest;
		}catch (Exception e){}
		return nearest;
	}
    
    public String getEstimatedDepartInfo(String routeid){
    	try{
    		if(!Config.isSupportedEstimatedDepartRoute(routeid))
    			return null;
    		
        	String cur = "&appversion="+ShowEventAndMotcSourceType.mCurVersion;
        	String downloadURL=Cc.getSvr()+Pd.getValue1("app")+"zz*getBusEstimatedDepart2"+
    				Pd.getValue2("o")+"?routeid="+routeid+cur; 
    		downloadURL = Cc.dec(downloadURL);
    		
	    		String code = Cc.downloadHostMonsterInfo(downloadURL);
	    		return code;
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	return null;
	    }
    
    public void showAlertMessage(final String message, final String englishMsg){
		try
		{
			if(RecentShowPredictLastDepart.readRecentLanguage()!= null)
				return;
			
			RecentShowPredictLastDepart.writeRecentLanguage(message);
		      AlertDialog.Builder newGame = new AlertDialog.Builder(mContext);
		      newGame.setCancelable(false);
		      newGame.setTitle(Translation.translation(mLanguage, "注意", "Notice"));
		      newGame.setMessage(Translation.translation(mLanguage, message, englishMsg));
              newGame.setPositiveButton(Translation.translation(mLanguage, "我瞭解了", "I understand that"), new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		        	  dialog.cancel();
       		}});
		      newGame.setIcon(android.R.drawable.ic_dialog_alert);
		      AlertDialog helpdialog = newGame.create();
		      helpdialog.show();
			}
			catch(Exception e){}
    }
    
    public static boolean bUsedLinkedLineArrival(String routeid){
    	try{
    	if(routeid.startsWith("nyc") || routeid.startsWith("bar") || DownloadEstimateTime.isCTAGroupCity(routeid)
    		|| DownloadEstimateTime.isOCTGroupCity(routeid) || routeid.startsWith("ire") || routeid.startsWith("bru")
    		|| routeid.startsWith("wil"))
    		return true;
    	}
    	catch(Exception e){}
    	return false;
    }
    
	public static boolean canDrawOverlays(Context ctx) {
        try {
            WindowManager mgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null){
                return false;
            }
 
            View viewToAdd = new View(ctx);
            int param_type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
 
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                   param_type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    0,
                    0,
       			    param_type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT
                    );
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            System.out.println("Pass show view");
            return true;
        } catch(WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
