package com.calretro.busquerysystemsfm;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.gps.GPSTracker;
import com.calretro.busquerysystemsfm.image.HorizontalListView;
import com.calretro.busquerysystemsfm.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemsfm.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentMode;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowClickPlateNumHint;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashSet;

public class RouteStopActivity extends FragmentActivity {
    public double lag;
    public double log;
    public Activity mActivity;
    public Context mContext;
    public String mRouteId;
    public String mRouteName;
    int mGoBack = 0;
    public ArrayList<StopInfo> stopInfoList;
    String mLanguage;
    public boolean bFirstTime = true;
    private String mStopId = null;//the start stop id
    private String mStopIdSrc = null;
    private boolean onCreateFlag = false;
    public View clickStopDialogView = null;
    boolean bMapInitialized = false;
    Menu mMenu = null;// for show Map menu
    public String mNearStopLocationId = null; //nearest stop location
    public String mHighlightStopLocationId = null;


    public boolean bShowHorizontal = true; //show horizontal interface
    public boolean bLandScape = false;
    HorizontalListView listview0, listview1;
    TextView tvRouteStopHorizontalGo, tvRouteStopHorizontalBack, tvRouteStopHorizontalFreqBack;
    TextView tvRouteStopDirection, tvRouteStopSchedule;
    HorizontalScrollView mScrollEvent;
    boolean isRealtimeHKRoute = false;
    LinearLayout llRouteStopSchedule;
    Button btnRouteStopToDestination, btnRouteStopToDeparture, btnShowTravelTime;
    ImageView imgOpenStopScheduleHint;
    ListView lv;


    boolean bShowedClickPlateNumHint = true;    //show click plate num hint only first time
    public String mShowRouteSchedule = null;
    public String mDirectlyShowPlateNum = null;

    public boolean bEnableDownloadDirectionCheck = true;

    //create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateFlag = true;
        bShowHorizontal = RecentFontSize.getHorizontalFlag();
        RecentCustomRouteColor.readRouteColor();

        Intent intent = getIntent();
        mRouteId = intent.getStringExtra("RouteID");
        int buttonStyle = RecentFontSize.getFontIndex();

        if (mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
            bEnableDownloadDirectionCheck = false;
        }

        //change color
        RecentFontSize.applyCustomColor(this, RecentFontSize.customIndex);

        String ShowRouteStyle = null;
        try {

            boolean isRouteSupported = true;
            if (mRouteId != null) {
                isRouteSupported = RecentFontSize.isSupportedRouteId(buttonStyle, mRouteId);
            }

            if (bShowHorizontal && !isRouteSupported) {
                bShowHorizontal = false;
            }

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


        if (bShowHorizontal) {
            setContentView(R.layout.activity_routestop_horizontal);
        } else {
            setContentView(R.layout.activity_route_stop);
        }

        //change color
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        //translation config
        mContext = this;
        mActivity = this;
        mLanguage = intent.getStringExtra("Language");
        if (mLanguage == null) {
            mLanguage = "Zh_tw";
        }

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

        onNewIntent(intent); //read bus location
        mHighlightStopLocationId = intent.getStringExtra("HIGHLIGHTSTOPLO"); //highlight destination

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
            Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
        }

        resetStopInfoArrivalTime();


        //start timer to show advertising
        setupTimerShowADS();
        (new ProcessBusFrequencyTask()).execute();
        (new ProcessBusEstimateDepartTimeTask()).execute();
        if (mRouteId != null) { // set Nearest stop show
            processBusNearStop(mRouteId);
        }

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

        showAnimation(tv2);

        if (!bShowHorizontal) {
            mScrollEvent = findViewById(R.id.svRouteStopEvent);
            mScrollEvent.setVisibility(View.GONE);
        }

        //set route color
        if (mRouteId != null) {
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
            if (routeInfo != null && routeInfo.color != null && !routeInfo.color.isEmpty()) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(routeInfo.color))); //Custom color
            }
        }

        try {
            String lang = RecentShowClickPlateNumHint.readRecentLanguage();
            if (lang != null) { //hint showed
                bShowedClickPlateNumHint = true;
            } else {
                bShowedClickPlateNumHint = false;
            }

            if (Config.cityId != null && Config.cityId.size() > 0 && mRouteId != null) {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                if (routeInfo != null) {
                    BusQueryFacade.writeRouteLog(0, Config.cityId.get(0), Config.mSerialNo, mRouteId, routeInfo.name, lag, log);
                }
            }

            showHorizontalAlertMessage();

            if (RecentMode.isTestingMode()) {
                BusQueryFacade.setTestingMode(true);
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Keep Screen always on
        } catch (Exception ex) {
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        //read bus location and plate number
        try {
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

    View.OnClickListener clickShowTravelTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bShowTravelTime = !bShowTravelTime;
            showTravelTimeAlertMessage();
            refresh();
        }
    };

    public View initializeGoogleMap() {
        try {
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


}
