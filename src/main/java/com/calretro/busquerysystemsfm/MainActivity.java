/*
 * Drives the app's main screen. It reads the city configuration, then wires four large main
 * buttons, an optional row of shortcut buttons, the favorite-stop tabs and the options menu to the
 * query, train, nearby and map screens, and it keeps the shared GPS position and address. Most bus
 * actions pass through doClickJob and train actions through doClickTrainScheduleJob. These first
 * wait in background tasks until the bus database, the event/source-type setup and GPS report
 * ready, and the bus path may also download or reload the database before the job runs.
 * Coordinates, the address, the context and the activity live in static fields so other screens
 * and static helpers can read them. When the config's first main-file entry is "nearby", a
 * NearbyPOI object takes over layout, language and menu handling, and most of the bus-screen setup
 * is skipped.
 */
package com.calretro.busquerysystemsfm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystemsfm.gps.GPSTracker;
import com.calretro.busquerysystemsfm.nearby.NearbyActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyTypes;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemsfm.recentinfo.MaskedRouteId;
import com.calretro.busquerysystemsfm.recentinfo.NewMenuItem;
import com.calretro.busquerysystemsfm.recentinfo.RecentBusTrackerServiceAlert;
import com.calretro.busquerysystemsfm.recentinfo.RecentLanguage;
import com.calretro.busquerysystemsfm.recentinfo.RecentRewardAds;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowFavoriteStopHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowMainSubFunc;
import com.calretro.busquerysystemsfm.traininfo.TrainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity{
	/**
	 * Current location tracker. It is null when fine-location permission was missing at start, or
	 * after reGetGPS or reGetGPSNowPostTask has released it. isGPSInitialized treats null as
	 * ready, so waits do not stall on a device without permission.
	 */
	private GPSTracker gps = null;
	/**
	 * Set to true after the first job passes its readiness checks, in doClickJob or
	 * WaitForDBInitialTask. From then on isGPSInitialized returns true without asking the tracker.
	 */
	private boolean gpsInitialized = false;
	
	/**
	 * While false, reGetGPS and reGetGPSNowPostTask stop and drop the tracker right after reading
	 * one location; when true the tracker is left running.
	 */
	public boolean bSpeedCameraDetectionOpen = false;
	
	private TextView tvAddress;
	/**
	 * Last known position, shared statically. reGetGPS and reGetGPSNowPostTask write 0,0 when no
	 * location can be read, so a 0,0 pair here can come from a failed reading rather than a real
	 * point.
	 */
	public static double latitude = 0;
	public static double longitude = 0;
	/**
	 * Address line for the last reading, filled by showPosition from the Geocoder and read
	 * statically by showPosition2; it stays empty until the first successful lookup.
	 */
	public static String mAddress = "";
	/**
	 * Set by simulatedMyLocation when the simulatedlocation string resource holds two parsable
	 * numbers. reGetGPS, reGetGPSNowPostTask and showFavoriteStop then pass simulatedLat and
	 * simulatedLog to their trackers.
	 */
	public static boolean mUseSimulatedMyLocation = false;
	public static double simulatedLat;
	public static double simulatedLog;

	
	/**
	 * Millisecond timestamp of the last accepted GPS refresh. reGetGPS skips calls within 30 s of
	 * it, and reGetGPSNow also stamps it; zero lets the first call through.
	 */
	private long lastGetGPSTime = 0;
	
	/**
	 * Set to this activity at the start of onCreate, because getContext and the static helpers
	 * such as changeMenuIcon read it.
	 */
	static Context context;
	
	static Activity activity;
	/**
	 * One shared progress dialog. initial() and each task's onPreExecute replace it, and each
	 * completion dismisses whichever dialog the field holds at that moment, so overlapping tasks
	 * share one reference.
	 */
	ProgressDialog barProgressDialog;
	
	/**
	 * Holds the dialog returned by the three alert helpers so their confirm buttons can dismiss
	 * it; each new dialog overwrites the previous reference.
	 */
	public Dialog dialogXiaoMi;
	
	/**
	 * Options menu saved by onCreateOptionsMenu. It is static so that changeMenuIcon can update
	 * it, and it is null until the menu is first created, which changeMenuIcon checks.
	 */
	private static Menu mMenu = null;
	private static boolean bNewVersion = false;

	/**
	 * Either "En" or another value such as "Zh_tw". Many checks compare with "En" exactly while
	 * others test a lower-cased "en" prefix or substring, so the case of the value matters.
	 * onCreate replaces it from DBResource, and the language menu item toggles it.
	 */
	private String mLanguage = "Zh_tw";
	
	private GoogleApiClient mGoogleApiClient;
	RewardAdsDialog rewardAdsDialog;
	/**
	 * Decided in onCreate from the city code and then overridden by a saved "1" or "0" preference.
	 * When it is false, startShowFavoriteStop does nothing and mainFavoriteStop stays null.
	 */
	private boolean enableShowFavoriteStopOnMainScreen = true;
	/**
	 * Created by ProcessFavoriteStopTask once the database is ready. It is null before that, or
	 * when main-screen favorites are off, and the resume, pause and context-menu paths check for
	 * null.
	 */
	private MainFavoriteStop mainFavoriteStop = null;
	/**
	 * Panel that shows the main-screen favorite stops. onCreate points it at the route-icon panel
	 * for city "any" or when bShowFavoriteStopOnRouteIcon is set, and at the main panel otherwise.
	 */
	LinearLayout llFavoriteStop = null;
	/**
	 * Tab index last chosen in the favorites tab bar, sent to ArrivalTimeActivity as
	 * favoriteStopGroupIndex; 0 is the All tab and 1..n are the folders.
	 */
	int mFavoriteStopGroupIndex = 0;
	boolean bShowFavoriteStopOnRouteIcon = false;
	NearbyPOI nearbyPOI = null;
	
	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on RESULT_SPEECH and
	 * RESULT_INTRODUCTION, so results for the other codes cause no action.
	 */
	public final static int RESULT_SPEECH = 1;
	public final static int RESULT_INTRODUCTION = 2;
	public final static int RESULT_ROUTESTOP = 4;


	public final static int RESULT_ROUTELIST = 5;
	
	private ShowEventAndMotcSourceType showEventAndSourceType= new ShowEventAndMotcSourceType();
	
	
	/**
	 * Intent extra keys shared with the activities started here. Receivers look up the string
	 * values, so spellings such as "lagitude" must stay as they are even where they differ from
	 * the field names.
	 */
	public static final String LANGUAGE = "Language";
	public static final String TRAILTYPE = "TRAILTYPE";
	public static final String SHOWONMAP = "ShowOnMap";
	
	public static final String FROMSTATION= "fromStation";
	public static final String TOSTATION= "toStation";
	public static final String DEDICATETRAINSTATION = "DedicateStation";
	public static final String DEDICATETRAINDATE = "DedicateDate";
	
	public static final String ROUTEID = "ROUTEID";
	public static final String ROUTENAME = "RouteName";
	public static final String ADDRESS = "address";
	
	public static final String HIGHLIGHTSTOPLOCATIONID = "HIGHLIGHTSTOPLO";
	
	
	public static final String LAGITUDE = "lagitude";
	public static final String LOGITUDE = "logitude";
	
	public static final String PLACELAGITUDE = "placelagitude";
	public static final String PLACELOGITUDE = "placelogitude";

	public static final String SPEECHINPUT = "speechinput";
	
	public static final String AUTOCOMPLETE = "AutoComplete";
	
	public static final String QUERY = "query";
	public static final String QUERYTYPE = "querytype";
	
	public static final String ALTERNATIVE = "ALTERNATIVE";
	public static final String SHORTADDRESS = "ShortAddress";
	public static final String TITLE = "Title";
	public static final String COPYRIGHT = "CopyRightD";
	public static final String FAVORITETRAIN = "FAVORITETRAIN";
	public static final String SCHEDULE = "Schedule";
	public static final String RADIUS = "RADIUS";
	public static final String SHOWINSTRUCTION = "showInstruction";
	
	static {
		DownloadEstimateTime.downloadSourceType = 0;
	}
	
	/**
	 * The button listeners below call doClickJob with a job code: 0 nearest bus, 1 nearby stops, 2
	 * route input, 3 favorite stop list, 4 nearby stop map (see doClickJobInside).
	 */
	View.OnClickListener clickNearBus = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doClickJob(0);
		}
	};
	
	View.OnClickListener clickNearStop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doClickJob(1);
		}
	};
	
	/**
	 * Tapping the address line forces an immediate reading through reGetGPSNow, bypassing the 30 s
	 * throttle in reGetGPS.
	 */
	View.OnClickListener clickMyLocation = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPSNow();
		}
	};
	
	View.OnClickListener clickTRA = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doClickTrainScheduleJob("TRA");
		}
	};
	
	View.OnClickListener clickHSR = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doClickTrainScheduleJob("THSR");
		}
	};
	
	/**
	 * Refreshes the position, subject to the 30 s throttle, then opens NearbyActivity with no
	 * query and radius 1000.
	 */
	View.OnClickListener clickLocationRoute = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			nearbySight(null, 1000);
		}
	};
	
	/**
	 * Bound only for city "hkb". It opens the location-route view with the stored address and
	 * coordinates after a throttled refresh.
	 */
	View.OnClickListener clickLocationRouteReal = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress, latitude, longitude, null, null);
		}
	};
	
	View.OnClickListener clickQuestion = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), IntroductionActivity.class);
			startActivityForResult(intent, RESULT_INTRODUCTION);
		}
	};
	
	View.OnClickListener clickRouteInput = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doClickJob(2);
		}
	};
	
	/**
	 * Exit goes through askForRating, which either finishes the activity or shows the rating
	 * dialog, depending on the use counter.
	 */
	View.OnClickListener clickExit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			askForRating();
		}
	};
	
	/**
	 * Maps a tab position back to its meaning, using the layout showTab builds: 0 is All, 1..n are
	 * folders, n+1 is TRA and n+2 is THSR, and the train tabs exist only for city "any". With two
	 * folders, tabs 0 to 2 open the favorite stop list with that group index, and tab 3 or 4 goes
	 * through the train path. The hidden last tab has index allTabNames.size(), so it fails the
	 * range check and selecting it in showTab opens nothing.
	 */
	TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			try{
				int currentTab = mTabHost.getCurrentTab();
				if(currentTab >= 0 && currentTab < allTabNames.size()){
					ArrayList<FavoriteStop.FavoriteStopFolderInfo> folder = FavoriteStop.getFolder();
					// For cities other than "any" these two indices fall beyond the tab list, so
					// every tab takes the favorite-stop path.
					int traTabIndex = folder.size() + 1;
					int thsrTabIndex = folder.size() + 2;
					new HashMap<>();
					new ArrayList<>();
					if(currentTab == 0){
						FavoriteStop.readFavoriteStop();
						mLanguage.toLowerCase().startsWith("en");
					}else if(currentTab == traTabIndex){
						FavoriteTrain.getFavoriteStopList(mLanguage, "TRA");
						Translation.translation(mLanguage, "台鐵", "TRA");
					}else if(currentTab == thsrTabIndex){
						FavoriteTrain.getFavoriteStopList(mLanguage, "THSR");
						Translation.translation(mLanguage, "高鐵", "THSR");
					}else{
						// Folder tabs start at 1, so tab i reads folder i-1.
						int folderIndex = currentTab - 1;
						FavoriteStop.readFavoriteStop(folder.get(folderIndex).getFolder());
						if(mLanguage.toLowerCase().startsWith("en")){
							folder.get(folderIndex).getEnglish();
						}else{
							folder.get(folderIndex).getChinese();
						}
					}
					// Stored before launching, because showFavoriteStop sends this tab index as
					// the group.
					mFavoriteStopGroupIndex = currentTab;
					// Both branches end in showFavoriteStop. The train branch goes through
					// doClickTrainScheduleJob, which waits only for the event/source-type setup,
					// while the others go through doClickJob's database and GPS checks.
					if(currentTab != thsrTabIndex && currentTab != traTabIndex){
						doClickJob(3);
					}else{
						doClickTrainScheduleJob("FAVORITETRAIN");
					}
				}
			}catch(Exception e){
				;
			}
		}
	};
	
	/**
	 * The shortcut-toolbar listeners pass codes to clickMainSubFunc. The codes do not follow
	 * button order: mask is 10, taxi stand 9 and remove ads 11.
	 */
	View.OnClickListener clickMainSubFuncTra = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(0);
		}
	};
	
	View.OnClickListener clickMainSubFuncThsr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(1);
		}
	};
	
	View.OnClickListener clickMainSubFuncAir = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(2);
		}
	};
	
	View.OnClickListener clickMainSubFuncBike = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(3);
		}
	};
	
	View.OnClickListener clickMainSubFuncMask = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(10);
		}
	};
	
	View.OnClickListener clickMainSubFuncDirection = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(4);
		}
	};
	
	View.OnClickListener clickMainSubFuncTraffic = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(5);
		}
	};
	
	View.OnClickListener clickMainSubFuncSearchOnMap = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(6);
		}
	};
	
	View.OnClickListener clickMainSubFuncHKTraffic = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(7);
		}
	};
	
	View.OnClickListener clickMainSubFuncBusMap = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(8);
		}
	};
	
	/**
	 * Default action of the toolbar's last button; setupSubFunction rebinds it for most city
	 * groups.
	 */
	View.OnClickListener clickMainSubFuncCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			askForRating();
		}
	};
	
	View.OnClickListener clickMainSubFuncRemoveAds = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(11);
		}
	};
	
	View.OnClickListener clickMainSubFuncTaxiStand = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickMainSubFunc(9);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_main);
		
	    // The static context and activity are set first, because helpers called later in onCreate
	    // read them through getContext and the static fields.
	    context = this;
	    activity = this;
	    
	    bBusyCheckAndDownload = false;
	
	    getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55aabb")));
	    getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	   
	    
	    HMAC_SHA1.init();
	    
	    // The configuration is reset, the reload-completed flag cleared and the config re-read
	    // before anything below inspects Config.cityId or Config.dbMainFile.
	    Config.resetConfigParameter();
	    
	    Config.bReDownloadDBCompleted = false;
	    
	    Config.enableAPI(null);
	    

		DBResource.readConfig(context, false);
		
		
		nearbyPOI = null;
		
		try{
			Config.pName = this.getPackageName();
		}catch(Exception e){
			
		}
		
		
		
		// Nearby mode: when the first main file is "nearby", NearbyPOI builds its own layout and
		// the bus-button, tab and toolbar setup below is skipped.
		if(Config.dbMainFile != null && Config.dbMainFile.size() > 0 &&
				Config.dbMainFile.get(0).equals("nearby")){
			nearbyPOI = new NearbyPOI();
			nearbyPOI.setupLayout(this, this);
		}

		
		// Wires the main buttons by city code. For "any", the first two buttons open the TRA and
		// THSR timetables. For "hkb", the first button opens route input and the bus-route button
		// opens location routes. Other cities get nearest bus and nearby stops on the first two.
		if(nearbyPOI == null){
			LinearLayout btnMainBusRoute = (LinearLayout)findViewById(R.id.layoutMainBusRoute);
			if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb")){
				btnMainBusRoute.setOnClickListener(clickLocationRouteReal);
			}else{
				btnMainBusRoute.setOnClickListener(clickRouteInput);
			}
			
			ImageView hintFavoriteStopMain = (ImageView)findViewById(R.id.imgMainScreenFavoriteStopHint);
			hintFavoriteStopMain.setVisibility(View.GONE);
			ImageView hintFavoriteStopRoute = (ImageView)findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
			hintFavoriteStopRoute.setVisibility(View.GONE);
			
			LinearLayout btnMainNearBus = (LinearLayout)findViewById(R.id.layoutMainNearBus);
			llFavoriteStop = (LinearLayout) findViewById(R.id.llMainScreenFavoriteStop);
			llFavoriteStop.setVisibility(View.GONE);
			LinearLayout llMainScreenRouteFavoriteStop = (LinearLayout)findViewById(R.id.llMainScreenRouteFavoriteStop);
			llMainScreenRouteFavoriteStop.setVisibility(View.GONE);
			
			// cityId stays empty when Config has no city, which sends it into the default branches
			// below.
			String cityId = "";
			if(Config.cityId != null && Config.cityId.size() > 0){
				cityId = Config.cityId.get(0);
			}
			
			if(cityId.equals("any")){
				btnMainNearBus.setOnClickListener(clickTRA);
				llFavoriteStop = llMainScreenRouteFavoriteStop;
			}else if(cityId.equals("hkb")){
				btnMainNearBus.setOnClickListener(clickRouteInput);
			}else{
				btnMainNearBus.setOnClickListener(clickNearBus);
			}
			
			if(bShowFavoriteStopOnRouteIcon){
				llFavoriteStop = llMainScreenRouteFavoriteStop;
			}
			
			LinearLayout btnMainNearStop = (LinearLayout)findViewById(R.id.layoutMainNearStop);
			// Favorites on the main screen default to on for "any" and the listed codes and off
			// for the rest; the saved preference read next can override either way.
			if(cityId.equals("any")){
				btnMainNearStop.setOnClickListener(clickHSR);
				enableShowFavoriteStopOnMainScreen = true;
			}else if( cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") ||
							cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") ||
							cityId.equals("yil") || cityId.equals("kin") || cityId.equals("int")  || 
							cityId.equals("hsn") || cityId.equals("twn")  || cityId.equals("sin")){
				btnMainNearStop.setOnClickListener(clickNearStop);
				enableShowFavoriteStopOnMainScreen = true;
			}else {
				btnMainNearStop.setOnClickListener(clickNearStop);
				enableShowFavoriteStopOnMainScreen = false;
			}
			
			
			// The preference holds "1" or "0", and dontshowfavoritestoponmain writes "0"; null or
			// any other value keeps the city default. Because it is read only here, a change takes
			// effect on the next start.
			String sEnable = RecentShowFavoriteStopOnMain.readRecentLanguage();
			if(sEnable != null){
				if(sEnable.equals("1")){
					enableShowFavoriteStopOnMainScreen = true;
				}else if(sEnable.equals("0")){
					enableShowFavoriteStopOnMainScreen = false;
				}
			}
			
			LinearLayout btnMainDirectionRoute = (LinearLayout)findViewById(R.id.layoutMainLocateRoute);
			btnMainDirectionRoute.setOnClickListener(clickLocationRoute);
		}
		// The language is known only from here on, so showMainScreen, setupSubFunction and the
		// title below must run after this line.
		mLanguage = DBResource.getLanguageAndSetTranslationEncoding(this);
		if(nearbyPOI != null){
			nearbyPOI.setupLanguage(mLanguage);
		}
		
		FontFace.init(context, mLanguage);
		
		showMainScreen();
		setupSubFunction();
		getActionBar().setTitle(Translation.translation(getTitleString()));
		
		
		
		// Placeholder text until the first reading; the 50 ms timer below clears it.
		tvAddress = (TextView)findViewById(R.id.tvAddress);
		
		tvAddress.setOnClickListener(clickMyLocation);
		
		tvAddress.setText("定位中");
		
		simulatedMyLocation();
		
		// Starts location tracking, the map resource warm-up and the background kernel load. That
		// background thread starts the favorite-stop task once loading ends.
		initial();
		
		
		
		// mView is static and set only in bus mode.
		if(nearbyPOI == null){
			mView = findViewById(android.R.id.content);
		}
		
		
		// Runs initialGPSandAds on the UI thread about 50 ms later, through timerAds.
		new Timer().schedule(new timerAds(), 50);
		
		try{
			Config.setName(context.getResources().getString(R.string.app_name));
		}catch(Exception e){
			;
		}
		// The reward-ads dialog is built before the event/source-type call that receives it, and
		// before the toolbar's remove-ads button can use it.
		rewardAdsDialog = new RewardAdsDialog(this, this, mLanguage, null);
		showEventAndSourceType.showEventAndSetDownloadSourceType(context, activity, 0, mLanguage, rewardAdsDialog);
		
	    // Tabs exist only in bus mode. In nearby mode mTabHost stays null, so showTab calls from
	    // doResumeAction fail inside their try block and change nothing.
	    if(nearbyPOI == null){
	    	rotateMainScreenImage();
	    	
	    	try{
	    		Config.setRouteCode(getResources().getString(R.string.banner_ad_unit_id));
	    	}catch(Exception e){
	    		;
	    	}
	    	

	    	mTabHost= (TabHost) findViewById(R.id.tabHost);
	    	mTabHost.setup();
	    	showTab();
	    }
	    // The permission check runs last. onRequestPermissionsResult creates a tracker when
	    // request code 101 comes back granted.
	    new GetPermission().checkPermission(this, this);

	}
	
	/**
	 * Shows the shortcut toolbar for three city groups and fills its five slots and last button
	 * differently per group. The toolbar is hidden first, so a later call after a language or
	 * resume refresh starts from a hidden bar. Cities outside the groups and a saved "0" leave it
	 * hidden, while nearby mode returns without touching it.
	 */
	public void setupSubFunction(){
		try{
			if (nearbyPOI != null) {
				return;
			}
			LinearLayout llMainSubFunc = (LinearLayout)findViewById(R.id.llMainSubFunc);
			llMainSubFunc.setVisibility(View.GONE);
			
			String sEnable = RecentShowMainSubFunc.readRecentLanguage();
			
			// A null value (never set) or "1" shows the toolbar; showDontShowToolbarAlertMessage
			// writes "0".
			if(sEnable == null || sEnable.equals("1")){
				Button btnMainSubFuncCancel = (Button)findViewById(R.id.btnMainSubFuncCancel);
				btnMainSubFuncCancel.setText(Translation.translation(mLanguage, "離開", "Exit"));
				btnMainSubFuncCancel.setOnClickListener(clickMainSubFuncCancel);
				
				String cityId = "";
				if(Config.cityId != null && Config.cityId.size() > 0){
					cityId = Config.cityId.get(0);
				}
				
				// First group: slots 1 to 5 are TRA, THSR, air, bike and traffic, and the last
				// button becomes the bus-position map.
				if(cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") ||
						cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") ||
						cityId.equals("yil") || cityId.equals("kin") || cityId.equals("int")  || 
						cityId.equals("hsn") || cityId.equals("twn") ){
					llMainSubFunc.setVisibility(View.VISIBLE);
					Button btnMainSubFunc1 =(Button)findViewById(R.id.btnMainSubFunc1);
					btnMainSubFunc1.setText(Translation.translation(mLanguage, "台鐵", "TRA"));
					btnMainSubFunc1.setOnClickListener(clickMainSubFuncTra);

					Button btnMainSubFunc2 =(Button)findViewById(R.id.btnMainSubFunc2);
					btnMainSubFunc2.setText(Translation.translation(mLanguage, "高鐵", "THSR"));
					btnMainSubFunc2.setOnClickListener(clickMainSubFuncThsr);
					
					Button btnMainSubFunc3 =(Button)findViewById(R.id.btnMainSubFunc3);
					btnMainSubFunc3.setText(Translation.translation(mLanguage, "航空", "Airline"));
					btnMainSubFunc3.setOnClickListener(clickMainSubFuncAir);

					Button btnMainSubFunc4 =(Button)findViewById(R.id.btnMainSubFunc4);
					btnMainSubFunc4.setText(Translation.translation(mLanguage, "自行車", "Bike"));
					btnMainSubFunc4.setOnClickListener(clickMainSubFuncBike);
					
					
					Button btnMainSubFunc5 =(Button)findViewById(R.id.btnMainSubFunc5);
					btnMainSubFunc5.setText(Translation.translation(mLanguage, "路況", "Traffic"));
					btnMainSubFunc5.setOnClickListener(clickMainSubFuncTraffic);
					
					btnMainSubFuncCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
					btnMainSubFuncCancel.setOnClickListener(clickMainSubFuncBusMap);
					btnMainSubFuncCancel.setText(Translation.translation(mLanguage, "公車在哪", "Where'Bus"));
					

					showMaskSubFunction();
				}else if(cityId.equals("any")) {
					llMainSubFunc.setVisibility(View.VISIBLE);
					Button btnMainSubFunc1 =(Button)findViewById(R.id.btnMainSubFunc1);
					btnMainSubFunc1.setText(Translation.translation(mLanguage, "航空", "Airline"));
					btnMainSubFunc1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.airplane48, 0, 0);
					btnMainSubFunc1.setOnClickListener(clickMainSubFuncAir);
					
					Button btnMainSubFunc2 =(Button)findViewById(R.id.btnMainSubFunc2);
					btnMainSubFunc2.setText(Translation.translation(mLanguage, "自行車", "Bike"));
					btnMainSubFunc2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bike48, 0, 0);
					btnMainSubFunc2.setOnClickListener(clickMainSubFuncBike);
					
					Button btnMainSubFunc3 =(Button)findViewById(R.id.btnMainSubFunc3);
					btnMainSubFunc3.setText(Translation.translation(mLanguage, "路線規劃", "Direction"));
					btnMainSubFunc3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.direction48, 0, 0);
					btnMainSubFunc3.setOnClickListener(clickMainSubFuncDirection);
					
					Button btnMainSubFunc4 =(Button)findViewById(R.id.btnMainSubFunc4);
					btnMainSubFunc4.setText(Translation.translation(mLanguage, "路況", "Traffic"));
					btnMainSubFunc4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.traffic48, 0, 0);
					btnMainSubFunc4.setOnClickListener(clickMainSubFuncTraffic);
					
					Button btnMainSubFunc5 =(Button)findViewById(R.id.btnMainSubFunc5);
					btnMainSubFunc5.setText(Translation.translation(mLanguage, "站牌地圖", "Stop Map"));
					btnMainSubFunc5.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busstop48, 0, 0);
					btnMainSubFunc5.setOnClickListener(clickMainSubFuncSearchOnMap);
					
					
					btnMainSubFuncCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
					btnMainSubFuncCancel.setOnClickListener(clickMainSubFuncBusMap);
					btnMainSubFuncCancel.setText(Translation.translation(mLanguage, "公車在哪", "Where'Bus"));



					showMaskSubFunction();
				}else if(cityId.equals("hkb") || cityId.equals("sin") || cityId.equals("lon") ||cityId.equals("cta") || 
						cityId.equals("war") || cityId.equals("ber") || cityId.equals("pra") || 
						cityId.equals("par") || cityId.equals("nyc")){
					llMainSubFunc.setVisibility(View.VISIBLE);
					Button btnMainSubFunc1 =(Button)findViewById(R.id.btnMainSubFunc1);
					btnMainSubFunc1.setText(Translation.translation(mLanguage, "航空", "Airline"));
					btnMainSubFunc1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.airplane48, 0, 0);
					btnMainSubFunc1.setOnClickListener(clickMainSubFuncAir);
					
					Button btnMainSubFunc4 =(Button)findViewById(R.id.btnMainSubFunc4);
					btnMainSubFunc4.setVisibility(View.GONE);
					
					if(cityId.equals("sin")){
						btnMainSubFunc4.setVisibility(View.VISIBLE);
						btnMainSubFunc4.setText(Translation.translation(mLanguage, "自行車", "Bike"));
						btnMainSubFunc4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bike48, 0, 0);
						btnMainSubFunc4.setOnClickListener(clickMainSubFuncBike);
						
					}
					
					Button btnMainSubFunc5 =(Button)findViewById(R.id.btnMainSubFunc5);
					btnMainSubFunc5.setVisibility(View.GONE);
					if(cityId.equals("sin") || cityId.equals("lon") || cityId.equals("cta") ||cityId.equals("war") || 
							cityId.equals("ber") || cityId.equals("pra") || 
							cityId.equals("par") || cityId.equals("nyc")){
						btnMainSubFunc5.setVisibility(View.VISIBLE);
						btnMainSubFunc5.setText(Translation.translation(mLanguage, "路線規劃", "Direction"));
						btnMainSubFunc5.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.direction48, 0, 0);
						btnMainSubFunc5.setOnClickListener(clickMainSubFuncDirection);
					}

					Button btnMainSubFunc3 =(Button)findViewById(R.id.btnMainSubFunc3);
					btnMainSubFunc3.setVisibility(View.GONE);
					if(cityId.equals("sin") || cityId.equals("lon") || cityId.equals("hkb")){
						btnMainSubFunc3.setVisibility(View.VISIBLE);
						btnMainSubFunc3.setText(Translation.translation(mLanguage, "路況", "Traffic"));
						btnMainSubFunc3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.traffic48, 0, 0);
						btnMainSubFunc3.setOnClickListener(clickMainSubFuncHKTraffic);
					}
					
					Button btnMainSubFunc2 =(Button)findViewById(R.id.btnMainSubFunc2);
					btnMainSubFunc2.setText(Translation.translation(mLanguage, "站牌地圖", "Stop Map"));
					btnMainSubFunc2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busstop48, 0, 0);
					btnMainSubFunc2.setOnClickListener(clickMainSubFuncSearchOnMap);
					
					if(cityId.equals("sin")){
						btnMainSubFuncCancel.setText(Translation.translation(mLanguage, "計程車站", "Taxi Stand"));	
						btnMainSubFuncCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxistandicon48, 0, 0);
						btnMainSubFuncCancel.setOnClickListener(clickMainSubFuncTaxiStand);
					}
					
					if(cityId.equals("nyc")){
						btnMainSubFuncCancel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
						btnMainSubFuncCancel.setOnClickListener(clickMainSubFuncBusMap);
						btnMainSubFuncCancel.setText(Translation.translation(mLanguage, "公車在哪", "Where'Bus"));
					}
					

					showMaskSubFunction();
				}
			}
			
			
		}catch(Exception e){
			;
		}
		
		
	}

	

	/**
	 * Shows the remove-ads button only when the city supports reward ads,
	 * RewardAdsDialog.enableRewardAds is set and the saved preference is null or "1"; otherwise it
	 * hides the button. For an unsupported city, or a null city list whose exception is caught,
	 * the button is left unchanged.
	 */
	public void showMaskSubFunction(){
		try{
			if(supportedRewardAdsCity(Config.cityId.get(0))){
				Button btnMainSubFuncMask = (Button)findViewById(R.id.btnMainSubFuncMask);
				String sEnable = RecentRewardAds.readEnable();
				if(RewardAdsDialog.enableRewardAds){
					if(sEnable == null || sEnable.equals("1")){
						btnMainSubFuncMask.setVisibility(View.VISIBLE);
						btnMainSubFuncMask.setText(Translation.translation(mLanguage, "去除廣告", "No AD"));
						// The icon variant depends on whether the lower-cased language contains
						// "en".
						if(mLanguage.toLowerCase().contains("en")){
							btnMainSubFuncMask.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeads48, 0, 0);
						}else{
							btnMainSubFuncMask.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeadszh48, 0, 0);
						}
						btnMainSubFuncMask.setOnClickListener(clickMainSubFuncRemoveAds);
					}else{
						btnMainSubFuncMask.setVisibility(View.GONE);
					}
				}else{
					btnMainSubFuncMask.setVisibility(View.GONE);
				}
				
			}
		}catch(Exception e){
			
		}
	}
	/**
	 * Plays the R.anim.zoomout animation on the given view.
	 */
	public void rotateImage(ImageView iv){
		
		Animation animRotate = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoomout);
		iv.startAnimation(animRotate);
		
	}
	
	public void rotateMainScreenImage(){
		try{
			ImageView ivTemp = (ImageView)findViewById(R.id.ImgMainArrivalBus);
			rotateImage(ivTemp);

	    	ivTemp = (ImageView)findViewById(R.id.ImgMainNearbyStop);
	    	rotateImage(ivTemp);
	    	ivTemp = (ImageView)findViewById(R.id.ImgMainBusRoute);
	    	rotateImage(ivTemp);
	    	ivTemp = (ImageView)findViewById(R.id.ImgMainLocateRoute);
	    	rotateImage(ivTemp);
		}catch(Exception e){
			;
		}
	
	}
	
	/**
	 * Returns true as soon as any configured city code is one of the six listed, and false for a
	 * null list, an empty list or no match.
	 */
	public boolean hasMRTRoute(){
		boolean bRet = false;
		try{
			if(Config.cityId == null) return false;
			for(String city : Config.cityId){
				if(	city.equals("smr") ||
						city.equals("tam") ||
						city.equals("tcr") ||
						city.equals("klr") ||
						city.equals("tmr") ||
						city.equals("kmr")){
					return true;
				}
			}
		}catch(Exception e){
			;
		}
		return bRet;
	}
	/**
	 * Sets the images and translated captions of the four main buttons for the configured city.
	 * The captions match the listeners bound in onCreate; for "any" the first two become the train
	 * and high-speed rail timetables. It runs again after a language change and on resume, so
	 * every caption is rewritten each time.
	 */
	public void showMainScreen(){
	

	    if(nearbyPOI != null){
	    	nearbyPOI.showMainScreen();
	    	
	    }else{
	    	if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb")){
	    		ImageView ivTemp = (ImageView)findViewById(R.id.ImgMainArrivalBus);
	    		ivTemp.setImageResource(R.drawable.busroute256);
	    		ivTemp = (ImageView)findViewById(R.id.ImgMainNearbyStop);
	    		ivTemp.setImageResource(R.drawable.arrivaltime256);
	        	TextView tvTemp = (TextView)findViewById(R.id.tvMainArrivalBus);
	        	tvTemp.setText(Translation.translation("路線查詢"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	        	tvTemp = (TextView)findViewById(R.id.tvMainNearbyStop);
	        	tvTemp.setText(Translation.translation("附近站牌"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    		tvTemp = (TextView)findViewById(R.id.tvMainBusRoute);
	        	ivTemp = (ImageView)findViewById(R.id.ImgMainBusRoute);
	    		ivTemp.setImageResource(R.drawable.departuredestination256);
	    		tvTemp.setText(Translation.translation("交通路線規劃"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    		tvTemp = (TextView)findViewById(R.id.tvMainDirectionPlan);
	        	ivTemp = (ImageView)findViewById(R.id.ImgMainLocateRoute);
	        	ivTemp.setImageResource(R.drawable.store256);
	        	tvTemp.setText(Translation.translation("搜尋附近商店"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    		
	    		
	    	}else if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
	    		ImageView ivTemp = (ImageView)findViewById(R.id.ImgMainArrivalBus);
	    		ivTemp.setImageResource(R.drawable.train256);
	    		ivTemp = (ImageView)findViewById(R.id.ImgMainNearbyStop);
	    		ivTemp.setImageResource(R.drawable.hsr256);
	        	TextView tvTemp = (TextView)findViewById(R.id.tvMainArrivalBus);
		    	tvTemp.setText(Translation.translation("台鐵火車時刻表"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    		tvTemp = (TextView)findViewById(R.id.tvMainNearbyStop);
	        	tvTemp.setText(Translation.translation("高鐵時刻表"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    		tvTemp = (TextView)findViewById(R.id.tvMainBusRoute);
	        	tvTemp.setText(Translation.translation(mLanguage, "各縣市公車及捷運","Taiwan Bus/MRT"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    		tvTemp = (TextView)findViewById(R.id.tvMainDirectionPlan);
	    		
	    		tvTemp.setText(Translation.translation("搜尋附近商店"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    	}else{
	    		ImageView ivTemp = (ImageView)findViewById(R.id.ImgMainArrivalBus);
	    		// Only this branch picks an image by language, comparing the lower-cased language
	    		// with "en" exactly.
	    		if(mLanguage.toLowerCase().equals("en")){
	    			ivTemp.setImageResource(R.drawable.bus256en);
	    		}else{
	    			ivTemp.setImageResource(R.drawable.bus256zh);
	    		}
	        	TextView tvTemp = (TextView)findViewById(R.id.tvMainArrivalBus);
	        	tvTemp.setText(Translation.translation("最近一班公車"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	        	tvTemp = (TextView)findViewById(R.id.tvMainNearbyStop);
	        	tvTemp.setText(Translation.translation("附近站牌"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    		tvTemp = (TextView)findViewById(R.id.tvMainBusRoute);
	        	tvTemp.setText(Translation.translation("路線查詢"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    		tvTemp = (TextView)findViewById(R.id.tvMainDirectionPlan);
	    		
	    		tvTemp.setText(Translation.translation("搜尋附近商店"));
	    		FontFace.setFont(mLanguage, context, tvTemp);
	    	}
	    }	
	}
	
	/**
	 * Nearby mode delegates everything to NearbyPOI. Otherwise Translation.setLanguage is called
	 * before showMainScreen and the title, which translate without a language argument. The saved
	 * language is written before the menu is cleared and re-inflated. The last task rebuilds the
	 * bus database in the new language with job code -1, which runs no job afterwards.
	 */
	public void changeLanguage(){
		if(nearbyPOI != null){
			nearbyPOI.changeLanguage(mMenu, mLanguage);
			return;
		}
		
		Translation.setLanguage(mLanguage);
		showMainScreen();
		reGetGPS();
		getActionBar().setTitle(Translation.translation(getTitleString()));
		RecentLanguage.writeRecentLanguage(mLanguage);
		mMenu.clear();
		changeMainMenu(mMenu);
		showTab();
		setupSubFunction();
		new WaitForDBInitialTask(-1, true).execute("ok");		
	}
    
    /**
     * Inflates one menu resource, chosen by the first city code and by whether the language equals
     * "En" exactly. Branches are tested in order and the first match wins; unmatched codes get the
     * plain mainmenu resources. Some codes share resources: "tou" uses the ottawa menus and "dub"
     * the ire menus. Afterwards the map item is retitled and the itemlist submenu translated, so
     * every inflated resource must contain the itemlist item.
     */
    public void changeMainMenu(Menu menu){
    	MenuInflater inflater = getMenuInflater();
    	if(nearbyPOI != null){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenunearbyen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenunearby, menu);
    		}
    		return;
    	}
    	if(Config.cityId.get(0).equals("hkb")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuhkben, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuhkb, menu);
    		}
    	}else if(Config.cityId.get(0).equals("ptl")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuportlanden, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuportland, menu);
    		}
    	}else if(Config.cityId.get(0).equals("syd")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenusyden, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenusyd, menu);
    		}
    	}else if(Config.cityId.get(0).equals("sin")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenusinen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenusin, menu);
    		}
    	}else if(Config.cityId.get(0).equals("los")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenulosangelen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenulosangel, menu);
    		}
    	}else if(Config.cityId.get(0).equals("sfm") || Config.cityId.get(0).equals("sep")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenusfmunien, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenusfmuni, menu);
    		}
    	}else if(Config.cityId.get(0).equals("cta")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuchicagoen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuchicago, menu);
    		}
    	}else if(Config.cityId.get(0).equals("edb")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuedinburghen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuedinburgh, menu);
    		}
    	}else if(Config.cityId.get(0).equals("oct")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuottawaen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuottawa, menu);
    		}
    	}else if(Config.cityId.get(0).equals("dub")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuireen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuire, menu);
    		}
    	}else if(Config.cityId.get(0).equals("tou")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuottawaen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuottawa, menu);
    		}
    	}else if(Config.cityId.get(0).equals("bar")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenugftsen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenugfts, menu);
    		}
    	}else if(Config.cityId.get(0).equals("ire")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuireen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuire, menu);
    		}
    	}else if(Config.cityId.get(0).equals("wil")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuwilen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuwil, menu);
    		}
    	}else if(Config.cityId.get(0).equals("ttc")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenutorontoen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenutoronto, menu);
    		}
    	}else if(Config.cityId.get(0).equals("nyc")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenunewyorken, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenunewyork, menu);
    		}
    	}else if(Config.cityId.get(0).equals("wdc")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuwashingtonen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuwashington, menu);
    		}
    	}else if(Config.cityId.get(0).equals("lon")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenulondonen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenulondon, menu);
    		}
    	}else if(Config.cityId.get(0).equals("tpe") || Config.cityId.get(0).equals("twn")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenutpeen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenutpe, menu);
    		}
    	}else if(Config.cityId.get(0).equals("tao")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuparkingen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuparking, menu);
    		}
    	}else if(Config.cityId.get(0).equals("ksn")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuksen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuks, menu);
    		}
    	}else if(Config.cityId.get(0).equals("ksn") || Config.cityId.get(0).equals("tch") || Config.cityId.get(0).equals("tan")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenutrafficen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenutraffic, menu);
    		}
    	}else if(Config.cityId.get(0).equals("any")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenutrainen, menu);	
    		}else{
    			inflater.inflate(R.menu.mainmenutrain, menu);
    		}
    	}else if(Config.cityId.get(0).equals("war") || Config.cityId.get(0).equals("ber") || 
    			Config.cityId.get(0).equals("par") || Config.cityId.get(0).equals("pra")){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuparisen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenuparis, menu);
    		}
		}else if(Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))){
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenugftsen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenugfts, menu);
    		}
		}else{
    		if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.mainmenuen, menu);
    		}else{
    			inflater.inflate(R.menu.mainmenu, menu);
    		}
    	}
    	try{
    		showMenuMapMode(menu);
    	}catch(Exception e){
    		;
    	}
		Translation.translateMenu(menu.findItem(R.id.mainmenu_itemlist).getSubMenu());
    }
    
    /**
     * Gives the favoritestopservice item a two-line title when the inflated menu has it; menus
     * without it are left unchanged.
     */
    public void showMenuMapMode(Menu menu){
    	try{
            MenuItem mapModeMenuItem=menu.findItem(R.id.mainmenu_favoritestopservice);
            if(mapModeMenuItem != null){
            	if(mLanguage.equals("En")){
            		mapModeMenuItem.setTitle("Stop\nMap");	
            	}else{
            		mapModeMenuItem.setTitle("站牌\n地圖");	
            	}
            }
    	}catch(Exception e){
    		
    	}
    }
	public String getTitleString(){
		if(mLanguage.equals("En")){
			return 	getResources().getString(R.string.languagetitleen);
		}else{
			return 	getResources().getString(R.string.languagetitlezh);
		}		
	}
	
	/**
	 * Refreshes what may have changed while another screen was on top: favorite stops, the menu
	 * icon, the tabs and the toolbar. The estimate-time downloader is resumed here because onPause
	 * paused it and cleared its queue. The favorite list download then restarts with the current
	 * shared coordinates.
	 */
	public void doResumeAction(){
		try{
			if(mainFavoriteStop != null){
				mainFavoriteStop.reLoadFavoriteStop();
				
				if(mainFavoriteStop.bHasFavoriteStop()){
					llFavoriteStop.setVisibility(View.VISIBLE);
				}else{
					llFavoriteStop.setVisibility(View.GONE);
				}
				ListView favoriteStopListView;
				// City "any" keeps its favorites under the route icon, matching the panel chosen
				// for llFavoriteStop in onCreate.
				if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
					favoriteStopListView = (ListView)findViewById(R.id.lvMainScreenRouteFavoriteStop);
				}else{
					favoriteStopListView = (ListView)findViewById(R.id.lvMainScreenFavoriteStop);
				}
				
				Config.downloadEstimateTime.resumeDownload();
				mainFavoriteStop.startDownloadFavoriteStop(favoriteStopListView, latitude, longitude);	
			}
			showMainScreen();
			changeMenuIcon();

			showTab();
			setupSubFunction();

			Config.resetfile();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Skips the first onResume, which follows onCreate directly, so the resume work runs only when
	 * the user comes back from another screen.
	 */
	private boolean onCreateFlag = true;
	@Override
	public void onResume() 
	{
		super.onResume();
		if(onCreateFlag == true)
		{
			onCreateFlag = false;
			return;
		}
	
		try{
			// When a database re-download has finished and direct reload is requested, task code
			// 99 reloads it in the background, then calls doResumeAction itself and clears the
			// completed flag.
			if(Config.bReDownloadDBCompleted == true && Config.bDirectlyReloadDB == true){
				new DownloadNewDBTask(99).execute();
			}else{
				doResumeAction();
			}
		}catch(Exception e){
			;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try{
			// Acts only when the favorite downloads were started; it pairs with resumeDownload in
			// doResumeAction.
			if(mainFavoriteStop != null){
				mainFavoriteStop.stopDownloadFavoriteStop();
				
				Config.downloadEstimateTime.pauseDownload();
				Config.downloadEstimateTime.clearDownloadQueue();
				
			}
		}catch(Exception e){
			
		}

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
		
		// The header is set for every view, but menu items are added only for the two
		// favorite-stop lists.
		menu.setHeaderTitle(Translation.translation("常用站牌"));
		menu.setHeaderIcon(R.drawable.favoriteempty48);
		super.onCreateContextMenu(menu, v, menuInfo);	
		
		if(v.getId() == R.id.lvMainScreenFavoriteStop ||v.getId() == R.id.lvMainScreenRouteFavoriteStop ){
			MenuInflater inflater = getMenuInflater();
			
			if(mLanguage.equals("En")){
    			inflater.inflate(R.menu.favoritestopitemmenuen, menu);	
    		}else{
    			inflater.inflate(R.menu.favoritestopitemmenu, menu);
    		} 
		}	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // info.position is the row in the favorite list. Both item handlers return true without
	    // acting when mainFavoriteStop was never created.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	        case R.id.favoritestopitemmenu_remove:
		    	if(mainFavoriteStop == null){
		    		return true;
		    	}
	    		mainFavoriteStop.removeFavoriteStop(info.position);
	       	    return true;
	        case R.id.favoritestopitemmenu_dontshow:
	        	if(mainFavoriteStop == null){
	        		return true;
	        	}
	        	dontshowfavoritestoponmain();
	        	return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Kept in the static field so changeLanguage can clear and refill the menu and
		// changeMenuIcon can update it later.
		mMenu = menu;
    	changeMainMenu(menu);
		try{
			showMenuMapMode(menu);
    	}catch(Exception e){
    		;
    	}
	    
		changeMenuIcon();
		setMaskedRouteIdMenuItemCheck();
	

	    try{
			MenuItem mi = menu.findItem(R.id.mainmenu_setting);
			if(mi != null){
				mi.setTitle(Translation.translation(mLanguage, "設定", "Setting"));
			}
		}catch(Exception e){
			;
		}
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In nearby mode NearbyPOI sees the item first, and only items it does not claim reach the
		// switch. The default branch still reports unknown ids as handled.
		if(nearbyPOI != null){
			if(nearbyPOI.onOptionsItemSelected(mMenu, item)){
				return true;
			}
		}	 
	
		switch (item.getItemId()) {
	        case R.id.mainmenu_exit:
	        	askForRating();
	            return true;
	        case R.id.mainmenu_copyright:
	        	Intent intent = new Intent(getContext(), IntroductionActivity.class);
        		
        		
	        	if(Config.cityId.get(0).equals("hkb")){
					intent.putExtra(COPYRIGHT, "copyrighthongkong");
        		}else if(Config.cityId.get(0).equals("sin")){
	        		intent.putExtra(COPYRIGHT, "copyrightsingapore");
	        	}else if(Config.cityId.get(0).equals("ptl")){
        			intent.putExtra(COPYRIGHT, "copyrightportland");
        		}else if(Config.cityId.get(0).equals("lon")){
        			intent.putExtra(COPYRIGHT, "copyrightlondon");
        		}else if(Config.cityId.get(0).equals("ttc")){
        			intent.putExtra(COPYRIGHT, "copyrighttoronto");
        		}else if(Config.cityId.get(0).equals("nyc")){
        			intent.putExtra(COPYRIGHT, "copyrightnewyork");
        		}else if(Config.cityId.get(0).equals("wdc")){
        			intent.putExtra(COPYRIGHT, "copyrightwashington");
        		}else if(Config.cityId.get(0).equals("los") || Config.cityId.get(0).equals("sfm") || Config.cityId.get(0).equals("sep")){
	        		intent.putExtra(COPYRIGHT, "copyrightlosangel");
	        	}else if(Config.cityId.get(0).equals("cta")){
	        		intent.putExtra(COPYRIGHT, "copyrightchicago");
	        	}else if(Config.cityId.get(0).equals("edb")){
	        		intent.putExtra(COPYRIGHT, "copyrightedinburgh");
	        	}else if(Config.cityId.get(0).equals("oct")){
	        		intent.putExtra(COPYRIGHT, "copyrightottawa");
	        	}else if(Config.cityId.get(0).equals("dub")){
	        		intent.putExtra(COPYRIGHT, "copyrightdublin");
	        	}else if(Config.cityId.get(0).equals("tou")){
	        		intent.putExtra(COPYRIGHT, "copyrighttoulouse");
	        	}else if(Config.cityId.get(0).equals("bar")){
	        		intent.putExtra(COPYRIGHT, "copyrightbarcelona");
	        	}else if(Config.cityId.get(0).equals("ire")){
	        		intent.putExtra(COPYRIGHT, "copyrightire");
	        	}else if(Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))){
	        		intent.putExtra(COPYRIGHT, "copyright" + Config.cityId.get(0));
		 		}else{
	        		intent.putExtra(COPYRIGHT, "copyright");
	        	}
	        	
	    		intent.putExtra(LANGUAGE, mLanguage);
	    		startActivity(intent);
	      
	            return true;
	        case R.id.mainmenu_trainschedule:
	        	doClickTrainScheduleJob("TRA");
	        	return true;
	        case R.id.mainmenu_trainschedulethsr:
	        	doClickTrainScheduleJob("THSR");
	        	return true;
	        case R.id.mainmenu_air:
	        	doClickTrainScheduleJob(Config.airlineId);
	        	return true;
	        case R.id.mainmenu_nearbyubike:
	        	reGetGPS();
	        	ShowDetailInfo.showNearbyBikeInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
	        	return true;
	        case R.id.mainmenu_nearbysight:
	    		reGetGPS();
	    		ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress, latitude, longitude, null, null);
	            return true;
 	        case R.id.mainmenu_favoritestopservice:
 	        	doClickJob(4);
	            return true;
	        case R.id.mainmenu_nearbyparkinglot:
	        	reGetGPS();
	        	// Nearby searches pass a NearbyTypes name and a per-category radius: 3000 for
	        	// parking, 7000 for highway and 2000 for the others.
	        	nearbySight(NearbyTypes.AllTypeName[NearbyTypes.parkingLotIndex], 3000);
	        	return true;
	        case R.id.mainmenu_nearbysubway:
	        	reGetGPS();
	        	nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
	        	return true;
	        case R.id.mainmenu_nearbytraffic:
	        	reGetGPS();
	        	nearbySight(NearbyTypes.AllTypeName[NearbyTypes.trafficIndex], 2000);
	        	return true;	        	
	        case R.id.mainmenu_nearbyhighway:
	        	reGetGPS();
	        	nearbySight(NearbyTypes.AllTypeName[NearbyTypes.highwayIndex], 7000);
	        	return true;	 
	        case R.id.mainmenu_nearbypoi:
	        	reGetGPS();
	        	nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex], 2000);
	        	return true;
	        case R.id.mainmenu_privacypolicy:
	        	showPrivacyPolicy();
	        	return true;
	        case R.id.mainmenu_setting:
	        	Intent i = new Intent(getContext(), SettingActivity.class);
        		i.putExtra(LANGUAGE, mLanguage);
        		startActivity(i);
	            return true;
	        case R.id.mainmenu_languageswitch:
				// Toggles between exactly "En" and "Zh_tw", so any other stored language becomes
				// "En" on the first switch.
				if(mLanguage.equals("En")){
					mLanguage = "Zh_tw";
				}else{
					mLanguage = "En";
				}
				changeLanguage();
	        	return true;
	        // Both masked-route items share this handling: the check state and the masked-route
	        // file are flipped, then the database is rebuilt with the new mask, and code -1 runs
	        // no job.
	        case R.id.mainmenu_maskrouteiddubl:
	        case R.id.mainmenu_maskrouteidirel:
	        	setMaskedRouteIdMenuItemChecked(item);
	        	new WaitForDBInitialTask(-1, true).execute("ok");
	        	return true;
	        default:
	            return true;
		}	
		
	}
	
	
	/**
	 * Syncs the two masked-route items with the saved list. Checked means the group is not masked,
	 * so a list containing "ireDUBL" leaves that item unchecked. Both items are hidden here
	 * whatever their state.
	 */
	public void setMaskedRouteIdMenuItemCheck(){
		try{
			Menu menu = mMenu.findItem(R.id.mainmenu_itemlist).getSubMenu();
			ArrayList<String> maskedList = MaskedRouteId.readFile();
			
			MenuItem mi = menu.findItem(R.id.mainmenu_maskrouteiddubl);
			if(mi != null){
				mi.setVisible(false);
				if(maskedList.contains("ireDUBL")){
					mi.setChecked(false);
				}else{
					mi.setChecked(true);
				}
			}
			mi = menu.findItem(R.id.mainmenu_maskrouteidirel);
			if(mi != null){
				mi.setVisible(false);
				if(maskedList.contains("ireIREL")){
					mi.setChecked(false);
				}else{
					mi.setChecked(true);
				}
			}
		}catch(Exception e){
			;
		}
	}
	

	
	/**
	 * Flips one item and records the change: unchecking adds its id to MaskedRouteId, and checking
	 * removes it. The caller then rebuilds the database so the mask takes effect.
	 */
	public void setMaskedRouteIdMenuItemChecked(final MenuItem mi){
		try{
			
			if(mi.isChecked()){
				mi.setChecked(false);

				int id = mi.getItemId();
				if(id == R.id.mainmenu_maskrouteiddubl){
					MaskedRouteId.add("ireDUBL");
				}else if(id == R.id.mainmenu_maskrouteidirel){
					MaskedRouteId.add("ireIREL");
				}
			}else{
				mi.setChecked(true);
				
				int id = mi.getItemId();
				if(id == R.id.mainmenu_maskrouteiddubl){
					MaskedRouteId.remove("ireDUBL");
				}else if(id == R.id.mainmenu_maskrouteidirel){
					MaskedRouteId.remove("ireIREL");
				}
			}
			
		}catch(Exception e){
			
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Back goes through the same rating counter as the exit buttons instead of closing
		// directly.
		askForRating();
	}	
	
	@Override
	public void onDestroy(){
		// Stops the scheduled estimate-time thread and calls the logout. appExit then releases GPS
		// and moves the task to the back.
		super.onDestroy();
		try{
			Config.downloadEstimateTime.terminateScheduledDownloadThread();
		}catch(Exception e){
			;
		}
		ShowEventAndMotcSourceType.logout();
		appExit();
	}
	
	/**
	 * Starts speech recognition with a zh-tw preference, the web-search model and at most 3
	 * results; the result returns to onActivityResult under RESULT_SPEECH. If no recognizer is
	 * installed, a short toast is shown instead.
	 */
	public void clickSpeech( ){
		
		try{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
	        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
	        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "請問你要查什麼公車資訊\n(例如: 到士林的公車)");
	        startActivityForResult(intent,RESULT_SPEECH);
		}catch (ActivityNotFoundException anfe) {
	        ToastCompat.makeText(getApplicationContext(), "Recognizer not present", Toast.LENGTH_SHORT).show();
	    }catch(Exception ex){
	    	;
	    }catch(Throwable e){
	    	e.printStackTrace();
	    }    

	    
	}
		
	
	/**
	 * Sends the shared coordinates as they are, which is why the callers here run reGetGPS first.
	 * A null query adds no QUERY extra.
	 */
	public void nearbySight(String query, int distance){
		Intent intent = new Intent(context, NearbyActivity.class);
		intent.putExtra(LAGITUDE, latitude);
    	intent.putExtra(LOGITUDE, longitude);
		intent.putExtra(LANGUAGE, mLanguage);
		if(query != null){
			intent.putExtra(QUERY, query);
		}

		intent.putExtra(RADIUS, distance);
    	context.startActivity(intent);
	}
	
	/**
	 * Moves the task to the back rather than finishing; onDestroy calls this after
	 * super.onDestroy.
	 */
	public void appExit(){
        if(gps != null){
        	gps.stopUsingGPS();
		}	
        postInitialVariable();
		this.moveTaskToBack(true); 
	}
	
	/**
	 * Returns false only when a tracker exists, gpsInitialized is still false and the tracker is
	 * not ready. A missing tracker, the set flag, a ready tracker or an exception all give true.
	 * Once a job has set gpsInitialized, the waits that poll this method end at once.
	 */
	public boolean isGPSInitialized(){
		boolean bRet = true;
		try{
			if(gps != null && gpsInitialized == false){
			
				if(gps.isReady()){
					return true;
				}
				
				
				bRet = false;
			}
		}catch(Exception e){
			;
		}
		return bRet;
	}
	
	/**
	 * Entry point for the bus jobs. If the bus database, the event/source-type setup or GPS is not
	 * ready, it hands off to WaitForDBInitialTask, which waits and then repeats the branch below.
	 * When everything is ready, a pending database diff, a forced sync or a GFTS city takes the
	 * sync path, which may download and reload before the job. Otherwise a silent download is
	 * started and the job runs at once.
	 */
	public void doClickJob(int iType){
		if(ReadBusInfoDB.isInitialized() == false ||
				ShowEventAndMotcSourceType.bInitialized == false ||
				isGPSInitialized() == false
		){
			new WaitForDBInitialTask(iType, false).execute("ok");
			return;	
		}

		gpsInitialized = true;

		if(Config.getDBDiffStatus() == true || Config.forceUpdateDBSync == true ||
				(Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))
		){
			checkAndDownloadNewDBTaskSync(iType);	
		}else{
			checkAndDownloadNewDB();

			doClickJobInside(iType);
		}
	}
	
	/**
	 * Runs job codes 0 to 4; any other code, such as -1 from a language or mask change, does
	 * nothing. Codes 0 and 1 send a default intention list to performQuery with type 1.
	 */
	public void doClickJobInside(int iType){
		if(iType == 0){
			ArrayList<String> queryList =  DefaultIntention.getDefautIntention("最近一班公車何時來", "NearestBus");
	    	reGetGPS();
			performQuery(queryList, 1);
		}else if(iType == 1){
			ArrayList<String> queryList =  DefaultIntention.getDefautIntention("附近有什麼公車站牌", "NearStop");
	    	reGetGPS();
			performQuery(queryList, 1);	        
		}else if(iType == 2){
			// Only city "any" refreshes GPS before route input; other cities pass the stored
			// coordinates as they are.
			try{
				if(Config.cityId.get(0).equals("any")){
					reGetGPS();	
				}
			}catch(Exception e){
				;
			}

			Intent intent = new Intent(context, RouteInputActivity.class);
			intent.putExtra(LAGITUDE, latitude);
	    	intent.putExtra(LOGITUDE, longitude);
			intent.putExtra(LANGUAGE, mLanguage);
	    	startActivityForResult(intent, RESULT_ROUTESTOP);				
		}else if(iType == 3){
			showFavoriteStop();
		}
		else if(iType == 4){
			reGetGPS();
			showNearbyStop();
		
		}
	}
	
	/**
	 * Train, air and favorite-train jobs wait only for ShowEventAndMotcSourceType, not for the bus
	 * database or GPS. trailType is "TRA", "THSR", Config.airlineId or "FAVORITETRAIN".
	 */
	public void doClickTrainScheduleJob(String trailType){
		if(ShowEventAndMotcSourceType.bInitialized == true){
			doClickTrainScheduleJobInside(trailType);
		}else{
			new WaitForHostMonsterInitialTask(trailType).execute("OK");
			return;	
		}

	}
	public void doClickTrainScheduleJobInside(String trailType){
		// "FAVORITETRAIN" opens the favorite stop list instead of TrainActivity; other types open
		// TrainActivity after a throttled GPS refresh.
		if(trailType.equals("FAVORITETRAIN")){
			showFavoriteStop();
			return;
		}
   	
		reGetGPS();
		Intent i = new Intent(getContext(), TrainActivity.class);
		i.putExtra(TRAILTYPE, trailType);
		i.putExtra(LANGUAGE, mLanguage);
		i.putExtra(LAGITUDE, latitude);
		i.putExtra(LOGITUDE, longitude);
		startActivity(i);		
	}
	
	/**
	 * Shows the progress dialog and polls the setup flag every 100 ms for at most 20 tries (about
	 * 2 s). It then runs the train job whether or not the flag turned true.
	 */
	private class WaitForHostMonsterInitialTask extends AsyncTask<String, Void, Boolean> {
		public String mTrailType;
		
		public WaitForHostMonsterInitialTask(String trailType){	
			mTrailType = trailType;
		}
		
		
       @Override
       protected void onPreExecute() {
    	   
    	   	barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);
       		
       }

       @Override
       protected Boolean doInBackground(final String... args) {
       	int iCount = 0;
    	
			while(ShowEventAndMotcSourceType.bInitialized == false){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++iCount >= 20){
					break;
				}
			}
			
       	return true;
       }

       @Override
       protected void onPostExecute(final Boolean success) {
       	try {

				if(barProgressDialog != null){
						if(barProgressDialog.isShowing()){
								barProgressDialog.dismiss();	   
						}	
				}

			} catch (Exception e) {

			}

			doClickTrainScheduleJobInside(mTrailType);

       }
   }
	
	
	
	
	/**
	 * Rebuilds the bus database on the calling thread and blocks up to 1000 × 20 ms = 20 s until
	 * it reports ready; it is called from DownloadNewDBTask.doInBackground. An empty masked list
	 * becomes null, and for city "wil" the list is replaced by GetWillingtonBusData's list for
	 * today. Config's database status is cleared even if the wait ran out.
	 */
	public void reloadDB(){
		try{
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			ArrayList<String> maskedRouteIdList = MaskedRouteId.readFile();
			if(maskedRouteIdList == null || maskedRouteIdList.size() == 0){
				maskedRouteIdList = null;
			}
			
			
			// contains checks every configured code, not only the first.
			if(Config.cityId.contains("wil")){
				maskedRouteIdList = GetWillingtonBusData.getMaskedRouteIdToday();
			}
			
			
			ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), mLanguage, maskedRouteIdList);
			
			
			int nCount = 0;
			while(ReadBusInfoDB.isInitialized() == false){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++nCount >= 1000) break;
			}
			

			
			Config.clearDBStatus();
			
		}catch(Exception e){
			e.printStackTrace();
			;
		}
	}
	
	
	

	
	/**
	 * With a pending database status it starts DownloadNewDBTask, unless one is already running. A
	 * click that arrives during that download returns without running its job. Without a pending
	 * status, the job runs directly.
	 */
	public void checkAndDownloadNewDBTaskSync(final int iType){
		if(Config.getDBStatus() == true){
			if(bBusyCheckAndDownload == true) return;
			bBusyCheckAndDownload = true;
			
			new DownloadNewDBTask(iType).execute();
		}else{
			doClickJobInside(iType);
		}
	}
	
	/**
	 * Code 99 is the resume-time reload started by onResume; any other code is a job code that
	 * runs after the download.
	 */
	private class DownloadNewDBTask extends AsyncTask<String, Void, Boolean> {

		public int mType = 0;
		public DownloadNewDBTask(int iType){
			mType = iType;
		}
		
       @Override
       protected void onPreExecute() {
       		barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			
			String cityName = "";
			try{
				cityName = Config.cityId.get(0);
			}catch(Exception e){
				
			}
			// A diff update gets the plain spinner; a full download gets a language-specific
			// download layout.
			if(Config.getDBDiffStatus() == true){
					barProgressDialog.setContentView(R.layout.progress_bar);
			}else{
				if(mLanguage.toLowerCase().equals("en")){
					barProgressDialog.setContentView(R.layout.progress_bar_downloaddben);
				}else{
					barProgressDialog.setContentView(R.layout.progress_bar_downloaddb);
				}
			}      
       }

       @Override
       protected Boolean doInBackground(final String... args) {
       		
    	if(mType == 99){
    		reloadDB();
    	}else{    	
	    	// The database is reloaded only when the synchronous download reports success, and not
	    	// for "any" or "twn". The job still runs in onPostExecute after a failed or skipped
	    	// download.
	    	if(Config.getDBStatus() == true){
		    	if(SettingActivity.downloadDBSync() == true){
		    		String cityName = "";
		    		try{
		    			cityName = Config.cityId.get(0);
		    		}catch(Exception e){
		    			
		    		}
		    		if(cityName.equals("any") == false && 
		    			cityName.equals("twn") == false)
		    		{
		    			reloadDB();
		    		}
		    	}
	    	}		
    	}
    	
       	return true;
       }

       @Override
       protected void onPostExecute(final Boolean success) {
       	try {
				if(barProgressDialog != null){
					if(barProgressDialog.isShowing()){
					   	barProgressDialog.dismiss();
					}
				}		
			} catch (Exception e) {

			}				
		
			// Code 99 clears the completed-download flag so the next onResume takes the normal
			// path. Other codes run the job and then release the busy flag set in
			// checkAndDownloadNewDBTaskSync.
			if(mType == 99){
				Config.bReDownloadDBCompleted = false;
				doResumeAction();
			}else{
	           	doClickJobInside(mType);
			
				bBusyCheckAndDownload = false;
			}
       }
	}
	/**
	 * Has two modes. With doInitial true it rebuilds the database in the current language, waits
	 * for it and ends without running a job. With doInitial false it waits in turn for the
	 * database (200 × 100 ms = 20 s), the setup flag (20 × 100 ms = 2 s) and GPS (10 × 200 ms = 2
	 * s). It then repeats doClickJob's decision and runs the job.
	 */
	private class WaitForDBInitialTask extends AsyncTask<String, Void, Boolean> {
		public int mType = 0;
		public boolean mDoInitial = false;
		public WaitForDBInitialTask(int iType, boolean doInitial){
			mType = iType;
			mDoInitial = doInitial;
		}
		
       @Override
       protected void onPreExecute() {
       	barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        barProgressDialog.setContentView(R.layout.progress_bar);
       		
       }

       @Override
       protected Boolean doInBackground(final String... args) {
       	int iCount = 0;
			ReadBusInfoDB.log("waiting for DB complete start...");
			if(mDoInitial == true){		
				
				
				// Same rebuild as reloadDB, but Config's database status is not cleared.
				ReadBusInfoDB.clear();
				ReadStopInfo.clear();
				ArrayList<String> maskedRouteIdList = MaskedRouteId.readFile();
				if(maskedRouteIdList == null || maskedRouteIdList.size() == 0){
					maskedRouteIdList = null;
				}
				
				
				if(Config.cityId.contains("wil")){
					maskedRouteIdList = GetWillingtonBusData.getMaskedRouteIdToday();
				}
				
				ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), mLanguage, maskedRouteIdList);
			}
			
			while(ReadBusInfoDB.isInitialized() == false){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++iCount >= 200){
					break;
				}
			}

			ReadBusInfoDB.log("DB complete!!");
			if(mDoInitial == false){	
				iCount = 0;
				ReadBusInfoDB.log("waiting for Hostmonster complete start...");
				while(ShowEventAndMotcSourceType.bInitialized == false){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(++iCount >= 20){
						break;
					}
				}
				ReadBusInfoDB.log("Hostmonster completed!!!!");
				// On the non-sync path the silent download is posted to the UI thread here, so the
				// matching branch in onPostExecute only runs the job.
				if(Config.getDBDiffStatus() == false && Config.forceUpdateDBSync == false &&
					(Config.cityId == null || Config.cityId.size() <= 0 || !DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))
				){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							 checkAndDownloadNewDB();
						}
						
					});
					
						
				}
				
				iCount = 0;
				ReadBusInfoDB.log("waiting for GPS complete start...");
				while(isGPSInitialized() == false){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(++iCount >= 10){
						break;
					}
				}
				ReadBusInfoDB.log("GPS completed!!");
			}

			// Set in both modes, so every later isGPSInitialized call returns true even if GPS
			// never became ready within the wait.
			gpsInitialized = true;

       	return true;
       }

       @Override
       protected void onPostExecute(final Boolean success) {
       	try {

				if(barProgressDialog != null){
						if(barProgressDialog.isShowing()){
								barProgressDialog.dismiss();	   
						}	
				}

			} catch (Exception e) {

			}		
		
			if(mDoInitial == false){	
				if(Config.getDBDiffStatus() == true || Config.forceUpdateDBSync == true ||
					(Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))
				){
					checkAndDownloadNewDBTaskSync(mType);
				}else{
					doClickJobInside(mType);
				}
			}
       }
	}
	
	/**
	 * Starts a silent database download through a SettingActivity instance when Config reports a
	 * pending database status; otherwise it does nothing.
	 */
	public void checkAndDownloadNewDB(){
		if(Config.getDBStatus() == true){
	    	SettingActivity sa = new SettingActivity();
	    	sa.SetLanguage(mLanguage);
	    	sa.downloadBusDBInSilentMode();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Speech: the first recognised phrase is shown in a toast and, after a throttled GPS
		// refresh, sent to performQuery as type 0. Introduction: the text in the QUERY extra is
		// queried as type 0 with the stored coordinates.
		if (requestCode == RESULT_SPEECH) {
			if(resultCode==RESULT_OK){
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String str = "" ;
			     for (String iter: text) {
			    	 str += iter;
			    	 break;
			     }
			     ToastCompat.makeText(context, str, Toast.LENGTH_LONG).show();		     
				 if(text.size() > 0){
					ArrayList<String> queryList = new ArrayList<String>();
					queryList.add(text.get(0));
			    	reGetGPS();
					performQuery(queryList, 0);
				 }	    	
			}
		}else if(requestCode == RESULT_INTRODUCTION){
			
			if(resultCode==RESULT_OK){
				String selectedText=data.getStringExtra(QUERY);
				ArrayList<String> queryList = new ArrayList<String>();
				queryList.add(selectedText);
				performQuery(queryList,  0);
			}
		}
	}
	

	
	/**
	 * Uses a live reading when the tracker can give one and the stored coordinates otherwise. The
	 * list is passed in its toString form, so a list of "a" and "b" becomes "[a, b]".
	 */
	public void performQuery(final ArrayList<String> query, final int queryType){	
		
		if( gps != null && gps.canGetLocation() ){
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}

		
		
		new QueryTask().doQuery(context, activity, queryType, query.toString(), latitude, longitude, mLanguage);
	}	
	
	/**
	 * Runs the Geocoder lookup on the calling thread and stores the address in mAddress. Without a
	 * usable tracker only the no-GPS text is shown, and mAddress keeps its old value.
	 */
	public void showPosition(){
		
		 if(tvAddress == null) return;
		 
		 FontFace.setFont(mLanguage, context, tvAddress);

		 if(gps != null && gps.canGetLocation() ){	
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();				
				String address = getAddress(latitude, longitude);
				mAddress = address;
				if(mLanguage.equals("En")){
					tvAddress.setText("Click to reset GPS: " + address);
				}else{
					tvAddress.setText(Translation.translation("按此重新定位: " + address));
				}
		 }else{
			 tvAddress.setText(Translation.translation("GPS裝置未開啟,無法定位!"));
		 }
	}	
	
	/**
	 * Redraws the address line from the stored mAddress without a new lookup, appending the speed
	 * camera note when bascOn is true.
	 */
	public void showPosition2(boolean bascOn){
		if(tvAddress == null) return;
		
		String address = MainActivity.mAddress;
		 
		if(bascOn == true){
			if(mLanguage.equals("En")){
				address += "(Speed Camera detection enabled)";
			}else{
				address += Translation.translation("(測速照相機偵測已啟動)");
			}
		}
		
		if(mLanguage.equals("En")){
			tvAddress.setText("Click to reset GPS: " + address);
		}else{
			tvAddress.setText(Translation.translation("按此重新定位: " + address));		
		}
	}	
    
	/**
	 * Returns the first address line of the first match, in English or Traditional Chinese. It
	 * returns an empty string when there is no match or the lookup throws IOException.
	 */
	public String getAddress(double latitude, double longitude) {
		String retAddress = "";
		Geocoder geocoder = null;
		if(mLanguage.equals("En")){
			geocoder = new Geocoder(this, Locale.ENGLISH);
		}else{
			geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
		}
		try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if(addresses != null && addresses.size() > 0) {
                Address returnedAddress = addresses.get(0);
                retAddress = returnedAddress.getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
		return 	retAddress;
	}
	
	/**
	 * The progress dialog uses a new-version layout when DBResource reports a new version. The
	 * kernel load runs on a plain thread, which then dismisses the dialog and starts the
	 * favorite-stop task.
	 */
	public void initial(){
		
		initialLocationService();
		initializeGoogleMapResource();

		bNewVersion = DBResource.readConfigAndNewVersion(context);
		
		barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		if(bNewVersion == true){
			if(mLanguage.equals("En")){
				barProgressDialog.setContentView(R.layout.progress_bar_newversionen);
			}else{
				barProgressDialog.setContentView(R.layout.progress_bar_newversion);
			}
		}else{
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		new Thread(
			new Runnable(){
				public void run(){		
					DBResource.initialKernel(context, mLanguage);
					
					if(Config.bDEBUG == true){
						(new GetPermission()).requestWriteExternalStorage(context, activity, null);
					}
					
					if(barProgressDialog != null){
						if(barProgressDialog.isShowing()){
							barProgressDialog.dismiss();
						}
					}
					
					startShowFavoriteStop();
					
				}
			}
		).start(); 
     }
	
	/**
	 * Without fine-location permission gps stays null, which isGPSInitialized treats as ready.
	 */
	public void initialLocationService() 
	{  
		 
	    try
	    {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            return;
	        }
			gps = new GPSTracker(this, null);
			
	    }catch(Exception e)	 
	    {
	    	;
	    }
	}  
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		
		// Only request code 101 is handled; when its first result is granted, the tracker that
		// initialLocationService skipped is created.
		switch (requestCode) {
			case 101:
				try{
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						gps = new GPSTracker(context, null);
					}
	
				}catch(Exception e){
					;
				}
				break;

			default:
				break;
		}
	}
	
	/**
	 * Returns the static context from the latest onCreate; it is null before any instance has been
	 * created.
	 */
	public static Context getContext(){
		return context;
	}
	
	public static Activity getActivity(){
		return activity;
	}	

	
    /**
     * Timer callbacks run on a background thread, so the view work is posted with runOnUiThread.
     */
    public class timerAds extends TimerTask {
        public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                    	initialGPSandAds();
                    }
                });
        }
    }	
	
	/**
	 * Clears the placeholder address text and hides the banner ad view; no tracker is started
	 * here.
	 */
	public void initialGPSandAds(){      
     	GPSInitial();
     	
     	hideAds();
	}
	
	public void GPSInitial(){
		tvAddress.setText("");
		
	}
	
	public void hideAds(){
		AdView adView = (AdView)findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
		 

	}
	

	/**
	 * Throttled to one run per 30 s: with lastGetGPSTime 100000, a call at 120000 gives 20000 <
	 * 30000 and returns, keeping the old coordinates. Otherwise it makes a fresh tracker, using
	 * the simulated location if one is set, and sets the coordinates from it or to 0,0. It then
	 * updates the address line, shows a toast when no location is possible, and stops the tracker
	 * again unless speed camera detection is on.
	 */
	public void reGetGPS(){

		long currentTime = System.currentTimeMillis();
		if(lastGetGPSTime != 0 && currentTime-lastGetGPSTime < 30000){
			return;
		}else{
			lastGetGPSTime = currentTime;
		}
    	if(gps != null){
        	gps.stopUsingGPS();
		}
		tvAddress.setText("定位中");

    	
    	
		gps = new GPSTracker(this, null);
		
    	 
    	if(mUseSimulatedMyLocation == true){
    		gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);
    	}
    	

    	if (gps != null && gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}else{
			latitude = 0;
			longitude = 0;
		}
    	
		showPosition();
		
		if(gps == null || !gps.canGetLocation()){
			if(mLanguage.equals("En")){
				ToastCompat.makeText(this, Translation.translation("GPS device not opened!"), Toast.LENGTH_SHORT).show();
			}else{
				ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT).show();
			}
		}
		
    	if(gps != null && bSpeedCameraDetectionOpen == false){
        	gps.stopUsingGPS();
        	gps = null;
    	}
	}
	
	
	/**
	 * Refreshes without the throttle but still stamps lastGetGPSTime, so reGetGPS calls in the
	 * next 30 s are skipped. Reading the location is deferred to GetGPSTask, which waits for the
	 * tracker first.
	 */
	public void reGetGPSNow(){
		lastGetGPSTime = System.currentTimeMillis();
    	if(gps != null){
        	gps.stopUsingGPS();
		}
		tvAddress.setText("定位中");

    	
    	
		gps = new GPSTracker(this, null);

		new GetGPSTask().execute();
		 
	}
	
	

	/**
	 * Second half of reGetGPSNow. It performs the same reading and release steps as reGetGPS and
	 * adds the indoor-accuracy toast.
	 */
	public void reGetGPSNowPostTask(){
		try{
	    	if(mUseSimulatedMyLocation == true){
	    		gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);
	    	}
			
	    	if (gps != null && gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
			}else{
				latitude = 0;
				longitude = 0;
			}
	    	
			showPosition();
			
			if(gps == null || !gps.canGetLocation()){
				ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT).show();
			}
			
			// location type 1 is an indoor fix
			if(gps != null && gps.getLocationType() == 1){
				if(mLanguage.equals("En")){
					ToastCompat.makeText(this, "Note: Indoor GPS accuracy is not good", Toast.LENGTH_SHORT).show();
				}else{
					ToastCompat.makeText(this, Translation.translation("請注意,若在室內定位會比較不準確"), Toast.LENGTH_SHORT).show();
				}
			}
			
	    	if(gps != null && bSpeedCameraDetectionOpen == false){
	        	gps.stopUsingGPS();
	        	gps = null;
	    	}		
		}catch(Exception e){
			;
		}
	
	}
	

	
	/**
	 * Counts exits as appUsedCount in the "progress" preferences. The rating dialog appears on
	 * counts 3, 5, 10, 50, 100, 200 and 300, and any other count finishes the activity. A stored 4
	 * becomes 5 and shows the dialog; a stored 5 becomes 6 and finishes.
	 */
	public void askForRating()
	{
		final SharedPreferences prefs = getSharedPreferences("progress", Context.MODE_PRIVATE);
		int counter = prefs.getInt("appUsedCount", 0);
		++counter;
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("appUsedCount", counter);
			editor.apply();
		}
		if (counter == 3 ||counter == 5 ||counter == 10 ||counter == 50 || counter == 100 || counter == 200 || counter == 300)
		{
			AskForRating(counter);
		}else{
			finish();
		}
		
	}	
	
	/**
	 * The positive button opens the store page only when some activity can handle the market URI,
	 * and it leaves this activity open; the negative button finishes it.
	 */
	private void AskForRating(int counter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		String sYes = null;
		String sNo = null;
		String sMessage = null;
		if(mLanguage.equals("En")){
			builder.setTitle("Please rate us");
			sYes = "Go ahead";
			sNo = "Later";
			sMessage = "Thank you for using this APP. If you like this APP, please rate for us. Your comments are very important for us.";
		}else{
			builder.setTitle(Translation.translation("請給予評分"));
			sYes = Translation.translation("前往給分");
			sNo = Translation.translation("現在先不用");
			sMessage = Translation.translation("謝謝您使用本APP 如果您喜歡這個APP 請幫我們評語及給分 我們非常重視您的寶貴意見");			
		}
		builder.setMessage(sMessage);
		builder.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
			
		@Override
			public void onClick(DialogInterface dialog, int which) {
				 Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
			        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			        if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
				            startActivity(goToMarket);
				    }
				
			}
			
		});
		builder.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				finish();
			}
		});
		builder.show();
		
		
		return;
	}
	
	/**
	 * Reads "lat,lng" from the simulatedlocation string: "1.5,2.5" gives simulatedLat 1.5 and
	 * simulatedLog 2.5 and sets mUseSimulatedMyLocation. An empty string or a parse failure leaves
	 * the flag false.
	 */
	public void simulatedMyLocation(){
		String sRet = getResources().getString(R.string.simulatedlocation);
		if(sRet == null || sRet.isEmpty()){
			return;
		}
		try{
			String sBuf[] = sRet.split(",");
			simulatedLat = Double.parseDouble(sBuf[0]);
			simulatedLog = Double.parseDouble(sBuf[1]);
			mUseSimulatedMyLocation = true;
		}catch(Exception e){
			;
		}
	}
	
	 /**
	  * Polls isGPSInitialized every 50 ms for up to 100 tries (about 5 s) behind the progress
	  * dialog, then reads the location on the UI thread in reGetGPSNowPostTask.
	  */
	 private class GetGPSTask extends AsyncTask<String, Void, Boolean> {
		  
	       @Override
	       protected void onPreExecute() {
	       	
        	barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);
       		
	       }
	
	       @Override
	       protected Boolean doInBackground(final String... args) {
	       	int iCount = 0;
			 try{
			      while(true){
						if(isGPSInitialized() == true) break;
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(++iCount >= 100) break;
			      }
	       	 }catch(Exception e){
	       		return true;
	       	 }
	       	return true;
	       }
	
	       @Override
	       protected void onPostExecute(final Boolean success) {
	       	
			  try {
						if(barProgressDialog != null){
							if(barProgressDialog.isShowing()){
								 	barProgressDialog.dismiss();
							   	   
							}
						}
						
					} catch (Exception e) {
	
					}				
				reGetGPSNowPostTask();
	       }
	}
	 
	/**
	 * Waits up to 1000 × 20 ms = 20 s for the bus database and 100 × 20 ms = 2 s for the setup
	 * flag. It then builds MainFavoriteStop on the UI thread and, if there are favorites, shows
	 * and animates the panel and starts their downloads.
	 */
	private class ProcessFavoriteStopTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
   	  	
			int iCount = 0;
			while(ReadBusInfoDB.isInitialized() == false){
				
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				if(++iCount >= 1000) break;
			}
			
			iCount = 0;
			while(ShowEventAndMotcSourceType.bInitialized == false){
  			
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
  				if(++iCount >= 100) break;
			}
			
			return null;
   	   }
   	   
      @Override
      protected void onPostExecute(String val) {
      	runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			       try{
						changeMenuIcon();
						mainFavoriteStop = new MainFavoriteStop(context, activity, mLanguage);
						
						if(mainFavoriteStop != null && mainFavoriteStop.bHasFavoriteStop()){
							ListView favoriteStopListView;
							ImageView favoriteImageView;
							if(bShowFavoriteStopOnRouteIcon || (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))){
								favoriteStopListView = (ListView)activity.findViewById(R.id.lvMainScreenRouteFavoriteStop);
								favoriteImageView = (ImageView)activity.findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
							}else{
								favoriteStopListView = (ListView)activity.findViewById(R.id.lvMainScreenFavoriteStop);
								favoriteImageView = (ImageView)activity.findViewById(R.id.imgMainScreenFavoriteStopHint);
							}
							
							int hintIcon = R.drawable.favoritestophint;
							if(mLanguage.toLowerCase().contains("en")){
								hintIcon = R.drawable.favoritestophinten;
							}

			       			llFavoriteStop.setVisibility(View.VISIBLE);
			       			
							// The panel's background must be an AnimationDrawable; any other
							// drawable throws here, and the catch skips the download and hint
							// below.
							AnimationDrawable frameAnimation =(AnimationDrawable)llFavoriteStop.getBackground();

							frameAnimation.setEnterFadeDuration(500);
							frameAnimation.setExitFadeDuration(500);
							frameAnimation.start();

							
							// Started with 0,0 rather than the shared coordinates; doResumeAction
							// later restarts the download with them.
							mainFavoriteStop.startDownloadFavoriteStop(favoriteStopListView, 0, 0);
							
							// A start counter stored as text. It is raised by one each time and
							// wraps 20 back to 10, and the hint animates when the new value is at
							// most 3 or a multiple of 10. A stored 19 becomes 20, wraps to 10 and
							// shows the hint; stored values 10 to 18 then give 11 to 19 without
							// it.
							String sEnable = RecentShowFavoriteStopHint.readRecentLanguage();
							int nCount = 0;
							try{
								if(sEnable != null){
									nCount = Integer.parseInt(sEnable);
								}
							}catch(Exception e){
								nCount = 0;
							}
							
							nCount++;
							if(nCount == 20) nCount = 10;
							
							RecentShowFavoriteStopHint.writeRecentLanguage("" + nCount);			
							if(nCount <= 3 || nCount % 10== 0){
								ShowDetailInfo.animate(favoriteImageView, hintIcon, false, true);
							}
							
			       		}
			       }catch(Exception e){
			    	   ;
			       }
			   }
			});

   	   }
   }	
	
    static View mView;
    TabHost mTabHost;

    
    /**
     * Tab captions in index order, as built by showTab; clickTab uses its size to ignore the
     * hidden extra tab.
     */
    ArrayList <String> allTabNames;
    
    /**
     * True while a DownloadNewDBTask started for a job is running; it is reset in onCreate and in
     * that task's onPostExecute.
     */
    private boolean bBusyCheckAndDownload = false;
    
	
	/**
	 * Called from the background thread in initial() after the kernel load.
	 */
	public void startShowFavoriteStop(){
		if(enableShowFavoriteStopOnMainScreen){
			new ProcessFavoriteStopTask().execute();
		}
	}
	
	// builds a throwaway MapView so the Google Maps resources are loaded early
	public void initializeGoogleMapResource(){
		new Thread(
			new Runnable(){
				public void run(){
					try{
						MapView mapView = new MapView(getApplicationContext());
						mapView.onCreate(null);
						mapView.onPause();
						mapView.onDestroy();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		).start();
	}
	
	/**
	 * Opens ArrivalTimeActivity in favorite-only mode, with an empty stop list and the current
	 * tab's group index. It takes its own one-off reading from a temporary tracker, which is
	 * stopped at once; lat and lng stay 0 when no location is possible. The extra keys here are
	 * literal strings, not the class constants.
	 */
	public void showFavoriteStop(){
		try{
			ArrayList<String> stopInfoList = new ArrayList<String>();
			Intent intent = new Intent(this, ArrivalTimeActivity.class);
			double lat = 0;
			double lng = 0;
			try{
				GPSTracker tracker = new GPSTracker(this, null);
				if(mUseSimulatedMyLocation){
					tracker.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);
				}
				if(tracker.canGetLocation()){
					lat = tracker.getLatitude();
					lng = tracker.getLongitude();
				}
				tracker.stopUsingGPS();
			}catch(Exception e){
				;
			}
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", lng);
			intent.putExtra("StopInfoList", stopInfoList);
			intent.putExtra("favoriteStopGroupIndex", mFavoriteStopGroupIndex);
			intent.putExtra("Query", "FAVORITESTOPONLY");
			intent.putExtra(LANGUAGE, mLanguage);
			startActivity(intent);
		}catch(Exception e){
			;
		}
	}
	
	/**
	 * Once the never-show choice is saved (any non-null value), later calls show only a short
	 * toast. Otherwise a non-cancelable dialog is shown. The checkbox reaches the button through
	 * its tag, and confirming writes "1" when it is checked.
	 */
	public void showBusTrackerServiceAlertMessage(String sMessage, String sMessageEn){
		try{
			if(RecentBusTrackerServiceAlert.readRecentLanguage() != null){
				ToastCompat.makeText(context, Translation.translation(mLanguage, "公車何時來功能顯示於通知狀態列中", "Bus Tracker function is shown on notification toolbar"), Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();
			builder.setCancelable(false);
			builder.create();
			View confirmView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(confirmView);
			TextView tvConfirmText = (TextView)confirmView.findViewById(R.id.tvAdaptorConfirmText);
			tvConfirmText.setText(Translation.translation(mLanguage, sMessage, sMessageEn));
			CheckBox cbNeverShow = (CheckBox)confirmView.findViewById(R.id.cbAdaptorConfigm);
			cbNeverShow.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
			Button btnConfirm = (Button)confirmView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
			btnConfirm.setTag(cbNeverShow);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)((Button)v).getTag();
					if(cb.isChecked()){
						RecentBusTrackerServiceAlert.writeRecentLanguage("1");
					}
					dialogXiaoMi.dismiss();
				}
			});
			View titleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
			builder.setCustomTitle(titleView);
			dialogXiaoMi = builder.show();
		}catch(Exception e){
			;
		}
	}
	
	/**
	 * Detaches the tab listener while removing tabs, because setCurrentTab(0) would otherwise fire
	 * clickTab and open a screen.
	 */
	public void clearTab(){
		try{
			mTabHost.setOnTabChangedListener(null);
			while(mTabHost.getTabWidget().getTabCount() != 0){
				mTabHost.setCurrentTab(0);
				mTabHost.getTabWidget().removeView(mTabHost.getTabWidget().getChildTabViewAt(0));
			}
			mTabHost.setOnTabChangedListener(clickTab);
		}catch(Exception e){
			;
		}
	}
	
	/**
	 * Rebuilds the favorites tab bar: All, one tab per FavoriteStop folder in the current
	 * language, and TRA and THSR for city "any". Every tab shows the same lvMain view, and
	 * choosing a tab acts through clickTab. With two folders and city "any", indices 0 to 2 are
	 * All and the folders, 3 is TRA, 4 is THSR and 5 is the hidden tab.
	 */
	public void showTab(){
		try{
			allTabNames = new ArrayList<String>();
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folder = FavoriteStop.getFolder();
			allTabNames.add(Translation.translation(mLanguage, "全部", "All"));
			for(FavoriteStop.FavoriteStopFolderInfo info : folder){
				if(mLanguage.toLowerCase().startsWith("en")){
					allTabNames.add(info.getEnglish());
				}else{
					allTabNames.add(info.getChinese());
				}
			}
			
			int traIndex = -1;
			int thsrIndex = -1;
			if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
				traIndex = allTabNames.size();
				allTabNames.add(Translation.translation(mLanguage, "台鐵", "TRA"));
				thsrIndex = allTabNames.size();
				allTabNames.add(Translation.translation(mLanguage, "高鐵", "THSR"));
			}
			
			// Existing tabs are removed first, so repeated calls from resume and language changes
			// do not add duplicates.
			if(mTabHost.getTabWidget().getTabCount() > 0){
				clearTab();
			}
			
			for(int i = 0; i < allTabNames.size(); i++){
				String tabName = allTabNames.get(i);
				TabHost.TabSpec spec = mTabHost.newTabSpec(tabName);
				spec.setIndicator(tabName);
				spec.setContent(R.id.lvMain);
				mTabHost.addTab(spec);
			}
			
			TabWidget tabWidget = mTabHost.getTabWidget();
			tabWidget.setDividerDrawable(null);
			tabWidget.setBackgroundColor(Color.parseColor("#55aabb"));
			for(int i = 0; i < allTabNames.size(); i++){
				View tabView = tabWidget.getChildAt(i);
				TextView tvTitle = (TextView)tabView.findViewById(android.R.id.title);
				// The tab height of 50 is converted to pixels by ShowDetailInfo.toPixel. Text
				// sizes use unit 0, TypedValue.COMPLEX_UNIT_PX, so the dimension values are taken
				// as pixels.
				tabView.getLayoutParams().height = ShowDetailInfo.toPixel(context, 50);
				tvTitle.setTextColor(Color.parseColor("#ffffff"));
				if(mLanguage.toLowerCase().startsWith("en")){
					tvTitle.setTextSize(0, getResources().getDimension(R.dimen.abc_text_size_small_material));
				}else{
					tvTitle.setTextSize(0, getResources().getDimension(R.dimen.abc_text_size_medium_material));
				}
				
				// All and the train tabs get the favorite icon, and folder tab i uses folder i-1's
				// icon; a null icon becomes 0, which sets no drawable. Icons go on the left or on
				// top according to FavoriteStop.bShowIconOnLeft, with smaller text when they are
				// on top.
				if(i == 0 || i == traIndex || i == thsrIndex){
					if(FavoriteStop.bShowIconOnLeft){
						tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
					}else{
						tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favorite48, 0, 0);
						tvTitle.setTextSize(0, getResources().getDimension(R.dimen.abc_text_size_small_material));
					}
				}else if(i <= folder.size()){
					Integer icon = folder.get(i - 1).getIcon();
					if(icon == null){
						icon = 0;
					}
					if(FavoriteStop.bShowIconOnLeft){
						tvTitle.setCompoundDrawablesWithIntrinsicBounds(icon.intValue(), 0, 0, 0);
					}else{
						tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, icon.intValue(), 0, 0);
						tvTitle.setTextSize(0, getResources().getDimension(R.dimen.abc_text_size_small_material));
					}
				}
				// 17 is Gravity.CENTER, and style 0 is Typeface.NORMAL.
				tvTitle.setGravity(17);
				tvTitle.setAllCaps(false);
				tvTitle.setTypeface(null, 0);
			}
			
			// an extra hidden tab is selected so that no visible tab starts out selected
			int hiddenTabIndex = allTabNames.size();
			TabHost.TabSpec spec = mTabHost.newTabSpec("");
			spec.setIndicator("");
			spec.setContent(R.id.lvMain);
			// Streams every line of the raw resource named by BusQueryFacade.readRouteInfoFile
			// into BusQueryFacade.setLine. If the name resolves to no resource, the open throws,
			// the catch skips the read, and the hidden tab is still added.
			try{
				InputStream inputStream = context.getResources().openRawResource(
						context.getResources().getIdentifier(BusQueryFacade.readRouteInfoFile(), "raw", context.getPackageName()));
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				while(true){
					String line = bufferedReader.readLine();
					if(line == null){
						break;
					}
					BusQueryFacade.setLine(line);
				}
				bufferedReader.close();
				inputStreamReader.close();
			}catch(Exception e){
				;
			}
			mTabHost.addTab(spec);
			mTabHost.getTabWidget().getChildTabViewAt(hiddenTabIndex).setVisibility(View.GONE);
			try{
				mTabHost.setCurrentTab(hiddenTabIndex);
			}catch(Exception e){
				;
			}
			mTabHost.setOnTabChangedListener(clickTab);
			showHideTabWidget(mTabHost, mLanguage, traIndex, thsrIndex);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides tabs that have nothing to show. For city "any", the All tab is hidden, along with
	 * folder tabs with no stops, train tabs with no favorite trains, and the whole bar when there
	 * are no favorite stops and no favorite trains. For other cities, the All tab is hidden unless
	 * FavoriteStop.bShowAllFavoriteStops is set. The bar's visibility is then set by the later
	 * checks in order, and the last one decides.
	 */
	public static void showHideTabWidget(TabHost tabHost, String language, int traIndex, int thsrIndex){
		try{
			ArrayList<String> traList = FavoriteTrain.getFavoriteStopList(language, "TRA");
			ArrayList<String> thsrList = FavoriteTrain.getFavoriteStopList(language, "THSR");
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folder = FavoriteStop.getFolder();
			HashMap<String, String> favoriteStopMap = FavoriteStop.readFavoriteStop();
			if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
				for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++){
					if(i == 0){
						tabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}else if(i > 0 && i <= folder.size()){
						if(FavoriteStop.readFavoriteStop(folder.get(i - 1).getFolder()).size() == 0){
							tabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
						}
					}else if(i == traIndex && traList.size() == 0){
						tabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}else if(i == thsrIndex && thsrList.size() == 0){
						tabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}
				}
				if(favoriteStopMap.size() == 0 && traList.size() == 0 && thsrList.size() == 0){
					tabHost.getTabWidget().setVisibility(View.GONE);
				}else{
					tabHost.getTabWidget().setVisibility(View.VISIBLE);
				}
			}else{
				if(tabHost.getTabWidget().getChildCount() > 0 && !FavoriteStop.bShowAllFavoriteStops){
					tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
				}
				if(folder.size() == 0){
					tabHost.getTabWidget().setVisibility(View.GONE);
				}
				if(favoriteStopMap.size() == 0 && bHideFavoriteStopTabCity(Config.cityId.get(0))){
					tabHost.getTabWidget().setVisibility(View.GONE);
				}else{
					tabHost.getTabWidget().setVisibility(View.VISIBLE);
				}
			}
		}catch(Exception e){
			;
		}
	}
	
	/**
	 * Sends the shared coordinates and address as they are; doClickJobInside refreshes GPS before
	 * calling this for job 4.
	 */
	public void showNearbyStop(){
		try{
			Intent intent = new Intent(context, MainNearStopActivity.class);
			intent.putExtra(LANGUAGE, mLanguage);
			intent.putExtra(LAGITUDE, latitude);
			intent.putExtra(LOGITUDE, longitude);
			intent.putExtra(ADDRESS, mAddress);
			startActivity(intent);
		}catch(Exception e){
			;
		}
	}
	
	/**
	 * Saves "0", so onCreate turns the main-screen favorites off on the next start. It also hides
	 * the panel now and explains how to turn it back on.
	 */
	public void dontshowfavoritestoponmain(){
		try{
			RecentShowFavoriteStopOnMain.writeRecentLanguage("0");
			if(llFavoriteStop != null){
				llFavoriteStop.setVisibility(View.GONE);
			}
			showDontShowFavoriteStopAlertMessage("常用站牌現在僅可從畫面上方的常用站牌類別按鈕查詢,若要直接再將常用站牌顯示在此首頁,可從右上角選單選擇 路線資料設定→首頁顯示常用站牌資訊,請注意，重啟APP後才會生效!",
					"If you want to show favorite stop at here, please turn on the option by selecting top-left menu item - Bus Data Setting→Show Favorite stop info on Main Page. The changes will take effect after restart the APP!");
		}catch(Exception e){
			;
		}
	}
	
	/**
	 * Uses the same dialog layout as the bus-tracker notice, but without the never-show checkbox;
	 * the button only dismisses the dialog.
	 */
	public void showDontShowFavoriteStopAlertMessage(String sMessage, String sMessageEn){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();
			builder.setCancelable(false);
			builder.create();
			View confirmView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(confirmView);
			TextView tvConfirmText = (TextView)confirmView.findViewById(R.id.tvAdaptorConfirmText);
			tvConfirmText.setText(Translation.translation(mLanguage, sMessage, sMessageEn));
			CheckBox cbNeverShow = (CheckBox)confirmView.findViewById(R.id.cbAdaptorConfigm);
			cbNeverShow.setVisibility(View.GONE);
			Button btnConfirm = (Button)confirmView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button btn = (Button)v;
					dialogXiaoMi.dismiss();
				}
			});
			View titleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
			builder.setCustomTitle(titleView);
			dialogXiaoMi = builder.show();
		}catch(Exception e){
			;
		}
	}
	
	/**
	 * Dispatches toolbar codes 0 to 11. Most map views call reGetGPS first, but code 4 uses the
	 * stored coordinates as they are. Code 7 opens the traffic map with radius 10000, and code 10
	 * runs a nearby search of the mask type with radius 7000. Code 11 sits outside the else chain
	 * and opens the reward-ads dialog with argument 1.
	 */
	public void clickMainSubFunc(int funcType){
		if(funcType == 0){
			doClickTrainScheduleJob("TRA");
		}else if(funcType == 1){
			doClickTrainScheduleJob("THSR");
		}else if(funcType == 2){
			doClickTrainScheduleJob(Config.airlineId);
		}else if(funcType == 3){
			reGetGPS();
			ShowDetailInfo.showNearbyBikeInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}else if(funcType == 4){
			ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress, latitude, longitude, null, null);
		}else if(funcType == 5){
			reGetGPS();
			ShowDetailInfo.showNearbyTrafficInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}else if(funcType == 6){
			doClickJob(4);
		}else if(funcType == 7){
			reGetGPS();
			ShowDetailInfo.showNearbyInfoOnMap(context, NearbyTypes.trafficIndex, mLanguage,
					Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude, 10000,
					Translation.translation(mLanguage, "移動或縮放地圖再點選一個攝影機", "Scale or move the map and click a camera"));
		}else if(funcType == 8){
			reGetGPS();
			ShowDetailInfo.showNearbyBusPositionInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}else if(funcType == 9){
			reGetGPS();
			ShowDetailInfo.showNearbyTaxiStandInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}else if(funcType == 10){
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.maskIndex], 7000);
		}
		if(funcType == 11){
			rewardAdsDialog.showRewardAdsAlertMessage(1, null);
		}
	}
	
	/**
	 * Offers to remove the shortcut toolbar. The positive button hides it now and saves "0", which
	 * setupSubFunction reads to keep it hidden. The custom confirm button is hidden, so only the
	 * two dialog buttons act.
	 */
	public void showDontShowToolbarAlertMessage(String sMessage, String sMessageEn){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();
			builder.setCancelable(false);
			builder.create();
			View confirmView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(confirmView);
			TextView tvConfirmText = (TextView)confirmView.findViewById(R.id.tvAdaptorConfirmText);
			tvConfirmText.setText(Translation.translation(mLanguage, sMessage, sMessageEn));
			CheckBox cbNeverShow = (CheckBox)confirmView.findViewById(R.id.cbAdaptorConfigm);
			cbNeverShow.setVisibility(View.GONE);
			builder.setPositiveButton(Translation.translation(mLanguage, "移除工具列", "Remove toolbar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LinearLayout llMainSubFunc = (LinearLayout)findViewById(R.id.llMainSubFunc);
					llMainSubFunc.setVisibility(View.GONE);
					RecentShowMainSubFunc.writeRecentLanguage("0");
					dialog.cancel();
				}
			});
			builder.setNegativeButton(Translation.translation(mLanguage, "保留工具列", "Keep toolbar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			Button btnConfirm = (Button)confirmView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
			btnConfirm.setVisibility(View.GONE);
			View titleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
			builder.setCustomTitle(titleView);
			dialogXiaoMi = builder.show();
		}catch(Exception e){
			;
		}
	}
	
	/**
	 * Resets TrainActivity's static mic-prompt flag to true on exit, ready for the next run.
	 */
	public void postInitialVariable(){
		TrainActivity.bFirstTimePromptMic = true;
	}
	
	/**
	 * Returns true for the fifteen listed codes and false for any other code or for a null code,
	 * whose NullPointerException is caught.
	 */
	public static boolean supportedRewardAdsCity(String cityId){
		try{
			if(cityId.equals("any") || 
			cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") ||
			cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") ||
			cityId.equals("yil") || cityId.equals("kin") || cityId.equals("int")  || 
			cityId.equals("hsn") || cityId.equals("twn") || cityId.equals("lon") || cityId.equals("sin") || cityId.equals("hkb")){
				return true;
			}
		}catch(Exception e){
			;
		}
		
		return false;
	}
	
	/**
	 * Opens BusScheduleActivity with route id "privacy", and the value from
	 * BusQueryFacade.getPrivacyPolicyUrl in the ADDRESS extra; QUERY and QUERYTYPE are sent empty.
	 */
	public void showPrivacyPolicy(){
		try{
	   		String strConfig = BusQueryFacade.getPrivacyPolicyUrl(getTitleString());
    		Intent intent = new Intent(getContext(), BusScheduleActivity.class);
    		intent.putExtra(ROUTEID, "privacy");
    		intent.putExtra(ROUTENAME, Translation.translation(mLanguage, "隱私權政策", "Privacy Policy"));
    		intent.putExtra(ADDRESS, strConfig);
    		intent.putExtra(QUERY, "");
    		intent.putExtra(LANGUAGE, mLanguage);
    		intent.putExtra(QUERYTYPE, "");
    		startActivity(intent);
    	
		}catch(Exception e){
			;
		}
	}

	
	
	/**
	 * Returns true for eleven codes, the same set as setupSubFunction's first toolbar group.
	 */
	public static boolean isSupportedStopMapToolbarCity(String cityId){
		try{
			if(cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") ||
				cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") ||
				cityId.equals("yil") || cityId.equals("kin") || cityId.equals("int")  || 
				cityId.equals("hsn") || cityId.equals("twn") ){
				return true;
			}
		}catch(Exception e){
		;
		}
		
		return false;
	}
	
	/**
	 * Returns false for every code, so the final check in showHideTabWidget sets the tab bar
	 * visible for cities other than "any".
	 */
	public static boolean bHideFavoriteStopTabCity(String cityId){
		return false;
	}
	
	
	/**
	 * Marks the menu when NewMenuItem has entries: the item-list icon changes and the setting
	 * title gets a trailing ⚡, added only if it is absent. With no entries, both revert and one
	 * trailing ⚡ is removed; ⚡ is a single UTF-16 char, so length-1 strips exactly that char. Does
	 * nothing before the menu exists.
	 */
	public static void changeMenuIcon(){
		try{
			ArrayList<String> applicationList = NewMenuItem.readFile();
			if(applicationList != null && applicationList.size() > 0 ){
				if(mMenu != null){
					mMenu.findItem(R.id.mainmenu_itemlist).setIcon(context.getResources().getDrawable(R.drawable.menunew128));	
				
					MenuItem mi = mMenu.findItem(R.id.mainmenu_setting);
					String title = mi.getTitle().toString();
					if(title.endsWith("⚡") == false){
						mi.setTitle(title+"⚡");
					}
						
				}
			}else{
				if(mMenu != null){
					mMenu.findItem(R.id.mainmenu_itemlist).setIcon(context.getResources().getDrawable(R.drawable.menu128));
					MenuItem mi = mMenu.findItem(R.id.mainmenu_setting);
					String title = mi.getTitle().toString();
					if(title.endsWith("⚡")){
						mi.setTitle(title.substring(0, title.length()-1));
					}
						
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			;
		}

	}
   
}
