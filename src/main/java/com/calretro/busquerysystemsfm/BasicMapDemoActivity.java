/*
 * Shows stops passed in through Intent extras on a Google Map, and keeps the map current for
 * tracked vehicles and live arrival times. onCreate reads the extras into parallel stop arrays. It
 * then either starts the map at once, or first runs updateBusLocationThread to fetch vehicle and
 * arrival data off the UI thread. onMapReady calls showMarkerInfo, which rebuilds every stop and
 * vehicle marker from those arrays and starts downloadRoutePath to draw the route shape. Once the
 * data needs refreshing, setupRefreshTimer runs timerRefresh in the background and hands each
 * redraw to refreshHandler on the main thread. Tapping a stop opens a panel of nearby buses,
 * bikes, shops and street view.
 */
package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemsfm.adaptor.AdaptorPlateNumRouteList;
import com.calretro.busquerysystemsfm.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystemsfm.adaptor.ServiceAlertDialog;
import com.calretro.busquerysystemsfm.gps.GPSTracker;
import com.calretro.busquerysystemsfm.image.IconGenerator;
import com.calretro.busquerysystemsfm.maputil.PolyUtil;
import com.calretro.busquerysystemsfm.nearby.NearbyActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyTypes;
import com.calretro.busquerysystemsfm.recentinfo.CarTracking;
import com.calretro.busquerysystemsfm.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystemsfm.service.CarTrackingNotification;
import com.calretro.busquerysystemsfm.traininfo.TrainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class BasicMapDemoActivity extends FragmentActivity implements
		OnMapReadyCallback {
	
	private GoogleMap mMap;
	
	/**
	 * Both values are overwritten in onMapReady with the map's own maximum and minimum zoom before
	 * setProperZoomLevel can run. setProperZoomLevel starts at MAP_ZOOM_MAX and steps the zoom
	 * down, using MAP_ZOOM_MIN as one of its stop conditions.
	 */
	private static float MAP_ZOOM_MAX = 3.0f;
	private static float MAP_ZOOM_MIN = 21.0f;
	
	Context mContext;
	Activity mActivity;

	/**
	 * Flat list of coordinates for the single blue line drawn when bShowLine is set: even indexes
	 * hold latitudes and odd indexes hold longitudes, so 2n values give n points.
	 */
	double[] polyLine;
	/**
	 * One layout id per stop, used only to pick that stop's leg icon (walk, metro, train, ferry,
	 * bus, car or final) when bShowLine is set.
	 */
	int[] polyLineTypes;
	/**
	 * mStopName, lag, log, mStopIdList, mStopLocationIdList and mStopNameExtraInfo are read by the
	 * same index i in showMarkerInfo. The compose and update methods rebuild them together at the
	 * size of their stop list. Names carry a "[n] " prefix that showMarkerInfo splits back into
	 * number and name.
	 */
	String[] mStopName;
	double[] lag;
	double[] log;
	ProgressDialog barProgressDialog;

	boolean bShowLine = false;
	boolean bKeepSnippet = false;

	/**
	 * Centre handed to setProperZoomLevel by the delayed task in onMapReady.
	 */
	public LatLng mLoc;

	String mInstruction = "";
	public String mLanguage;
	/**
	 * Every stop and vehicle marker added by showMarkerInfo. The list is removed and cleared at
	 * the start of each redraw, and zoomToAllMarkers and setProperZoomLevel measure against it.
	 */
	private List<Marker> mListMarkers = new ArrayList<Marker>();

	/**
	 * Vehicle positions drawn as rotated icons. An entry whose azimuth is "REALTIME" marks data
	 * that must be fetched before the map is first drawn.
	 */
	public ArrayList<BusLocationInfo> mBusLocationInfoList = null;
	public boolean bShowDetailMarkerInfo = false;
	public boolean bShowLocationIcon = false;
	
	public boolean bAutoZoom = false;
	public boolean bRequestSelectedMarker = false;

	public boolean bSearchLocation = false;
	public boolean bSearchLocationOnly = false;
	public boolean bReturnPosition = false;
	
	/**
	 * -1 draws the first stop with the highlight style, -2 highlights nothing, and any index 0 or
	 * above highlights that stop. showMarkerInfo sets -2 in tracking and arrival-time modes, and
	 * in tracking mode picks the stop matching getOnOffStopId when there is one.
	 */
	public int highLightMarkIndex = -1;
	/**
	 * A non-null value switches the marker snippets to the colon-separated tracking format and
	 * keeps map.clear from wiping the route lines. For train routes composeTrainMarkerStopName
	 * also parses its station records from this string.
	 */
	public String busTracking = "";
	public String[] mStopIdList = null;
	public String[] mStopNameExtraInfo = null;
	public String[] mStopLocationIdList = null;
	public String mRouteId  = "";

	String mClickedStopInfo = null;
	
	/**
	 * Ten labels per language at the same positions. A list position p is turned into (p + 1) *
	 * 500 metres in clickSetArrivalTimeNotification, so both arrays must keep this order and
	 * length.
	 */
	public String[] arrivalNotificationDistance = new String[]{"500公尺", "1公里", "1.5公里", "2公里", "2.5公里", "3公里", "3.5公里", "4公里", "4.5公里", "5公里"};
	public String[] arrivalNotificationDistanceEn = new String[]{"500m", "1km", "1.5km", "2km", "2.5km", "3km", "3.5km", "4km", "4.5km", "5km"};
	public String mShowRoutePath = "";
	LinearLayout llPlateNumRouteList = null;
	
	/**
	 * Polylines drawn by downloadRoutePath, kept so that clearPolyLines can remove exactly those
	 * lines without clearing the markers.
	 */
	ArrayList<Polyline> routeShapes = new ArrayList<Polyline>();
	/**
	 * Direction chosen with the go/back stop buttons (0 or 1) after a route is picked from the
	 * driven-route list.
	 */
	int mGoBack = 0;
	/**
	 * setupRefreshTimer only creates timers while this is true and sets it false afterwards.
	 * onResume sets it true again so the timers cancelled in onPause can be rebuilt.
	 */
	boolean bFirstTime = true;
	Timer timer1 = null;
	String getOnOffStopId = null;
	ArrayList<StopInfo> mArrivalTimeStopInfo = null;
	/**
	 * Direction (0 or 1) whose stops and vehicles are shown in arrival-time mode. Vehicle lists
	 * are filtered by it and stop lists by the stop's goBack field.
	 */
	int mDirection = 0;
	
	RelativeLayout mLayoutMap = null;
	LinearLayout llClickStopPanel = null;
	TextView tvClickStopName = null;
	TextView tvClickStopNameHead = null;
	ListView lvPlateNumRouteList;
	AdaptorPlateNumRouteList adaptor;
	EditText edCustomDistance;
	
	
	TextView tvInstructionRight = null;
	
	/**
	 * Seconds since the last refresh. timerCounter's handler increments it each second and
	 * refreshHandler resets it to 0, both under objTimer.
	 */
	int refreshCount = 0;
	Object objTimer = new Object();
	Timer timer2 = null;
	
	/**
	 * True only until the first onResume, which follows onCreate and must not start timers a
	 * second time.
	 */
	boolean bOnCreate = true;
	/**
	 * Set by every background update path once live data has been fetched, so that onPause and
	 * onResume only manage timers when a refresh loop exists.
	 */
	boolean bNeedSetupTimer = false;
	boolean bStopNameContainMyLocation = false;
	
	/**
	 * Stop last tapped through clickStop. The panel buttons read it, and showMarkerInfo reopens
	 * its info window after a redraw.
	 */
	private StopInfo mSelectedStopInfo = null;
	int refreshTimer;
	
	/**
	 * Encoded route shapes downloaded once per direction and reused by later downloadRoutePath
	 * runs. onMapReady and a direction change reset it to null to force a fresh download.
	 */
	private String[] cachedPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_demo);
		// Sets the action bar colour and a transparent icon. getActionBar() is used throughout, so
		// the activity's theme must provide an action bar.
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("Title");
		getActionBar().setTitle(title);
		TextView tvMapInstruction = (TextView) findViewById(R.id.tvMapInstruction);
		// These extra keys match the ones written by showDirectionMap. Stop names, lag and log
		// must have equal lengths because showMarkerInfo indexes them together.
		polyLineTypes = intent.getIntArrayExtra("PolyLineTypes");
		polyLine = intent.getDoubleArrayExtra("PolyLine");
		mStopName = intent.getStringArrayExtra("StopName");
		lag = intent.getDoubleArrayExtra("Lagitude");
		log = intent.getDoubleArrayExtra("Logitude");

		// A focus latitude of 0 means no focus was given, and onMapReady then centres on the first
		// stop instead.
		focusLag = intent.getDoubleExtra("FocusLagitude", 0);
		focusLog = intent.getDoubleExtra("FocusLogitude", 0);

		bShowLine = intent.getBooleanExtra("ShowLine", false);
		bKeepSnippet = intent.getBooleanExtra("KeepSnippet", false);
		bStopNameContainMyLocation = intent.getBooleanExtra("mylocation", false);
		bAutoZoom = intent.getBooleanExtra("AutoZoom", false);
		bRequestSelectedMarker = intent.getBooleanExtra("RequestSelectedMarker", false);
		bShowDetailMarkerInfo = intent.getBooleanExtra("DetailMarker", false);
		bShowLocationIcon = intent.getBooleanExtra("LocationIcon", false);
		mInstruction = intent.getStringExtra("ShowInstruction");
		
		bSearchLocation = intent.getBooleanExtra("SearchLocation", false);
		bSearchLocationOnly = intent.getBooleanExtra("SearchLocationOnly", false);
		bReturnPosition = intent.getBooleanExtra("ReturnPosition", false);
		
		highLightMarkIndex = intent.getIntExtra("HighLightMark", -1);
		
		busTracking = intent.getStringExtra("BusTracking");
		getOnOffStopId = intent.getStringExtra("GetOnOffStopId");
		mRouteId = intent.getStringExtra("RouteID");
		mStopIdList = intent.getStringArrayExtra("StopID");
		mShowRoutePath = intent.getStringExtra("ShowRoutePath");
		String extraMsg = intent.getStringExtra("ExtraMsg");
		
		if (extraMsg != null){
			TextView tvExtraMsg = (TextView)findViewById(R.id.tvExtraMsg);
			tvExtraMsg.setVisibility(View.VISIBLE);
			tvExtraMsg.setText(extraMsg);
		}

		// With no instruction extra the instruction line is hidden. Arrival-time mode below can
		// still set new text and make it visible again.
		if (mInstruction == null)
			tvMapInstruction.setVisibility(View.GONE);
		else
			tvMapInstruction.setText(mInstruction);

		mLanguage = intent.getStringExtra("Language");
		// Without a Language extra, the "Zh_tw" code is used for all Translation calls.
		if (mLanguage == null)
			mLanguage = "Zh_tw";

		llPlateNumRouteList = (LinearLayout)this.findViewById(R.id.llPlateNumRouteList);
		// The driven-routes panel header is set up only when a ShowRoutePath extra exists.
		// downloadDrivedRouteId later fills the list or hides the panel.
		if (mShowRoutePath != null){
			try{
				llPlateNumRouteList.setVisibility(View.VISIBLE);
				TextView tvPlateNumRouteList = (TextView)this.findViewById(R.id.tvPlateNumRouteList);
				tvPlateNumRouteList.setText(Translation.translation(mLanguage,"本車曾行駛路線","Drived Routes"));
				tvPlateNumRouteList.setPaintFlags(tvPlateNumRouteList.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				lvPlateNumRouteList = (ListView)this.findViewById(R.id.lvPlateNumRouteList);
			}
			catch(Exception e){
				
			}
		}

		
		rgGroup = (RadioGroup) findViewById(R.id.radioMapGroup);
		rgGroup.setOnCheckedChangeListener(clickRgGroup);
		rdRoute = (RadioButton) findViewById(R.id.radioMapRoute);
		rdDirection = (RadioButton) findViewById(R.id.radioMapDirection);
		// The radio group first serves location search, letting the user pick between showing
		// routes and direction planning. It is hidden when search is off but may be shown again
		// below for direction switching.
		if (!bSearchLocation)
			rgGroup.setVisibility(View.GONE);
		else{
			rdRoute.setText(Translation.translation(mLanguage, "顯示經過目的地站牌的公車路線","Show Bus Routes"));
			rdDirection.setText(Translation.translation(mLanguage, "顯示從目前位置出發到目的地的路線規劃","Show Direction Planning"));
			showHint();
		}
		
		// Unchecked casts of Serializable extras. The senders must put an ArrayList of StopInfo
		// and an ArrayList of BusLocationInfo under these keys.
		mArrivalTimeStopInfo = (ArrayList<StopInfo>)intent.getSerializableExtra("ShowArrivalTimeStopInfo");
		mDirection = intent.getIntExtra("GoBack", 0);
		mBusLocationInfoList = (ArrayList<BusLocationInfo>)intent.getSerializableExtra("BusLocation");

		// A blinking green dot marks live modes. Its background must be an AnimationDrawable for
		// the cast and the frame animation to work.
		if (busTracking != null || mArrivalTimeStopInfo != null){
			try{
				TextView tvBlink = (TextView)this.findViewById(R.id.tvMapBlinkCircle);
				tvBlink.setVisibility(View.VISIBLE);
				tvBlink.setBackground(getResources().getDrawable(R.drawable.animationgreen));
				AnimationDrawable frameAnimation = (AnimationDrawable) tvBlink.getBackground();
				frameAnimation.setEnterFadeDuration(10);
				frameAnimation.setExitFadeDuration(10);
				frameAnimation.start();
			}
			catch(Exception e){
				
			}
		}
		
		try{
			mLayoutMap  = (RelativeLayout)this.findViewById(R.id.llMainMap);
			llClickStopPanel = (LinearLayout)this.findViewById(R.id.llMainScreenNearStop);
			tvClickStopName = (TextView)this.findViewById(R.id.tvMainScreenNearStopStopName);
			tvClickStopNameHead = (TextView)this.findViewById(R.id.tvMainScreenNearStopStopNameHead);
		}
		catch (Exception e) {			
		}
		

		// Arrival-time mode always shows detailed marker names and keeps snippets, since clickStop
		// later parses those snippets.
		if (mArrivalTimeStopInfo != null) {
			bShowDetailMarkerInfo = true;
			bKeepSnippet = true;
			// For routes with the "nyc" prefix, for HK realtime routes, and for "sin" routes when
			// Config.bAllowSGShowAllRouteStops is off, a tap shows arrival time plus nearby buses.
			// Other routes get the nearby-buses text only.
			if (mRouteId.startsWith("nyc") || BusRouteFacade.isHKRealtimeRoute(mRouteId) || (!Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin")))
				tvMapInstruction
					.setText(Translation
						.translation(
									mLanguage,
									"點站牌看到站時間及附近其它巴士",
									"Click Stop for arrival time and nearby buses"));
			else
				tvMapInstruction
					.setText(Translation
							.translation(
									mLanguage,
									"點站牌看附近可轉乘的其它公車",
									"Click Stop for other nearby buses"));

			tvMapInstruction.setVisibility(View.VISIBLE);
			
			try{		
				// Tracked vehicles and "sin" routes skip the direction switch. Other routes found
				// in ReadBusInfoDB reuse the radio group as a two-way direction selector.
				if (busTracking != null || mRouteId.startsWith("sin"))
					;
				else{
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
					if (routeInfo != null){
						rdRoute.setTextColor(Color.parseColor("#2874a6"));
						rdDirection.setTextColor(Color.parseColor("#2874a6"));
							// Each direction button is labelled with the terminal it heads to, and
							// is hidden when ShowDetailInfo.getDirectionStops reports no stops in
							// that direction.
							if (ShowDetailInfo.getDirectionStops(mRouteId, "0") > 0)
								rdRoute.setText(Translation.translation(mLanguage,"往","To ") + routeInfo.destination);
							else
								rdRoute.setVisibility(View.GONE);
							if (ShowDetailInfo.getDirectionStops(mRouteId, "1") > 0)
								rdDirection.setText(Translation.translation(mLanguage,"往","To ") + routeInfo.departure);
							else
								rdDirection.setVisibility(View.GONE);
						// Checking a button here fires the listener that is still installed,
						// clickRgGroup, which only shows the hint toast. clickChangeDirection is
						// installed afterwards, so a refetch happens only on later taps.
						if (mDirection == 0)
							rdRoute.setChecked(true);
						else
							rdDirection.setChecked(true);
					
						rgGroup.setVisibility(View.VISIBLE);
						rgGroup.setOnCheckedChangeListener(clickChangeDirection);
					}
				}
			}
			catch (Exception e) {
				
			}
		}
		
		// When any vehicle needs a realtime fetch, or arrival times are shown, the map starts only
		// after updateBusLocationThread has filled the arrays. Otherwise the map starts right away
		// with the data from the extras.
		if (needUpdateBusLocation(mBusLocationInfoList) || mArrivalTimeStopInfo != null) {
			tvInstructionRight = (TextView) this.findViewById(R.id.tvMapInstructionRight);
			new updateBusLocationThread().execute();

		} else {
			startGoogleMap();
		}

		// Runs alongside the map setup. It only queries when a vehicle list is present, and fills
		// or hides the driven-routes list.
		new downloadDrivedRouteId().execute();
		setupTimerShowADS();
		
		// The toggle's label describes the action it will perform, so it shows "hide names" while
		// detail names are on.
		Button imgShowInfo = (Button) this.findViewById(R.id.imgShowInfo);
		imgShowInfo.setOnClickListener(clickShowInfo);
		if (bShowDetailMarkerInfo)
			imgShowInfo.setText(Translation.translation(mLanguage,
					"不顯示站牌名稱", "No Show Name"));
		else
			imgShowInfo.setText(Translation.translation(mLanguage,
					"顯示站牌名稱", "Show Name"));
	}
		
	
	public RadioButton rdDirection, rdRoute;
	public RadioGroup rgGroup;
	public void showHint(){
		// Short toast; the 0 passed as duration is the value of Toast.LENGTH_SHORT.
		ToastCompat.makeText(mContext, Translation.translation(mLanguage, "移動地圖並在目的地位置上點一下", "Move map and click the destination location"), 0).show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The first onResume comes straight after onCreate, whose own fetch already starts the
		// timers, so it is skipped.
		if (bOnCreate){
			bOnCreate = false;
			return;
		}
		
		if (bNeedSetupTimer){
			// Resetting bFirstTime lets setupRefreshTimer create new timers after onPause
			// cancelled them.
			bFirstTime = true;
			setupRefreshTimer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Timers only exist once a background update set bNeedSetupTimer, so pausing cancels them
		// only then.
		if (bNeedSetupTimer)
		    cancelTimer();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Stops both refresh timers so they stop posting work for a destroyed activity.
	    cancelTimer();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	// The action-bar up arrow just closes this screen.
	    	case android.R.id.home:
		        finish();
		        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Used in tracking and arrival modes. getInfoWindow returns a fixed layout, so the map draws
	 * that view in place of the default window and never calls getInfoContents.
	 */
	GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
		
		@Override
		public View getInfoWindow(Marker marker) {
			View myContentsView = mActivity.getLayoutInflater().inflate(
					R.layout.adaptor_infowindownearstop, null);
			return myContentsView;
		}
		
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	};
	
	
	/**
	 * A tap on empty map closes the stop panel opened by clickStop.
	 */
	GoogleMap.OnMapClickListener clickOnMap = new GoogleMap.OnMapClickListener() {
		
		@Override
		public void onMapClick(LatLng point) {
			try{
				hideClickStopPanel();
			}
			catch(Exception e){
				
			}
		}
	};

	/**
	 * Runs each time startGoogleMap is called, which can be more than once after a direction
	 * change. It redraws all markers and then chooses how to position the camera.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		
		// Replaces the placeholder zoom limits with the map's actual range.
		MAP_ZOOM_MAX = mMap.getMaxZoomLevel();
		MAP_ZOOM_MIN = mMap.getMinZoomLevel();
	    
	    try{
		    // A ShowRoutePath value of "1" selects the raw map style resource used for the
		    // driven-route view.
		    if (mShowRoutePath != null && mShowRoutePath.equals("1")){
				MapStyleOptions boringMapStyle =
				        MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstylebuslocation);
				mMap.setMapStyle(boringMapStyle);
		    }
	    }
	    catch(Exception e){
	    	
	    }
	
		// Clearing the cache forces showMarkerInfo to download the route shape again for the
		// current route and direction.
		cachedPath = null;
		showMarkerInfo(googleMap);
		// In location-search modes a map tap either hands the point back to the caller or opens a
		// follow-up screen, depending on bReturnPosition.
		if (bSearchLocation || bSearchLocationOnly){
	
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					// Returns the tapped point to the calling activity. ShowLine is "1" when the
					// direction-planning radio button is checked and "0" otherwise.
					if (bReturnPosition){
						Intent returnLoc = new Intent();
						
						if (rdDirection.isChecked())
							returnLoc.putExtra("ShowLine", "1");
						else
							returnLoc.putExtra("ShowLine", "0");
						
						returnLoc.putExtra("Lagitude", point.latitude);
						returnLoc.putExtra("Logitude", point.longitude);
						setResult(RESULT_OK, returnLoc);
						finish();
					}
					else{
						if (rdDirection.isChecked())	
							showDirectionOnMap(point);
						else
							showNearbyStopOnMap(point);
					}
				}
			});
		}

		// Focus coordinates win when set. Otherwise the first stop is used, which requires lag and
		// log to hold at least one entry.
		LatLng loc;
		if (focusLag != 0)
			loc = new LatLng(focusLag, focusLog);
		else
			loc = new LatLng(lag[0], log[0]);
		
		// Direction plans and auto-zoom fit the camera to the markers with setProperZoomLevel,
		// using a 50 km range and a target of all markers but one.
		if (bShowLine || bAutoZoom){
			mLoc = loc;
			

		    try{
		    	googleMap.setMyLocationEnabled(true);
		    }
		    catch (Exception e){
		    	
		    }
			
			// The zoom runs 50 ms later on the UI thread through a Timer, after showMarkerInfo
			// above has filled mListMarkers.
			TimerTask updateDisplay = new TimerTask(){
				public void run() {
					runOnUiThread (new Runnable(){
						public void run(){
							setProperZoomLevel(mLoc, 50, mListMarkers.size()-1);
						}
					});
				}
			};
			Timer timer = new Timer();
			timer.schedule(updateDisplay, 50); 
		}
		else if (mArrivalTimeStopInfo != null || (mRouteId != null && busTracking != null) != false && TrainActivity.getTrainType(mRouteId) >= 0){
			zoomToAllMarkers();
			try{
				googleMap.setOnMapClickListener(clickOnMap);
				googleMap.setInfoWindowAdapter(adapterInfoWindow);
			}
			catch(Exception e){
				
			}
		}
		else if (mRouteId != null && busTracking != null){
			try{
				googleMap.setOnMapClickListener(clickOnMap);
				googleMap.setInfoWindowAdapter(adapterInfoWindow);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 17));
			}
			catch(Exception e){
				
			}
		}
		else
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 17));
	}
	
	
	/**
	 * Rebuilds the overlay from the parallel stop arrays and mBusLocationInfoList. Called from
	 * onMapReady, from the name toggle, from route and direction buttons, and from refreshHandler
	 * after each background refresh.
	 */
	public void showMarkerInfo(GoogleMap map) {

		if (map == null)
			return;
		Pattern pattern = null;
		try {
			// Captures the number in a leading "[n]" tag. For example, "[3] Main St" gives index
			// "3", and removing the tag gives name "Main St".
			pattern = Pattern.compile("\\[(\\d+)\\]");
		} catch (Exception e) {

		}


		Matcher matcher;
		try{
			// Only markers drawn by this method are removed. In tracking and arrival modes the map
			// itself is not cleared, so the route polylines survive each refresh.
			for (Marker marker : mListMarkers) {
		        marker.remove();
		    }
			mListMarkers.clear();
			
			if (busTracking == null && mArrivalTimeStopInfo == null)
				map.clear();

			// The route shape is fetched when the driven-route style is on, or once per cache
			// lifetime in tracking and arrival modes. Refreshes after the first reuse the lines
			// already on the map.
			if ((mShowRoutePath != null && mShowRoutePath.equals("1"))
					|| (cachedPath == null && (busTracking != null || mArrivalTimeStopInfo != null))){
				HashSet<String> lstTmp = new HashSet<String>(); 
				lstTmp.add(mRouteId);
				new downloadRoutePath(lstTmp).execute();
			}

			// Tracking mode highlights only the stop whose id equals getOnOffStopId, leaving -2
			// (no highlight) when none matches.
			if (busTracking != null) {
				highLightMarkIndex = -2;
				for (int i = 0; i < mStopName.length; i++) {
					if (getOnOffStopId != null
							&& mStopIdList[i].equals(getOnOffStopId)) {
						highLightMarkIndex = i;
						break;
					}
				}
			}
			if (mArrivalTimeStopInfo != null)
				highLightMarkIndex = -2;

		
		}
		catch(Exception e){
			return;
		}
		
		// With no stop names there are no stop markers, vehicle markers or click listeners.
		if (mStopName == null)
			return;

		// A failure while building any stop marker returns from the whole method, so vehicle
		// markers and click listeners below are not set up on that pass.
		for (int i = 0; i < mStopName.length; i++) {
			MarkerOptions markerOption;
			try{
				markerOption = new MarkerOptions();
				markerOption.position(new LatLng(lag[i], log[i]));
			}
			catch(Exception e){
				return;
			}

			try{
				if (bKeepSnippet)
					if (mArrivalTimeStopInfo != null){
						// Snippet fields are separated by ":", so colons inside the route id
						// become "~~" and the bracket tag is stripped from the name. clickStop and
						// DownloadHKRealtimeTask later split it and read route at 0, name at 2,
						// lat at 3, lon at 4 and stop id at 5. Example: route "r:1" gives
						// "r~~1:RouteStop:Main St:25.0:121.5:S1:L1".
						String line = mRouteId.replace(":","~~") + ":RouteStop:" + "" + mStopName[i].replaceAll("(\\[.*?\\])", "").trim() + ":" +lag[i] + ":" + log[i];
						if (mStopIdList != null && mStopLocationIdList != null && mStopIdList[i] != null && mStopLocationIdList[i] != null)
							line = line + ":" + mStopIdList[i] + ":" + mStopLocationIdList[i];
						markerOption.snippet(line);
					}
					else if (busTracking != null){
						// Tracking snippets carry busTracking in field 1. Train routes leave out
						// the stop ids, because clickStop builds train stops from the coordinates
						// in fields 3 and 4.
						String line = mRouteId.replace(":","~~") + ":" + busTracking + ":" + mStopName[i].replaceAll("(\\[.*?\\])", "").trim() + ":" + lag[i] + ":" + log[i];
						if (TrainActivity.getTrainType(mRouteId) < 0 && mStopIdList != null && mStopLocationIdList != null && mStopIdList[i] != null && mStopLocationIdList[i] != null)
							line = line + ":" + mStopIdList[i] + ":" + mStopLocationIdList[i];
						markerOption.snippet(line);
					}
					else
						markerOption.snippet(mStopName[i] + "@" + lag[i] + "@" + log[i]);
			}
			catch(Exception e){
				
			}
			
			// index and name stay empty unless the stop name has a "[n]" tag. An empty index makes
			// the icon show the whole stop name.
			String index = "";
			String name = "";
			try {
				if (pattern != null) {
					matcher = pattern.matcher(mStopName[i]);
					if (matcher.find()) {
						index = matcher.group(1);
						name = mStopName[i].replaceAll("\\[.*?\\]", "").trim();
					}
				}
			} catch (Exception e) {

			}

			try {
				// Direction-plan markers use one icon per leg, chosen from polyLineTypes[i].
				// Unknown types keep the default marker48.
				if (bShowLine) {
					IconGenerator iconFactory = new IconGenerator(mContext);
					int markerIcon = R.drawable.marker48;
					if (polyLineTypes[i] == R.layout.map_icon_walk)
						markerIcon = R.drawable.walk32;
					else if (polyLineTypes[i] == R.layout.map_icon_metro)
						markerIcon = R.drawable.metro32;
					else if (polyLineTypes[i] == R.layout.map_icon_train)
						markerIcon = R.drawable.train32;
					else if (polyLineTypes[i] == R.layout.map_icon_ferry)
						markerIcon = R.drawable.ferry32;
					else if (polyLineTypes[i] == R.layout.map_icon_bus)
						markerIcon = R.drawable.bus32;
					else if (polyLineTypes[i] == R.layout.map_icon_final)
						markerIcon = R.drawable.markerhere48;
					else if (polyLineTypes[i] == R.layout.map_icon_driving)
						markerIcon = R.drawable.car32;

					iconFactory.setImageType(markerIcon);
					iconFactory.setBackground(null);
					iconFactory.setTextColor(Color.parseColor("#008800"));
					iconFactory.setTextSize(10);
					iconFactory.setTextHeadBackground(getResources().getDrawable(R.drawable.circlebackgroundplatformsmallblue));
										
					// Plain markers are numbered from 1, or from 0 when the first entry is the
					// user's own location, so that location does not take number 1.
					int no = i + 1;
					if (bStopNameContainMyLocation)
						no = i;
					if (bShowDetailMarkerInfo) {
						if (!index.isEmpty())
							markerOption.icon(BitmapDescriptorFactory
									.fromBitmap(iconFactory.makeIcon("" + index,name)));
						else
							markerOption.icon(BitmapDescriptorFactory
									.fromBitmap(iconFactory
											.makeIcon(mStopName[i])));
					} else
						markerOption.icon(BitmapDescriptorFactory
								.fromBitmap(iconFactory.makeIcon("[" + no + "]")));

					markerOption.title(mStopName[i]);
				} else if ((i == 0 && highLightMarkIndex == -1)|| i == highLightMarkIndex) {
					// Highlighted stop: style 3, with the location-pin image when
					// bShowLocationIcon is set. Any mStopNameExtraInfo text, such as an arrival
					// time, is drawn in the circle.
					IconGenerator iconFactory = new IconGenerator(mContext);
					iconFactory.setStyle(3);
					iconFactory.setContentPadding(2, 0, 2, 0);
					iconFactory.setTextHeadBackground(getResources().getDrawable(R.drawable.circlebackgroundplatformsmallblue));
					if (bShowLocationIcon){
						iconFactory.setImageType(R.drawable.markerhere48);
						iconFactory.setBackground(null);
						iconFactory.setTextColor(Color.parseColor("#008800"));
					}
					
					// Train routes use a slightly larger circle text (13 in place of 12) and a
					// larger label (14) than bus routes.
					if (mStopNameExtraInfo != null && mStopNameExtraInfo[i] != null){
						iconFactory.setCircleTextSize(12);
						if (TrainActivity.getTrainType(mRouteId) >= 0)
							iconFactory.setCircleTextSize(13);
						
						iconFactory.setCircleText(mStopNameExtraInfo[i]);
					}

					if (mShowRoutePath != null && mShowRoutePath.equals("1"))
						iconFactory.setTextSize(8);
					else
						iconFactory.setTextSize(10);
					if (TrainActivity.getTrainType(mRouteId) >= 0)
						iconFactory.setTextSize(14);

					if (!index.isEmpty())
						markerOption.icon(BitmapDescriptorFactory
								.fromBitmap(iconFactory.makeIcon("" + index, name)));
					else
						markerOption.icon(BitmapDescriptorFactory
								.fromBitmap(iconFactory
										.makeIcon(mStopName[i])));
					markerOption.title(mStopName[i]);
				} else {
					IconGenerator iconFactory = new IconGenerator(mContext);
					// Ordinary stops use style 4. Without detail names they show only their
					// number, e.g. "2", while the full name is kept in the marker title.
					iconFactory.setStyle(4);
					iconFactory.setContentPadding(2, 0, 2, 0);
					iconFactory.setTextHeadBackground(getResources().getDrawable(R.drawable.circlebackgroundplatformsmallblue));
					if (bShowLocationIcon){
						iconFactory.setImageType(R.drawable.marker48);
						iconFactory.setBackground(null);
						iconFactory.setTextColor(Color.parseColor("#008800"));
					}

					if (mShowRoutePath != null && mShowRoutePath.equals("1"))
						iconFactory.setTextSize(8);
					else
						iconFactory.setTextSize(10);
					if (TrainActivity.getTrainType(mRouteId) >= 0)
						iconFactory.setTextSize(14);

					if (mStopNameExtraInfo != null && mStopNameExtraInfo[i] != null){
						iconFactory.setCircleTextSize(12);
						if (TrainActivity.getTrainType(mRouteId) >= 0)
							iconFactory.setCircleTextSize(13);
						
						iconFactory.setCircleText(mStopNameExtraInfo[i]);
					}
					
					int no = i + 1;
					if (bStopNameContainMyLocation)
						no = i;
					
					if (bShowDetailMarkerInfo) {
						if (!index.isEmpty())
							markerOption.icon(BitmapDescriptorFactory
									.fromBitmap(iconFactory.makeIcon("" + index,name)));
						else
							markerOption.icon(BitmapDescriptorFactory
									.fromBitmap(iconFactory
											.makeIcon(mStopName[i])));
					} else
						markerOption.icon(BitmapDescriptorFactory
								.fromBitmap(iconFactory.makeIcon("" + no, "")));

					markerOption.title(mStopName[i]);
				}

				// The marker for the stop the user last tapped reopens its info window, so a
				// periodic redraw does not close it.
				Marker marker = map.addMarker(markerOption);
				
				try{
					if (mStopIdList[i] != null && mSelectedStopInfo != null){
						if (mStopIdList[i].equals(mSelectedStopInfo.stopId))
							marker.showInfoWindow();					
					}
				}
				catch (Exception e){
					
				}
				
				// A failure on any one marker also returns, leaving the markers added so far on
				// the map.
				mListMarkers.add(marker);
				
			} catch (Exception e) {
				return;
			}
		}

		try {
			
			// Vehicles are drawn after stops, so their markers come later in mListMarkers.
			if (mBusLocationInfoList != null)
				for (BusLocationInfo location : mBusLocationInfoList) {
					MarkerOptions markerOption = new MarkerOptions();

					markerOption.position(new LatLng(location.lat, location.log));
					markerOption.snippet(location.plateNum);

					// The icon is a view inflated from a train or bus layout, drawn into a bitmap
					// with createDrawableFromView.
					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view;

					if (TrainActivity.getTrainType(mRouteId) >= 0)
						view = (View) inflater.inflate(
								R.layout.map_icon_trainlocation, null);
					else
						view = (View) inflater.inflate(
								R.layout.map_icon_buslocation, null);

					TextView tvPlateNum = (TextView) view
							.findViewById(R.id.tvBusLocationPlatenum);
					tvPlateNum.setText(location.plateNum);

					ImageView ivBusLocationIcon = (ImageView) view
							.findViewById(R.id.ivBusLocationIcon);

					// The azimuth text is parsed to whole degrees and used as the marker rotation.
					// Text that is empty or not a number leaves the rotation at 0.
					int direction = 0;
					try {
						if (!location.azimuth.isEmpty())
							direction = (int) Double
									.parseDouble(location.azimuth);
					} catch (Exception e) {

					}
					

					if (TrainActivity.getTrainType(mRouteId) >= 0){
						ivBusLocationIcon
								.setImageDrawable(getResources()
										.getDrawable(R.drawable.train64));
						tvPlateNum.setTextColor(Color.parseColor("#0000ff"));
					}
					else
						ivBusLocationIcon
								.setImageDrawable(getResources()
										.getDrawable(
												NearbyAPI.getDrawable(
													location.azimuth,
													new int[]{
														R.drawable.car4218090,
												 		R.drawable.car4290
													}) ));
					// Bus icons are picked by NearbyAPI.getDrawable from the azimuth and the two
					// car images given. Train icons always use train64 with blue plate text.
					markerOption
						.icon(BitmapDescriptorFactory
								.fromBitmap(createDrawableFromView(
										this, view))).rotation(direction);

					Marker marker = map.addMarker(markerOption);
					
					// Each vehicle opens its info window unless a stop was selected. The map keeps
					// one info window open at a time, so the last vehicle's stays.
					if (mSelectedStopInfo == null)
						marker.showInfoWindow();
					// The maximum z-index keeps vehicles drawn above overlapping stop markers.
					marker.setZIndex(Float.MAX_VALUE);
				
					mListMarkers.add(marker);
				}

			// Pairs (2i, 2i+1) of polyLine become one point each. An odd trailing value is ignored
			// by the integer division.
			if (bShowLine) {
				List<LatLng> lineList = new ArrayList<LatLng>();
				for (int i = 0; i < polyLine.length / 2; i++) {
					lineList.add(new LatLng(polyLine[i * 2], polyLine[i * 2 + 1]));
				}

				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.addAll(lineList);
				polylineOptions.width(5);
				polylineOptions.color(Color.BLUE);

				map.addPolyline(polylineOptions);

			}

			// Returning true from the listener consumes the tap, so the map does not apply its
			// default camera move or info window.
			if (this.bKeepSnippet) {
		        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {

						if (marker != null) {
							String snippet = marker.getSnippet();
							// Outside tracking and arrival modes the snippet is "name@lat@lon",
							// and the tap opens ShowOneStopActivity from the current first stop to
							// that point.
							if (busTracking == null && mArrivalTimeStopInfo == null){
								String[] line = snippet.split("@");
								showOneStopActivity(mActivity, line[0],Double.parseDouble(line[1]), Double.parseDouble(line[2]));
							}
							else {
								marker.showInfoWindow();						

								// Routes for which AdaptorBusStop asks for a fresh estimate first
								// fetch it in DownloadHKRealtimeTask, which then calls clickStop.
								// Others open the panel at once with no arrival button.
								if (AdaptorBusStop.showEstimateTimeOnClickStop(mRouteId))
									new DownloadHKRealtimeTask(snippet).execute();
								else
									clickStop(snippet, null);
							}
						}
				        return true;
					}
				});
			}
			
			// The map holds only one marker listener, so when this flag is set it replaces the
			// snippet listener above. A tap then returns the marker title as StopName and closes
			// the screen.
			if (bRequestSelectedMarker)
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						if (marker != null) {
							try{
								String stopName = marker.getTitle();
								Intent returnLoc = new Intent();
								returnLoc.putExtra("StopName", stopName);
								setResult(RESULT_OK, returnLoc);
								finish();
							}
							catch(Exception e){
								
							}
						}
						return true;
					}
				});
		} catch (Exception e) {

		}
	}

	/**
	 * Zooms out one level at a time around loc until enough markers are on screen. range is in
	 * kilometres from loc to the screen's north-east corner, and target is the marker count that
	 * must be exceeded while that corner lies within range.
	 */
	void setProperZoomLevel(LatLng loc, int range, int target){
		
		float zoomLevel = MAP_ZOOM_MAX;
		boolean continueLoop = true;
		
		List<Marker> lstMarkInView = new ArrayList<Marker>();
		int count = 0;
		Location home = latlngToLocation(loc);
		
        while (continueLoop){
        	// Post-decrement: the camera moves to the current level, and every later check sees
        	// the level one lower.
        	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel--));
    		LatLngBounds curScreen = mMap.getProjection().getVisibleRegion().latLngBounds;
    		// Location.distanceTo gives metres, so the value is rounded to whole kilometres. A
    		// corner 49.6 km away rounds to 50 and still counts as in range 50.
    		boolean bInRange = Math.round(home.distanceTo(latlngToLocation(curScreen.northeast)) / 1000) <= range;
			for (Marker mark : mListMarkers){
				if (curScreen.contains(mark.getPosition())){
					// Each marker is counted once, the first zoom level at which it enters the
					// visible bounds.
					if (lstMarkInView.contains(mark))
						;
					else{
						count++;
						lstMarkInView.add(mark);
					}
				}
				// Within range wait for enough markers, otherwise stop at the first marker or the minimum zoom
				if (bInRange ? count > target : (count > 0 || zoomLevel < MAP_ZOOM_MIN)){
					continueLoop = false;
					break;
				}
			}
        	// Stops at or below zoom 0 even if no condition was met, for example when mListMarkers
        	// is empty and the inner check never runs.
        	continueLoop = zoomLevel > 0 && continueLoop; 
        }
	}
	
	 private Location latlngToLocation (LatLng latLng) {
		  // Only latitude and longitude are set, since the object is used just for distanceTo.
		  Location location = new Location("");
		  location.setLatitude(latLng.latitude);
		  location.setLongitude(latLng.longitude);
		  return location;
	  }
	
	/**
	 * Frames every marker with 30 px padding. With no markers LatLngBounds.Builder.build throws,
	 * and the camera stays where it was.
	 */
	private void zoomToAllMarkers(){
		try{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker marker : mListMarkers) {
			    builder.include(marker.getPosition());
			}
			LatLngBounds bounds = builder.build();
			int padding = 30; // offset from edges of the map in pixels
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			mMap.moveCamera(cu);
		}
		catch(Exception e){
			
		}
	}

	/**
	 * Renders an off-screen view into a bitmap of its measured size. context must be an Activity,
	 * because it is cast to get the display size.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Raw pixel counts carry no MeasureSpec mode bits, so they act as UNSPECIFIED specs and
		// the view measures to its wrap-content size.
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels,
				displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}


	/**
	 * Builds the extras for a direction-plan map and opens a new instance of this activity. steps
	 * is read in pairs: element 2k gives the start of leg k, and the last odd element gives the
	 * destination. LatLon becomes the blue polyline.
	 */
	public static void showDirectionMap(Context context, ArrayList<LatLng> steps,
			double[] LatLon, ArrayList<String> modes, ArrayList<String> g_result_agency_name, String mLanguage) {

		// One marker per leg plus one for the destination. Example: 6 points (3 legs) gives 4
		// coordinates, and fewer than 2 points give 1, which returns without opening anything.
		int numOfCoord = steps.size() / 2 + 1;

		if (numOfCoord <= 1)
			return;

		int[] iIcon = new int[numOfCoord];

		int k = 0;
		// Maps each leg's travel mode to an icon layout. Unknown modes get the final-marker
		// layout.
		while (k < modes.size() && k < numOfCoord - 1) 
		{
			if (modes.get(k).equals("WALK"))
				iIcon[k] = R.layout.map_icon_walk;
			else if (modes.get(k).equals("DRIVING"))
				iIcon[k] = R.layout.map_icon_driving;
			else if (modes.get(k).equals("SUBWAY"))
				iIcon[k] = R.layout.map_icon_metro;
			else if (modes.get(k).equals("TRAIN"))
				iIcon[k] = R.layout.map_icon_train;
			else if (modes.get(k).equals("FERRY"))
				iIcon[k] = R.layout.map_icon_ferry;
			else if (modes.get(k).equals("BUS"))
				iIcon[k] = R.layout.map_icon_bus;
			else
				iIcon[k] = R.layout.map_icon_final;
			
			k++;
		}

		// The slot after the last filled mode is marked as the destination icon.
		iIcon[k] = R.layout.map_icon_final;

		
		String[] StopName = new String[numOfCoord];
		double[] StopLag = new double[numOfCoord];
		double[] StopLog = new double[numOfCoord];

		k = 0;
		// Walking legs are labelled with the text in g_result_agency_name. Driving legs get only
		// their number, and other modes get "Take" (or its Chinese form) before that text.
		while (k < steps.size() / 2) {
			if (modes.get(k).equals("DRIVING"))
				StopName[k] = "[" + (k + 1) + "]";
			else if (!modes.get(k).equals("WALK")){
				if (mLanguage.equals("En"))
					StopName[k] = "[" + (k + 1) + "] " + "Take " + g_result_agency_name.get(k);
				else
					StopName[k] = "[" + (k + 1) + "] " + "搭" + g_result_agency_name.get(k);
			}
			else{
				StopName[k] = "[" + (k + 1) + "] " + g_result_agency_name.get(k);
			}
			StopLag[k] = steps.get(2 * k).latitude;
			StopLog[k] = steps.get(2 * k).longitude;
			k++;
		}
		
		if (mLanguage.equals("En"))
			StopName[k] = "[" + (k + 1) + "] " + "Destination";
		else
			StopName[k] = "[" + (k + 1) + "] " + "終點";
		// After the loop k equals steps.size()/2. For 6 points k is 3, so the destination reads
		// steps.get(5), the end of the last leg.
		StopLag[k] = steps.get(2 * k - 1).latitude;
		StopLog[k] = steps.get(2 * k - 1).longitude;
		

		Intent intent = new Intent(context, BasicMapDemoActivity.class);
		
		if (mLanguage.equals("En"))
			intent.putExtra("Title", "Direction Plan Route");
		else
			intent.putExtra("Title", "路線規劃地圖");
		intent.putExtra("StopName", StopName);
		intent.putExtra("Lagitude", StopLag);
		intent.putExtra("Logitude", StopLog);
		// Focusing on the first leg's start makes onMapReady centre there, because ShowLine also
		// enables the auto-fit zoom.
		intent.putExtra("FocusLagitude", StopLag[0]);
		intent.putExtra("FocusLogitude", StopLog[0]);
		intent.putExtra("PolyLine", LatLon);
		intent.putExtra("PolyLineTypes", iIcon);
		intent.putExtra("DetailMarker", true);
		intent.putExtra("ShowLine", true);

		context.startActivity(intent);
	}


	/**
	 * Opens ShowOneStopActivity with two points: the first stop of this map, labelled as the
	 * current position, and the tapped stop, with its "[n]" tag removed.
	 */
	public void showOneStopActivity(Context context, String stopName,
			double lag, double log) {
		Intent intent = new Intent(context, ShowOneStopActivity.class);
		
		String[] StopName = new String[] { Translation.translation("目前位置"),stopName.replaceAll("\\[.*?\\]", "").trim() };
		double[] lagArr = new double[2];
		double[] logArr = new double[2];
		lagArr[0] = this.lag[0];
		logArr[0] = this.log[0];
		lagArr[1] = lag;
		logArr[1] = log;
		

		intent.putExtra("StopName", StopName);
		intent.putExtra("Lagitude", lagArr);
		intent.putExtra("Logitude", logArr);
		intent.putExtra("Language", mLanguage);

		context.startActivity(intent);
	}

	
	/**
	 * Looks up stops near the tapped point with Util.getNearestStop and opens NearStopActivity. A
	 * null result becomes an empty map, so the screen still opens.
	 */
	public void showNearbyStopOnMap(LatLng location){
		try{
			double lag = location.latitude;
			double log = location.longitude;
	
			HashMap<String, String> stopMap = Util.getNearestStop(
					lag, log);
			if (stopMap == null)
				stopMap = new HashMap<String, String>();
	
			Intent intent = new Intent(mContext, NearStopActivity.class);
			intent.putExtra("Lagitude", lag);
			intent.putExtra("Logitude", log);
			intent.putExtra("StopInfoList", stopMap);
			intent.putExtra("Query", Translation.translation(mLanguage, "目的地點附近的站牌", "Route Stops at the Location"));
			intent.putExtra("Language", mLanguage);
			intent.putExtra("ShowTransferRoute", "1");
			mContext.startActivity(intent);
		}
		catch (Exception e){
			
		}
	}

	public void showDirectionOnMap(LatLng location) {
		// Plans a route from the focus point to the tapped point by coordinates, using the
		// "USELATLOG" mode string.
		ShowDetailInfo.showLocationRoute(mContext, mLanguage, "USELATLOG", focusLag, focusLog, location.latitude, location.longitude);
	}


	/**
	 * Keeps the colon-separated stop info for the distance handlers, then offers ten preset
	 * distances plus a custom field. Field 2 of the stop info is used as the dialog title.
	 */
	public void getOffBusNotification(String stopInfo){
		try{
			mClickedStopInfo = stopInfo;
			String[] stopInfoData = stopInfo.split(":");
			
			try{
				// Below API level 26, when ShowDetailInfo.isMiUi() holds, no language is stored in
				// RecentXiaoMiServiceAlert, and the floating-window option is off, it shows a
				// setup hint and stops without offering distances.
				if (Build.VERSION.SDK_INT < 26 && RecentXiaoMiServiceAlert.readRecentLanguage() == null && ShowDetailInfo.isMiUi() && !MIUIUtils.isFloatWindowOptionAllowed(mContext)){
					ServiceAlertDialog.showArrivalServiceAlertXiaoMiHint(mActivity, mContext, mLanguage, 
							"小米手機必須設定允許顯示浮動資訊框,設定完成後 請再重設到站提醒",
							"XiaoMi mobile phone must enable display pop-up window. Once enabled, please setup arrival notification again!");
					return;
				}
			}
			catch (Exception e){
				
			}

			ArrayList<String> distanceList = new ArrayList<String>();
			
			for (int i=0;i<arrivalNotificationDistance.length;i++){
				// Any language code containing "en" gets the English labels; all others get the
				// Chinese ones.
				if (mLanguage.toLowerCase().contains("en"))
					distanceList.add("Distance < " + arrivalNotificationDistanceEn[i]);
				else
					distanceList.add("距離小於 " + arrivalNotificationDistance[i] + " 時提醒");
			}
				
			showListView(stopInfoData[2], distanceList, 
					clickSetArrivalTimeNotification, "自訂距離(公尺)","Distance(Meter)", clickCustomDistance);
		}
		catch (Exception e){
			
		}
	}

	/**
	 * Flips between numbered markers and named markers, updates the button label, and redraws. It
	 * does nothing before the map is ready.
	 */
	View.OnClickListener clickShowInfo = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			if (mMap == null)
				return;
			
			bShowDetailMarkerInfo = !bShowDetailMarkerInfo;
			Button imgShowInfo = (Button) view;
			if (bShowDetailMarkerInfo){
				imgShowInfo.setText(Translation.translation(mLanguage, "不顯示站牌名稱", "No ShowName"));
				
			}
			else
				imgShowInfo.setText(Translation.translation(mLanguage, "顯示站牌名稱", "ShowName"));

			showMarkerInfo(mMap);
		}

	};


	/**
	 * The dialog last opened by showListView. The item and custom-distance handlers dismiss it, so
	 * they must only run while it exists.
	 */
	AlertDialog dialogArrivalTimeList;
	/**
	 * Shows contentList in a dialog with a coloured custom title. Tapping the title dismisses it.
	 * A non-null btLabel adds a button and an edit field, whose reference is kept in
	 * edCustomDistance for clickCustomDistance.
	 */
	public void showListView(String title, ArrayList<String> contentList,
			AdapterView.OnItemClickListener clickFunction, String btLabel, String btLabelEn, View.OnClickListener clickFunctionButtonDef) {

		try{
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			final AdaptorStopScheduleChoiceOne adaptor = new AdaptorStopScheduleChoiceOne(
					this, mContext, contentList, mLanguage);
		
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			alert.setView(dialogView);
			
			if (btLabel != null){
				LinearLayout llStopScheduleArrivalTimeListExtra = (LinearLayout)dialogView.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
				llStopScheduleArrivalTimeListExtra.setVisibility(View.VISIBLE);
				Button btnStopScheduleArrivalTimeListExtra = (Button)dialogView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
				btnStopScheduleArrivalTimeListExtra.setText(Translation.translation(this.mLanguage, btLabel, btLabelEn));
				btnStopScheduleArrivalTimeListExtra.setOnClickListener(clickFunctionButtonDef);
				edCustomDistance = (EditText)dialogView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
			}
			
			ListView lv = (ListView) dialogView
					.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lv.setAdapter(adaptor);
			lv.setOnItemClickListener(clickFunction);
	
			LayoutInflater inflate = getLayoutInflater();
			View view = inflate.inflate(R.layout.custom_title_busschedule,
					null);
	
			((LinearLayout) view.findViewById(R.id.layoutCustomDialogTitle))
					.setBackgroundColor(Config.getTitleColor(mContext));
	
			TextView txt = (TextView) view.findViewById(R.id.tvCustomTitle);
			txt.setText(title);
	
			alert.setCustomTitle(view);
	
			dialogArrivalTimeList = alert.show();
			txt.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					dialogArrivalTimeList.dismiss();
				}
			});
		}
		catch(Exception e){
			
		}
	}
	
	View.OnClickListener clickCustomDistance = new View.OnClickListener() {
		public void onClick(View view) {
			try{
				String stopDistance = edCustomDistance.getText().toString();
				// Input that is empty or not an integer keeps -1 and is rejected with a toast.
				// Zero and positive values pass.
				int distance = -1;
				
				try{
					distance = Integer.parseInt(stopDistance);
				}
				catch(Exception e){
					
				}
				
				if (distance < 0){
					ToastCompat.makeText(mContext, Translation.translation(mLanguage,  "請設定適當的距離,以公尺為單位", "Setup a valid distance value(meters)"), Toast.LENGTH_SHORT).show();
					return;
				}
				dialogArrivalTimeList.dismiss();
				
				// The stop info gets a distance label suffix, for example ":800meter" in English
				// or ":800公尺" otherwise, before being handed to setupDistance.
				String stopInfo = mClickedStopInfo;
				if (mLanguage.toLowerCase().contains("en"))
					stopInfo += ":" + distance + "meter";
				else
					stopInfo += ":" + distance + "公尺";
				
				setupDistance(stopInfo, distance);
			}
			catch(Exception e){
				
			}
		}
	};


	AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View element,
				int position, long id) {
			dialogArrivalTimeList.dismiss();
			
			String stopInfo = mClickedStopInfo;
			// List position p maps to (p + 1) * 500 metres. Position 0 is 500 and position 9 is
			// 5000, matching the tenth label.
			int distance = (position + 1) * 500;
			
			if (mLanguage.toLowerCase().contains("en"))
				stopInfo += ":" + arrivalNotificationDistanceEn[position];
			else
				stopInfo += ":" + arrivalNotificationDistance[position];
			setupDistance(stopInfo, distance);
		}
	};
	
	
	/**
	 * Switches the map to a route the same vehicle has driven. It starts with direction 0, shows
	 * the go/back buttons, rebuilds the stops and redraws.
	 */
	AdapterView.OnItemClickListener clickDrivedRouteId = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View element,
				int position, long id) {
			mRouteId = (String)adaptor.getItem(position);
			
			mGoBack = 0;
			setupBusStopDirection();

			setupNewRouteStop(mRouteId, mGoBack);
			showMarkerInfo(mMap);	
		}
	};
	
	public void setupDistance(String stopInfo, int distanceMeter){
		try{
				// Stores the tracked stop and distance, then starts CarTrackingNotification and
				// explains the status-bar notification. Any failure is ignored silently.
				CarTracking.add(stopInfo, "" + distanceMeter);
				
				CarTrackingNotification.startService(mContext);
				
				ServiceAlertDialog.showArrivalServiceAlertMessage(mActivity,mContext, mLanguage,
					"公車上下車站資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定是否<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>。\n注意:不需此功能時,點選全部取消來關閉本項背景服務",
					"Bus arrival information are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Please turn off this function when you don't need this background service.");
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * Go and back buttons reload the stops of mRouteId for direction 0 or 1 and redraw the
	 * markers.
	 */
	View.OnClickListener clickShowStopGo = new View.OnClickListener() {
		public void onClick(View view) {
			mGoBack = 0;

			setupNewRouteStop(mRouteId, mGoBack);
			
			showMarkerInfo(mMap);
		}
	};
	
	View.OnClickListener clickShowStopBack = new View.OnClickListener() {
		public void onClick(View view) {
			mGoBack = 1;
			setupNewRouteStop(mRouteId, mGoBack);
			
			showMarkerInfo(mMap);
		}
	};
	
	/**
	 * Runs once on a Timer thread and posts showADS to the UI thread, because views may only be
	 * touched there.
	 */
	public class timerAds extends TimerTask {
	    public void run() {
	    	runOnUiThread (new Runnable(){
				public void run(){
					showADS();
				}
			});
	    }
	}
	
	public void setupTimerShowADS(){
		Timer timerADS = new Timer(); 
		timerADS.schedule(new timerAds(),50); 
	}
	
	public void showADS(){
		// Ads load only when the showads string resource is "1", Config.SHOWADS is on and
		// Config.limittedAds is off. Otherwise the ad view is hidden.
		if (getResources().getString(R.string.showads).equals("1")&& Config.SHOWADS && Config.limittedAds != true){
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.loadAd(Config.getAdquest());
		} else {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}

	
	
	public void clearPolyLines(){
		try{
			// Removes each tracked polyline from the map and drops it from the front of the list
			// until the list is empty.
			while (routeShapes.size() > 0){
				routeShapes.get(0).remove();
				routeShapes.remove(0);
			}
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * Tints the endcap image by multiplying its pixels with circleColor and returns it as a
	 * bitmap, for use as a custom line cap.
	 */
	public BitmapDescriptor getEndCapIcon(Context context, int circleColor) {
		  Drawable d = ContextCompat.getDrawable(context, R.mipmap.endcap);
		  d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

		  d.setColorFilter(circleColor, PorterDuff.Mode.MULTIPLY);

		  Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		  d.draw(new Canvas(bitmap));

		  return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	public void setupNewRouteStop(String routeId, int goBack){
		try{
		
			// Keeps stops whose goBack parses to the requested direction, numbers them "[1]",
			// "[2]" and so on, and focuses on the first one.
			ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
			ArrayList<StopInfo> stopListNew = new ArrayList<StopInfo>();
			int counter = 0;
			
			for (StopInfo stopInfo: stopList){
				// goBack is stored as text, so a value that is not an integer throws and the whole
				// rebuild is skipped.
				if (Integer.parseInt(stopInfo.goBack) == goBack){
					stopListNew.add(stopInfo);
				}
			}
			
			String[] arrStopName = new String[stopListNew.size()];
			double[] arrStopLag = new double[stopListNew.size()];
			double[] arrStopLog = new double[stopListNew.size()];
			counter = 0;
			for (StopInfo stopInfo: stopListNew){
				arrStopName[counter] = "[" + (counter + 1) + "] " + stopInfo.name();
				arrStopLag[counter] = stopInfo.lat();
				arrStopLog[counter] = stopInfo.log();
				if (counter == 0){
					focusLag = arrStopLag[counter];
					focusLog = arrStopLog[counter];
				}
				counter++;
			}
			
			mStopName = arrStopName;
			lag = arrStopLag;
			log = arrStopLog;
		}
		catch (Exception e){
			
		}
	}

	public void setupBusStopDirection(){
		// Shows the go/back stop buttons and hides the name toggle while a driven route is
		// displayed.
		LinearLayout llMapGroupBusPostionShowStop = (LinearLayout)this.findViewById(R.id.llMapGroupBusPostionShowStop);
		llMapGroupBusPostionShowStop.setVisibility(View.VISIBLE);

		Button btnMapGroupBusPositionShowStopGo = (Button)this.findViewById(R.id.btnMapGroupBusPositionShowStopGo);
		btnMapGroupBusPositionShowStopGo.setText(Translation.translation(mLanguage,"去程站牌","Go-Stops"));
		btnMapGroupBusPositionShowStopGo.setOnClickListener(clickShowStopGo);
		
		Button btnMapGroupBusPositionShowStopBack = (Button)this.findViewById(R.id.btnMapGroupBusPositionShowStopBack);
		btnMapGroupBusPositionShowStopBack.setText(Translation.translation(mLanguage,"回程站牌","Back-stops"));
		btnMapGroupBusPositionShowStopBack.setOnClickListener(clickShowStopBack);
		
		Button imgShowInfo = (Button) this.findViewById(R.id.imgShowInfo);
		imgShowInfo.setVisibility(View.GONE);
	}
	
	
	/**
	 * Runs on the Timer thread every refresh period. It fetches fresh train, arrival or vehicle
	 * data, then asks refreshHandler to redraw on the main thread. Passing true makes
	 * updateBusLocation refetch every vehicle, not only "REALTIME" ones.
	 */
	public class timerRefresh extends TimerTask {
	    public void run() {
	    	if (TrainActivity.getTrainType(mRouteId) >= 0)
	    		composeTrainMarkerStopName();
	    	else if (mArrivalTimeStopInfo != null)
	    		updateBusLocationAndArrivalTime();
	    	else
	    		mBusLocationInfoList = updateBusLocation(mBusLocationInfoList, true);
	    	
	        refreshHandler.obtainMessage(1).sendToTarget();
	    }
	}
	
	/**
	 * Posts a tick each second so the handler can update the seconds-since-refresh label on the
	 * main thread.
	 */
	public class timerCounter extends TimerTask {
	    public void run() {
	        refreshCounterHandler.obtainMessage(1).sendToTarget();
	    }
	}	
	
	
	/**
	 * Created as an activity field on the main thread, so its messages run there and may touch
	 * views.
	 */
	public Handler refreshCounterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized(objTimer){
            	refreshCount ++;
            }
            tvInstructionRight.setVisibility(View.VISIBLE);
            tvInstructionRight.setText(Translation.translation(mLanguage,"距上次更新:","Renew:") + refreshCount + Translation.translation(mLanguage,"秒","s"));
        }
	};
    
	/**
	 * Redraws with the data the timer just fetched and restarts the seconds counter. The train
	 * refresh period is 30 s and other modes use Config.RefreshTime.
	 */
	public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	showMarkerInfo(mMap);
        	refreshTimer = Config.RefreshTime;
        	if (TrainActivity.getTrainType(mRouteId) >= 0)
        		refreshTimer = 30;
        	
            synchronized(objTimer){
            	refreshCount = 0;
            }
        }
	};
	
	
	/**
	 * In search mode, changing between route and direction planning just repeats the tap hint.
	 */
	RadioGroup.OnCheckedChangeListener clickRgGroup = new RadioGroup.OnCheckedChangeListener() {
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	showHint();
	    }
	};
	
	/**
	 * In arrival-time mode, switches to the chosen direction: it loads that direction's stops,
	 * focuses on the first, clears the map and cached shape, and refetches before onMapReady
	 * redraws.
	 */
	RadioGroup.OnCheckedChangeListener clickChangeDirection = new RadioGroup.OnCheckedChangeListener() {
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	
	    	try{
	    		if (mArrivalTimeStopInfo == null)
	    			return;

	    		hideClickStopPanel();
	    		
	    		if (checkedId == R.id.radioMapDirection)
	    			mDirection = 1;
	    		else
	    			mDirection = 0;
	    			
	    		setupTitle();
	    		ArrayList<StopInfo> arrivalStopList = new ArrayList<StopInfo> ();
		        ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
		        for (StopInfo stopInfo : stopInfoList){
		        	// goBack is compared as text, so only stops whose value is exactly "0" or "1"
		        	// are kept.
		        	if (stopInfo.goBack.equals("" + mDirection))
		        		arrivalStopList.add(stopInfo);
		        }
		        
		        mArrivalTimeStopInfo = arrivalStopList;
		        
		        if (arrivalStopList.size() > 0){
		        	focusLag = arrivalStopList.get(0).lat();
		        	focusLog = arrivalStopList.get(0).log();
		        }	
		        
		        cachedPath = null;
	    		mMap.clear();
		        new updateBusLocationThread().execute();
	    	}
	    	catch(Exception e){
	    		
	    	}
	    }
	};

	/**
	 * Titles the action bar with the route name and the terminal the chosen direction heads to. If
	 * the route is not found, the title is left unchanged.
	 */
	public void setupTitle(){
		try{
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
			String direction = "";
			if (mDirection == 0)
				direction =  Translation.translation(mLanguage,"往","To ") + routeInfo.destination;
			else
				direction = Translation.translation(mLanguage,"往","To ") + routeInfo.departure;

			getActionBar().setTitle(routeInfo.name + " " + direction);
		}
		catch(Exception e){
			
		}
	}

	/**
	 * True when any vehicle's azimuth is the "REALTIME" marker. A null list, or a null azimuth
	 * that throws, gives false.
	 */
	public boolean needUpdateBusLocation(ArrayList<BusLocationInfo> lstBusLocation){
		if (lstBusLocation == null)
			return false;
		
		try{
			for (BusLocationInfo info: lstBusLocation){
				if (info.azimuth.equals("REALTIME"))
					return true;
			}
		}
		catch (Exception e){
			
		}
		
		return false;
	}
	
	/**
	 * Refreshes vehicles whose azimuth is "REALTIME", or all of them when bCTA is true, and copies
	 * the rest unchanged. On the first plate match it also rebuilds the stop arrays for that
	 * vehicle's direction and starts the refresh timer. On failure the old list is returned.
	 */
	public ArrayList<BusLocationInfo> updateBusLocation(ArrayList<BusLocationInfo> lstBusLocation, boolean bCTA){
		if (lstBusLocation == null)
			return lstBusLocation;
		
		try{
			ArrayList<BusLocationInfo> lstBusLocationNew = new ArrayList<BusLocationInfo> ();
			
			for (BusLocationInfo info: lstBusLocation){
				boolean bToDownload = false;
				if (info.azimuth.equals("REALTIME") || bCTA)
					bToDownload = true;
				if (!bToDownload){
					lstBusLocationNew.add(info);
					continue;
				}
				HashMap<String, Integer> stopArrivalMap = new HashMap<String, Integer> ();
				ArrayList<BusLocationInfo> busLocationOfRoute = new ArrayList<BusLocationInfo> ();
				// Routes with the "lon" and "cta" prefixes get vehicle positions and stop arrival
				// seconds from one call. Other routes fetch positions only, and leave
				// stopArrivalMap empty unless mergeAccurateStopIdToBusLocation fills it.
				if (mRouteId.startsWith("lon")){
					stopArrivalMap = DataDownloadFacade.downloadLonStopArrivalTime(mRouteId, info.plateNum, busLocationOfRoute);
				}		
				else if (mRouteId.startsWith("cta")){
					stopArrivalMap = DataDownloadFacade.downloadCTAStopArrivalTime(mRouteId, info.plateNum, busLocationOfRoute);
				}
				else
					busLocationOfRoute = BusRouteFacade.getBusLocation(mRouteId);
				
				if (busLocationOfRoute != null)
				for (BusLocationInfo busLocationPoint: busLocationOfRoute){
					if (busLocationPoint.plateNum.equals(info.plateNum)){
						if (mStopName != null && mStopIdList != null){
							if (!mRouteId.startsWith("cta") && !mRouteId.startsWith("lon"))
								BusRouteFacade.mergeAccurateStopIdToBusLocation(mRouteId, info.plateNum, lstBusLocation, stopArrivalMap, true);
							
							// Arrival seconds become whole minutes by integer division, for
							// example 185 gives "3" plus the minute unit. Stops missing from the
							// map get null and so no circle text.
							mStopNameExtraInfo = new String[mStopIdList.length];
							int k=0;
							while (k < mStopIdList.length){
								Integer arrivalTime = stopArrivalMap.get(mStopIdList[k]);
								if (arrivalTime != null){
									mStopNameExtraInfo[k] = arrivalTime / 60 + Translation.translation(mLanguage,"分","min");
								}
								else
									mStopNameExtraInfo[k] = null;
								k++;
							}
						}
					
						// The fresh point replaces the old entry but keeps its stopInfo, and its
						// position and direction become the new focus.
						busLocationPoint.stopInfo = info.stopInfo;
						info = busLocationPoint;
						focusLag = busLocationPoint.lat;
						focusLog = busLocationPoint.log;
						mDirection = busLocationPoint.direction;
						composeNewMarkerStopName(mRouteId, "" + busLocationPoint.direction);
						
						bNeedSetupTimer = true;
						setupRefreshTimer();
						break;
					}
				}
				// A vehicle with no match in the fresh data is kept with its old values.
				lstBusLocationNew.add(info); 
			}
			
			return lstBusLocationNew;			
		}
		catch (Exception e){
			return lstBusLocation;
		}
	}
	
	/**
	 * Arrival-time mode for "cta" routes. One call returns both vehicle positions and stop arrival
	 * seconds. Vehicles are filtered to mDirection, and the stop arrays are rebuilt from
	 * mArrivalTimeStopInfo.
	 */
	public void updateBusLocationAndArrivalTimeCTA(){
		try{
			ArrayList<BusLocationInfo> busLocationOfRoute = new ArrayList<BusLocationInfo> ();
			HashMap<String, Integer> stopArrivalMap = DataDownloadFacade.downloadCTAStopArrivalTime(mRouteId, null, busLocationOfRoute);
			mBusLocationInfoList = new ArrayList<BusLocationInfo>();
			
			for (BusLocationInfo info: busLocationOfRoute){
				if (info.direction == mDirection)
					mBusLocationInfoList.add(info);
			}
			
			bStopNameContainMyLocation = false;
			mStopName = new String[mArrivalTimeStopInfo.size()];
			lag = new double[mArrivalTimeStopInfo.size()];
			log = new double[mArrivalTimeStopInfo.size()];
			mStopIdList = new String[mArrivalTimeStopInfo.size()];
			mStopLocationIdList = new String[mArrivalTimeStopInfo.size()];
			mStopNameExtraInfo = new String[mArrivalTimeStopInfo.size()];
			int k = 0;
			
			for (StopInfo stopInfo : mArrivalTimeStopInfo){
				mStopName[k] = "[" + (k + 1) + "] " + stopInfo.name();
                
                mStopIdList[k] = stopInfo.stopId;
				mStopLocationIdList[k] = stopInfo.stopLocationId;
		        lag[k] = stopInfo.lat();
		        log[k] = stopInfo.log();
		        
				String estimateTimeString = "";
				Integer estimateTime = stopArrivalMap.get(stopInfo.stopId);
				if (estimateTime != null)
					estimateTimeString = ShowDetailInfo.convertEstimateTime(estimateTime, mRouteId);
				
		        // An empty or null estimate gives no circle text.
		        if (estimateTimeString == null || estimateTimeString.isEmpty())
			        mStopNameExtraInfo[k] = null;
		        else
			        mStopNameExtraInfo[k] = estimateTimeString;
		        
				k++;

			}
			bNeedSetupTimer = true;
			setupRefreshTimer();
		}
		catch (Exception e){
			
		}
	}
	
	/**
	 * Arrival-time mode for all other routes. It fills the stop estimates, loads vehicles for
	 * mDirection, rebuilds the parallel stop arrays with an estimate text per stop, and starts the
	 * refresh timer.
	 */
	public void updateBusLocationAndArrivalTime(){
		try{
			if (mRouteId.startsWith("cta")){
				updateBusLocationAndArrivalTimeCTA();
				return;
			}
			
			DownloadEstimateTime downloadEstimate = new DownloadEstimateTime();
			
			// With Config.bAllowSGShowAllRouteStops on, the "sin" route stops are queued on the
			// downloader before the estimate download.
			if (Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin"))
				downloadEstimate.addRouteIdToQueue(mArrivalTimeStopInfo);

			// HK realtime routes flagged as whole-route are requested with the "&ALL&ALL" suffix
			// on the route id.
			if (BusRouteFacade.isHKRealtimeRoute(mRouteId) && BusRouteFacade.isHKRealtimeWholeRoute(mRouteId))
				downloadEstimate.downloadArrivalTimeKernel(mRouteId + "&ALL&ALL", "", false);
			else
				downloadEstimate.downloadArrivalTimeKernel(mRouteId, "", false);

			Util.refreshArrivalTime(mArrivalTimeStopInfo);

			ArrayList<BusLocationInfo> busLocationOfRoute = new ArrayList<BusLocationInfo> ();
			
			
			// "lon" routes get vehicle positions from the stops that carry a plate number, using
			// the stop's coordinates and direction.
			if (mRouteId.startsWith("lon")){
				try{
					for (StopInfo stopInfo : mArrivalTimeStopInfo){
						if (stopInfo.plateNum != null && !stopInfo.plateNum.isEmpty())
							busLocationOfRoute.add(new BusLocationInfo(stopInfo.plateNum, stopInfo.lat(), stopInfo.log(), Integer.parseInt(stopInfo.goBack), "", ""));
					}
				}
				catch(Exception e){
					
				}
			}				
			else
				busLocationOfRoute = BusRouteFacade.getBusLocation(mRouteId);
		
			
			mBusLocationInfoList = new ArrayList<BusLocationInfo>();
			
			for (BusLocationInfo info: busLocationOfRoute){
				if (info.direction == mDirection)
					mBusLocationInfoList.add(info);
			}
			
			
			bStopNameContainMyLocation = false;
			mStopName = new String[mArrivalTimeStopInfo.size()];
			lag = new double[mArrivalTimeStopInfo.size()];
			log = new double[mArrivalTimeStopInfo.size()];
			mStopIdList = new String[mArrivalTimeStopInfo.size()];
			mStopLocationIdList = new String[mArrivalTimeStopInfo.size()];
			mStopNameExtraInfo = new String[mArrivalTimeStopInfo.size()];
			int k = 0;
			
			for (StopInfo stopInfo : mArrivalTimeStopInfo){
				mStopName[k] = "[" + (k + 1) + "] " + stopInfo.name();
                
                mStopIdList[k] = stopInfo.stopId;
				mStopLocationIdList[k] = stopInfo.stopLocationId;
		        lag[k] = stopInfo.lat();
		        log[k] = stopInfo.log();
		        
	
		        String estimateTimeString = "";
		        
		        // Estimate text is left out (null) for routes AdaptorBusStop marks as hidden, for
		        // "sin" routes when showing all stops is off, and for "hk" routes that are not
		        // whole-route.
		        if (AdaptorBusStop.hideEmbeddedArrivalTimeInMarkerRoute(mRouteId) 
		        		||(Config.bAllowSGShowAllRouteStops == false && mRouteId.startsWith("sin"))
		        		|| (mRouteId.startsWith("hk") && !BusRouteFacade.isHKRealtimeWholeRoute(mRouteId))){
		        	estimateTimeString = null;
		        }
		        else{
		        	
		        	// An estimate of -98 with a platform value shows the platform text. For "lon"
		        	// routes a negative estimate shows an empty string.
		        	if (stopInfo.estimateTime == -98 && stopInfo.platform != null && !stopInfo.platform.isEmpty()){
			        	estimateTimeString = stopInfo.platform;				
		        	}
		        	else{
			        	if (mRouteId.startsWith("lon")){
				        	if (stopInfo.estimateTime >= 0)
					        	estimateTimeString = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, mRouteId);
			        		else
					        	estimateTimeString = "";
			        	}
			        	else        	
				        		estimateTimeString = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, mRouteId);
		        		}
		        }
		        
		        if (estimateTimeString == null)
			        mStopNameExtraInfo[k] = null;
		        else
			        mStopNameExtraInfo[k] = estimateTimeString;
		        
				k++;
			}
			bNeedSetupTimer = true;
			setupRefreshTimer();
		}
		catch (Exception e){
			
		}
	}
	
	/**
	 * Acts only while bFirstTime is true, so the calls made from every update pass create the
	 * timers once. It cancels any old timers first, then starts the refresh task and the
	 * one-second counter.
	 */
	public void setupRefreshTimer(){
		try{
			if (bFirstTime){
				cancelTimer();
				refreshTimer = Config.RefreshTime;
				if (TrainActivity.getTrainType(mRouteId) >= 0)
					refreshTimer = 30;
				
				timer1 = new Timer();
				// The first refresh waits one full period, for example 30 s for trains, and then
				// repeats every period.
				timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
				bFirstTime = false;
				
				refreshCount = 0;
				
				timer2 = new Timer();
				timer2.schedule(new timerCounter(), 1000, 1000);
			}
		}
		catch(Exception e){
			
		}
    }
	
	/**
	 * Cancels and drops both timers. A later setupRefreshTimer only recreates them once bFirstTime
	 * is true again.
	 */
	public void cancelTimer(){
		try{
			refreshTimer = Config.RefreshTime;
			if (TrainActivity.getTrainType(mRouteId) >= 0)
				refreshTimer = 30;

			if (timer1 != null){
				timer1.cancel();
				timer1 = null;
			}
			
			if (timer2 != null){
				timer2.cancel();
				timer2 = null;
			}
			
		}
		catch(Exception e){
			
		}
	}
	
	
	/**
	 * Moves the focus to the stop nearest the device's location, but only when it is closer than
	 * 300 as measured by GPSDistance.GetDistance. Otherwise the focus stays where it was.
	 */
	public void updateFocusLatLog(){
		try{
			
			GPSTracker gpsTracker = new GPSTracker(mContext, null);
			if (gpsTracker.canGetLocation()) {
				
				double myLag = gpsTracker.getLatitude();
				double myLog = gpsTracker.getLongitude();
				
				double currentDist = 1E20;
				double chooseLag = 0;
				double chooseLog = 0;
				
				for (StopInfo s: mArrivalTimeStopInfo){
					double midLat = s.lat();
					double midLng = s.log();
					double midDistance = GPSDistance.GetDistance(myLag, myLog, midLat, midLng);
					if (midDistance < currentDist) {
						chooseLag = midLat;
						chooseLog = midLng;
						currentDist = midDistance;
					}
				}
				
				if (currentDist < 300){
					focusLag = chooseLag;
					focusLog = chooseLog;
				}
			}
			
			gpsTracker.stopUsingGPS();
		}
		catch (Exception e){
			
		}
		
	}

	
	/**
	 * Shows a bare progress spinner, runs the fetch that matches the mode in the background, then
	 * dismisses the spinner and starts the map.
	 */
	public class updateBusLocationThread extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}


		@Override
		protected ArrayList<BusLocationInfo> doInBackground(Void... voids) {
			
			try{
		    	if (TrainActivity.getTrainType(mRouteId) >= 0)
		    		composeTrainMarkerStopName();
		    	else if (mArrivalTimeStopInfo != null)
		    		updateBusLocationAndArrivalTime();
		    	else
		    		mBusLocationInfoList = updateBusLocation(mBusLocationInfoList, false);
			}
			catch(Exception e){
				
			}
			
			return mBusLocationInfoList;
		}


		@Override
		protected void onPostExecute(ArrayList<BusLocationInfo> result) {
			try{
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}
			catch (Exception e) {

			}
			
			try{
				// Arrival-time mode first focuses on the stop near the user, then startGoogleMap
				// triggers onMapReady to draw.
				if (mArrivalTimeStopInfo != null)
					updateFocusLatLog();
				startGoogleMap();
			}
			catch (Exception e) {

			}

		}
	}

	/**
	 * getMapAsync calls onMapReady on this activity once the fragment's map is available.
	 */
	public void startGoogleMap(){
		SupportMapFragment mapFragment =
			     (SupportMapFragment) getSupportFragmentManager()
			     .findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}
	
	/**
	 * Loads one direction's stops into the parallel arrays. It leaves mStopNameExtraInfo as it is,
	 * so any arrival text already computed for those indexes is kept.
	 */
	public void composeNewMarkerStopName(String routeId, String goBack){
		try{
		
			ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
			ArrayList<StopInfo> stopListNew = new ArrayList<StopInfo>();
			
			for (StopInfo stopInfo: stopList){
				if (stopInfo.goBack.equals(goBack)){
					stopListNew.add(stopInfo);
				}
			}
			
			bStopNameContainMyLocation = false;
			mStopName = new String[stopListNew.size()];
			lag = new double[stopListNew.size()];
			log = new double[stopListNew.size()];
			mStopIdList = new String[stopListNew.size()];
			mStopLocationIdList = new String[stopListNew.size()];
			int k = 0;
			
			for (StopInfo stopInfo : stopListNew){
				mStopName[k] = "[" + (k + 1) + "] " + stopInfo.name();
		        lag[k] = stopInfo.lat();
		        log[k] = stopInfo.log();
		        mStopIdList[k] = stopInfo.stopId;
		        mStopLocationIdList[k] = stopInfo.stopLocationId;
		        k++;
			}
		}
		catch (Exception e){
			
		}
	}
	
	
	/**
	 * Opens ShowOneStopActivity with the transfer stops near the selected stop. It does nothing
	 * when Util.getTransferStopInfo finds none.
	 */
	public void showOneStopActivity(StopInfo stopInfo){
		try{
			String stopName;
			double lag;
			double log;
			double distance = 250;
			
			// Routes with the listed prefixes search within 500. All others search within 250.
			if (stopInfo.routeId.startsWith("tmr") || stopInfo.routeId.startsWith("kmr") || stopInfo.routeId.startsWith("tam")
					|| stopInfo.routeId.startsWith("tcr") || stopInfo.routeId.startsWith("klr"))
				distance = 500;
			
			// Train stops built in clickStop carry the name in goBack and "lat,lon" in
			// stopLocationId.
			if (stopInfo.stopId.equals("TRAIN")) {
				stopName = stopInfo.goBack;
				lag = Double.parseDouble(stopInfo.stopLocationId.split(",")[0]);
				log = Double.parseDouble(stopInfo.stopLocationId.split(",")[1]);
			} else {
				stopName = stopInfo.name();
				lag = stopInfo.lat();
				log = stopInfo.log();
				String stopLocation = stopInfo.stopLocationId;
			}

			ArrayList<HashMap<String, String>> stopInfoList = Util
				.getTransferStopInfo(lag, log, distance);
			
			if (stopInfoList == null || stopInfoList.isEmpty())
				return;
			
			Intent intent = new Intent(mContext, ShowOneStopActivity.class);
			
			String[] StopName = new String[] { Translation.translation("目前位置"),stopName };
			double[] lagArr = new double[2];
			double[] logArr = new double[2];
			// The first point, labelled as the current position, is passed as 0, 0 here.
			lagArr[0] = 0;
			logArr[0] = 0;
			lagArr[1] = lag;
			logArr[1] = log;

			intent.putExtra("StopInfoList", stopInfoList);
			intent.putExtra("ShowTransferRoute", "1");
			intent.putExtra("Radius", distance);
			intent.putExtra("StopName", StopName);
			intent.putExtra("Lagitude", lagArr);
			intent.putExtra("Logitude", logArr);
			intent.putExtra("Language", mLanguage);
	
			mContext.startActivity(intent);
		}
		catch(Exception e){
		
		}
	}


	/**
	 * Returns the first stop on the route whose id matches, or null when none matches or the
	 * lookup fails.
	 */
	public StopInfo findStopInfoByStopId(String routeId, String stopId){
		try{
			ArrayList<StopInfo> stopList = ReadStopInfo
					.getStopInfoByRouteId(routeId);
			for (StopInfo s : stopList) {
				if (s.stopId.equals(stopId)) {
					return s;
					
				}
			}
		}
		catch(Exception e){
			
		}
		
		return null;
	}
	
	/**
	 * Parses a marker snippet, remembers the stop in mSelectedStopInfo and fills the stop panel.
	 * arrivalTime is HTML shown on a button, and null hides that button.
	 */
	public void  clickStop(String snippet, String arrivalTime){
		String routeId;
		String stopName;
		
		boolean bTrain = false;
		
		StopInfo selectedStop;
		try{
			String[] data = snippet.split(":");
			routeId = data[0].replace("~~", ":");
			stopName = data[2];
			
			// Train stops are not in the stop database, so a stop is built from the snippet's name
			// and the "lat,lon" of fields 3 and 4.
			if (TrainActivity.getTrainType(routeId) >= 0){
				selectedStop = new StopInfo(routeId, "TRAIN", data[3] + "," + data[4], data[2], 0 , 0 , "", "");
				bTrain = true;
			}
			else{
				selectedStop = findStopInfoByStopId(routeId, data[5]);
				if (selectedStop ==  null)
					return;
			}
			
			mSelectedStopInfo = selectedStop;
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		try{
			if (!bTrain){
				ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
				// The displayed number is the stop's position within its direction: sequenceNo
				// minus that direction's smallest sequenceNo, plus 1. For example, with direction
				// 0 starting at 11, a stop numbered 13 shows as 3. 10000 is the starting minimum.
				int min1 = 10000, min2 = 10000;
				for(StopInfo s : stopList){
					if (s.goBack.equals("1")){
						if (s.sequenceNo < min1)
							min1 = s.sequenceNo;
					}
					if (s.goBack.equals("0")){
						if (s.sequenceNo < min2)
							min2 = s.sequenceNo;
					}
				}
				
				int sequenceNo = selectedStop.sequenceNo;
				
				if (selectedStop.goBack.equals("1"))
					sequenceNo = sequenceNo - min1 + 1;
				if (selectedStop.goBack.equals("0"))
					sequenceNo = sequenceNo - min2 + 1;
				
				showClickStopPanel("" + sequenceNo, stopName);
			}
			else
				showClickStopPanel("", stopName);

			Button btnAdaptorBusStopRealtimeSchedule = (Button) findViewById(R.id.btnAdaptorStopMapRealtimeSchedule);
			if (arrivalTime == null){
				btnAdaptorBusStopRealtimeSchedule.setVisibility(View.GONE);	
			}
			else{
				FontFace.setFontAller(mLanguage, mContext, btnAdaptorBusStopRealtimeSchedule);
				btnAdaptorBusStopRealtimeSchedule.setVisibility(View.VISIBLE);
				btnAdaptorBusStopRealtimeSchedule.setText(Html.fromHtml(arrivalTime));
			}
			
		}
		catch(Exception e){
			
		}
		
		try{
			Button btnAdaptorStopMapOtherBus = (Button) findViewById(R.id.btnAdaptorStopMapOtherBus);
			btnAdaptorStopMapOtherBus.setText(Translation.translation(
					mLanguage, "站牌附近\n其它公車", "Other\nBuses"));

			// Train routes, unless Config.cityId's first entry is "any" or "twn", swap the
			// other-buses button for a nearby-attractions button.
			if (mRouteId != null && TrainActivity.getTrainType(mRouteId) >= 0 && !Config.cityId.get(0).equals("any") && !Config.cityId.get(0).equals("twn")){
				btnAdaptorStopMapOtherBus.setVisibility(View.GONE);
				Button btnAdaptorStopMapLandMark = (Button) findViewById(R.id.btnAdaptorStopMapLandmark);
				if (btnAdaptorStopMapLandMark != null){
					btnAdaptorStopMapLandMark.setVisibility(View.VISIBLE);
					btnAdaptorStopMapLandMark.setText(Translation.translation(mLanguage,	
							   "附近\n商店資訊","Nearby\nAttractions"));
					btnAdaptorStopMapLandMark.setOnClickListener(clickNearbyAttraction);
				}
			}
			else	
			   btnAdaptorStopMapOtherBus.setOnClickListener(clickNearShop);
			
			try{
				Button btnAdaptorStopMapBikeStation = (Button) findViewById(R.id.btnAdaptorStopMapBike);
				if (btnAdaptorStopMapBikeStation != null){
					btnAdaptorStopMapBikeStation.setOnClickListener(clickStopBike);
					
					// Cities in NearbyActivity.supportedBikeCity get the bike-station button.
					// Elsewhere the bike button is hidden and the attractions button is shown.
					if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0)))
						btnAdaptorStopMapBikeStation.setText(Translation.translation(mLanguage,	
								"附近自行\n車租借站","Nearby\nBike"));
					else{
						btnAdaptorStopMapBikeStation.setVisibility(View.GONE);
						Button btnAdaptorStopMapLandMark = (Button) findViewById(R.id.btnAdaptorStopMapLandmark);
						if (btnAdaptorStopMapLandMark !=null){
							btnAdaptorStopMapLandMark.setVisibility(View.VISIBLE);
							btnAdaptorStopMapLandMark.setText(Translation.translation(mLanguage,
									"附近\n商店資訊","Nearby\nAttractions"));
							btnAdaptorStopMapLandMark.setOnClickListener(clickNearbyAttraction);
						}
					}
				}
			}
			catch (Exception e){
				
			}

			Button btnAdaptorStopMapStreetView = (Button) findViewById(R.id.btnAdaptorStopMapStreetView);
			btnAdaptorStopMapStreetView.setOnClickListener(clickStopStreetView);
			btnAdaptorStopMapStreetView.setText(Translation.translation(mLanguage,
					"附近\n街景",
						"Street\nView"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows the tapped stop's number and name in the panel, with a short zoom animation only when
	 * it was hidden.
	 */
	public void showClickStopPanel(String index, String name){
		try{
			boolean firstShow = false;
			if (llClickStopPanel.getVisibility() != View.VISIBLE)
				firstShow = true;
			
			llClickStopPanel.setVisibility(View.VISIBLE);
			
			int parentWidth = mLayoutMap.getMeasuredWidth();
			int parentHeight = mLayoutMap.getMeasuredHeight();
			
			int width = llClickStopPanel.getLayoutParams().width;
			int height = llClickStopPanel.getLayoutParams().height;
			
			// Only fixed sizes larger than 200 px are adjusted, and are raised to half the map
			// width by 3/7 of its height. For a 1080×1920 map that is 540×822. MATCH_PARENT and
			// WRAP_CONTENT are negative, so they are never changed.
			if (width > 200 && height > 200){
				if (width < parentWidth / 2 && height < parentHeight * 3 / 7){
					llClickStopPanel.getLayoutParams().width = parentWidth / 2;
					llClickStopPanel.getLayoutParams().height = parentHeight * 3 / 7;
				}
			}
	
			if (firstShow){
				Animation animFadeIn = AnimationUtils.loadAnimation(mContext,
						R.anim.zoomoutshort);
				llClickStopPanel.startAnimation(animFadeIn);
			}
	
			tvClickStopNameHead.setText(index);
			tvClickStopName.setText(name);
		}
		catch(Exception e){
			
		}
	}
	
	public void hideClickStopPanel(){
		try{
			if (llClickStopPanel != null)
				llClickStopPanel.setVisibility(View.GONE);
		}
		catch (Exception e){
			
		}
	}
	
	/**
	 * Transfer stops around the selected stop.
	 */
	View.OnClickListener clickNearShop = new View.OnClickListener() {
		public void onClick(View view) {
			showOneStopActivity(mSelectedStopInfo);
		}
	};


	/**
	 * Opens bike-station info around the selected stop, using the name and coordinates that train
	 * stops keep in goBack and stopLocationId.
	 */
	View.OnClickListener clickStopBike = new View.OnClickListener() {
		public void onClick(View view) {
			String stopName;
			double lag;
			double log;
			
			if (mSelectedStopInfo.stopId.equals("TRAIN")) {
				stopName = mSelectedStopInfo.goBack;
				lag = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[0]);
				log = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[1]);
			} else {
				stopName = mSelectedStopInfo.name();
				lag = mSelectedStopInfo.lat();
				log = mSelectedStopInfo.log();				
			}
			
			ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, stopName, lag, log);
		}
	};

	/**
	 * Opens street view at the selected stop.
	 */
	View.OnClickListener clickStopStreetView = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				String stopName;
				double lag;
				double log;
				
				if (mSelectedStopInfo.stopId.equals("TRAIN")) {
					stopName = mSelectedStopInfo.goBack;
					lag = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[0]);
					log = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[1]);
				} else {
					stopName = mSelectedStopInfo.name();
					lag = mSelectedStopInfo.lat();
					log = mSelectedStopInfo.log();				
				}

				Intent intent = new Intent(mContext, NearbyStreetViewActivity.class);
				intent.putExtra("lagitude", lag);
				intent.putExtra("logitude", log);
				intent.putExtra("Title", stopName);
				intent.putExtra("Language", mLanguage);

				mContext.startActivity(intent);

			} catch (Exception e) {

			}
		}
	};
	
	/**
	 * Opens nearby places of the first type in NearbyTypes.AllTypeName around the selected stop.
	 */
	View.OnClickListener clickNearbyAttraction = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				if (mSelectedStopInfo == null)
					return;
				
				String stopName;
				double lag;
				double log;
				
				if (mSelectedStopInfo.stopId.equals("TRAIN")) {
					stopName = mSelectedStopInfo.goBack;
					lag = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[0]);
					log = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[1]);
				} else {
					stopName = mSelectedStopInfo.name();
					lag = mSelectedStopInfo.lat();
					log = mSelectedStopInfo.log();				
				}

				Intent intent = new Intent(mContext, NearbyActivity.class);
				intent.putExtra("lagitude", lag);
				intent.putExtra("logitude", log);
				intent.putExtra("Title", stopName);
				intent.putExtra("Language", mLanguage);
				intent.putExtra("query", NearbyTypes.AllTypeName[0]);
				mContext.startActivity(intent);

			} catch (Exception e) {

			}
		}
	};
	
	/**
	 * Fetches the estimate text for the tapped stop off the UI thread, then opens the stop panel
	 * with it. The snippet's field 5 must hold the stop id.
	 */
	private class DownloadHKRealtimeTask extends
	AsyncTask<Void, Void, String> {

		public DownloadHKRealtimeTask(String snippet) {
			mSnippet = snippet;
		}

		String mSnippet;
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(Void... params) {
			String arrivalTime = ""; 
			try {
				String[] data = mSnippet.split(":");
				String routeId = data[0].replace("~~", ":");
				String stopId = data[5];
				StopInfo selectedStop = findStopInfoByStopId( routeId, stopId);
				if (selectedStop == null)
					return "";
				// An empty string is returned when the stop is unknown or the fetch fails.
				arrivalTime =  AdaptorBusStop.getEstimateTimeString(selectedStop, mLanguage, false);
		
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return arrivalTime;
		}
		
		protected void onPostExecute(String arrivalTime) {
			try {
				if (barProgressDialog != null
						&& barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}
			catch (Exception e) {
			}
			
			try {
				clickStop(mSnippet, arrivalTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Train mode. It fetches the train's current station, shows it as a single vehicle marker with
	 * any delay text, and rebuilds the stop arrays from busTracking's station records. It then
	 * picks a focus and starts the refresh timer.
	 */
	public void composeTrainMarkerStopName(){
		try{
			double defaultLat = 0;
			double defaultLon = 0;
			mBusLocationInfoList = new ArrayList<BusLocationInfo>();
			focusLag = 0;
			focusLog = 0;
			
			String stationName = "";
			String delayTime = "";
			String updateTime = "";

			JSONObject json;
			// The route id carries a three-character prefix before the train id. Only train type 0
			// asks for a live position.
			String trainId = mRouteId.substring(3);
			if (TrainActivity.getTrainType(mRouteId) == 0)
				json = GetTRAInfo.getTrainPosition(trainId);
			else
				json = null;

			// A position with a stale UpdateTime, as judged by ShowDetailInfo.checkUpdateTime, is
			// discarded as if none came back.
			if (json != null && json.length() > 0){
				updateTime = json.getString("UpdateTime");
				if (!ShowDetailInfo.checkUpdateTime(updateTime))
					json = null;
			}
			
			if (json != null && json.length() > 0){
				stationName = json.getJSONObject("StationName").getString("Zh_tw");
				String stationId = json.getString("StationID");
				delayTime = json.get("DelayTime").toString();
				// A delay of "0" or empty shows nothing. Any other value becomes a delay label,
				// e.g. "Delay 5m" in English.
				if (!delayTime.isEmpty() && !delayTime.equals("0"))
					delayTime =  Translation.translation(mLanguage,"誤點",
							"Delay ") + delayTime + Translation.translation(mLanguage,"分","m");
				else
					delayTime = "";
				if (!delayTime.isEmpty()){
					final String instructionText = mInstruction + " " + delayTime;
					// This runs on a background thread, so the instruction text is changed through
					// runOnUiThread.
					runOnUiThread(new Runnable(){
						public void run(){
							((TextView) findViewById(R.id.tvMapInstruction)).setText(instructionText);
						}
					});
				}
				
				if (mLanguage.toLowerCase().contains("en"))
					stationName = json.getJSONObject("StationName").getString("En");
			
				// Station coordinates come from the lowercase three-character prefix and the
				// station id. The train marker is placed there with the delay text as its label.
				JSONObject stationInfo = GetTRAInfo.getTrainStationInfo(mRouteId.toLowerCase().substring(0, 3), stationId);
				if (stationInfo != null){
					try{
						defaultLat = Double.parseDouble(stationInfo.getJSONObject("StationPosition").get("PositionLat").toString());
						defaultLon = Double.parseDouble(stationInfo.getJSONObject("StationPosition").get("PositionLon").toString());
					}
					catch (Exception e){
						
					}
					
					focusLag = defaultLat;
					focusLog = defaultLon;
					
					BusLocationInfo EQTrain = new BusLocationInfo(delayTime, focusLag, focusLog, 0, "", "");
					mBusLocationInfoList.add(EQTrain);
				}
			}
			
			
			// Only the part before "@@@" is used, split into station records at each "@@".
			String[] mapInfo = busTracking.split("@@@")[0].split("@@");
			
			bStopNameContainMyLocation = false;
			mStopName = new String[mapInfo.length];
			lag = new double[mapInfo.length];
			log = new double[mapInfo.length];
			mStopIdList = new String[mapInfo.length];
			mStopLocationIdList = new String[mapInfo.length];
			mStopNameExtraInfo = new String[mapInfo.length];
			int k = 0;
			
			while (k < mapInfo.length){
				String[] stationInfo = mapInfo[k].split("@");
				// Id@Name@ArrivalTime@Lat@Lon
				mStopName[k] = "[" + (k + 1) + "] " + stationInfo[1];
                
                mStopIdList[k] = stationInfo[0];
				mStopLocationIdList[k] = "";
		        lag[k] = Double.parseDouble(stationInfo[3]);
		        log[k] = Double.parseDouble(stationInfo[4]);
		        // Arrival text stores ":" as "#", so "08#15" is shown as "08:15".
		        mStopNameExtraInfo[k] = stationInfo[2].replace("#", ":");
				k++;
			}
			
			try{
				// Without a live train position, the focus goes to the station nearest the user
				// when it is closer than 300, and otherwise to the first station.
				if (focusLag == 0){
					double currentDist = 1E20;
					double chooseLag = -100;
					double chooseLog = -100;
					
					GPSTracker gpsTracker = new GPSTracker(mContext, null);
					if (gpsTracker.canGetLocation()) {
						
						double myLag = gpsTracker.getLatitude();
						double myLog = gpsTracker.getLongitude();
							
						for (k=0;k<mStopName.length;k++){
							double midLat = lag[k];
							double midLng = log[k];
							double midDistance = GPSDistance.GetDistance(myLag, myLog, midLat, midLng);
							if (midDistance < currentDist) {
								chooseLag = midLat;
								chooseLog = midLng;
								currentDist = midDistance;
							}
						}
						
						if (currentDist < 300){
							focusLag = chooseLag;
							focusLog = chooseLog;
						}
					}
					
					gpsTracker.stopUsingGPS();

					if (focusLog == 0){
						focusLag = lag[0];
						focusLog = log[0];
					}
					
					
				}
			}
			catch(Exception e){
				
			}
			
			// Marks that timers are needed and starts them on the first pass only.
			bNeedSetupTimer = true;
			setupRefreshTimer();
		}
		catch (Exception e){
			
		}
	}

	

	/**
	 * Camera focus point. 0 means unset, and many update methods overwrite it as data arrives.
	 */
	double focusLag;
	double focusLog;
	
	/**
	 * Downloads route shapes in the background and draws them as coloured polylines, replacing
	 * those drawn before. mRoutes is the set of route ids passed by showMarkerInfo.
	 */
	public class downloadRoutePath extends AsyncTask<Void, Void, HashMap<String, ArrayList<LocationInfo>>> {
		HashSet<String> mRoutes;
		public downloadRoutePath(HashSet<String> routes){
			mRoutes = routes;
		}

		protected void onPreExecute() {
			
		}

		@Override
		protected HashMap<String, ArrayList<LocationInfo>> doInBackground(Void... params) {
			// Only a set of exactly one route reaches the download logic. An empty set, or one
			// with two or more routes, gets an empty map at once. A single "nyc" route is decoded
			// here, and any other route falls through below.
			if (mRoutes.size() <= 1 && mRoutes.size() != 0){
				try{
					ArrayList<String> routeList = new ArrayList<String>();
					routeList.addAll(mRoutes);
					if (routeList.get(0).startsWith("nyc")){
						ArrayList<String> shapes = BusRouteFacade.getRouteShape(routeList.get(0));
						HashMap<String, ArrayList<LocationInfo>> pathMap = new HashMap<String, ArrayList<LocationInfo>> (); 
						int pathCount = 0;
				
						for (String overview_polyline : shapes){
							List<LatLng> Road_points;
							Road_points = PolyUtil.decode(overview_polyline);
							ArrayList<LatLng> pathListLatLng = new ArrayList<LatLng>();
							pathListLatLng.addAll(Road_points);
							
							ArrayList<LocationInfo> pathList = new ArrayList<LocationInfo>();
							
							for (int i=0;i<pathListLatLng.size();i++)
								pathList.add(new LocationInfo(pathListLatLng.get(i).latitude, pathListLatLng.get(i).longitude));
							
							pathMap.put("" + pathCount++, pathList);
						}

						return pathMap;
					}
				}
				catch(Exception e){
					
				}
			}
			else
				return new HashMap<String, ArrayList<LocationInfo>> ();

			// Outside tracking and arrival modes the set goes to NearbyAPI.downloadRoutePath.
			// Otherwise the shapes for mRouteId in mDirection are downloaded once and kept in
			// cachedPath.
			if (busTracking == null && mArrivalTimeStopInfo == null){
				return NearbyAPI.downloadRoutePath(mRoutes);
			}
			else{
				try{
					String[] shapes = null;
					if (cachedPath != null)
						shapes = cachedPath;
					else{
						shapes = BusRouteFacade.downloadRouteEncodedShape(mRouteId, "" + mDirection);
						cachedPath = shapes;
					}
					
					if (shapes == null || shapes.length == 0)
						return new HashMap<String, ArrayList<LocationInfo>> ();
					
					ArrayList<String> shapeList = new ArrayList<String>(Arrays.asList(shapes)); 
					HashMap<String, ArrayList<LocationInfo>> pathMap = new HashMap<String, ArrayList<LocationInfo>> (); 
					int pathCount = 0;
			
					for (String overview_polyline : shapeList){
						List<LatLng> Road_points = new ArrayList<LatLng>();
						try{
							// A shape starting with "LATLON" is plain text: a comma list of
							// lat,lon pairs follows the six-character prefix, e.g.
							// "LATLON25.0,121.5,25.1,121.6" gives two points. Any other shape is
							// an encoded polyline.
							if (overview_polyline.startsWith("LATLON")){
								ArrayList<LatLng> pathListLatLng = new ArrayList<LatLng>();
								String[] latlonList = overview_polyline.substring(6).split(",");
								
								int k = 0;
								try{
									while (k < latlonList.length ){
										// Pairs are read two at a time. An odd trailing value
										// makes k+1 run past the end, which ends the loop but
										// keeps the points already read.
										pathListLatLng.add(new LatLng(Double.parseDouble(latlonList[k]), Double.parseDouble(latlonList[k+1])));
										k = k + 2;
									}
								}
								catch (Exception e){
									
								}
							
								Road_points = pathListLatLng;
							}
							else
								Road_points = PolyUtil.decode(overview_polyline);
						}
						catch(Exception e){
							
						}
						
						
						// Each path is thinned by PolyUtil.simplify with tolerance 10, then stored
						// under its position as key "0", "1" and so on.
						Road_points = PolyUtil.simplify(Road_points, 10);
						
						ArrayList<LatLng> pathListLatLng = new ArrayList<LatLng>();
						pathListLatLng.addAll(Road_points);
						
						ArrayList<LocationInfo> pathList = new ArrayList<LocationInfo>();
						
						for (int i=0;i<pathListLatLng.size();i++)
							pathList.add(new LocationInfo(pathListLatLng.get(i).latitude, pathListLatLng.get(i).longitude));
						
						pathMap.put("" + pathCount++, pathList);
					}
					
					return pathMap;
				}
				catch(Exception e){
					return new HashMap<String, ArrayList<LocationInfo>> ();
				}
				
			}
			
		}

		@Override
		protected void onPostExecute(HashMap<String, ArrayList<LocationInfo>> pathMap) {
			try{

				// When the release string compares at or above "7.0" as text, each path is drawn
				// segment by segment with arrow caps. Otherwise each path becomes one plain
				// polyline.
				if (Build.VERSION.RELEASE.compareTo("7.0") >= 0){
					drawLineWithArrow(pathMap);
					return;
				}

				
				// Colours cycle by path, so with four colours a fifth path reuses the first.
				// Tracking and arrival modes use one colour and a 3 px width. The order follows
				// the HashMap's key iteration, not the numeric keys.
				String[] pathColor = new String[] {"00ff00", "00ffff", "FFA500", "aaffdd"};
				if (busTracking != null || mArrivalTimeStopInfo != null)
					pathColor = new String[] {"2874a6"};
				
				clearPolyLines();
				
				int i = 0;
				for (String key : pathMap.keySet()){
					String color = pathColor[i++ % pathColor.length];
				
					ArrayList<LatLng> pathList = new ArrayList<LatLng>();
					ArrayList<LocationInfo> toConvert = pathMap.get(key); 
					for (int n=0;n<toConvert.size();n++)
						pathList.add(new LatLng(toConvert.get(n).latitude, toConvert.get(n).longitude));
					
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.addAll(pathList);
					if (busTracking == null && mArrivalTimeStopInfo == null)
						polylineOptions.width(2);
					else
						polylineOptions.width(3);
					polylineOptions.color(Color.parseColor("#" + color));
					
					Polyline route = mMap.addPolyline(polylineOptions);
					routeShapes.add(route);
				}
			}
			catch(Exception e){
				
			}
		}
		
    	/**
    	 * Draws every consecutive pair of points as its own two-point polyline with a round start
    	 * and a tinted endcap bitmap at the end, so arrows show the direction along the path.
    	 * Paths with fewer than two points draw nothing.
    	 */
    	protected void drawLineWithArrow(HashMap<String, ArrayList<LocationInfo>> pathMap) {
    		try{
				String[] pathColor = new String[] {"00ff00", "00ffff", "FFA500", "aaffdd"};
				if (busTracking != null || mArrivalTimeStopInfo != null)
					pathColor = new String[] {"2874a6"};
    			clearPolyLines();
    			
    			int i = 0;
    			for (String key : pathMap.keySet()){
    				String color = pathColor[i++ % pathColor.length];
    				
        			ArrayList<LocationInfo> pathList;	
    				ArrayList<LatLng> latList = new ArrayList<LatLng>();
    				pathList = pathMap.get(key); 
    				
        			BitmapDescriptor BD = getEndCapIcon(mContext, Color.parseColor("#" + color));

        			for (int n=0;n<pathList.size()-1;n++){
        				PolylineOptions polylineOptions = new PolylineOptions();
        				polylineOptions.add( new LatLng(pathList.get(n).latitude, pathList.get(n).longitude),
        								 new LatLng(pathList.get(n+1).latitude, pathList.get(n+1).longitude));

        				if (busTracking == null && mArrivalTimeStopInfo == null)
        					polylineOptions.width(2);
        				else
        					polylineOptions.width(3);
        				polylineOptions.color(Color.parseColor("#" + color));
        				polylineOptions.startCap(new RoundCap());
        				// The 4.0f reference width sets how the cap bitmap scales against the line
        				// width.
        				polylineOptions.endCap(new CustomCap(BD,4.0f));
        				polylineOptions.jointType(JointType.ROUND);
        				
        				Polyline route = mMap.addPolyline(polylineOptions);
        				routeShapes.add(route);
        			}
    			}
    		}
    		catch(Exception e){
    			
    		}
    	}
	}
	
	/**
	 * Fetches the routes that the first listed vehicle's plate number has driven, and fills the
	 * driven-routes list. Tapping an entry switches the map to that route through
	 * clickDrivedRouteId.
	 */
	public class downloadDrivedRouteId extends AsyncTask<Void, Void, String> {
		HashSet<String> mRoutes;
		ArrayList<String> mDrivedRouteIdList = null;
		
		public downloadDrivedRouteId(){
		}

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			
			try{
				if (mBusLocationInfoList == null || mBusLocationInfoList.size() <= 0)
					;
				else{
					// The plate number is quoted in the statement with single quotes doubled, for
					// example O'B becomes O''B.
					JSONObject jsonResult = BusRouteFacade.getStatementJSON("<s> routeid from platenumrouteid where platenum='" + mBusLocationInfoList.get(0).plateNum.replace("'", "''") + "'");
					JSONArray jsonResultTable = jsonResult.getJSONArray("result");
					mDrivedRouteIdList = new  ArrayList<String>();
					// Result rows are read from index 1 on, and column 0 of each row's data is the
					// route id.
					int k = 1;
	
					while (k < jsonResultTable.length()){
						JSONObject data = jsonResultTable.getJSONObject(k++);
						JSONArray record = data.getJSONArray("data");
	
						String routeId = record.getString(0); 
						mDrivedRouteIdList.add(routeId);
					}
				}
			}
			catch(Exception e){
				
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				// An empty or missing result hides the panel, but the adapter is still attached to
				// the list.
				if (mDrivedRouteIdList == null || mDrivedRouteIdList.size() == 0)
					llPlateNumRouteList.setVisibility(View.GONE);
				
	            adaptor = new AdaptorPlateNumRouteList(
		                mContext, mActivity, mDrivedRouteIdList);
	            lvPlateNumRouteList.setAdapter(adaptor);
	            lvPlateNumRouteList.setOnItemClickListener(clickDrivedRouteId);
			}
			catch(Exception e){
				
			}
		}
		
    	/**
    	 * Draws each path as arrow-capped two-point segments at width 2 in cycling colours,
    	 * replacing earlier lines through clearPolyLines.
    	 */
    	protected void drawLineWithArrow(HashMap<String, ArrayList<LocationInfo>> pathMap) {
    		try{
    			String[] pathColor = new String[] {"00ff00", "00ffff", "FFA500", "aaffdd"};
    			clearPolyLines();
    			
    			int i = 0;
    			for (String key : pathMap.keySet()){
    				String color = pathColor[i++ % pathColor.length];
    				
        			ArrayList<LocationInfo> pathList;	
    				ArrayList<LatLng> latList = new ArrayList<LatLng>();
    				pathList = pathMap.get(key); 
    				
        			BitmapDescriptor BD = getEndCapIcon(mContext, Color.parseColor("#" + color));

        			for (int n=0;n<pathList.size()-1;n++){
        				PolylineOptions polylineOptions = new PolylineOptions();
        				polylineOptions.add( new LatLng(pathList.get(n).latitude, pathList.get(n).longitude),
        								 new LatLng(pathList.get(n+1).latitude, pathList.get(n+1).longitude));

        				polylineOptions.width(2);
    					polylineOptions.color(Color.parseColor("#" + color));
        				polylineOptions.startCap(new RoundCap());
        				polylineOptions.endCap(new CustomCap(BD,4.0f));
        				polylineOptions.jointType(JointType.ROUND);

        				Polyline route = mMap.addPolyline(polylineOptions);
        				routeShapes.add(route);
        			}
    			}
    		}
    		catch(Exception e){
    			
    		}
    	}

	}
	
}
