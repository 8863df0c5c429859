package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemsfm.image.HorizontalListView;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBus;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import org.json.JSONArray;

public class RouteStopActivity extends FragmentActivity {

    public Activity mActivity;
    public Context mContext;
    public String mRouteId;
    public String mRouteName;
    public RouteInfo mRouteInfo;
    public ArrayList<String> stopLocationId;
    public ArrayList<StopInfo> stopInfoList;
    public boolean bFirstTime = true;
    
    int mGoBack = 0;
   
    Button btnRouteStopToDestination;
    Button btnRouteStopToDeparture;
    
    AdaptorBusStop adapterNotHorizontal = null;//used when the stop list is not horizontal
    HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
    HashMap<String, String> mBusFrequency = null;
    HashMap<String, String> mHasCarInfo = null;
    String mHkSchedule = null;
    public static final int REQUEST_CODE_ARRIVALNOTIFICATION = 101;
    public static final int REQUEST_CODE_CARNOTIFICATION = 102;
    public static final int REQUEST_CODE_STOPARRIVALNOTIFICATION = 104;
    public static final int RESULT_VIEWSCHEDULE = 105;
    public double lag;
    public double log;
    Dialog dialog = null;
    Dialog dialogHint = null;
    View dialogView;
    Menu mMenu;
    
    TextView tvRouteStopDirection;
   
    TextView tvRouteStopHorizontalBack;
    TextView tvRouteStopHorizontalGo;
    TextView tvRouteStopHorizontalFreqBack;
    
    ArrayList<RouteFareBuffer> mRouteFareBuffer = null;
    TextView tvRouteStopSchedule;
    ImageView imgOpenStopScheduleHint;
    Button btnShowTravelTime;
    LinearLayout llRouteStopSchedule;
    HorizontalScrollView mScrollEvent;
    boolean stopScheduleHintShowed = false;
    int refreshTimer;
    int refreshTimerCount = 0;
    Timer timer1 = null;
    Timer timer2 = null;
    Timer timer3 = null;
    Timer timer4 = null;
    ProgressDialog barProgressDialog;
    private String mStopId = null;
    private String mStopIdSrc = null;
    private boolean mHasNextBus = false;
    private boolean onCreateFlag = false;

    public  boolean bScheduleSet = false;
    public  String mStrEstimatedDepart = null;
    public HashMap<String, ArrayList<String>> allSchedule = null;
    public HashMap<String, ArrayList<String>> allVehicleInfo = null;
    public HashMap<String, String> hasArrivalTime = null;
    public HashMap<String, String> hasStopSchedule = null;
    public HashMap<String, String> hasRouteSchedule = null;

    public JSONArray mjArrRouteSchedule = null; // current route schedule
    public HashMap<String, String> mStaticSchedule = null;
    public HashMap<String, ArrayList<String>> mDirArrivalTime = null;
    public String mPreScheduleTimeStamp = "";
    String mLanguage;
    Object objSyncSchedule = new Object();

    public class RouteFareBuffer{
        public int start;
        public int end;
        public String goBack;

        public  RouteFareBuffer(String gb, int startSection, int endSection){
            start = startSection;
            end = endSection;
            goBack = gb;
        }
    }

    public View clickStopDialogView = null;

    boolean bMapInitialized = false;
    boolean bHasBusSchedule = false;

    public String mNearStopLocationId = null;
    public String mHighlightStopLocationId = null;
    public boolean mBadNearStopInfo = false;
    
    //listview
    public boolean bShowHorizontal = true;
    HorizontalListView listview0;
    HorizontalListView listview1;
    
    ListView lv;
    
    AdaptorBusStop adaptor0 = null;
    AdaptorBusStop adaptor1 = null;
    
    public boolean bLandScape = false;
    boolean bShowTravelTime = false;
    StopInfo mClickedStopInfo = null;
    StopInfo mClickedTravelTimeStartStop0 = null;
    StopInfo mClickedTravelTimeStartStop1 = null;

    HashMap<String, Integer> mStopTravelTime  = null;

    HashMap<String, String> mStopTravelTimeStartTime = new HashMap<String, String>();
    HashMap<String, Integer> mStopIdArrivalTime = new HashMap<String, Integer>();

    Date lastShowHorizontalAlertMessageTime = null;

    HashMap<String, String> mRouteTripTime = new HashMap<>();
    String mRouteUrlLink = "";
    String stopScheduleTitle = "";
    boolean bFrequencyShowed = false;
    boolean isRealtimeHKRoute = false;
    boolean bShowedOtherAlert = false;
    boolean bShowedClickPlateNumHint = true;
    public String mNoCarInfoMsg = null;
    public String mShowRouteSchedule = null;
    public String mDirectlyShowPlateNum = null;
    public Object objFirstTime = new Object();
    public HashMap<String, HashMap<Integer,String>> mFareSection = null;
    public boolean bEnableDownloadDirectionCheck = true;

    
    View.OnClickListener clickToDestination = new View.OnClickListener(){
        
        @Override
        public void onClick(View v) {
            mGoBack = 0;
            addToDownloadQueueWithDirection(); //download specific direction data
            bScheduleSet = false;
            showRouteStop(mGoBack, false);
        }
     
    };
 
    View.OnClickListener clickToDeparture = new View.OnClickListener(){
         
        @Override
        public void onClick(View v) {
            mGoBack = 1;
            addToDownloadQueueWithDirection();
            bScheduleSet = false;
            showRouteStop(mGoBack, false);
         }
     
    };
    View.OnClickListener clickNextBus = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            try {
                if( RecentShowNextBus.bShowNextBus() )
                    RecentShowNextBus.writeRecentShowNextBus("0");
                else
                    RecentShowNextBus.writeRecentShowNextBus("1");
                
                showNextBusButton();

                if( adapterNotHorizontal != null ) {
                    adapterNotHorizontal.updateShowNextBusFlag();
                    adapterNotHorizontal.notifyDataSetChanged();
                }
            }catch(Exception e){
            }
         }  
    };

    AdapterView.OnItemClickListener lvclickStop = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            
            StopInfo stopInfo = (StopInfo) parent.getItemAtPosition(position);
 
            AdaptorBusStop ad = null;
            if( bShowHorizontal ) {
                if( (HorizontalListView)parent == listview0)
                    ad = adaptor0;
                else
                    ad = adaptor1;

	            try {
		            if( bShowTravelTime ){

                        setTravelTimeStartStop(mjArrRouteSchedule, stopInfo);
                        setTravelTime(mjArrRouteSchedule);

                        if (adaptor0 != null) {
                            adaptor0.setStopTravelTime(mStopTravelTime);
                        }
                        if (adaptor1 != null) {
                            adaptor1.setStopTravelTime(mStopTravelTime);
                        }
                        refresh();

			            return;
		            }
	            }catch (Exception e){

	            }
            }
            else {
                ad = adapterNotHorizontal;
            }

            if (ad != null && stopInfo != null && (
                    Pd.isNYCGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bru") ||
                    DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) ||
                    stopInfo.routeId.startsWith("bar") ||
                    stopInfo.routeId.startsWith("ire") ||
                    stopInfo.routeId.startsWith("wil") ||
                    stopInfo.routeId.startsWith("lot")) ) {

	            if( ad == adapterNotHorizontal ) {
		            AdaptorBusStop.ViewHolder holder = (AdaptorBusStop.ViewHolder) v.getTag();

		            ad.enableDownloadNYCBusStatus(holder);
	            }
            } else {
                clickStop(ad, v, stopInfo);
            }
        }

    };
    
    public Handler refreshUpdateAdapterHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            updateCarPosition();
         	
         }
        
    };

    public Handler refreshUpdateLastDepartHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
        	updateLastDepartInfo();

        }

    };

    
    public Handler refreshMsgHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			((TextView)RouteStopActivity.this.findViewById(R.id.tvRouteStopUpdateMsg)).
					setText(Translation.translation(mLanguage, "下次更新:", "Refresh in ") + refreshTimer + Translation.translation("秒"));

			if( refreshTimer > 0 && refreshTimerCount == 0)
				refreshTimer--;

			refreshTimerCount++;


			boolean bLocalFirstTime;
			synchronized (objFirstTime ) {
				bLocalFirstTime = bFirstTime;
			}

			if( refreshTimerCount == 2)
				refreshTimerCount = 0;

			// these cities are not refreshed from here
			if( mRouteId.startsWith("lot") || Pd.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") ||
					DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
					Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))
				return;

			if( (Config.bAllowSGShowAllRouteStops && Config.cityId.get(0).equals("sin")) || Config.cityId.get(0).equals("ptl") ){
				if( bEnableDownloadDirectionCheck && DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) && !bShowHorizontal ) {
					if (!Config.getDownloadComplete(ShowDetailInfo.filterStopInfoListByDirection(stopInfoList, "" + mGoBack)) ) {
						refresh();
					} else if (bLocalFirstTime) {
						refresh();
						synchronized (objFirstTime) {
							bFirstTime = false;
						}

					}
				}else {

					if (!Config.getDownloadComplete(stopInfoList)) {
						refresh();
					} else if (bLocalFirstTime) {
						refresh();
						synchronized (objFirstTime) {
							bFirstTime = false;
						}

					}
				}
			}else if( !Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") ||
					mRouteId.startsWith("hk") ){

				if( !bFrequencyShowed ){
					refresh();

					synchronized (objFirstTime) {
						bFirstTime = false;
					}

				}

			}else {
				if (!Config.getDownloadComplete(mRouteId)) {
					refresh();
				} else if (bLocalFirstTime) {
					refresh();
					synchronized (objFirstTime) {
						bFirstTime = false;
					}
				}
			}

		}

    };

    public Handler refreshHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            refresh();

            refreshTimer = Config.RefreshTime;
        }


    };

   
    View.OnClickListener clickBack = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
        	dialog.dismiss();
        }

    };

    WebViewClient wvClient = new WebViewClient(){

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

    };

    View.OnClickListener clickViewSchedule = new View.OnClickListener(){


        @Override
        public void onClick(View v) {
            clickViewScheduleInside(0);
         }
    };

    View.OnClickListener  clickShowTravelTime= new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            bShowTravelTime = !bShowTravelTime;

            showTravelTimeAlertMessage();

            refresh();
        }
    };
   
}
