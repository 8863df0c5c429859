/*
 * Shows the stops of one route with live arrival data, either as one vertical list for the
 * selected direction or as two horizontal lists for both directions; onCreate chooses the mode
 * from stored preferences, route support and screen orientation. onCreate loads the stop list,
 * queues estimate downloads on the shared Config.downloadEstimateTime, and starts background tasks
 * for frequency and schedule data, estimated departures and vehicle positions, whose results land
 * in fields such as mBusFrequency, mjArrRouteSchedule and mBusNearStopInfo. Four timers drive
 * periodic work; their threads only post messages to handlers, so views change on the main thread.
 * refresh merges cached estimates, scheduled times and guessed next buses into stopInfoList and
 * rebuilds the adapters through showRouteStop. showBusFrequency turns each direction's frequency
 * record into header text and schedule flags. Menus, a context menu and one-time hint dialogs add
 * schedule, map, fare and favourite actions.
 */
package com.calretro.busquerysystemsfm;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemsfm.gps.GPSTracker;
import com.calretro.busquerysystemsfm.image.HorizontalListView;
import com.calretro.busquerysystemsfm.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemsfm.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentMode;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowArrivalTimePredictionHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowClickPlateNumHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowHorizontalHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBusHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowPredictLastDepart;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowScheduleHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowTravelTimeHint;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {

    public Activity mActivity;
    public Context mContext;
    public String mRouteId;
    public String mRouteName;
    public RouteInfo mRouteInfo;
    public ArrayList<String> stopLocationId;
    public ArrayList<StopInfo> stopInfoList;
    public boolean bFirstTime = true;
    
    /**
     * Selected direction: 0 for stops whose goBack is "0", 1 for "1". showRouteStop forces it to
     * the direction that actually has stops, and it is also used as a string key (mGoBack + "")
     * into every per-direction map below.
     */
    int mGoBack = 0;
   
    Button btnRouteStopToDestination;
    Button btnRouteStopToDeparture;
    
    AdaptorBusStop adapterNotHorizontal = null;//used when the stop list is not horizontal
    /**
     * Map from a stop key to a set of strings; estimateNearestStop builds this shape as stop id to
     * plate numbers. It is replaced whole by the near-stop task, by the 10 s timer thread and by
     * refresh, and updateCarPosition pushes it into the adapters.
     */
    HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
    /**
     * Direction key ("0" or "1") to one "_"-joined record built in
     * ProcessBusFrequencyTask.onPostExecute, with "@" for an empty field. It stays null until that
     * task has parsed a response, and the task's early return checks exactly that.
     */
    HashMap<String, String> mBusFrequency = null;
    /**
     * Direction key to the integer "c" value of the frequency response, stored as text and handed
     * to the adapters together with the schedule maps.
     */
    HashMap<String, String> mHasCarInfo = null;
    String mHkSchedule = null;
    /**
     * Request codes checked in onActivityResult under their numeric values; 101, 102 and 104 first
     * need the draw-over-other-apps permission, 105 is the result of BusScheduleActivity.
     */
    public static final int REQUEST_CODE_ARRIVALNOTIFICATION = 101;
    public static final int REQUEST_CODE_CARNOTIFICATION = 102;
    public static final int REQUEST_CODE_STOPARRIVALNOTIFICATION = 104;
    public static final int RESULT_VIEWSCHEDULE = 105;
    /**
     * lag and log come from the launch intent extras and default to 0.0. They drive the
     * nearby-stop highlight and the first map marker, and showRouteStopHorizontal replaces both
     * with the device position when either is 0.
     */
    public double lag;
    public double log;
    Dialog dialog = null;
    Dialog dialogHint = null;
    View dialogView;
    Menu mMenu = null;// for show Map menu
    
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
    /**
     * Seconds shown in the countdown text; set to Config.RefreshTime on every timed refresh and
     * lowered once per two 500 ms ticks of refreshMsgHandler.
     */
    int refreshTimer;
    /**
     * Tick parity for refreshMsgHandler, cycling 0, 1, 0, so refreshTimer is lowered only on the
     * tick where this is 0.
     */
    int refreshTimerCount = 0;
    /**
     * timer1 runs the timed refresh, timer2 the countdown, timer3 the vehicle positions and timer4
     * the estimated departure; setupRefreshTimer creates them and cancelTimer cancels and nulls
     * them.
     */
    Timer timer1 = null;
    Timer timer2 = null;
    Timer timer3 = null;
    Timer timer4 = null;
    ProgressDialog barProgressDialog;
    private String mStopId = null;//the start stop id
    private String mStopIdSrc = null;
    private boolean mHasNextBus = false;
    /**
     * True only between onCreate and the first onResume, so that resume does not queue again the
     * downloads onCreate has just queued.
     */
    private boolean onCreateFlag = false;

    /**
     * Set once showBusFrequency has pushed the schedule maps into the adapters; the direction
     * buttons clear it so the next showBusFrequency resets nameEng on each stop and pushes the
     * maps again.
     */
    public  boolean bScheduleSet = false;
    /**
     * Raw JSON text from getEstimatedDepartInfo, or null. updateLastDepartInfo reads it as an
     * object with optional msgtw and msgen messages, and every adapter receives it as is.
     */
    public  String mStrEstimatedDepart = null;
    /**
     * allSchedule, allVehicleInfo, hasArrivalTime, hasStopSchedule and hasRouteSchedule are
     * rebuilt from mBusFrequency on each showBusFrequency call, all keyed by direction; a non-null
     * hasArrivalTime is the signal WaitingForFrequencyScheduleReady waits for.
     */
    public HashMap<String, ArrayList<String>> allSchedule = null;
    public HashMap<String, ArrayList<String>> allVehicleInfo = null;
    public HashMap<String, String> hasArrivalTime = null;
    public HashMap<String, String> hasStopSchedule = null;
    public HashMap<String, String> hasRouteSchedule = null;

    /**
     * Array of objects {d: direction, r, s: [entries with i short stop id, t time, s end-point
     * flag]} taken from the nbs lists of the frequency response; written under objSyncSchedule and
     * read by the travel-time and next-bus code.
     */
    public JSONArray mjArrRouteSchedule = null; // current route schedule
    /**
     * Full stop id to a scheduled time string; parseSchedule rebuilds it and fillStaticSchedule
     * copies its values into stops that still have no live estimate.
     */
    public HashMap<String, String> mStaticSchedule = null;
    /**
     * Direction to the arrival time strings of the "a" field, kept only for directions whose "h"
     * flag is 1; replaced only when at least one direction qualifies, so an update without
     * arrivals keeps the old lists.
     */
    public HashMap<String, ArrayList<String>> mDirArrivalTime = null;
    /**
     * Last getArrivalTimeStamp value for which the static schedule was downloaded; a new download
     * happens only when the stamp changes.
     */
    public String mPreScheduleTimeStamp = "";
    String mLanguage;
    /**
     * Lock shared by the frequency task's main-thread update and by getBusNearStopInfo on
     * background threads for mjArrRouteSchedule and mDirArrivalTime.
     */
    Object objSyncSchedule = new Object();

    /**
     * One fare buffer section of a direction, parsed from the route's bufferInfo text by
     * extractFareBufferInfo; start and end are the two numbers of a start-end pair.
     */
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

    public String mNearStopLocationId = null; //nearest stop location
    public String mHighlightStopLocationId = null;
    /**
     * Latches to true once BusRouteFacade.getBusNearStop returns null; from then on
     * getBusNearStopInfo skips that call for this activity and its generic branch yields an empty
     * map.
     */
    public boolean mBadNearStopInfo = false;
    
    //listview
    public boolean bShowHorizontal = true; //show horizontal interface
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

    /**
     * Stop id to whole minutes from the travel-time baseline, rebuilt by setTravelTime; null until
     * the first build, and a non-empty map is what makes the travel-time button visible in
     * horizontal mode.
     */
    HashMap<String, Integer> mStopTravelTime  = null;

    /**
     * Direction to the time string of the stop the user tapped as travel-time start; setTravelTime
     * prefers it over the end-point baseline for that direction.
     */
    HashMap<String, String> mStopTravelTimeStartTime = new HashMap<String, String>();
    /**
     * Stop id to integer arrival values; the nyc and cta vehicle downloads replace the whole map,
     * and every adapter gets it on each build and position update.
     */
    HashMap<String, Integer> mStopIdArrivalTime = new HashMap<String, Integer>();

    /**
     * Set when the horizontal hint is dismissed; showClickPlateNumAlertMessage may follow another
     * hint only after more than 5000 ms have passed since this moment.
     */
    Date lastShowHorizontalAlertMessageTime = null;

    HashMap<String, String> mRouteTripTime = new HashMap<>();
    String mRouteUrlLink = "";
    String stopScheduleTitle = "";
    boolean bFrequencyShowed = false;
    boolean isRealtimeHKRoute = false;
    boolean bShowedOtherAlert = false;
    /**
     * onCreate overwrites this default: true when a value is stored for the plate-number hint,
     * false when none is.
     */
    boolean bShowedClickPlateNumHint = true;    //show click plate num hint only first time
    public String mNoCarInfoMsg = null;
    public String mShowRouteSchedule = null;
    public String mDirectlyShowPlateNum = null;
    /**
     * Lock for bFirstTime, which the countdown handler, refresh, onResume and the direction
     * buttons read or write.
     */
    public Object objFirstTime = new Object();
    public HashMap<String, HashMap<Integer,String>> mFareSection = null;
    /**
     * False for sin routes unless Config.bAllowSGShowAllRouteStops; when false, per-direction
     * queueing, the per-direction completion check and the rotate hint text are all skipped.
     */
    public boolean bEnableDownloadDirectionCheck = true;

    
    /**
     * Switches to direction 0: queues that direction's downloads, clears bScheduleSet so schedules
     * are pushed again, and builds a new adapter because isChangeDirection is false.
     */
    View.OnClickListener clickToDestination = new View.OnClickListener(){
        
        @Override
        public void onClick(View v) {
            mGoBack = 0;
            addToDownloadQueueWithDirection(); //download specific direction data
            bScheduleSet = false;
            showRouteStop(mGoBack, false);
        }
     
    };
 
    /**
     * Same steps as clickToDestination, for direction 1.
     */
    View.OnClickListener clickToDeparture = new View.OnClickListener(){
         
        @Override
        public void onClick(View v) {
            mGoBack = 1;
            addToDownloadQueueWithDirection();
            bScheduleSet = false;
            showRouteStop(mGoBack, false);
         }
     
    };
    /**
     * Flips the stored show-next-bus preference between "1" and "0", redraws the checkbox button,
     * then makes the vertical adapter re-read the flag and redraw; any exception is swallowed.
     */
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

    /**
     * Handles a tap on a stop in the vertical list or in either horizontal list; the tapped
     * StopInfo comes from the adapter at that position.
     */
    AdapterView.OnItemClickListener lvclickStop = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            
            StopInfo stopInfo = (StopInfo) parent.getItemAtPosition(position);
 
            AdaptorBusStop ad = null;
            // In horizontal mode the adapter is chosen by comparing the parent with listview0.
            // With travel time on, a tap only sets the start stop, recomputes mStopTravelTime,
            // gives it to both lists, refreshes and returns.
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

            // For these route groups a tap does not open the stop action: in the vertical list it
            // asks the adapter to start the status download for the tapped row's holder, and in
            // horizontal mode nothing happens.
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
    
    /**
     * Handlers made with the no-argument constructor bind to the looper of the creating thread,
     * the main thread for this activity, so the timer tasks post messages here instead of touching
     * views themselves.
     */
    public Handler refreshUpdateAdapterHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            updateCarPosition();
         	
         }
        
    };

    /**
     * Posted by timerDownloadLastDepart only when the estimated-departure text changed.
     */
    public Handler refreshUpdateLastDepartHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
        	updateLastDepartInfo();

        }

    };

    
    /**
     * Runs every 500 ms from timer2. It updates the countdown text, then, for routes not excluded
     * below, calls refresh on every tick while downloads are incomplete, or once more after they
     * complete while bFirstTime is still set, and then clears that flag.
     */
    public Handler refreshMsgHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			((TextView)RouteStopActivity.this.findViewById(R.id.tvRouteStopUpdateMsg)).
					setText(Translation.translation(mLanguage, "下次更新:", "Refresh in ") + refreshTimer + Translation.translation("秒"));

			// Lowered only when the parity counter is 0; with the counter cycling 0, 1, the 500 ms
			// ticks lower refreshTimer once per second, so 30 reaches 0 after about 60 ticks.
			if( refreshTimer > 0 && refreshTimerCount == 0)
				refreshTimer--;

			refreshTimerCount++;


			// Reads the flag once under the lock so a single value drives all the branches below.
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

			// sin routes with all stops allowed, and ptl routes, check completion per direction
			// when downloads are queued per direction in vertical mode, and for the whole stop
			// list otherwise.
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

				// These routes refresh on every tick until showBusFrequency has shown a frequency
				// record and set bFrequencyShowed.
				if( !bFrequencyShowed ){
					refresh();

					synchronized (objFirstTime) {
						bFirstTime = false;
					}

				}

			}else {
				// All other routes check download completion by route id.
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

    /**
     * Posted by timer1 every Config.RefreshTime seconds; after the refresh the countdown restarts
     * from the full interval.
     */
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

    /**
     * Keeps navigation inside the WebView by loading the requested URL itself and returning true;
     * the other callbacks add nothing.
     */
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

    /**
     * Toggles between arrival and travel times. The hint appears only when turning travel time on,
     * and refresh rebuilds the lists with the new flag.
     */
    View.OnClickListener  clickShowTravelTime= new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            bShowTravelTime = !bShowTravelTime;

            showTravelTimeAlertMessage();

            refresh();
        }
    };

    //create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order matters: the display mode is decided before setContentView, only the views
        // of the chosen layout are bound, the stop list is loaded before downloads are queued, and
        // processBusNearStop builds the first list and starts the timers.
        super.onCreate(savedInstanceState);
        onCreateFlag = true;
        // Starts from the stored horizontal preference; below it is turned off for unsupported or
        // restricted routes and may be forced on in landscape.
        bShowHorizontal = RecentFontSize.getHorizontalFlag();
        RecentCustomRouteColor.readRouteColor();

        Intent intent = getIntent();
        mRouteId = intent.getStringExtra("RouteID");
        int buttonStyle = RecentFontSize.getFontIndex();

        // sin routes without the all-stops option never queue per direction; the same condition
        // forces vertical mode a few lines down.
        if (mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
            bEnableDownloadDirectionCheck = false;
        }

        //change color
        RecentFontSize.applyCustomColor(this, RecentFontSize.customIndex);

        String ShowRouteStyle = null;
        try {

            // isRouteSupported stays true when mRouteId is null, so only a known unsupported route
            // turns horizontal mode off.
            boolean isRouteSupported = true;
            if (mRouteId != null) {
                isRouteSupported = RecentFontSize.isSupportedRouteId(buttonStyle, mRouteId);
            }

            if (bShowHorizontal && !isRouteSupported) {
                bShowHorizontal = false;
            }

            // Stored display mode: "0" keeps vertical, "1" or no value allows horizontal, which
            // unlocks full-sensor rotation and, in landscape, turns horizontal mode on.
            ShowRouteStyle = RecentAutoHorizontal.readRecentMode();//read mode
            if (mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
                ShowRouteStyle = "0";
                bShowHorizontal = false;
                ShowRouteStyle = "0";
            }

            try {
                BusQueryFacade.setRouteInfo(getPackageName(), 1);
            } catch (Exception ex) {
            }

            // bLandScape reflects the orientation at the time onCreate runs.
            bLandScape = false;
            int orientation = this.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bLandScape = true;
            }

            //if horizontal && need show
            if (RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && (ShowRouteStyle == null || ShowRouteStyle.equals("1"))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }

            if (bLandScape) {
                if (RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && (ShowRouteStyle == null || ShowRouteStyle.equals("1"))) {
                    bShowHorizontal = true;
                }
            }

            BusQueryFacade.setRouteCode(Config.getRouteCode());
        } catch (Exception ex) {
        }


        // The two layouts hold different views, so only the matching group of findViewById calls
        // below runs and the other group's fields stay null.
        if (bShowHorizontal) {
            setContentView(R.layout.activity_routestop_horizontal);
        } else {
            setContentView(R.layout.activity_route_stop);
        }

        //change color
        ActionBar actionBar = getActionBar();
        // Title colour from Config first; a colour stored for the route replaces it later in
        // onCreate.
        actionBar.setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        //translation config
        mContext = this;
        mActivity = this;
        // Language defaults to "Zh_tw" when the caller passes none; it selects texts through
        // Translation and several menu and font choices.
        mLanguage = intent.getStringExtra("Language");
        if (mLanguage == null) {
            mLanguage = "Zh_tw";
        }

        // Landscape with horizontal allowed hides the schedule row and the action bar to leave the
        // lists more room.
        if (bLandScape && (ShowRouteStyle == null || ShowRouteStyle.equals("1"))) {
            try {
                LinearLayout ll = findViewById(R.id.llRouteStopScheduleRoot);
                ll.setVisibility(View.GONE);
                getActionBar().hide();
            } catch (Exception ex) {
            }
        }


        //horizontal GetView
        if (bShowHorizontal) {
            // Horizontal layout: the direction and schedule texts start hidden, and the
            // travel-time button stays hidden until showNextBusButton finds travel times.
            listview0 = (HorizontalListView) findViewById(R.id.lvRouteStopHorizontal0);
            listview1 = (HorizontalListView) findViewById(R.id.lvRouteStopHorizontal1);
            tvRouteStopHorizontalGo = (TextView) findViewById(R.id.tvRouteStopHorizontalGo);
            tvRouteStopHorizontalBack = (TextView) findViewById(R.id.tvRouteStopHorizontalBack);
            tvRouteStopDirection = (TextView) findViewById(R.id.tvRouteStopDirection);
            tvRouteStopDirection.setVisibility(View.GONE);
            llRouteStopSchedule = (LinearLayout) findViewById(R.id.layoutRouteStopSchedule);
            llRouteStopSchedule.setVisibility(View.GONE);
            tvRouteStopSchedule = (TextView) findViewById(R.id.tvRouteStopSchedule);
            tvRouteStopHorizontalFreqBack = (TextView) findViewById(R.id.tvRouteStopHorizontalFreqBack);
            tvRouteStopHorizontalFreqBack.setVisibility(View.GONE);
            btnShowTravelTime = (Button) findViewById(R.id.btnRouteStopShowTravelTime);
            btnShowTravelTime.setOnClickListener(clickShowTravelTime);
            btnShowTravelTime.setVisibility(View.GONE);
        } else {
            imgOpenStopScheduleHint = findViewById(R.id.imgOpenStopScheduleHint);

            btnRouteStopToDestination = (Button) findViewById(R.id.btnRouteStopToDestination);
            btnRouteStopToDestination.setOnClickListener(clickToDestination);
            btnRouteStopToDeparture = (Button) findViewById(R.id.btnRouteStopToDeparture);
            btnRouteStopToDeparture.setOnClickListener(clickToDeparture);
            tvRouteStopDirection = (TextView) findViewById(R.id.tvRouteStopDirection);
            tvRouteStopDirection.setVisibility(View.GONE);
            llRouteStopSchedule = (LinearLayout) findViewById(R.id.layoutRouteStopSchedule);
            llRouteStopSchedule.setVisibility(View.GONE);
            tvRouteStopSchedule = (TextView) findViewById(R.id.tvRouteStopSchedule);

            // For routes where isTaiwanCity is true and Config.bDefaultShowRouteSchedule is on,
            // placeholder schedule text shows at once and is replaced when the frequency data
            // arrives.
            if (isTaiwanCity(mRouteId) && Config.bDefaultShowRouteSchedule) {
                llRouteStopSchedule.setVisibility(View.VISIBLE); //show and get schedule
                tvRouteStopSchedule.setVisibility(View.VISIBLE);
                tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢各站預訂時刻表及大約行車時間", "View Timetable and Travel Time"));
                tvRouteStopDirection.setVisibility(View.VISIBLE);
                tvRouteStopDirection.setText(Translation.translation(mLanguage, "今日首班00:00/末班00:00 下一班00:00發車",
                        "FirstBus:00:00/LastBus:00:00 NextBus:00:00"));
            }

            lv = (ListView) findViewById(R.id.lvRouteStopDetaiInfo);
        }

        // Called directly with the launch intent so the bus-location extras are read before the
        // stop list is built.
        onNewIntent(intent); //read bus location
        mHighlightStopLocationId = intent.getStringExtra("HIGHLIGHTSTOPLO"); //highlight destination

        // mStopId is used once to scroll the list to this stop and then cleared; mStopIdSrc keeps
        // the value from the intent.
        mStopId = mStopIdSrc = intent.getStringExtra("StopID");
        lag = intent.getDoubleExtra("Lagitude", 0.0);
        log = intent.getDoubleExtra("Logitude", 0.0);
        mGoBack = intent.getIntExtra("GoBack", 0);

        //For Hong Kong - set realtime language
        BusRouteFacade.setHKRealtimeLanguage(mLanguage);

        ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);

        try {
            DataDownloadFacade.setRouteFare(getResources().getString(R.string.banner_ad_unit_id));
        } catch (Exception ex) {

        }

        if (mRouteId == null) {
            stopInfoList = new ArrayList<>();

        } else {
            stopInfoList = Util.getRouteStopById(mRouteId);
        }
        mRouteName = "";
        if (stopInfoList != null && stopInfoList.size() > 0) {
            mRouteName = stopInfoList.get(0).routeName(); //route name
        }
        bFirstTime = true;
        mShowRouteSchedule = intent.getStringExtra("ShowSchedule");


        //start to download from the go or back bus.
        if (bEnableDownloadDirectionCheck && DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) && !bShowHorizontal) {

            // Queues only the selected direction, falling back to the other one when the selected
            // direction has no stops; for example mGoBack 0 with zero direction-0 stops queues
            // direction 1.
            int goBack = mGoBack;
            if (goBack == 0) { //go selected, check data exists
                if (ShowDetailInfo.getDirectionStops(mRouteId, "0") == 0) {
                    goBack = 1;//Use back when missing
                }

            } else if (goBack == 1) {//back selected, check data exists and use Go when missing.
                if (ShowDetailInfo.getDirectionStops(mRouteId, "1") == 0) {
                    goBack = 0;
                }
            }

            Config.downloadEstimateTime.addRouteIdToQueue(ShowDetailInfo.filterStopInfoListByDirection(stopInfoList, "" + goBack));
        } else if (BusRouteFacade.isHKRealtimeWholeRoute(mRouteId)) //all or single route
        {
            //download the whole route at once
            HashSet<String> wholeRouteSet = new HashSet<String>();
            // A whole-route download is requested with a single queue key: the route id followed
            // by "&ALL&ALL".
            wholeRouteSet.add(mRouteId + "&ALL&ALL");
            Config.downloadEstimateTime.addRouteIdToQueue(wholeRouteSet);
        } else if (Config.downloadEstimateTime != null &&
                !mRouteId.startsWith("sin") &&
                !mRouteId.startsWith("hk") &&
                !mRouteId.startsWith("bru") &&
                !DataDownloadFacade.isNYCGroupCity(mRouteId) &&
                !DownloadEstimateTime.isCTAGroupCity(mRouteId) &&
                !DownloadEstimateTime.isOCTGroupCity(mRouteId) &&
                !mRouteId.startsWith("bar") &&
                !mRouteId.startsWith("wil") &&
                !mRouteId.startsWith("ire") &&
                !mRouteId.startsWith("lot")) {
            // Remaining routes queue the full stop list; the excluded prefixes and groups are not
            // queued here.
            Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
        }

        // For the listed route groups every stop's nameEng is reset to "0" before the first list
        // is built.
        resetStopInfoArrivalTime();


        //start timer to show advertising
        setupTimerShowADS();
        (new ProcessBusFrequencyTask()).execute();
        (new ProcessBusEstimateDepartTimeTask()).execute();
        // processBusNearStop builds the first list, starts the four timers and launches the
        // near-stop task. The frequency and departure results always arrive later, because
        // AsyncTask.onPostExecute runs on the main thread after onCreate returns.
        if (mRouteId != null) { // set Nearest stop show
            processBusNearStop(mRouteId);
        }

        // The rotate hint is added only with per-direction checking enabled and a route that
        // supports horizontal mode; its wording follows the current orientation, and stored mode
        // "0" removes it.
        String hintMsg = "";
        if (bEnableDownloadDirectionCheck && (!bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId))) {
            hintMsg = Translation.translation(mLanguage, "手機轉橫向 可同時看雙向站牌  ",
                    "Horizontally rotate phone to show bidirectional bus stops. ");
        } else if (bEnableDownloadDirectionCheck && (bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId))) {
            hintMsg = Translation.translation(mLanguage, "手機轉回直向 可回復原來顯示方式  ",
                    "Vertically rotate phone to back to original displaying style. ");
        }

        if (ShowRouteStyle != null && ShowRouteStyle.equals("0")) //always vertical
        {
            hintMsg = "";
        }

        //set the hint and also full attractions info
        TextView tv2 = (TextView) findViewById(R.id.tvRouteStopHint);
        // Hint text is picked in this order: routes accepted by
        // DownloadEstimateTime.isSupportedGFTSCity, restricted sin routes, realtime routes from
        // BusRouteFacade.isHKRealtimeRoute (which also set isRealtimeHKRoute and may show the
        // prediction hint), then a generic text.
        if (mRouteId != null && DownloadEstimateTime.isSupportedGFTSCity(mRouteId)) {
            tv2.setText(hintMsg + Translation.translation(mLanguage, "點選預估到站時間可查詢全部時刻表" + nSpace(4) + "點選站名可看公車站附近有哪些商店" +
                            nSpace(4) + "長按站名可加入常用站牌",
                    "Click on estimate time to display all stop schedule. Click on stop name for nearby POI search. Long click on stop name to add a favorite stop."));
        } else if (mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
            tv2.setText(hintMsg + Translation.translation(mLanguage, "本路線提供預估到站時間訊息 ", "This route provides arrival time prediction. ") +
                    Translation.translation(mLanguage, "點選站名可看預估到站時間及公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)",
                            "Click stop name to view arrival prediction and explore nearby information(bus transfer/attractions/...)") + nSpace(5) +
                    Translation.translation("長按站名可加入常用站牌"));
        } else if (BusRouteFacade.isHKRealtimeRoute(mRouteId)) {
            isRealtimeHKRoute = true;
            showArrivalTimePredictionAlertMessage();
            tv2.setText(hintMsg + Translation.translation(mLanguage, "本路線提供預估到站時間訊息 ", "This route provides arrival time prediction. ") +
                    Translation.translation(mLanguage, "點選站名可看預估到站時間及公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)",
                            "Click stop name to view arrival prediction and explore nearby information(bus transfer/attractions/...)")
                    + nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
        } else {
            tv2.setText(hintMsg + Translation.translation(mLanguage, "點選站名可看公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)",
                    "Click stop name to explore nearby information(bus transfer/attractions/...)") + nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
        }

        HorizontalScrollView svHint = findViewById(R.id.svRouteStopHint);
        svHint.setVisibility(View.VISIBLE);

        // Starts the hint's scrolling animation, whose duration grows with the text length.
        showAnimation(tv2);

        if (!bShowHorizontal) {
            mScrollEvent = findViewById(R.id.svRouteStopEvent);
            mScrollEvent.setVisibility(View.GONE);
        }

        //set route color
        if (mRouteId != null) {
            // A non-empty colour stored for the route replaces the Config title colour.
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
            if (routeInfo != null && routeInfo.color != null && !routeInfo.color.isEmpty()) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(routeInfo.color))); //Custom color
            }
        }

        try {
            // Any stored value means the plate-number hint was shown before.
            String lang = RecentShowClickPlateNumHint.readRecentLanguage();
            if (lang != null) { //hint showed
                bShowedClickPlateNumHint = true;
            } else {
                bShowedClickPlateNumHint = false;
            }

            // Logs the route view with the city, serial number and intent position, but only when
            // the route exists in the database.
            if (Config.cityId != null && Config.cityId.size() > 0 && mRouteId != null) {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                if (routeInfo != null) {
                    BusQueryFacade.writeRouteLog(0, Config.cityId.get(0), Config.mSerialNo, mRouteId, routeInfo.name, lag, log);
                }
            }

            // May show the rotate hint; doing so claims bShowedOtherAlert, which keeps most other
            // hint dialogs of this activity from appearing.
            showHorizontalAlertMessage();

            if (RecentMode.isTestingMode()) {
                BusQueryFacade.setTestingMode(true);
            }

            // Keeps the screen on while this route is open.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Keep Screen always on
        } catch (Exception ex) {
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        //read bus location and plate number
        try {
            // Only intents carrying BusLocation change state: they replace mRouteId and the nearby
            // stop location, and a value starting with "2:" stores the rest in
            // mDirectlyShowPlateNum, so "2:AB12" gives "AB12".
            Bundle b = intent.getExtras();
            if (b != null && b.containsKey("BusLocation")) {
                mRouteId = b.getString("RouteID");
                mNearStopLocationId = b.getString("LocationIcon");
                String busLocation = b.getString("BusLocation");
                if (busLocation != null && busLocation.startsWith("2:")) {
                    mDirectlyShowPlateNum = busLocation.substring(2);
                }
            }
        } catch (Exception ex) {
        }
    }

    public View initializeGoogleMap() {
        try {
            // Inflates the stop menu view once and returns the same view afterwards; a failed
            // inflation leaves bMapInitialized false so the next call tries again.
            if (bMapInitialized) return clickStopDialogView;
            LayoutInflater inflater = getLayoutInflater();
            clickStopDialogView = inflater.inflate(R.layout.adaptor_routestopmenu, null);
            bMapInitialized = true;
        } catch (Exception ex) {

        }
        return clickStopDialogView;
    }


    /**
     * Function to get current location
     */
    public LatLng getCurrentLocation() {
        // Returns (0, 0) when no location can be read or anything throws; the simulated position
        // from MainActivity is used when that mode is on, and GPS use stops before returning.
        double lat = 0;
        double lon = 0;
        try {
            GPSTracker currentLocation = new GPSTracker(this, null);
            if (MainActivity.mUseSimulatedMyLocation) {
                currentLocation.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
            }

            // check if GPS enabled
            if (currentLocation.canGetLocation()) {
                lat = currentLocation.getLatitude();
                lon = currentLocation.getLongitude();
            }
            currentLocation.stopUsingGPS();
        } catch (Exception ex) {
        }
        return new LatLng(lat, lon);

    }


    public String nSpace(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    public void showAnimation(final TextView myTextView) {
        try {
            myTextView.setSingleLine(true); //TRUE to single line
            String text = myTextView.getText().toString();

            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.longlefttorightshortstart);
            // Duration is 10 s plus 200 ms per character beyond 15; a 65-character hint runs 10000
            // + 50 × 200 = 20000 ms, and shorter texts keep the 10 s base.
            int nLen = text.length() - 15; //longer text scrolls longer
            if (nLen < 0) nLen = 0;
            animation.setDuration(10000 + nLen * 200);
            myTextView.startAnimation(animation);
        } catch (Exception ex) {

        }

    }

    //show route map menu item
    public void enableHkRouteMapMenu() {
        try {
            // Does nothing until onCreateOptionsMenu has stored mMenu, or when the inflated menu
            // has no route-map item.
            if (mMenu != null) {
                MenuItem item_toggle = mMenu.findItem(R.id.routestopmenu_routemap);
                if (item_toggle != null) {
                    item_toggle.setVisible(true);
                }
            }
        } catch (Exception ex) {
        }
    }

    //load estimated depart info in background
    private class ProcessBusEstimateDepartTimeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        /**
         * Network fetch on the worker thread; onPostExecute stores the result on the main thread
         * and redraws the vertical list.
         */
        @Override
        protected String doInBackground(final Void... params) { //async downloading
            return getEstimatedDepartInfo(mRouteId);
        }


        @Override
        protected void onPostExecute(String info) {
            mStrEstimatedDepart = info;
            updateLastDepartInfo();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is chosen by the first configured city id, not by the route id; checks
        // run in order, so hkb, then nyc, lon and NYC-group ids, win over the later ones.
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();

        if (Config.cityId.get(0).equals("hkb")) {
            inflater.inflate(R.menu.routestopmenuhkb, menu);
        } else if (Config.cityId.get(0).equals("nyc") || Config.cityId.get(0).equals("lon") || DataDownloadFacade.isNYCGroupCity(Config.cityId.get(0))) {
            inflater.inflate(R.menu.routestopmenulondon, menu);
        } else if (Config.cityId.get(0).equals("ptl")) {
            inflater.inflate(R.menu.routestopmenuptl, menu);
        } else if (Config.cityId.get(0).equals("sin")) {
            inflater.inflate(R.menu.routestopmenusin, menu);
        } else if (Config.cityId.get(0).equals("ire")) {
            inflater.inflate(R.menu.routestopmenuire, menu);
        } else if (Config.cityId.get(0).equals("wil")) {
            inflater.inflate(R.menu.routestopmenuwil, menu);
        } else if (Config.cityId.get(0).equals("tou") || Config.cityId.get(0).equals("syd") || Config.cityId.get(0).equals("oct")
                || Config.cityId.get(0).equals("dub") || Config.cityId.get(0).equals("bar") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
            inflater.inflate(R.menu.routestopmenugfts, menu);
        } else {
            inflater.inflate(R.menu.routestopmenu, menu);
        }

        // bHasBusSchedule first records whether the chosen menu has a schedule item at all.
        try {
            MenuItem item = menu.findItem(R.id.routestopmenu_schedule);
            if (item != null)
                bHasBusSchedule = true;
        } catch (Exception ex) {
        }

        // The schedule item stays visible only for the prefixes that showRouteSchedule handles
        // with fixed links or a schedule download; any other prefix, or a null route id, hides it
        // and clears bHasBusSchedule.
        if (mRouteId == null || (!mRouteId.startsWith("kmr") && !mRouteId.startsWith("tam") && !mRouteId.startsWith("klr")
                && !mRouteId.startsWith("tcr") && !mRouteId.startsWith("tpe") && !mRouteId.startsWith("ntp") && !mRouteId.startsWith("kee")
                && !mRouteId.startsWith("htp") && !mRouteId.startsWith("int") && !mRouteId.startsWith("tao") && !mRouteId.startsWith("tan")
                && !mRouteId.startsWith("tch") && !mRouteId.startsWith("hsc") && !mRouteId.startsWith("hsn") && !mRouteId.startsWith("mia")
                && !mRouteId.startsWith("chc") && !mRouteId.startsWith("nan") && !mRouteId.startsWith("cyi") && !mRouteId.startsWith("yun")
                && !mRouteId.startsWith("cyc") && !mRouteId.startsWith("pin") && !mRouteId.startsWith("hua") && !mRouteId.startsWith("tai")
                && !mRouteId.startsWith("yil") && !mRouteId.startsWith("ksn")  && !mRouteId.startsWith("lon")
                && !mRouteId.startsWith("kin") && !mRouteId.startsWith("len")
        )) {
            MenuItem item = menu.findItem(R.id.routestopmenu_schedule);
            if (item != null) {
                item.setVisible(false);
                bHasBusSchedule = false;
            }
        }

        try {
            MenuItem item = menu.findItem(R.id.routestopmenu_busfare);
            MenuItem item_routemap = menu.findItem(R.id.routestopmenu_routemap);

            if (item != null) {

                // The fare item is kept, with title and icon chosen by language, only for
                // intercity-fare routes and hk routes, which also hide the route-map item; other
                // routes hide the fare item.
                if (Config.isIntercityFareCity(mRouteId) || mRouteId.startsWith("hk")) {
                    if (item_routemap != null)
                        item_routemap.setVisible(false);
                    item.setTitle(Translation.translation(mLanguage,"票價", "Fare"));
                    if (mLanguage.toLowerCase().contains("en"))
                        item.setIcon((mContext.getResources().getDrawable(R.drawable.fareen128)));
                    else
                        item.setIcon((mContext.getResources().getDrawable(R.drawable.fare128)));

                } else {
                    item.setVisible(false);
                }
            }
            if (mRouteId.startsWith("ksn") && item_routemap != null)
                item_routemap.setVisible(false);

            // enableHkRouteMapMenu sets the route-map item visible whenever the inflated menu
            // contains one.
            enableHkRouteMapMenu();
        } catch (Exception ex1) {}

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the shared downloader and, except for the listed groups, empties its queue;
        // onResume queues the route again.
        if (Config.downloadEstimateTime != null) {
            Config.downloadEstimateTime.pauseDownload();
            try {
                if (Config.downloadEstimateTime != null && !mRouteId.startsWith("bru") && !DataDownloadFacade.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId)
                    && !mRouteId.startsWith("bar") && !mRouteId.startsWith("wil") && !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")
                )
                    Config.downloadEstimateTime.clearDownloadQueue();
            } catch (Exception ex) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume restarts the downloader; resumes after the first one also queue the route
        // again, set bFirstTime so the next ticks refresh, and rerun the near-stop and departure
        // tasks.
        if (Config.downloadEstimateTime != null) {
            Config.downloadEstimateTime.resumeDownload(mRouteId);
        }

        if (onCreateFlag) {
            onCreateFlag = false;
        } else {
            try {
                synchronized (objFirstTime) {
                    bFirstTime = true;
                }
                // Same queueing choice as onCreate, but without the fallback for a direction with
                // no stops.
                if (bEnableDownloadDirectionCheck && DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) && !bShowHorizontal)
                    Config.downloadEstimateTime.addRouteIdToQueue(ShowDetailInfo.filterStopInfoListByDirection(stopInfoList, "" + mGoBack));
                else if (BusRouteFacade.isHKRealtimeWholeRoute(mRouteId)) {
                    HashSet<String> hasStopId = new HashSet<>();
                    hasStopId.add(mRouteId + "&ALL&ALL");
                    Config.downloadEstimateTime.addRouteIdToQueue(hasStopId);
                } else if (Config.downloadEstimateTime != null && !mRouteId.startsWith("sin") && !mRouteId.startsWith("hk") && !mRouteId.startsWith("bru") && !DataDownloadFacade.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId)
                        && !mRouteId.startsWith("bar") && !mRouteId.startsWith("wil") && !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")
                )
                    Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);

                new ProcessBusNearStopTask(mRouteId).execute();
                new ProcessBusEstimateDepartTimeTask().execute();

            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Map fetches bus positions and opens the map in onPostExecute; schedule, fare and
            // route-map items delegate; home cancels the timers before finishing; unknown items
            // are still reported as handled.
            case R.id.routestopmenu_map:
                new DownloadBusLocationInfo(mRouteId).execute();
                return true;
            case R.id.routestopmenu_schedule:
                showRouteSchedulePrepare();
                return true;
            case R.id.routestopmenu_busfare:
                try {
                    // Fare information is shown for the first stop of the active adapter.
                    AdaptorBusStop adp = chooseAdaptor();
                    if (adp != null) {
                        StopInfo busInfo = (StopInfo)adp.getItem(0);
                        if (busInfo != null)
                            adp.showMRTFareInfo(busInfo, "");
                    }
                } catch (Exception ex) {
                }
                return true;
            case R.id.routestopmenu_routemap:
                new DownLoadBusRouteMapTask(mRouteId).execute();
                return true;
            case android.R.id.home:
                cancelTimer();
                finish();
                return true;
            default:
                return true;
        }
    }

    public boolean hasBusSchedule() {
        return bHasBusSchedule;
    }

    public void showRouteSchedulePrepare() {
        // Routes configured for a direct departure dialog need hasArrivalTime; if the frequency
        // task has not filled it yet, WaitingForFrequencyScheduleReady waits up to about 3 s
        // first.
        if (Config.isDirectlyShowDepartureScheduleDialog(mRouteId)) {
            if (hasArrivalTime != null)
                showRouteScheduleDialog();
            else
                new WaitingForFrequencyScheduleReady().execute();
        } else
            showRouteSchedule();
    }

    public void showRouteScheduleDialog() {

        try {
            // Opens the schedule view with type 1 when either direction's arrival code is exactly
            // "1"; otherwise, or when the data is missing, falls back to showRouteSchedule.
            if (hasArrivalTime != null) {
                boolean hasDepart = false;
                String strHasDepart = hasArrivalTime.get("0");

                if (strHasDepart != null && strHasDepart.equals("1")) {
                    hasDepart = true;
                }
                strHasDepart = hasArrivalTime.get("1");
                if (strHasDepart != null && strHasDepart.equals("1")) {
                    hasDepart = true;
                }
                if (hasDepart) {
                    clickViewScheduleInside(1);
                    return;
                }
            }
        }  catch (Exception ex) {
        }

        showRouteSchedule();
    }

    public void showRouteSchedule() {
        try {
            // Server-provided schedule: the text is split on "@@@"; a first part of "url" opens
            // the second part in a browser, otherwise the two parts become the address and query
            // of BusScheduleActivity.
            if (Config.isRouteScheduleUrlFromServer(mRouteId)) {
                String url = BusRouteFacade.getRouteMapOrScheduleUrl(mRouteId, mRouteName, "1");
                if (url != null && !url.isEmpty()) {
                    final String query = "@@@";
                    String[] splitQuery = url.split(query);

                    if (splitQuery[0].equals("url")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(splitQuery[1]));
                        startActivity(intent);
                        return;
                    }

                    // Started with request code 105; a RESULT_OK answer makes onActivityResult
                    // open the stop schedule view.
                    Intent intent = new Intent(mContext, BusScheduleActivity.class);
                    intent.putExtra("ROUTEID", mRouteId);
                    intent.putExtra("RouteName", mRouteName);
                    intent.putExtra("address", splitQuery[0]);
                    intent.putExtra("query", splitQuery[1]);
                    intent.putExtra("Language", mLanguage);
                    intent.putExtra("querytype", stopScheduleTitle);
                    startActivityForResult(intent, 105);
                    return;
                }
            }
        } catch (Exception ex) {

        }

        try {
            // Without a server address, some rail prefixes open fixed external timetable pages and
            // the listed bus prefixes download a schedule for the current direction; other
            // prefixes do nothing.
            if (mRouteId != null && mRouteId.startsWith("kmr")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.krtc.com.tw/Guide/timetable"));
                startActivity(intent);
            } else if (mRouteId != null && mRouteId.startsWith("tam")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tymetro.com.tw/tymetro-new/tw/_pages/travel-guide/timetable-search.php"));
                startActivity(intent);
            }  else if (mRouteId != null && mRouteId.startsWith("klr")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.krtc.com.tw/KLRT/timetable"));
                startActivity(intent);
            } else if (mRouteId != null && mRouteId.startsWith("tcr")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tmrt.com.tw/metro-life/ride-time-and-fare"));
                startActivity(intent);
            } else if (mRouteId != null && (mRouteId.startsWith("tpe") || mRouteId.startsWith("ntp") || mRouteId.startsWith("kee") || mRouteId.startsWith("htp") || mRouteId.startsWith("int") || mRouteId.startsWith("tao")
                    || mRouteId.startsWith("tan") || mRouteId.startsWith("tch") || mRouteId.startsWith("hsc") || mRouteId.startsWith("hsn") || mRouteId.startsWith("mia") || mRouteId.startsWith("chc")
                    || mRouteId.startsWith("nan") || mRouteId.startsWith("cyi") || mRouteId.startsWith("yun") || mRouteId.startsWith("cyc") || mRouteId.startsWith("pin") || mRouteId.startsWith("hua")
                    || mRouteId.startsWith("tai") || mRouteId.startsWith("yil") || mRouteId.startsWith("ksn") || mRouteId.startsWith("lon")
                    || mRouteId.startsWith("kin") || mRouteId.startsWith("len"))) {
                new DownLoadBusScheduleTask(mRouteId, mRouteName, "" + mGoBack).execute();
            }
        } catch (Exception ex) {}
    }

    public void clickMap(ArrayList<BusLocationInfo> strBusLocation) {
        // Keeps only stops and buses of the current direction, builds parallel name and coordinate
        // arrays with the intent position first, and starts BasicMapDemoActivity with them.
        ArrayList<StopInfo> goBackList = new ArrayList<StopInfo>();
        ArrayList<BusLocationInfo> allBusLocationInfo = new ArrayList<BusLocationInfo>();

        for (StopInfo info : stopInfoList) {
            if (Integer.parseInt(info.goBack) == mGoBack)
                goBackList.add(info);
        }

        for (BusLocationInfo info : strBusLocation) {
            if (info.direction == mGoBack) {
                allBusLocationInfo.add(info);
            }
        }

        // Index 0 holds the current location, the stops follow
        final int ITEM_NUM = goBackList.size() + 1;
        // Index 0 holds the intent position, so stop i sits at i + 1 with the label "[i+1] name";
        // the third stop becomes "[3] name".
        String[] stopName = new String[ITEM_NUM];
        double[] lagitude = new double[ITEM_NUM];
        double[] longitude = new double[ITEM_NUM];
        stopName[0] = Translation.translation("目前位置");
        lagitude[0] = lag;
        longitude[0] = log;

        for (int i = 0; i < goBackList.size(); i++) {
            stopName[i + 1] = "[" + (i + 1) + "] " + goBackList.get(i).name();
            lagitude[i + 1] = goBackList.get(i).lat();
            longitude[i + 1] = goBackList.get(i).log();
        }

        // When the nearest stop is under 500 by GPSDistance.GetDistance, all markers are passed as
        // focus; otherwise the first stop is the focus. With no stops the distance stays 999999999
        // and no focus is set.
        double distance = minDistanceFromHere(lag, log, goBackList);
        Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
        if (goBackList.size() > 0) {
            String busRouteId = goBackList.get(0).routeId;
            String busRouteName = goBackList.get(0).routeName();
            RouteInfo busRoute = ReadBusInfoDB.getRouteInfo(busRouteId);
            String destinationName = "";

            // The title uses the route's destination for direction 0 and its departure for
            // direction 1.
            if (busRoute != null && mGoBack == 0) {
                destinationName = busRoute.destination;
            } else if (busRoute != null) {
                destinationName = busRoute.departure;
            }

            String strToward = "";
            if (!destinationName.isEmpty()) {
                strToward = " " + Translation.translation("往") + " " + destinationName + " ";
            }
            if (busRoute != null)
                intent.putExtra("Title", busRouteName + strToward + Translation.translation("公車站牌位置"));
            else
                intent.putExtra("Title", busRouteName + Translation.translation("公車站牌位置"));
        } else {
            intent.putExtra("Title", Translation.translation("公車站牌位置"));
        }
        intent.putExtra("StopName", stopName);
        intent.putExtra("Lagitude", lagitude);
        intent.putExtra("Logitude", longitude);
        intent.putExtra("Language", mLanguage);
        if (distance < 500) {
            intent.putExtra("FocusLagitude", lagitude);
            intent.putExtra("FocusLogitude", longitude);
        } else if (goBackList.size() > 0){
            intent.putExtra("FocusLagitude", goBackList.get(0).lat());
            intent.putExtra("FocusLogitude", goBackList.get(0).log());
        }
        intent.putExtra("DetailMarker", false);
        intent.putExtra("BusLocation", allBusLocationInfo);
        intent.putExtra("RouteID", mRouteId);
        intent.putExtra("GoBack", mGoBack);
        intent.putExtra("mylocation", true);
        // The stop list for arrival lookups is attached only for routes that show estimates when a
        // stop is clicked.
        if (AdaptorBusStop.showEstimateTimeOnClickStop(mRouteId) || mRouteId.startsWith("sin") || RouteStopActivity.isTaiwanCity(mRouteId) || mRouteId.startsWith("lon") || BusRouteFacade.isHKRealtimeRoute(mRouteId))
            intent.putExtra("ShowArrivalTimeStopInfo", goBackList);
        mContext.startActivity(intent);
    }

    public void addToDownloadQueueWithDirection() {
        try {
            // Only in per-direction mode: sets bFirstTime so the next ticks refresh, drops the
            // route's queued entry and queues the newly selected direction, so its data is
            // requested before the list is rebuilt.
            if (bEnableDownloadDirectionCheck && DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) && !bShowHorizontal) {
                synchronized (objFirstTime) {
                    bFirstTime = true;
                }
                Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(stopInfoList.get(0));
                Config.downloadEstimateTime.addRouteIdToQueue(ShowDetailInfo.filterStopInfoListByDirection(stopInfoList, "" + mGoBack));
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer tasks are inner classes that reference this activity, so the timers are
        // cancelled here as well as on home navigation.
        cancelTimer();
    }

    public void showRouteStop(int nGoBack, boolean isChangeDirection) {
        try {

            String routeName;
            // Both directions are counted first; a direction with no stops forces mGoBack to the
            // other one. The second check runs last, so with no stop in either direction mGoBack
            // ends at 0.
            if (stopInfoList.size() > 0) {
                int nGoBack0Size = 0;
                int nGoBack1Size = 0;
                for (int k = 0; k < stopInfoList.size(); k++) {
                    if (stopInfoList.get(k).goBack.equals("0"))
                        nGoBack0Size++;
                    if (stopInfoList.get(k).goBack.equals("1"))
                        nGoBack1Size++;
                }
                if (nGoBack0Size == 0)
                    mGoBack = 1;
                if (nGoBack1Size == 0)
                    mGoBack = 0;

                // The title starts from the first stop's route name; a database long name is
                // appended, otherwise a toward text for the selected direction.
                routeName = stopInfoList.get(0).routeName();
                String strRouteId = stopInfoList.get(0).routeId;

                // ptl titles keep only the text before the first space.
                if (strRouteId.startsWith("ptl")) {
                    // ptl010206
                    routeName = routeName.split(" ")[0];
                }
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(strRouteId);
                if (routeInfo != null && routeInfo.longName != null) {
                    routeName += " " + routeInfo.longName;
                } else {
                    String sardesti = "";
                    // lon routes take end names from the list itself, relying on direction-0 stops
                    // coming first: the last direction-0 stop for direction 0 and the last stop
                    // overall for direction 1.
                    if (strRouteId.startsWith("lon")) {
                        if (mGoBack == 0 && nGoBack0Size > 0)
                            sardesti = stopInfoList.get(nGoBack0Size - 1).name();   // destination;
                        if (mGoBack == 1 && nGoBack1Size > 0)
                            sardesti = stopInfoList.get(stopInfoList.size() - 1).name(); // departure;
                    } else if (routeInfo != null) {
                        // 第一站: departure
                        // 最末站: destination
                        if (mGoBack == 0)
                            sardesti = routeInfo.destination;
                        else
                            sardesti = routeInfo.departure;
                    }
                    // smr end names drop everything from the first "##", so "A##B" becomes "A".
                    if (mRouteId.startsWith("smr")) {
                        sardesti = sardesti.replaceAll("##.*", "");
                    }

                    String strTowards = Translation.translation("往") + " " + sardesti;
                    // The toward text is appended only when sardesti was not empty.
                    if (!strTowards.equals(Translation.translation("往") + " ")) {
                        routeName += " " + strTowards;
                    }
                }
                // Several prefixes then replace the whole title with a fixed label plus the route
                // name, or with the route's long name.
                if (mRouteId.startsWith("lot")) {
                    String strRouteName = stopInfoList.get(0).routeName();
                    routeName = strRouteName;
                }
                if (mRouteId.startsWith("los")) {
                    routeName = "Lametro - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("lat")) {
                    routeName = "Lametro Rail - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("sfm")) {
                    routeName = "SF Muni - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("sep")) {
                    routeName = "SEPTA - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("act")) {
                    routeName = "AC Transit - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("ttc")) {
                    routeName = routeInfo.longName;
                }

            } else {
                routeName = "";
            }
            try {
                Pd.setRouteInfo(getPackageName());
            } catch (Exception e) {
            }
            // Horizontal mode shows only the route name, since both directions are on screen.
            if (bShowHorizontal) {
                routeName = stopInfoList.get(0).routeName();
            }
            getActionBar().setTitle(routeName);

            // 站牌附近的路線
            stopLocationId = Util.getNearestStopLocation(lag, log, Util.NearestThreshold);
            // Highlighted stop locations: those near lag and log within Util.NearestThreshold,
            // replaced by the intent's LocationIcon value, which HIGHLIGHTSTOPLO replaces in turn;
            // the last non-null source wins.
            if(mNearStopLocationId != null){
                stopLocationId = new ArrayList<String>();
                stopLocationId.add(mNearStopLocationId);
            }
            if(mHighlightStopLocationId != null){
                stopLocationId = new ArrayList<String>();
                stopLocationId.add(mHighlightStopLocationId);
            }

            // Keeps the requested direction in step with mGoBack after the forcing above; a call
            // for 0 on a route with only direction-1 stops shows direction 1.
            if (nGoBack == 0 && mGoBack == 1) {
                nGoBack = 1;
            }
            else if (nGoBack == 1 && mGoBack == 0) {
                nGoBack = 0;
            }

            String strGoBack = "" + nGoBack;

            // Horizontal mode uses its own builder and skips the rest of this method.
            if (bShowHorizontal) {
                showRouteStopHorizontal(isChangeDirection);
                return;
            }
            // Show bus stop and arrival time
            if (!isChangeDirection) {
                // First build: a new adapter for the selected direction, context-menu registration
                // for favourites, direction buttons and a one-time scroll to mStopId. Refreshes
                // take the else branch and update this adapter in place, keeping the scroll
                // position.
                adapterNotHorizontal = new AdaptorBusStop(this, this, this, stopInfoList, stopLocationId,
                        strGoBack, mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
                lv.setAdapter(adapterNotHorizontal);
                int fontIndex = RecentFontSize.getFontIndex();
                // Dividers are removed for the routes of bUsedLinkedLineArrival and for the extra
                // and middle font styles.
                if (bUsedLinkedLineArrival(mRouteId) ||
                        RecentFontSize.isExtraStyle(fontIndex) ||
                        RecentFontSize.isMiddleType(fontIndex))
                {
                    lv.setDivider(null);
                    lv.setDividerHeight(0);
                }
                adapterNotHorizontal.setStopIdArrivalTime(mStopIdArrivalTime);
                registerForContextMenu(lv);

                showRouteDestinationDeparture(stopInfoList);

                if (mStopId!=null){
                    try{
                        ArrayList<StopInfo> listOfStopInfo = adapterNotHorizontal.getStopInfoList();
                        int index = -1;
                        for (int k = 0; k < listOfStopInfo.size(); k++) {
                            if (listOfStopInfo.get(k).stopId.equals(mStopId)) {
                                index = k;
                                break;
                            }
                        }
                        if (index!=-1)
                            lv.setSelection(index);
                        // Cleared so that later rebuilds do not jump back to the launch stop.
                        mStopId = null;
                    } catch (Exception e){
                    }
                }


                try{
                    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            try{
                                // When scrolling stops, the adapter may report a stop id with a
                                // plate number, which can trigger the one-time plate hint.
                                if (scrollState == 0) { // SCROLL_STATE_IDLE
                                    if (adapterNotHorizontal!=null){
                                        String flagStopId = adapterNotHorizontal.getHasPlateNumFlag();
                                        if (flagStopId != null){
                                            showClickPlateNumAlertMessage(flagStopId);
                                        }
                                    }
                                }
                            }catch (Exception e){}
                        }

                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        }
                    });
                } catch (Exception e){}

            } else {
                // Refresh path: plate predictions, stop data, travel-time flag and arrival map are
                // updated in place before notifyDataSetChanged.
                if (adapterNotHorizontal!=null) {
                    try{
                        adapterNotHorizontal.refreshPlateNumArrivalPrediction();
                    }catch (Exception e){}
                    adapterNotHorizontal.setData(stopInfoList, stopLocationId, strGoBack, mBusNearStopInfo,mRouteFareBuffer, mStrEstimatedDepart);
                    adapterNotHorizontal.setShowTravelime(bShowTravelTime);
                    adapterNotHorizontal.setStopIdArrivalTime(mStopIdArrivalTime);
                    adapterNotHorizontal.notifyDataSetChanged();
                }
            }

            lv.setOnItemClickListener(lvclickStop);

            // Direction text, frequency line and next-bus row follow each build; hk routes also
            // load fare sections, which the task returns from mFareSection once loaded.
            showDirectionText();
            showBusFrequency();

            showNextBusButton();

            try {
                if (mRouteId.startsWith("hk"))
                    new ProcessFareSectionTask().execute();
            }catch (Exception e){}

            refineStartTime();
        } catch (Exception e) {
            // Any failure above ends in a temporarily-unavailable toast instead of an error.
            try{
                ToastCompat.makeText(mContext, Translation.translation(mLanguage, "暫時查無公車站牌資訊,請待會兒再試一次", "Bus stop information are temporary unavailable, please try again later!"), Toast.LENGTH_LONG).show();
            }catch (Exception e1){}
        }
    }
    public StopInfo getFullStopInfo(ArrayList<String> listGoBack, String goBack, String stopIdMin) {

        // 要處理 goBack 0,1,2 共存在同stop，要先build一個setGoBack
        for (StopInfo stopInfo : stopInfoList) {
            // Matches a schedule entry's short id to a stop. Stops of another direction that also
            // has entries are skipped; stops of a direction without entries can match any. The id
            // after its 3-character prefix must start with stopIdMin plus "_", so "tpe1234_0"
            // matches "1234" but not "123".
            if (listGoBack.contains(stopInfo.goBack) && !stopInfo.goBack.equals(goBack))
                continue;
            if (stopInfo.stopId.substring(3).startsWith(stopIdMin + "_")) {
                return stopInfo;
            }
        }
        return null;
    }
    public void setTravelTimeStartStop(JSONArray travelInfo, StopInfo startStop) {
        if (travelInfo == null)
            return;

        try {
            // Directions having at least one entry; when only one direction has entries, the start
            // time is read from it whatever the tapped stop's direction.
            ArrayList<String> listGoBack = new ArrayList<>();
            for (int i = 0; i < travelInfo.length(); i++) {
                JSONObject jsonObjectRoot = travelInfo.getJSONObject(i);
                String goBack = jsonObjectRoot.getString("d");
                JSONArray jsonArray = jsonObjectRoot.getJSONArray("s");
                if (jsonArray == null || jsonArray.length() <= 0)
                    continue;
                listGoBack.add(goBack);
            }
            String retrieveDirection = startStop.goBack;
            if (listGoBack.size() == 1)
                retrieveDirection = listGoBack.get(0);

            for (int i = 0; i < travelInfo.length(); i++) {
                JSONObject jsonObjectRoot = travelInfo.getJSONObject(i);
                String goBack = jsonObjectRoot.getString("d");
                if (!goBack.equals(retrieveDirection))
                    continue;
                JSONArray jsonArray = jsonObjectRoot.getJSONArray("s");
                for (int j = 0; j < jsonArray.length(); j++) {
                    try {
                        JSONObject objectIJ = jsonArray.getJSONObject(j);
                        String stopIdMin = objectIJ.getString("i");
                        String arrivalTime = objectIJ.getString("t");
                        StopInfo stopInfo = getFullStopInfo(listGoBack, goBack, stopIdMin);
                        if (stopInfo != null && stopInfo.stopId.equals(startStop.stopId)) {
                            // Only the first matching entry per direction is stored; start times
                            // from earlier taps stay for directions not matched now.
                            mStopTravelTimeStartTime.put(goBack, arrivalTime);  // different goBack time
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }catch (Exception e){
        }
    }
    public void setTravelTime(JSONArray travelInfo) {
        // Rebuilds mStopTravelTime per direction: each stop's value is its entry time minus a
        // baseline, which is the tapped start time for that direction when set, otherwise the
        // first entry whose "s" is "1". Entries met before any baseline get no value.
        mStopTravelTime = new HashMap<>();

        if (travelInfo == null)
            return;

        try {
            ArrayList<String> listGoBack = new ArrayList<>();
            for (int i = 0; i < travelInfo.length(); i++) {
                JSONObject jsonObjectRoot = travelInfo.getJSONObject(i);
                String goBack = jsonObjectRoot.getString("d");
                JSONArray jsonArray = jsonObjectRoot.getJSONArray("s");
                if (jsonArray == null || jsonArray.length() <= 0)
                    continue;
                listGoBack.add(goBack);
            }
            String goBackList = "";
            for (int i = 0; i < travelInfo.length(); i++) {
                JSONObject jsonObjectRoot = travelInfo.getJSONObject(i);
                String goBack = jsonObjectRoot.getString("d");
                JSONArray jsonArray = jsonObjectRoot.getJSONArray("s");
                HashSet<String> stopIds = new HashSet<>();
                for (int j = 0; j < jsonArray.length(); j++) {
                    try {
                        JSONObject objectIJ = jsonArray.getJSONObject(j);
                        String isEndPoint = objectIJ.get("s").toString();
                        String stopIdMin = objectIJ.getString("i");
                        String arrivalTime = objectIJ.getString("t");
                        final StopInfo stopInfo = getFullStopInfo(listGoBack, goBack, stopIdMin);
                        // Each stop id counts once per direction, so a stop served twice keeps its
                        // first time.
                        if (stopInfo != null && !stopIds.contains(stopInfo.stopId)) {
                            stopIds.add(stopInfo.stopId);
                            // search the start time by goBack
                            if(mStopTravelTimeStartTime != null && mStopTravelTimeStartTime.get(goBack)!=null){
                                goBackList = mStopTravelTimeStartTime.get(goBack);
                            }
                            else if (isEndPoint.equals("1")) {
                                goBackList = arrivalTime;
                            }

                            if (!goBackList.isEmpty()) {
                                // The diffHHMM result is divided by 60 with integer division, so
                                // 750 becomes 12.
                                int diff = ShowDetailInfo.diffHHMM(goBackList, arrivalTime);
                                int min = diff / 60;
                                mStopTravelTime.put(stopInfo.stopId, min);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                stopIds.clear();
            }
        }catch (Exception e){}
    }
    public void showNextBusButton() {
        try {
            // Horizontal mode has no next-bus row; it shows the travel-time toggle only when
            // travel times were computed.
            if (bShowHorizontal) {
                if (mStopTravelTime != null && mStopTravelTime.size() > 0) {
                    btnShowTravelTime.setVisibility(View.VISIBLE);
                }
                else{
                    btnShowTravelTime.setVisibility(View.GONE);
                }
                return;
            }

            LinearLayout llRouteStopNextBus = (LinearLayout)findViewById(R.id.llRouteStopNextBus);
            Button button = (Button)findViewById(R.id.btnRouteStopNextBus);
            // The next-bus row appears only when setNextBusFlag found a plate text with "<>"; its
            // checkbox icon follows the stored preference, and a checked box may trigger the
            // one-time next-bus hint.
            if(mHasNextBus){
                llRouteStopNextBus.setVisibility(View.VISIBLE);
                if (RecentShowNextBus.bShowNextBus()) {
                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
                    showNextBusAlertMessage();
                }
                else {
                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
                }
                button.setText(Translation.translation(mLanguage, "顯示下下一班", "Show Next2 Bus"));
                button.setOnClickListener(clickNextBus);
            }
            else{
                llRouteStopNextBus.setVisibility(View.GONE);
            }
        }catch (Exception e){}
    }

    public void showDirectionText() {
        if (mRouteId == null)
            return;

        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
        // The direction text is shown only for a real long name; an empty value or "-" counts as
        // none.
        if (routeInfo != null && routeInfo.longName != null && !routeInfo.longName.isEmpty() && !routeInfo.longName.equals("-")) {
            tvRouteStopDirection.setVisibility(View.VISIBLE);

            if (mGoBack == 0) {
                tvRouteStopDirection.setText(Translation.translation("往") + " " + routeInfo.destination);
            } else {
                tvRouteStopDirection.setText(Translation.translation("往") + " " + routeInfo.departure);
            }
        }
    }
    public void showRouteDestinationDeparture(ArrayList<StopInfo> stopInfo) {
        // lot and LOS-group routes hide both direction buttons; other routes label each button
        // with its end point, or make it invisible when that direction has no stops or no name.
        if (mRouteId.startsWith("lot") || Pd.isLOSGroupCity(mRouteId)) {
            btnRouteStopToDestination.setVisibility(View.GONE);
            btnRouteStopToDeparture.setVisibility(View.GONE);
        }
        else{
            FontFace.setFont(mLanguage, mContext, btnRouteStopToDestination);
            FontFace.setFont(mLanguage, mContext, btnRouteStopToDeparture);

            if (stopInfo.size() > 0) {
                int nGoBack0Size = 0;
                int nGoBack1Size = 0;
                for (int k = 0; k < stopInfo.size(); k++) {
                    if (stopInfo.get(k).goBack.equals("0"))
                        nGoBack0Size++;
                    if (stopInfo.get(k).goBack.equals("1"))
                        nGoBack1Size++;
                }
                String sardesti = "";
                String sardepart = "";
                String strRouteId = stopInfo.get(0).routeId;
                // lon routes rely on direction-0 stops coming first: the last of them names
                // direction 0, and the last stop overall names direction 1.
                if (strRouteId.startsWith("lon")) {
                    if (nGoBack0Size > 0)
                        sardesti = stopInfo.get(nGoBack0Size - 1).name();   // destination;
                    if (nGoBack1Size > 0)
                        sardepart = stopInfo.get(stopInfo.size() - 1).name(); // departure;
                    if (!sardesti.isEmpty() && nGoBack0Size != 0)
                        btnRouteStopToDestination.setText(Translation.translation("往") + " " + sardesti);
                    else
                        btnRouteStopToDestination.setVisibility(View.INVISIBLE);

                    if (!sardepart.isEmpty() && nGoBack1Size != 0)
                        btnRouteStopToDeparture.setText(Translation.translation("往") + " " + sardepart);
                    else
                        btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
                }
                else {
                    // should find from database
                    RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(strRouteId);

                    if (routeInfo != null) {
                        if (routeInfo.routeId.startsWith("smr")) {
                            if (nGoBack0Size > 0)
                                btnRouteStopToDestination.setText(Translation.translation("往") + " " + routeInfo.destination.replaceAll("##.*", ""));
                            else
                                btnRouteStopToDestination.setVisibility(View.INVISIBLE);
                            if (nGoBack1Size > 0)
                                btnRouteStopToDeparture.setText(Translation.translation("往") + " " + routeInfo.departure.replaceAll("##.*", ""));
                            else
                                btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            if (!routeInfo.destination.isEmpty() && nGoBack0Size != 0)
                                btnRouteStopToDestination.setText(Translation.translation("往") + " " + routeInfo.destination);
                            else
                                btnRouteStopToDestination.setVisibility(View.INVISIBLE);
                            if (!routeInfo.departure.isEmpty() && nGoBack1Size != 0)
                                btnRouteStopToDeparture.setText(Translation.translation("往") + " " + routeInfo.departure);
                            else
                                btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // Smaller text for English, the small-font option or cities accepted by
                // DownloadEstimateTime.isSupportedGFTSCity; that last check uses the first Config
                // city id, not the route.
                if (mLanguage.toLowerCase().contains("en") || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
                    btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                    btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                }
                else {
                    btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
                    btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
                }
                // Bus icons are added only when both directions have stops and the language
                // contains "zh".
                if (nGoBack1Size > 0 && nGoBack0Size > 0 && mLanguage.toLowerCase().contains("zh")) {
                    btnRouteStopToDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smallbusgo, 0, 0, 0);
                    btnRouteStopToDeparture.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.smallbusback, 0);
                }
                try {
                    // The selected direction's label is tinted #ffffbb and the other one #ffffff.
                    if (mGoBack == 0) {
                        btnRouteStopToDestination.setTextColor(Color.parseColor("#ffffbb"));
                        btnRouteStopToDeparture.setTextColor(Color.parseColor("#ffffff"));
                    }
                    if (mGoBack == 1) {
                        btnRouteStopToDestination.setTextColor(Color.parseColor("#ffffff"));
                        btnRouteStopToDeparture.setTextColor(Color.parseColor("#ffffbb"));
                    }
                }catch (Exception e){}
            }
        }
    }

    public void showRouteDestinationDepartureBtnBackground(int goBack) {
        Drawable dr = getResources().getDrawable(R.drawable.roundcornerforbusdirection);
        Drawable dl = getResources().getDrawable(R.drawable.roundcornerforbusdirection);
        if (goBack == 0) {
            btnRouteStopToDestination.setBackgroundDrawable(dr);
            btnRouteStopToDeparture.setBackgroundDrawable(dl);
        } else {
            btnRouteStopToDestination.setBackgroundDrawable(dl);
            btnRouteStopToDeparture.setBackgroundDrawable(dr);
        }
    }

    /**
     * Delegates to the given adapter's own click handling; nothing happens when the adapter is
     * null.
     */
    public void clickStop(AdaptorBusStop adapterNotHorizontal, View view, StopInfo stopInfo) {
        if (adapterNotHorizontal != null)
            adapterNotHorizontal.clickStop(view, stopInfo);
    }

    public void showStopInfoMap(StopInfo stopInfo){
        ArrayList<StopInfo> listStopInfo = new ArrayList<>();
        listStopInfo.add(stopInfo);
        showStopInfoMap(listStopInfo);
    }
    /**
     * Same marker layout as clickMap: the intent position at index 0, the given stops after it,
     * and focus on all markers when the nearest stop is under 500, otherwise on the first stop.
     */
    public void showStopInfoMap(ArrayList<StopInfo> listStopInfo) {
        if(listStopInfo!=null)
        {
            String title = "";
            if(listStopInfo.size()>0){
                title = listStopInfo.get(0).name();
            }

            String[] stopName = new String[listStopInfo.size()+1];
            double[] latitude = new double[listStopInfo.size()+1];
            double[] log = new double[listStopInfo.size()+1];
            stopName[0] = Translation.translation("目前位置");
            latitude[0] = this.lag;
            log[0] = this.log;
            for(int i=0;i<listStopInfo.size();i++){
                stopName[i+1] = listStopInfo.get(i).name();
                latitude[i+1] = listStopInfo.get(i).lat();
                log[i+1] = listStopInfo.get(i).log();
            }
            double distance = minDistanceFromHere(this.lag, this.log, listStopInfo);
            Intent i = new Intent(mContext, BasicMapDemoActivity.class);
            i.putExtra("Title", title + " " + Translation.translation("公車站牌位置"));
            i.putExtra("StopName", stopName);
            i.putExtra("Lagitude", latitude);
            i.putExtra("Logitude", log);
            i.putExtra("Language", mLanguage);
            if(distance<500){
                i.putExtra("FocusLagitude", latitude);
                i.putExtra("FocusLogitude", log);
            }
            else{
                if(listStopInfo.size()>0){
                    i.putExtra("FocusLagitude", listStopInfo.get(0).lat());
                    i.putExtra("FocusLogitude", listStopInfo.get(0).log());
                }
            }
            i.putExtra("DetailMarker", false);
            mContext.startActivity(i);
        }
    }

    public void showStopMapActivity(String stopName) {

        Intent i = new Intent(mContext, BasicMapDemoActivity.class);
        // Looks the stop up by name and uses the first returned stop's coordinates for a single
        // detailed marker.
        ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByStopName(stopName);
        if(stopInfoList!=null)
        {
            String[] stopNameArray = new String[1];
            double[] latitude = new double[1];
            double[] log = new double[1];
            stopNameArray[0] = stopName;
            latitude[0] = stopInfoList.get(0).lat();
            log[0] = stopInfoList.get(0).log();

            i.putExtra("Title", stopName + " " + Translation.translation("站牌位置"));
            i.putExtra("StopName", stopNameArray);
            i.putExtra("Lagitude", latitude);
            i.putExtra("Logitude", log);
            i.putExtra("Language", mLanguage);
            i.putExtra("DetailMarker", true);
            i.putExtra("LocationIcon", true);
            mContext.startActivity(i);
        }
    }
			
	public void refresh()
	{
		try
		{
			// Pulls the latest estimates into stopInfoList, fills guessed and scheduled times
			// where estimates are missing, recomputes the next-bus flag, shows the route event
			// banner on the first pass, then rebuilds the list in place through
			// showRouteStop(mGoBack, true).
			if(isSupportedSmartGuessNextBusRoute(mRouteId))
			{
				// Guessed next-bus times from vehicle positions need both the route schedule and
				// at least one known position.
				if(mjArrRouteSchedule != null && mBusNearStopInfo != null && mBusNearStopInfo.size() > 0)
				{
					BusRouteFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);									
				}
				
				// Routes that guess from estimate times derive near-stop data from the estimates
				// instead; tan routes also pass Config.nextBusMinGap.
				if(isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId))
				{
					HashMap<String, HashSet<String>> busNearStop_UseEstimateTime = BusRouteFacade.extractNearBusStopUseEstimateTime(mRouteId);					
					if (mRouteId.startsWith("tan"))
					{
						BusRouteFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, busNearStop_UseEstimateTime, Config.nextBusMinGap);
					}
					else
					{
						BusRouteFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, busNearStop_UseEstimateTime);						
					}
				}
			}
		}
		catch(Exception e)
		{			
		}
		// fill next bus time
		BusRouteFacade.fillNextBusTimeFromCache(mRouteId);
		// Order matters: cached next-bus times and fresh estimates come first, because
		// fillStaticSchedule fills only stops still at estimateTime -1.
		Util.refreshArrivalTime(stopInfoList);
		
		if(Config.isShowStaticScheduleRoute(mRouteId))
		{
			fillStaticSchedule(stopInfoList);
		}
		
		setNextBusFlag(stopInfoList);
		
		// When single vehicles are shown for sin routes, positions come from the facade and are
		// pushed to the adapters at once.
		if(Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") && Config.bShowSingleSGVehicle)
		{
			mBusNearStopInfo = BusRouteFacade.getSinBusNearStop(mRouteId);
			updateCarPosition();
		}
		
		boolean bTempFirstTime = false;
		
		synchronized(objFirstTime)
		{
			bTempFirstTime = bFirstTime;
		}
		
		// get route event infomation
		if(mRouteId != null && bTempFirstTime)
		{
			try
			{
				// The event banner is shown only in vertical mode and only while bFirstTime is
				// set, so timed refreshes do not restart its animation.
				if(!bShowHorizontal)
				{
					String routeEvent = EstimateTimeInfo.getRouteEvent(mRouteId);
					if(routeEvent != null && !routeEvent.isEmpty())
					{
						mScrollEvent.setVisibility(View.VISIBLE);	
						
						TextView tvRouteStopEvent = (TextView) findViewById(R.id.tvRouteStopEvent);					
						tvRouteStopEvent.setText(Html.fromHtml(routeEvent));
						
						Animation animation = AnimationUtils.loadAnimation(this, R.anim.lefttoright);
						// Banner duration is 10 s plus 100 ms per character beyond 15; a
						// 115-character event runs 20000 ms.
						int adjustValue = routeEvent.length() - 15;
						if(adjustValue < 0)
						{
							adjustValue = 0;
						}
						animation.setDuration(10000 + (adjustValue * 100));
						tvRouteStopEvent.startAnimation(animation); 
					}
				}
			}
			catch(Exception e)
			{				
			}				
		}
		
		// true reuses the existing adapters, keeping their scroll positions.
		showRouteStop(mGoBack, true);		
	}
	
	
	public void setupRefreshTimer()
	{
		try
		{			
			// Each call creates four new timers, so cancelTimer must run first if timers already
			// exist; processBusNearStop calls it once after the first list is built.
			refreshTimer = Config.RefreshTime;
			refreshTimerCount = 0;			
			timer1 = new Timer();
			// Timed refresh every Config.RefreshTime seconds, first run after one interval; 30
			// gives runs at 30 s, 60 s and so on.
			timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
			
			timer2 = new Timer();
			// Countdown and conditional refresh every 500 ms.
			timer2.schedule(new timerUpdateMsg(), 500, 500);
			
			timer3 = new Timer();
			// Vehicle positions every 10 s, downloaded on the timer thread itself.
			timer3.schedule(new timerDownloadCarPos(), 10 * 1000, 10 * 1000);		
			
			timer4 = new Timer();
			// Estimated departure every 20 s.
			timer4.schedule(new timerDownloadLastDepart(), 20 * 1000, 20 * 1000);
		}
		catch(Exception e)
		{			
		}
	}
	
	public class timerRefresh extends TimerTask
	{
		@Override
		public void run() 
		{
			// Timer threads only post a message; refreshHandler does the work on the main thread.
			refreshHandler.obtainMessage(1).sendToTarget();
		}	
	}
	
	public class timerUpdateMsg extends TimerTask
	{
		@Override
		public void run() 
		{
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}	
	}
		
	public void cancelTimer()
	{
		try
		{
			// Cancelling stops future runs while a run in progress still finishes; the fields are
			// nulled so a later setupRefreshTimer starts from a clean state.
			refreshTimer = Config.RefreshTime;			
			if(timer1 != null)
			{
				timer1.cancel();
			}
			
			if(timer2 != null)
			{
				timer2.cancel();
			}
			
			if(timer3 != null)
			{
				timer3.cancel();
			}
			
			if(timer4 != null)
			{
				timer4.cancel();
			}
			
			timer1 = null;
			timer2 = null;
			timer3 = null;
			timer4 = null;
		}
		catch(Exception e)
		{			
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// The header is set for every view, but the favourite items are inflated only for the
		// vertical stop list.
		menu.setHeaderTitle(Translation.translation("常用站牌"));	
		menu.setHeaderIcon(R.drawable.favorite48);
		super.onCreateContextMenu(menu, v, menuInfo);
		int id = v.getId();
		switch(id)
		{
			case R.id.lvRouteStopDetaiInfo:
				MenuInflater inflaterDetailInfo = getMenuInflater();
				// Only the exact value "En" selects the English menu; every other language gets
				// the default one.
				if(mLanguage.equals("En"))
				{
					inflaterDetailInfo.inflate(R.menu.arrivalbusadditemmenuen, menu);
				}
				else
				{
					inflaterDetailInfo.inflate(R.menu.arrivalbusadditemmenu, menu);
				}
				break;					
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Adds the long-pressed stop of the active adapter to a favourite folder, keyed as
		// stopId:routeId with its location id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();	
		
		switch (item.getItemId())
		{
			case R.id.arrivalbusitemmenu_add:
				AdaptorBusStop adapterStop = chooseAdaptor();
				StopInfo stopInfo = (StopInfo) adapterStop.getItem(info.position);
				if(stopInfo != null)
				{
					new SelectFavoriteStopFolder().showFavoriteStopFolder(mActivity, mContext, mLanguage, stopInfo.stopId + ":" + stopInfo.routeId, stopInfo.stopLocationId, null);
				}
				return true;
		}		
		
		return super.onContextItemSelected(item);
	}
	
	public static double minDistanceFromHere(double lat, double lng, ArrayList<StopInfo> stopGPS)
	{
		// Returns 999999999 for an empty list, which every caller's 500 threshold treats as far
		// away.
		double minDistance = 999999999;
		
		for(StopInfo stopInfo : stopGPS)
		{
			double distance = GPSDistance.GetDistance(lat, lng, stopInfo.lat(), stopInfo.log());
			
			if(distance < minDistance)
			{
				minDistance = distance;
			}
		}
		
		return minDistance;
	}
	
	public void refineStartTime()
	{
		AdaptorBusStop adapter = chooseAdaptor();
		ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();
		if(stopInfoList.size() > 0 && stopInfoList != null)
		{			
			StopInfo startStopInfo = stopInfoList.get(0);				
			if(startStopInfo.estimateTime != -1 && startStopInfo.estimateTime != -99)
			{			
			}
		}
	}
	
	public class timerDownloadCarPos extends TimerTask
	{
		@Override
		public void run() 
		{
			try
			{
				// Runs the vehicle download on the timer thread and posts a redraw only when the
				// new map's text differs from the current one; mBusNearStopInfo is replaced here,
				// off the main thread.
				HashMap<String, HashSet<String>> newBusNearStopInfo = getBusNearStopInfo();	
				
				boolean bSame = false;									
				if(mBusNearStopInfo != null && newBusNearStopInfo != null)
				{
					if(mBusNearStopInfo.toString().equals(newBusNearStopInfo.toString()))
					{
						bSame = true;
					}
				}
				
				if(!bSame)
				{
					mBusNearStopInfo = newBusNearStopInfo;
					refreshUpdateAdapterHandler.obtainMessage(1).sendToTarget();
				}
			}
			catch(Exception e)
			{			
			}
		}	
	}
	
	public void updateCarPosition()
	{		
		try
		{	
			// For each existing adapter, refreshes estimates and schedules in stopInfoList and
			// pushes positions, estimated departure and arrival values before redrawing; the
			// shared list work repeats per adapter, so twice in horizontal mode.
			AdaptorBusStop[] busStopAdaptor;			
			if(bShowHorizontal)
			{
				busStopAdaptor = new AdaptorBusStop[] { adaptor0, adaptor1 };				
			}
			else
			{
				busStopAdaptor = new AdaptorBusStop[] { adapterNotHorizontal };
			}
					
			for(AdaptorBusStop adapter : busStopAdaptor)
			{
				if(adapter == null)
				{
					continue;
				}
				
				// fill next bus time
				BusRouteFacade.fillNextBusTimeFromCache(mRouteId);
				Util.refreshArrivalTime(stopInfoList);
				
				if(Config.isShowStaticScheduleRoute(mRouteId))
				{
					fillStaticSchedule(stopInfoList);
				}
				
				setNextBusFlag(stopInfoList);
				showNextBusButton();
				// For single sin vehicles, a null answer from the facade leaves the adapter's
				// previous positions in place.
				if(Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") && Config.bShowSingleSGVehicle)
				{
					mBusNearStopInfo = BusRouteFacade.getSinBusNearStop(mRouteId);
					if(mBusNearStopInfo != null)
					{
						adapter.setBusNearStopInfo(mBusNearStopInfo);
					}
				}
				else
				{
					adapter.setBusNearStopInfo(mBusNearStopInfo);
				}
				
				adapter.setEstimatedDepart(mStrEstimatedDepart);
				adapter.setStopIdArrivalTime(mStopIdArrivalTime);
				adapter.notifyDataSetChanged();
			}			
		}
		catch(Exception e)
		{
		}		
	}
	
	public void updateLastDepartInfo()
	{
		try
		{
			// Horizontal mode shows no estimated-departure data.
			if(bShowHorizontal)
			{
				return;
			}
			
			AdaptorBusStop adapterNotHor = adapterNotHorizontal;	
			if(adapterNotHor != null)
			{
				// to refresh estimate time
				Util.refreshArrivalTime(stopInfoList);
				
				adapterNotHor.setEstimatedDepart(mStrEstimatedDepart);
				adapterNotHor.notifyDataSetChanged();		
				
				if(mStrEstimatedDepart != null)
				{
					// The text is parsed as a JSON object; a missing msgtw or msgen leaves that
					// side empty and each side then takes the other's text, so only msgen present
					// shows the English message for both.
					JSONObject jCity = new JSONObject(mStrEstimatedDepart);
					
					String strMessageTW = "";
					try
					{
						strMessageTW = jCity.getString("msgtw");
					}
					catch(Exception e)
					{						
					}
					
					String strMessageEN = "";
					try
					{
						strMessageEN = jCity.getString("msgen");
					}
					catch(Exception e)
					{						
					}					
					
					if(strMessageTW.isEmpty() && !strMessageEN.isEmpty())
					{
						strMessageTW = strMessageEN;
					}
					else if(!strMessageTW.isEmpty() && strMessageEN.isEmpty())
					{
						strMessageEN = strMessageTW;
					}
					
					// showAlertMessage stores a flag before its first display, so this message
					// appears at most once ever.
					if(!strMessageTW.isEmpty() && !strMessageEN.isEmpty())
					{
						showAlertMessage(strMessageTW, strMessageEN);
					}
				}
			}	
		}
		catch(Exception e)
		{
			
		}
	}	
	
	public void setNextBusFlag(ArrayList<StopInfo> stopInfoList)
	{
		try
		{		
			// Cleared first so it drops back to false when no stop has a "<>" plate text any more;
			// restricted sin routes never show the next-bus row.
			mHasNextBus = false;
			if(mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops)
			{
				return;
			}
						
			for(StopInfo stopInfo : stopInfoList)
			{
				if(stopInfo.plateNum != null)
				{
					if(stopInfo.plateNum.contains("<>"))
					{
						mHasNextBus = true;
						return;
					}					
				}
			}
		}
		catch(Exception e)
		{			
		}
	}
	
	public void processBusSchedule(final JSONArray jArrSchedule)
	{
		try
		{
			// Parses the schedule for the direction of the active adapter's first stop and hands
			// the times to that adapter only when at least one was found.
			AdaptorBusStop adapter = chooseAdaptor();
			final ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();
			
			ArrayList scheduleTime = new ArrayList();
			
			scheduleTime = BusRouteFacade.parseBusSchedule(jArrSchedule, mRouteId, stopInfoList.get(0).goBack);
			
			if(scheduleTime.size() > 0)
			{
				adapter.setNextBusTime(scheduleTime);
				adapter.notifyDataSetChanged();
			}
		}
		catch(Exception e)
		{			
		}
	}	
	
	public void extractFareBufferInfo(String bufferInfo)
	{
		// Format is direction_start-end pieces joined by ":", so "0_3-7:1_2-5" gives (0, 3, 7) and
		// (1, 2, 5). Pieces without exactly one "_" or one "-" are skipped; a non-numeric value
		// stops parsing but keeps buffers already added.
		if(bufferInfo == null || bufferInfo.isEmpty())
		{
			return;
		}
		
		try
		{
			mRouteFareBuffer = new ArrayList<RouteFareBuffer>();
			
			String[] arrBufferInfo = bufferInfo.split(":");
			for(int i = 0; i < arrBufferInfo.length; i++)
			{
				String[] arrGoBackBufferInfo = arrBufferInfo[i].split("_");
				if(arrGoBackBufferInfo.length != 2)
				{
					continue;
				}
				
				String goBack = arrGoBackBufferInfo[0];				
				String[] intervalInfo = arrGoBackBufferInfo[1].split("-");
				if(intervalInfo.length != 2)
				{
					continue;
				}
				
				int start = Integer.parseInt(intervalInfo[0]);
				int end = Integer.parseInt(intervalInfo[1]);
				
				mRouteFareBuffer.add(new RouteFareBuffer(goBack, start, end));
			}								
		}
		catch(Exception e)
		{			
		}
	}
		
	public void processBusNearStop(String routeId)
	{
		// For these route groups the shared download queue is cleared before the list is built.
		if(DataDownloadFacade.isNYCGroupCity(routeId) || routeId.startsWith("bru") 
				|| DownloadEstimateTime.isCTAGroupCity(routeId) || DownloadEstimateTime.isOCTGroupCity(routeId) 
				|| routeId.startsWith("bar") || routeId.startsWith("wil") 
				|| routeId.startsWith("ire") || routeId.startsWith("lot"))			
		{
			Config.clearDownloadQueue();
		}
		
		// Fare buffers must be parsed before showRouteStop, which hands mRouteFareBuffer to the
		// new adapter.
		mRouteInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if(mRouteInfo != null)
		{
			if(mRouteInfo.bufferInfo != null)
			{
				extractFareBufferInfo(mRouteInfo.bufferInfo);
			}
		}
				
		// Starts with no positions, so the first list shows none until the near-stop task returns.
		mBusNearStopInfo = null;
		
		showRouteStop(mGoBack, false);
		
		// Timers start only after the first list exists; the near-stop task then fills positions
		// asynchronously.
		setupRefreshTimer();
		
		new ProcessBusNearStopTask(routeId).execute();		
	}
	
	private HashMap<String, HashSet<String>> getBusNearStopInfo()
	{
		HashMap<String, HashSet<String>> busNearStopInfo = new HashMap<String, HashSet<String>>();
		
		try
		{					
			// Runs off the main thread, from the near-stop task and timer3. Some prefixes use
			// dedicated vehicle downloads, with nyc and cta also replacing mStopIdArrivalTime; the
			// rest use BusRouteFacade and may add guessed next-bus times from the route schedule.
			if(BusRouteFacade.bNeedGetNearStop(mRouteId))
			{
				if(mRouteId.startsWith("wdc"))
				{
					busNearStopInfo = DataDownloadFacade.downloadWDCRouteVehicle(mRouteId);			
				}		
				else if(mRouteId.startsWith("edb"))
				{
					busNearStopInfo = DataDownloadFacade.downloadEDBRouteVehicle(mRouteId, null);
				}
				else if(mRouteId.startsWith("nyc"))
				{
					HashMap<String, Integer> nycStopIdArrivalTime = new HashMap<String, Integer>();
					busNearStopInfo = DataDownloadFacade.downloadNYCRouteVehicle(mRouteId, nycStopIdArrivalTime);
					mStopIdArrivalTime = nycStopIdArrivalTime;
				}
				else if(mRouteId.startsWith("cta"))
				{
					HashMap<String, Integer> ctaStopIdArrivalTime = new HashMap<String, Integer>();
					busNearStopInfo = DataDownloadFacade.downloadCTARouteVehicle(mRouteId, ctaStopIdArrivalTime);
					mStopIdArrivalTime = ctaStopIdArrivalTime;					
				}	
				else if(mRouteId.startsWith("ptl"))
				{
					busNearStopInfo = DataDownloadFacade.downloadPortlandRouteVehicle(mRouteId);
				}
				else
				{
					// After one null result mBadNearStopInfo stays true and the facade is not
					// asked again for this activity.
					if(mBadNearStopInfo)
					{
						busNearStopInfo = null;
					}
					else
					{
						busNearStopInfo = BusRouteFacade.getBusNearStop(mRouteId);						
					}
					
					if(busNearStopInfo == null)
					{
						busNearStopInfo = new HashMap<String, HashSet<String>>();						
						mBadNearStopInfo = true;
					}
					
					// only routes without a dedicated vehicle download guess the next bus from the schedule
					if(busNearStopInfo != null && isSupportedSmartGuessNextBusRoute(mRouteId))
					{
						JSONArray arrBusSchedule = null;
						// Reads the schedule reference under the same lock the frequency task
						// writes it with.
						synchronized(objSyncSchedule)
						{
							arrBusSchedule = mjArrRouteSchedule;
						}					
						
						BusRouteFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, arrBusSchedule, busNearStopInfo);
					}
				}
			}	
			
			// handle static schedule
			if(Config.isShowStaticScheduleRoute(mRouteId))
			{										
				try
				{
					// The static schedule is downloaded only when the next-arrival stamp changed;
					// mPreScheduleTimeStamp is updated after parseSchedule, so a failed download
					// or parse is tried again on the next call.
					String timeStamp = getArrivalTimeStamp();
					
					if(timeStamp != null && !timeStamp.isEmpty())
					{						
						if(!mPreScheduleTimeStamp.equals(timeStamp))
						{						
							JSONArray jScheduleArr = BusQueryFacade.getBusSchedule2(new String[] { mRouteId }, timeStamp);								
							parseSchedule(jScheduleArr);
							// must be at last
							mPreScheduleTimeStamp = timeStamp;											
						}
					}
				}			
				catch(Exception e)
				{					
				}
			}
			
			// fetch next bus times for tch, tao and ksn routes, depending on their download source
			if((mRouteId.startsWith("tch") && !(DownloadEstimateTime.downloadSourceTypeTch == 0 || DownloadEstimateTime.downloadSourceTypeTch == 1 || DownloadEstimateTime.downloadSourceTypeTch == 5)) 
					|| (mRouteId.startsWith("tao") && !(DownloadEstimateTime.downloadSourceTypeTao == 6 || DownloadEstimateTime.downloadSourceTypeTao == 0 || DownloadEstimateTime.downloadSourceTypeTao == 1 || DownloadEstimateTime.downloadSourceTypeTao == 4	|| DownloadEstimateTime.downloadSourceTypeTao == 5))
						|| (mRouteId.startsWith("ksn") && !(DownloadEstimateTime.downloadSourceTypeKs == 0 || DownloadEstimateTime.downloadSourceTypeKs == 1)))
			{				
				BusRouteFacade.getNextBusTime(mRouteId, false);					
			}
		}		
		catch(Exception e)
		{			
			e.printStackTrace();				
		}
		
		return busNearStopInfo;
	}
	
	public void setupTimerShowADS()
	{
		// A one-shot timer after 50 ms; the ad view is only touched inside runOnUiThread.
		new Timer().schedule(new timerAds(), 50);
	}
	
	public class timerAds extends TimerTask
	{
		@Override
		public void run() 
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showADS();
				}});				
		}		
	}

	public void showADS()
	{		
		// Ads load only when the showads string resource is "1" and Config.SHOWADS is on;
		// otherwise the ad view is hidden.
		if(getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
		{
			((AdView)findViewById(R.id.adView)).loadAd(Config.getAdquest());				
		}
		else
		{
			((AdView)findViewById(R.id.adView)).setVisibility(View.GONE);
		}
	}	
	
	
	public HashMap<String, HashSet<String>> estimateNearestStop(ArrayList<BusLocationInfo> arrBusLocat, ArrayList<StopInfo> arrStopInfo)
	{		
		HashMap<String, HashSet<String>> ret = new HashMap<String, HashSet<String>>();
		
		try
		{		
			// Each plate number is placed once, at the nearest stop of its own direction; later
			// entries with the same plate are ignored.
			HashSet<String> plateNumHasProcessed = new HashSet<String>();
			
			for(BusLocationInfo busLocat : arrBusLocat)
			{
				if(plateNumHasProcessed.contains(busLocat.plateNum))
				{
					continue;
				}
				else
				{
					plateNumHasProcessed.add(busLocat.plateNum);
				}						
				
				String goBack = busLocat.direction + "";
				
				double minStopDis = 999999999;
				String closestStopID = "";			
				
				for(StopInfo stopInfo : arrStopInfo)
				{
					// los stop ids carry the direction in their last character, so "los123_1"
					// gives "1"; other routes compare the goBack field.
					if(stopInfo.routeId.startsWith("los"))
					{
						char direction = stopInfo.stopId.substring(stopInfo.stopId.length() - 1).charAt(0);
						if(!(direction + "").equals(goBack))
						{
							continue;
						}
					}
					else
					{
						if(!stopInfo.goBack.equals(goBack))
						{
							continue;
						}
					}
					
					double dis = GPSDistance.GetDistance(busLocat.lat, busLocat.log, stopInfo.lat(), stopInfo.log());
					
					if(dis < minStopDis)
					{
						minStopDis = dis;
						closestStopID = stopInfo.stopId;
					}
				}
				
				// mark it to the closest stop
				if(!closestStopID.isEmpty())
				{
					// The result maps a stop id to the set of plates placed there; a bus whose
					// direction has no stops is dropped.
					HashSet<String> plateNumInfo = ret.get(closestStopID);
					if(plateNumInfo == null)
					{
						plateNumInfo = new HashSet<String>();
						plateNumInfo.add(busLocat.plateNum);					
						ret.put(closestStopID, plateNumInfo);
					}
					else
					{
						plateNumInfo.add(busLocat.plateNum);
					}
				}
			}				
		}
		catch(Exception e)
		{			
		}
		
		return ret;
	}
	
	public void resetStopInfoArrivalTime()
	{
		// Sets nameEng to "0" on every stop for these route groups.
		if(DownloadEstimateTime.isSupportedGFTSCity(mRouteId) || 
				mRouteId.startsWith("ptl")
				|| mRouteId.startsWith("sin") || mRouteId.startsWith("lon") ||
				DataDownloadFacade.isLOSGroupCity(mRouteId) ||
				DataDownloadFacade.isNYCGroupCity(mRouteId) || mRouteId.startsWith("bru")
				|| DownloadEstimateTime.isCTAGroupCity(mRouteId) || DownloadEstimateTime.isOCTGroupCity(mRouteId) 
				|| mRouteId.startsWith("bar") || mRouteId.startsWith("wil") 
				|| mRouteId.startsWith("ire") || mRouteId.startsWith("lot"))
		{
			for(StopInfo stopInfo : stopInfoList)			
			{
				stopInfo.nameEng = "0";
			}
		}
	}
	
	public String showSingaporeMRTSchedule(StopInfo stopInfo)
	{
		String url = "";		
		try
		{
			// The route's end-point text must contain "##"; its second part, the stop id segment
			// after the sin prefix and before "_", and the route id after the prefix form the
			// address. Returns "" when anything is missing.
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
			String destination = "";
			if(stopInfo.goBack.equals("0"))
			{
				destination = routeInfo.destination.split("##")[1];
			}
			else
			{
				destination = routeInfo.departure.split("##")[1];
			}
			
			url = "https://www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/mrt_info.ajax.getTrainInformation."
					+ stopInfo.stopId.substring("sin".length()).split("_")[0] + "." + destination + "." +  stopInfo.routeId.substring("sin".length()) + ".html";
		}
		catch(Exception e)
		{			
		}
		
		return url;
	}

	public void showBusSchedule(final String routeId, String orgNote) {
		String link ="";
		try{
			
		StringBuilder noteBuff = new StringBuilder();
		// For these prefixes the note is HTML body content, wrapped in a page whose style comes
		// from the raw resource smr or busst; a null read from FileUtil.readLine ends here without
		// opening anything.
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
			// Other notes may be link@@@text: htp always opens the link through an external
			// document viewer, tao does so when the text contains "PDF-", and both return.
			// Otherwise the text part becomes the note and the link the address.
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

		// smr routes take the title from the first stop found when the route id is used as a stop
		// location id; others use mRouteName.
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
		
		// Turns each direction's frequency record into header text, rebuilds the per-direction
		// schedule maps, picks the schedule link text and pushes the maps into the adapters once
		// per bScheduleSet cycle; nothing happens until mBusFrequency is set.
		if(mBusFrequency != null){
			bFrequencyShowed = true;
			//0 and 1
			String pos[];
			// Horizontal mode fills both direction headers, vertical mode only the selected
			// direction.
			if(bShowHorizontal)
				pos = new String[]{"0", "1"};
			else
				pos = new String[]{mGoBack + ""};
			for(String a : pos){
			String firstAndLastBus = mBusFrequency.get(a);
			if(firstAndLastBus != null){
				//first/last bus   avg bus
				String bus[] = firstAndLastBus.split("_");
				// Record positions: 0 first bus, 1 last bus, 2 and 3 the two interval values, 4
				// next bus, 5 schedule list, 6 arrival code, 7 stop-schedule flag, 8
				// route-schedule flag, 9 vehicles; "@" marks an empty field.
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
				// Two different interval values show as a range and equal values as one number, so
				// 8 and 8 give 8; without interval values the next-bus time at position 4 is shown
				// instead.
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
				// Trip time from the tr field goes on its own line below the other text.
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

				// A value of -98 at position 2 makes position 3 the whole message.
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
							
						// Direction 0 text goes to tvRouteStopDirection and direction 1 text to
						// tvRouteStopHorizontalFreqBack, each only when that direction has stops.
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
					// An empty message hides the direction text for routes where isTaiwanCity is
					// true.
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
			// Position 5 is a comma list of schedule times and 9 an optional comma list of
			// vehicles; 6 is kept unless "0", 7 unless "0" and 8 unless "@", and records shorter
			// than 8, 9 or 10 fields simply lack those entries.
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
				// Arrival codes starting with "3" hide the direction text unless their first two
				// digits are 31 to 39: "35" keeps it, "30" hides it, and a one-character "3" fails
				// parsing, gives 0 and hides it.
				int t = 0;
				try{t = Integer.parseInt(pp.substring(0, 2));}catch(Exception e){}
				if(!(t >30 && t<=39)){
					tvRouteStopDirection.setVisibility(View.GONE);
				}
			}
			
			
			AdaptorBusStop adaptor = chooseAdaptor();
				
				if(adaptor != null){
				
				// Uses the selected direction's arrival code when present, else the other
				// direction's, else the selected one again; mGoBack 1 with codes only for "0" uses
				// "0".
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
				// The schedule row appears when that direction has schedule times or an arrival
				// code, and every header text then opens the schedule view.
				if(test != null && test.size()>0 || hasArrivalTime.containsKey(stopGoBack)){
					llRouteStopSchedule.setVisibility(View.VISIBLE);
					
					tvRouteStopDirection.setOnClickListener(clickViewSchedule);
					tvRouteStopSchedule.setOnClickListener(clickViewSchedule);
					if(bShowHorizontal){
						tvRouteStopHorizontalFreqBack.setOnClickListener(clickViewSchedule);
						tvRouteStopHorizontalGo.setOnClickListener(clickViewSchedule);
						tvRouteStopHorizontalBack.setOnClickListener(clickViewSchedule);
					}
					
					// bShowedOur is false only on the very first time ever, after which the stored
					// flag is set; it is passed to the fare hint animation.
					boolean bShowedOur = false;
					if(RecentShowScheduleHint.readRecentLanguage() == null){
						RecentShowScheduleHint.writeRecentLanguage("1");
						bShowedOur = false;
					}
					else
						bShowedOur = true;
					
					// The arrival code picks the link text: "1" timetable and travel time, "2" and
					// codes starting with 3 travel time, 4 travel time and fares with a one-time
					// animated hint in vertical mode, 5 service schedule; only "1" and "2" set
					// stopScheduleTitle.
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
					// lon routes always report stop schedules for both directions.
					hasStopSchedule.put("0", "1");
					hasStopSchedule.put("1", "1");
				}
				
				// Pushing the maps resets nameEng on every stop first; bScheduleSet then blocks
				// repeats until a direction button clears it.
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
				// A route-schedule flag of "0" for the selected direction replaces the direction
				// text with a no-schedule notice.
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
	        	// Debug output of the source type for the route's 3-character prefix when
	        	// Config.showSourceType is on.
	        	String country = mRouteId.substring(0,3);
	 		   int type = DownloadEstimateTime.getSourceType(country);
	 		   
	 		   tvRouteStopDirection.setVisibility(View.VISIBLE);
	       	   tvRouteStopDirection.setText("testType: "+type);
	        }
			
	      //show route schedule if requested
	        if(mShowRouteSchedule != null && mShowRouteSchedule.equals("1")){
	        	// ShowSchedule "1" from the intent opens the schedule once; it is cleared before
	        	// the call so later frequency updates do not open it again.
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

			 // These rail prefixes open the schedule at the stop nearest the device, others at the
			 // first stop; the schedule maps are pushed again first so the adapter has current
			 // data.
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

			// Starts at 100*1000, so stops farther than that are never chosen and index 0 is
			// returned; without a location the device counts as being at (0, 0).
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
    		// Returns null for routes not supported by Config.isSupportedEstimatedDepartRoute or
    		// on any failure; otherwise the route id and app version are added to a request built
    		// with the Cc and Pd helpers, and the downloaded text is returned.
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
			// Shown at most once ever: the message is stored before the dialog is built, so any
			// stored value blocks later calls.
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
    	// Routes for which showRouteStop removes the list dividers; any exception gives false.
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
            // Tests the overlay permission by adding and removing a zero-size, non-focusable,
            // non-touchable view; success returns true and any failure, including a bad window
            // token, returns false. API 26 and later use TYPE_APPLICATION_OVERLAY, older versions
            // TYPE_SYSTEM_ALERT.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try
        {
            // From API 23 Settings.canDrawOverlays decides; on API 26 and later a false answer is
            // checked once more by the test in canDrawOverlays.
            boolean bAllowShowOnOther = true;
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (!Settings.canDrawOverlays(this))
                {
                    bAllowShowOnOther = false;
                }
            }
            if (Build.VERSION.SDK_INT >= 26)
            {
                if (bAllowShowOnOther == false)
                {
                    bAllowShowOnOther = canDrawOverlays(this);
                }
            }

            AdaptorBusStop commonAdaptor = chooseAdaptor();
            // The permission request codes run the matching adapter action when the permission is
            // present and otherwise show a not-allowed toast.
            if (requestCode == 101)
            {
                if (bAllowShowOnOther == false)
                {
                    ToastCompat.makeText(RouteStopActivity.this, Translation.translation(mLanguage, "\u672a\u958b\u555f\u5141\u8a31\u986f\u793a\u5728\u5176\u5b83APP\u4e0a\u5c64\u5c07\u7121\u6cd5\u4f7f\u7528\u672c\u529f\u80fd", "Permission is not allowed."), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (commonAdaptor != null)
                    {
                        commonAdaptor.setArrivalTimeNotificationInside();
                    }
                }
            }
            else if (requestCode == 102)
            {
                if (bAllowShowOnOther == false)
                {
                    ToastCompat.makeText(RouteStopActivity.this, Translation.translation(mLanguage, "\u672a\u958b\u555f\u5141\u8a31\u986f\u793a\u5728\u5176\u5b83APP\u4e0a\u5c64\u5c07\u7121\u6cd5\u4f7f\u7528\u672c\u529f\u80fd", "Permission is not allowed."), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (commonAdaptor != null)
                    {
                        commonAdaptor.getOnOffNotification();
                    }
                }
            }
            else if (requestCode == 104)
            {
                if (bAllowShowOnOther == false)
                {
                    ToastCompat.makeText(RouteStopActivity.this, Translation.translation(mLanguage, "\u672a\u958b\u555f\u5141\u8a31\u986f\u793a\u5728\u5176\u5b83APP\u4e0a\u5c64\u5c07\u7121\u6cd5\u4f7f\u7528\u672c\u529f\u80fd", "Permission is not allowed."), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (commonAdaptor != null)
                    {
                        commonAdaptor.showStopArrivalNotification();
                    }
                }
            }
            else if (requestCode == 105)
            {
                // RESULT_OK from BusScheduleActivity opens the stop schedule view.
                if (resultCode == RESULT_OK)//ok=-1
                {
                    clickViewScheduleInside(0);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showRouteDestinationDepartureHorizontal(ArrayList<StopInfo> sil)
    {
        try
        {
            // Horizontal version of showRouteDestinationDeparture with arrow labels; lot and
            // LOS-group routes keep the labels from the layout.
            if (mRouteId.startsWith("lot") || Pd.isLOSGroupCity(mRouteId))
            {
                return;
            }
		    
		    FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalGo);
		    FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalBack);
			
		    if(sil.size() > 0)
		    {
		        int routeGo = 0;
		        int routeBack = 0;
		        for (int i = 0; i < sil.size(); i++) {
		            if (sil.get(i).goBack.equals("0"))
                    	routeGo++;
                	if (sil.get(i).goBack.equals("1"))
                    	routeBack++;
        	    }
        
        	    String destinationGo = "";
        	    String departureBack = "";

        	    String routeId = sil.get(0).routeId;
        	    boolean bLonRoute = routeId.startsWith("lon");
        	    if (bLonRoute) {
		        // lon routes rely on direction-0 stops coming first: the last of them names
		        // direction 0 and the last stop overall names direction 1.
		        destinationGo = routeGo > 0? sil.get(routeGo - 1).name() : "";
                departureBack = routeBack > 0? sil.get(sil.size() - 1).name() : "";
		        if (destinationGo.isEmpty() || routeGo == 0) {
		            tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
		        }
		        else {
		            tvRouteStopHorizontalGo.setText("→ " + destinationGo);
		        }
		        if (departureBack.isEmpty() || routeBack == 0) {
		            tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
		        }
		        else {
		            tvRouteStopHorizontalBack.setText("→ " + departureBack);
		        }
			}
			else {
		        RouteInfo riTmp = ReadBusInfoDB.getRouteInfo(routeId);//可能是空的
		        if (riTmp != null) {
				    if (riTmp.routeId.startsWith("smr")) {
					if (routeGo > 0) {
					    tvRouteStopHorizontalGo.setText("→ " + riTmp.destination.replaceAll("##.*", ""));
					}
					else {
					    tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
					}
					if (routeBack > 0) {
					    tvRouteStopHorizontalBack.setText("→ " + riTmp.departure.replaceAll("##.*", ""));
					}
					else {
					    tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
					}
				    }
				    else {
					destinationGo = riTmp.destination;
					departureBack = riTmp.departure;
					if (destinationGo.isEmpty() || routeGo == 0) {
					    tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
					}
					else {
					    tvRouteStopHorizontalGo.setText("→ " + riTmp.destination);
					}
					if (departureBack.isEmpty() || routeBack == 0) {
					    tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
					}
					else {
					    tvRouteStopHorizontalBack.setText("→ " + riTmp.departure);
					}
				    }
        	    }
		    }
            
		    // Label size follows the stored font index.
		    int i = RecentFontSize.getFontIndex();
        	float fontSize = RecentFontSize.getFontSize(mContext, i);
		    tvRouteStopHorizontalGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        	tvRouteStopHorizontalBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	    }
        }
	    catch(Exception e)
	    {
        }
    }



    public void showRouteStopHorizontal(boolean reservePos)
    {
        try
        {
        	showRouteDestinationDepartureHorizontal(stopInfoList);

            // Splits stopInfoList by direction and binds one adapter per list. Without reservePos
            // each list gets a new adapter and scrolls to mStopId or to the nearest stop under 500
            // from lag and log; with it, the existing adapters get new data and keep their
            // positions.
            String[] goBackArray = {"0", "1"};

            for (int j = 0; j < goBackArray.length; j++) {
                String goBack = goBackArray[j];
                ArrayList<StopInfo> stopListGoBack = new ArrayList<StopInfo>();
                for (int i = 0; i < stopInfoList.size(); i++) {
                    StopInfo busstop = stopInfoList.get(i);
                    if (busstop.goBack.equals(goBack)) {
                        stopListGoBack.add(busstop);
                    }
                }

                HorizontalListView hlv = goBack.equals("0") ? listview0 : listview1;

                if (!reservePos) {
                    AdaptorBusStop adapter = new AdaptorBusStop(this, this, this, stopListGoBack,
                            stopLocationId, goBack, mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
                    hlv.setAdapter(adapter);
                    hlv.setOnItemClickListener(lvclickStop);
                    if (goBack.equals("0"))
                        adaptor0 = adapter;
                    else
                        adaptor1 = adapter;

                    // Find close stop
                    try {
                        ArrayList<StopInfo> busStopList = adapter.getStopInfoList();
                        int closestIndex = -1;
                        if (mStopId != null) {
                            for (int ii = 0; ii < busStopList.size(); ii++) {
                                if (busStopList.get(ii).stopId.equals(mStopId)) {
                                    closestIndex = ii;
                                    break;
                                }
                            }
                        } else {
                            // When lag or log is 0, the device position from getCurrentLocation
                            // replaces both before the nearest-stop search.
                            if (lag == 0 || log == 0) {
                                LatLng currLoc = getCurrentLocation();
                                lag = currLoc.latitude;
                                log = currLoc.longitude;
                            }

                            double minDistance = 99999999.9;
                            int counter = 0;
                            for (StopInfo si : busStopList) {
                                double distance = GPSDistance.GetDistance(lag, log, si.lat(), si.log());
                                // Only stops under 500 away are candidates, so with none nearby
                                // nothing is selected or scrolled.
                                if (distance < 500) {
                                    if (distance < minDistance) {
                                        minDistance = distance;
                                        closestIndex = counter;
                                    }
                                }
                                counter++;
                            }
                        }
                        if (closestIndex != -1) {
                            adapter.setSelected(closestIndex);
                            // Centres the selection: count is how many children fit on screen, so
                            // width 1080 and child width 180 give 6 and stop 10 scrolls to index
                            // 7; a zero child width gives count 0 and scrolls straight to the
                            // stop.
                            int id_W = hlv.getChildWidth();

                            Display display = getWindowManager().getDefaultDisplay();
                            Point outSize = new Point();
                            display.getSize(outSize);

                            int screenWidth = outSize.x;
                            int count = 0;
                            if (id_W != 0) {
                                count = screenWidth / id_W;
                            }

                            try {
                                int leftIndex = closestIndex - count / 2;
                                if (leftIndex < 0) {
                                    leftIndex = 0;
                                }
                                hlv.scrollToIndex(leftIndex);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    AdaptorBusStop adapter = goBack.equals("0") ? adaptor0 : adaptor1;
                    if (adapter != null) {
                        adapter.setData(stopListGoBack, stopLocationId, goBack, mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);
                    }
                    adapter.setShowTravelime(bShowTravelTime);
                    adapter.notifyDataSetChanged();
                }
            }
		    
		    // Frequency text and the button label are refreshed after every rebuild.
		    showBusFrequency();
		    
		    if(bShowHorizontal)
		    {
			    if(bShowTravelTime)
			    btnShowTravelTime.setText(Translation.translation(mLanguage, "\u5207\u63db\u6210\u5230\u7ad9\u6642\u9593", "Show Arrival Time"));
			    else
			    btnShowTravelTime.setText(Translation.translation(mLanguage, "\u5207\u63db\u6210\u884c\u8eca\u6642\u9593", "Show Travel Time"));
		    }

            refineStartTime();
        }
	    catch(Exception e)
	    {
        }
    }

    public AdaptorBusStop chooseAdaptor()
    {
        // Vertical mode returns its single adapter, which may still be null; horizontal mode
        // prefers adaptor0 and falls back to adaptor1.
        if (!bShowHorizontal)
        {
            return adapterNotHorizontal;
        }
        if (adaptor0 != null)
        {
            return adaptor0;
        }
        if (adaptor1 != null)
        {
            return adaptor1;
        }

        return null;
    }

    public boolean isSupportedSmartGuessNextBusRoute(String routeId)
    {
        try
        {
            // Requires Config.smartGuessNextBus to be "1"; tpe and ntp qualify by their download
            // source type, and any route accepted by the estimate-time variant qualifies too. A
            // route id shorter than 3 characters throws and gives false.
            if (Config.smartGuessNextBus.equals("1") == false)
            {
                return false;
            }
            String cityVal = routeId.substring(0, 3);
            if (cityVal.equals("tpe"))
            {
                if ((DownloadEstimateTime.downloadSourceTypeTpe == 15) || (DownloadEstimateTime.downloadSourceTypeTpe == 14) || (DownloadEstimateTime.downloadSourceTypeTpe == 5) || (DownloadEstimateTime.downloadSourceTypeTpe == 13) || (DownloadEstimateTime.downloadSourceTypeTpe == 12) || (DownloadEstimateTime.downloadSourceTypeTpe == 11) || (DownloadEstimateTime.downloadSourceTypeTpe == 0))
                {
                    return true;
                }
            }
            else if (cityVal.equals("ntp"))
            {
                if ((DownloadEstimateTime.downloadSourceTypeNtp == 15) || (DownloadEstimateTime.downloadSourceTypeNtp == 14) || (DownloadEstimateTime.downloadSourceTypeNtp == 5) || (DownloadEstimateTime.downloadSourceTypeNtp == 13) || (DownloadEstimateTime.downloadSourceTypeNtp == 12) || (DownloadEstimateTime.downloadSourceTypeNtp == 11) || (DownloadEstimateTime.downloadSourceTypeNtp == 0))
                {
                    return true;
                }
            }
            if (isSupportedSmartGuessNextBusRouteUseEstimateTime(routeId))
            {
                return true;
            }
        }
        catch (Exception e)
        {

        }
        return false;
    }

    public boolean isSupportedSmartGuessNextBusRouteUseEstimateTime(String routeId)
    {
        // tpe and ntp qualify for source types 5, 15 and 13, tao for 4 and 5, kee and tan always,
        // and the prefixes in the last block unless the general source type is 3.
        if (routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 5))
            return true;
        if (routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 5))
            return true;
        if (routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 15))
            return true;
        if (routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 15))
            return true;
        if (routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 13))
            return true;
        if (routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 13))
            return true;
        if (routeId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4))
            return true;

        if (routeId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 5))
            return true;
        else if (routeId.startsWith("kee"))
            return true;
        else if (routeId.startsWith("tan"))
            return true;

        if (DownloadEstimateTime.downloadSourceType != 3) {
            if (routeId.startsWith("yil"))
                return true;
            if (routeId.startsWith("hsn"))
                return true;
            if (routeId.startsWith("hsc"))
                return true;
            if (routeId.startsWith("hua"))
                return true;
            if (routeId.startsWith("mia"))
                return true;
            if (routeId.startsWith("tai"))
                return true;
            if (routeId.startsWith("chc"))
                return true;
            if (routeId.startsWith("cyi"))
                return true;
            if (routeId.startsWith("cyc"))
                return true;
            if (routeId.startsWith("pin"))
                return true;
            if (routeId.startsWith("nan"))
                return true;
            if (routeId.startsWith("yun"))
                return true;
        }

        return false;
    }

    public static boolean isTaiwanCity(String routeId)
    {
        if (routeId.startsWith("kee"))
            return true;
        if (routeId.startsWith("tpe"))
            return true;
        if (routeId.startsWith("ntp"))
            return true;
        if (routeId.startsWith("tao"))
            return true;
        if (routeId.startsWith("ksn"))
            return true;
        if (routeId.startsWith("tch"))
            return true;
        if (routeId.startsWith("yil"))
            return true;
        if (routeId.startsWith("kin"))
            return true;
        if (routeId.startsWith("tan"))
            return true;
        if (routeId.startsWith("int"))
            return true;
        if (routeId.startsWith("hsn"))
            return true;
        if (routeId.startsWith("hsc"))
            return true;
        if (routeId.startsWith("hua"))
            return true;
        if (routeId.startsWith("mia"))
            return true;
        if (routeId.startsWith("tai"))
            return true;
        if (routeId.startsWith("chc"))
            return true;
        if (routeId.startsWith("cyi"))
            return true;
        if (routeId.startsWith("cyc"))
            return true;
        if (routeId.startsWith("pin"))
            return true;
        if (routeId.startsWith("nan"))
            return true;
        if (routeId.startsWith("yun"))
            return true;
        return false;
    }

    public void showHorizontalAlertMessage()
    {
        try
        {
            // Skipped for restricted sin routes, in landscape, for unsupported routes, when
            // Config.showHorizontalHint is "0", once dismissed with the box ticked, or when
            // another hint was already shown in this activity.
            if ((Config.bAllowSGShowAllRouteStops == false) && (mRouteId.startsWith("sin")))
            {
                return;
            }
            if (bLandScape == true)
            {
                return;//橫過來無論如何都不跳Hint
            }
            if (!RecentFontSize.isSupportedHorizontalRouteId(mRouteId))
            {
                return;
            }
            if (Config.showHorizontalHint.equals("0"))
            {
                return;
            }

            if (RecentShowHorizontalHint.readRecentLanguage() != null)
            {
                return;
            }

            if (bShowedOtherAlert)
            {
                return;
            }
            else
            {
                bShowedOtherAlert = true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            builder.setCancelable(false);
            View v = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(v);

            TextView tvContent = (TextView) v.findViewById(R.id.tvAdaptorConfirmText);
            String alertMsg = Translation.translation(mLanguage, "\u624b\u6a5f\u8f49\u6a6b\u5411\uff0c\u53ef\u540c\u6642\u770b\u96d9\u5411\u7ad9\u724c\uff0c\u5145\u5206\u638c\u63e1\u516c\u8eca\u5230\u7ad9\u8a0a\u606f\uff01\u82e5\u4e0d\u9700\u8981\u6b64\u529f\u80fd\uff0c\u53ef\u5728\u4e3b\u756b\u9762\u53f3\u4e0a\u89d2\u9078\u55ae-\u8def\u7dda\u8cc7\u6599\u8a2d\u5b9a\uff0c\u95dc\u9589\u81ea\u52d5\u986f\u793a\u96d9\u5411\u7ad9\u724c\u529f\u80fd\u3002", "Horizontally rotate your phone to view bidirectional bus stop information.");
            tvContent.setText(alertMsg);
            CheckBox cb = (CheckBox) v.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage, "\u4e0b\u6b21\u4e0d\u518d\u986f\u793a", "Never show again"));

            Button btn = (Button) v.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "\u77e5\u9053\u4e86", "OK"));
            btn.setTag(cb);

            try
            {
                if (Config.notificationHintPicture != null)
                {
                    String htmlPath = Config.getNotificationHintPicture("horizontal");
                    String picPath = Gr.getNotificationHintPicPath(htmlPath, mLanguage);
                    if (picPath != null)
                    {
                        LinearLayout llWebViewConfirmDialog = (LinearLayout) v.findViewById(R.id.llConfirmDialogWebView);
                        llWebViewConfirmDialog.setVisibility(View.VISIBLE);
                        WebView wv = (WebView) v.findViewById(R.id.wvConfirmDialog);
                        ShowDetailInfo.showWebView(wv, picPath);
                    }
                }
            }
            catch (Exception e)
            {
            }
            // The box starts ticked, so OK stores the never-again flag unless the user unticks it;
            // the dismiss time opens the 5 s gate used by the plate hint.
            cb.setChecked(true);//預設勾選了
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Button btn = (Button) v;
                    CheckBox cb = (CheckBox) btn.getTag();
                    if (cb.isChecked())
                    {
                        String writeRecent = "1";
                        RecentShowHorizontalHint.writeRecentLanguage(writeRecent);
                    }

                    lastShowHorizontalAlertMessageTime = new Date();
                    dialogHint.dismiss();
                }
            });
            View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = ((TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain));
            tvTitle.setText(Translation.translation(mLanguage, "\ud83d\udd14 \u6eab\u99a8\u5c0f\u63d0\u793a", "\ud83d\udd14 A little hint"));
            builder.setCustomTitle(titleView);
            dialogHint = builder.show();
        }
        catch (Exception e)
        {
        }
    }

    public void showNextBusAlertMessage()
    {
        try
        {
            // Only for guessing routes and once ever; the flag is stored while the dialog is
            // built, so it stays shown once even when OK is never pressed.
            if (isSupportedSmartGuessNextBusRoute(mRouteId) == false)
            {
                return;
            }
            if (RecentShowNextBusHint.readRecentLanguage() != null)
            {
                return;
            }

            if (bShowedOtherAlert)
            {
                return;
            }
            else
            {
                bShowedOtherAlert = true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            builder.setCancelable(false);
            View v = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(v);

            TextView tvContent = (TextView) v.findViewById(R.id.tvAdaptorConfirmText);
            String alertMsg = Translation.translation(mLanguage, "\u4e0b\u4e0b\u4e00\u73ed\u8eca\u5230\u7ad9\u8cc7\u8a0a\u662f\u7528\u96fb\u8166\u6f14\u7b97\u6cd5\u63a8\u7b97\u5f97\u5230\uff0c\u6709\u4e00\u5b9a\u7684\u53c3\u8003\u6027\u4e5f\u6709\u4e00\u5b9a\u7684\u8aa4\u5dee(\u4f8b\u5982:3-5\u5206\u9418)\uff0c\u8acb\u53c3\u8003\u4f7f\u7528\uff01", "Next next bus arrival time prediction is estimated by computer algorithm. There exists errors (3-5min) with actual arrival time");
            tvContent.setText(alertMsg);
            CheckBox cb = (CheckBox) v.findViewById(R.id.cbAdaptorConfigm);
            cb.setVisibility(View.GONE);

            Button btn = (Button) v.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "\u77e5\u9053\u4e86", "OK"));
            btn.setTag(cb);

            cb.setChecked(true);//預設勾選了
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Button btn = (Button) v;
                    CheckBox cb = (CheckBox) btn.getTag();
                    if (cb.isChecked())
                    {
                        String writeRecent = "1";
                        RecentShowNextBusHint.writeRecentLanguage(writeRecent);
                    }

                    dialogHint.dismiss();
                }
            });
            RecentShowNextBusHint.writeRecentLanguage("1");
            View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = ((TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain));
            tvTitle.setText(Translation.translation(mLanguage, "\ud83d\udd14 \u6eab\u99a8\u5c0f\u63d0\u793a", "\ud83d\udd14 A little hint"));
            builder.setCustomTitle(titleView);
            dialogHint = builder.show();
        }
        catch (Exception e)
        {

        }
    }

    public String findFullStopId(ArrayList<StopInfo> myList, String stopId)
    {
        try
        {
            // Returns the first stop id with this prefix, or the prefix itself when none matches,
            // so callers always get a key.
            for (StopInfo si : myList)
            {
                if (si.stopId.startsWith(stopId))
                {
                    return si.stopId;
                }
            }
        }
        catch (Exception e)
        {

        }
        return stopId;
    }
	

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
    		// Keeps only entries for mRouteId and maps each short id to a full stop id by prefix:
    		// route "tch300" with i "12" searches for "tch12_". Later entries overwrite earlier
    		// ones for the same stop, and a bad entry is skipped.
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
    		// Per direction, walks stops in list order until the first live estimate (estimateTime
    		// >= 0) and marks stops at -1 as scheduled (-98) with the time in platform; stops
    		// A(-1), B(-1), C(5) fill A and B and stop at C.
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
	    			
	    			// The first stop of each direction checks for stale data: a scheduled stop
	    			// whose platform differs from the stored time ends the direction, and when the
	    			// direction has arrival lists a first stop not at -1 ends it too.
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
    		// Uses the first three characters, so a shorter id throws and gives false.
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
	    	// The stamp joins the next arrival of each direction as direction_time pieces with no
	    	// separator: at 08:05 with [07:50, 08:10] and [08:30] it is "0_08:101_08:30".
	    	// Zero-padded HH:mm texts compare correctly as strings, and a time equal to now counts
	    	// as upcoming.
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
    public void showTravelTimeAlertMessage()
    {
   		CheckBox cbDialog;
   		
    	try
    	{
    		// Shown only when turning travel time on, once ever, and only if no other hint was
    		// shown in this activity; the flag is stored while the dialog is built.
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
    		// Shown from onCreate for realtime routes, once ever, unless another hint already
    		// claimed bShowedOtherAlert.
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
    		// Once ever; after another hint it can still appear, but only when the horizontal hint
    		// was dismissed more than 5000 ms ago.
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
    		
    		// Below API 24 the sample plate is red text; later versions use a white-on-red span.
    		if(Build.VERSION.SDK_INT < 24)
    			strPlateNum = "<font color=\"#ff0000\"><small>" + text + "</small></font>";
    		else
    			strPlateNum = "<span style=\"background-color:#ef4444;\"><font color=\"#ffffff\"><small>" + text + "</small></font></span>";
    		

        	TextView tvDialog = (TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
        	String str = "";
        	
        	// nyc, lon and cta routes get the tracking text only; others get the longer text and
        	// an optional web picture from the hint picture setting.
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

	private class ProcessFareSectionTask  extends AsyncTask<Void, Void, HashMap<String, HashMap<Integer, String>>>
	{
		@Override
		protected HashMap<String, HashMap<Integer, String>> doInBackground(Void... params)
		{
			HashMap<String, HashMap<Integer, String>> fareSection = null;
			try
			{
				// Returns the cached map when present; only hk routes query the facade, others
				// return null and the adapter stays unchanged.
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
    		// The progress dialog stays up during the wait; onPostExecute dismisses it before
    		// trying the schedule dialog.
    		barProgressDialog = ProgressDialog.show(mContext, null, null, true);
      		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      		barProgressDialog.setContentView(R.layout.progress_bar);
     	}
    	
     	@Override
    	protected String doInBackground(Void... params)
    	{
     		try
     		{
     			// Checks hasArrivalTime up to 15 times at 200 ms intervals, about 3 s in all, then
     			// hands over to showRouteScheduleDialog, which falls back to showRouteSchedule if
     			// the data is still missing.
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
	

	private class ProcessBusFrequencyTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... urls) {

			String responseString = "";
			// Skipped once mBusFrequency is loaded; a null return means onPostExecute parses no
			// records.
			if (mBusFrequency != null)
				return null;

			try {
				// wil routes download through GetWillingtonBusData; others assemble a query with
				// next-bus schedule, app version, test, language, package and serial parameters
				// and download it through BusQueryFacade.
				if (mRouteId.startsWith("wil")) {
					responseString = new GetWillingtonBusData().downloadSchedule(mRouteId, "", "", 1);
				}
				else {
					String strGetSchedule = "";
					// Next-bus schedule lists (nbs) are requested only for routes that guess next
					// buses or support travel times.
					if(isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
						strGetSchedule = "&nextbusschedule=1";
					}
					{
						strGetSchedule += "&appversion=" + ShowEventAndMotcSourceType.mCurVersion;						
					}
					
					if (RecentMode.isTestingMode()) 
						strGetSchedule += "&testdb=1";
					
					{
						strGetSchedule += "&lang=" + mLanguage;						
					}
					
					{
						String sn = "";
						String pname = "";
						try {
							pname = "&pname=" + getPackageName();
							sn = "&sn=" + Config.sn;
						}
						catch(Exception e1) {
							
						}
						strGetSchedule += pname + sn; 
					}
					
					responseString = BusQueryFacade
							.downloadHostMonsterInfo(
									BusQueryFacade.dec(BusQueryFacade.getSvr() +
											DataDownloadFacade.getValue1("q") + "zz*getBusFrequency2" + 
											DataDownloadFacade.getValue2("a") + "?routeid="
											+ URLEncoder.encode(mRouteId) + "&version=3.0" + strGetSchedule));
				

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Parses one JSON object per direction (field d) into mBusFrequency, mHasCarInfo,
				// mHkSchedule, trip times and the route URL, and collects the nbs lists into the
				// route schedule and the arrival lists into mDirArrivalTime.
				JSONArray jsonArray = new JSONArray();
				HashMap<String, ArrayList<String>> dirArrivalTime = new HashMap<String, ArrayList<String>>();
				if (result != null) {
					mBusFrequency = new HashMap<String,String>();
					mHasCarInfo = new HashMap<String,String>();
					mHkSchedule = "";

					JSONArray parser = new JSONArray(result);
					JSONObject obj;
					for (int i = 0; i < parser.length(); i++) {
						obj = parser.getJSONObject(i);
						String stopName = obj.get("d").toString(); // d
						
						String startTime = obj.get("s").toString(); // s
						String endTime = obj.get("e").toString(); // e
						String freqInMin = obj.get("n").toString(); //freq n
						String bussType = obj.get("m").toString(); //bus type m
						String dest = obj.get("nb").toString();  //dest nb
						StringBuilder br =  new StringBuilder();
						StringBuilder br1 =  new StringBuilder();
						
						
						ArrayList<String> arrEstTimeArrival = new ArrayList<String>();
						
						// Arrival times from "a" go both into a comma list for the record and into
						// the list for mDirArrivalTime.
						if (obj.has("a")) { //bus arrival time
							JSONArray jsonBusAri = obj.getJSONArray("a");
							for(int j=0; j<jsonBusAri.length(); j++) {
								if (!br.toString().isEmpty())
									br.append(",");
								
								br.append(jsonBusAri.get(j).toString());
								
								arrEstTimeArrival.add(jsonBusAri.get(j).toString());
							}
						}
						
						//bus plate
						if (obj.has("v")) { //bus plate
							JSONArray jsonBusPlate = obj.getJSONArray("v");
							for(int j=0; j<jsonBusPlate.length(); j++) {
								if (!br1.toString().isEmpty())
									br1.append(",");
								
								// keep the part after the first "_" when there is one
								String plate_no[] = jsonBusPlate.getString(j).split("_");
								// Vehicle entries containing "_" keep the second part, so "X_123"
								// gives "123".
								if(plate_no.length >= 2) {
									br1.append(plate_no[1]);
								}
								else
									br1.append(jsonBusPlate.getString(j));
							}
						}
						if (br1.toString().isEmpty()) {
							br1.append("@");
						}
						int has_estimate_time = 0;
						if(obj.has("h"))
							has_estimate_time = obj.getInt("h");
						
						String mHkTraffic = "";
						if (obj.has("t")) {
							mHkTraffic = obj.getString("t");

							String location = "null";
						
							if(obj.has("l")) {
								
								location = URLDecoder.decode(obj.getString("l"));
							}
							mHkTraffic += ("@@" + location);
							mHkSchedule = mHkTraffic;
						}

						//travel time
						String travelTime = "";
						if (obj.has("travel"))
							travelTime = obj.getString("travel");
						
						// Empty fields become "@" so the "_"-joined record always splits into the
						// same positions.
						if (freqInMin.isEmpty())
							freqInMin = "@";
						
						if (bussType.isEmpty())
							bussType = "@";
						
						if (dest.isEmpty())
							dest = "@";
						
						if (br.toString().isEmpty())
							br.append("@");

						if (startTime.isEmpty()) {
							startTime = "@";
						}
						if (endTime.isEmpty()) {
							endTime = "@";
						}
						
						int hsschedule = 0;
						if (obj.has("hasstopschedule")) {
							try {
								hsschedule = obj.getInt("hasstopschedule");
							} catch (Exception e) {
							}
						}
						
						
						String hasSchedule = "@";
						if (obj.has("hasrouteschedule")) {
							try {
								hasSchedule = obj.get("hasrouteschedule").toString();
							} catch (Exception e) {
							}
						}
						
						if (!startTime.isEmpty() && !endTime.isEmpty()) {
							// The h flag and the travel text are joined without a separator into
							// position 6: h 1 with travel "" gives "1", h 3 with travel "5" gives
							// "35", which showBusFrequency reads as a code starting with 3.
							mBusFrequency.put(stopName, startTime + "_" + endTime + "_" + freqInMin + "_" + bussType + "_" + dest + "_" + br.toString() + "_" + has_estimate_time + travelTime + "_" + hsschedule + "_" + hasSchedule + "_" + br1.toString());
						}
						
						if(obj.has("nocarinfo")) {
							mNoCarInfoMsg = obj.getString("nocarinfo");
						}
						
						if (obj.has("c")) { //car position info
							
							mHasCarInfo.put(stopName, "" + obj.getInt("c"));
						}
						

						//nb arrival time
						try {
							// A direction missing r or nbs throws here, which skips only the
							// extras inside this try block.
							if(isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
								JSONObject temp = new JSONObject();
								temp.put("d", stopName);
								//r
								temp.put("r", obj.getString("r"));
								//nbs
								temp.put("s", obj.getJSONArray("nbs"));
								jsonArray.put(temp);
							} 
							
							if (has_estimate_time == 1) {
								dirArrivalTime.put(stopName, arrEstTimeArrival);
							}
							
							//travel time
							if (obj.has("tr")) 
								mRouteTripTime.put(stopName, obj.getString("tr"));
							
							//url for route
							if (obj.has("url"))
								mRouteUrlLink = obj.getString("url");
						} catch(Exception e) {
						}

					} // for
				}
				// Schedule and travel times are replaced under objSyncSchedule; mDirArrivalTime
				// only when some direction had arrivals.
				if(isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
					synchronized(objSyncSchedule) {
						mjArrRouteSchedule = jsonArray;
						setTravelTime(mjArrRouteSchedule);   
					}
				}

				synchronized (objSyncSchedule) {
					if (dirArrivalTime.size() > 0)
						mDirArrivalTime = dirArrivalTime;
					
					
				}

				// Estimate-time guessing routes refresh at once so guessed times appear without
				// waiting for the timers; showBusFrequency then updates headers and adapters.
				if(isSupportedSmartGuessNextBusRoute(mRouteId) && isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId)) {
					refresh();
				}
				
				showBusFrequency();
			} catch (Exception e1) {
				e1.printStackTrace();
			}	
			
		}
	}

	
	

	private class DownloadBusLocationInfo extends
			AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
		String mRouteId;

		public DownloadBusLocationInfo(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(
					RouteStopActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected ArrayList<BusLocationInfo> doInBackground(Void... urls) {
			// A null result becomes an empty list so clickMap still opens the map with stops only.
			ArrayList<BusLocationInfo> r = BusRouteFacade.getBusLocation(mRouteId);
			if(r == null) {
				r = new ArrayList<BusLocationInfo>();
			}
			
			return r;
		}

		@Override
		protected void onPostExecute(ArrayList<BusLocationInfo> result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}
			
			clickMap(result);

		}
	}
	
	private class ProcessBusScheduleTask extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONArray doInBackground(String... urls) {
			JSONArray pb;
			String direction = urls[0];
			pb = BusRouteFacade.downloadRouteSchedule(mRouteId, direction);
			return pb;

		}

		@Override
		protected void onPostExecute(JSONArray result) {

			processBusSchedule(result);
		}
	}

	private class DownLoadBusScheduleTask extends
			AsyncTask<Void, Void, String> {
		String mRouteId;
		String mRouteName;
		String mDirection;

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(
					RouteStopActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		public DownLoadBusScheduleTask(String routeId, String routeName,
				String direction) {
			mRouteId = routeId;
			mRouteName = routeName;
			mDirection = direction;
		}

		@Override
		protected String doInBackground(Void... urls) {
			String r = "";
			try {
				// kin routes replace the name with a toward label for the direction; htp returns
				// its schedule address plus "@@@OK", which showBusSchedule splits into a link to
				// open; tch passes "urlonly" as the name.
				if (mRouteId.startsWith("kin")) {
					RouteInfo info = ReadBusInfoDB.getRouteInfo(mRouteId);
					if (mDirection.equals("0"))
						mRouteName = info.destination;
					else
						mRouteName = info.departure;

					mRouteName = Translation.translation("往") + " " + mRouteName;
				}
				if (mRouteId.startsWith("htp")) {
					return BusQueryFacade.getHTPScheduleURL() + "@@@OK";
				}

				if (mRouteId.startsWith("tch")) {
					mRouteName = "urlonly";
				}

				r = DownloadEstimateTime.getBusSchedule(mRouteId, mRouteName, mDirection);

			} catch (Exception e) {
			}
			return r;

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}

			try {
				// An empty result shows a no-schedule toast; any other text goes to
				// showBusSchedule.
				if (result.isEmpty() == false) {
					showBusSchedule(mRouteId, result);
				} else {
					ToastCompat.makeText(mContext,
							Translation.translation("查無排班表"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
		}
	}

	


	private class DownLoadBusRouteMapTask extends AsyncTask<Void, Void, String> {
		String mRouteId;

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(
					RouteStopActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		public DownLoadBusRouteMapTask(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected String doInBackground(Void... urls) {
			String message = "";

			// cta builds a page address from the route id after its prefix; hk routes use an
			// address built from the route name for hkbK ids, otherwise the url field of the
			// frequency response; others ask the server and fall back to BusRouteMap.getUrl.
			if (mRouteId != null && mRouteId.startsWith("cta")) {
				return "https://www.transitchicago.com/bus/" + mRouteId.substring(3) + "/";
			}

			if (mRouteId.startsWith("hk")) {
				if(mRouteId.startsWith("hkbK")) {
					RouteInfo info = ReadBusInfoDB.getRouteInfo(mRouteId);
					if(info != null) 
						return "http://search.kmb.hk/KMBWebSite/?action=routesearch&route=" + info.name + "&lang=zh-hk";
				} 
				return mRouteUrlLink;
			}
			message = BusRouteFacade.downloadRouteMapUrl(mRouteId);

			if (message == null || message.isEmpty()) {
				message = BusRouteMap.getUrl(mRouteId, mRouteName);
			} 
			
			return message;
				
		}

		@Override
		protected void onPostExecute(String message) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}

			if (message != null && !message.isEmpty()) {
				try {
					// htp addresses open through an external document viewer without a history
					// entry; others open directly. An empty address shows a no-map toast.
					if (mRouteId.startsWith("htp") == false) {
						Intent i;
						i = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
						startActivity(i);
					} else {
						try {
							message = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(message);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
							i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
				}
				
			} else {
				ToastCompat.makeText(mContext,
						Translation.translation("查無路線圖"),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class ProcessBusNearStopTask extends
			AsyncTask<Void, Void, HashMap<String, HashSet<String>>> {

		public String mRouteId;

		public ProcessBusNearStopTask(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected HashMap<String, HashSet<String>> doInBackground(Void... urls) {
			return getBusNearStopInfo();
		}

		@Override
		protected void onPostExecute(HashMap<String, HashSet<String>> result) {
			
			// tao routes with source type 4 or 5 chain a next-bus fetch, whose completion redraws
			// the list once more.
			if(mRouteId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4 ||
					DownloadEstimateTime.downloadSourceTypeTao == 5)) {
				new ProcessNextBusTimeTask(mRouteId).execute();
			}
			// Fine here. Do not move to doInBackground !!
			// The following method require Main thread, or we may get exception
			mBusNearStopInfo = result;
			updateCarPosition();


		}
	}

	private class ProcessNextBusTimeTask extends
			AsyncTask<Void, Void, String> {

		public String mRouteId;

		public ProcessNextBusTimeTask(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {}
		
		@Override
		protected String doInBackground(Void... urls) {
			BusRouteFacade.getNextBusTime(mRouteId, false);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Fine here. Do not move to doInBackground !!
			// The following method require Main thread, or we may get exception
			updateCarPosition();
		}
	}
	

	public class timerDownloadLastDepart extends TimerTask {
		public void run() {
			try {
			// Runs on the timer thread every 20 s, only in vertical mode and only when the adapter
			// shows estimated-departure data; a null download or a null current value counts as a
			// change, so the field is rewritten and a redraw posted.
			if(bShowHorizontal)
				return;
			
			if(adapterNotHorizontal == null)
				return;
			
			if(adapterNotHorizontal.hasEstimatedDepartInfo() == false) {
				return;
			}
			
			String result = getEstimatedDepartInfo(mRouteId);
			boolean iseq = false;
			if(result != null && mStrEstimatedDepart != null) {
				iseq = result.equals(mStrEstimatedDepart);
				
			}
				
			
			if(iseq == false) {
				mStrEstimatedDepart = result;
				refreshUpdateLastDepartHandler.obtainMessage(1).sendToTarget();
				}
			} 
			

			catch(Exception e) {
			}
		}
	}
   
}
