package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquerysystemsfm.ArrivalTimeColor;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.nearby.NearbyActivity;
import com.calretro.busquerysystemsfm.recentinfo.RecentClickStopButton;
import com.calretro.busquerysystemsfm.traininfo.TrainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback{
	Activity activity;
	String mGoBack = null;
	HashMap<String, String> mDirHasArrivalTime;
	HashMap<String, String> mHasStopSchedule;

	Dialog dialog;
	Context mContext;

    GoogleMap mMap;
    StopInfo mClickedStopInfo;

	String mLanguage;
	Button mBtnRealtimeSchedule;
    TextView mTvCustomTitle;
    String mArrivalTimeText;

    ViewHolder mClickedViewHolder;

    View.OnClickListener clickRouteStopOtherBus;
    View.OnClickListener clickRouteStopBike;
    View.OnClickListener clickRouteStopLuggage;
    View.OnClickListener clickRouteStopSchedule;
    View.OnClickListener clickStopStreetView;
    View.OnClickListener clickStopMap;
    View.OnClickListener clickAddFavoriteStop;
    View.OnClickListener clickBusStopArrivalNotification;
    View.OnClickListener clickDirectionPlan;
    View.OnClickListener clickNearShop;
    View.OnClickListener clickTrainTransfer;
    View.OnClickListener clickHongKongRealtime;
    View.OnClickListener clickYesterdaySchedule;
    DialogInterface.OnDismissListener clickStopDialogDismiss;

    public class ClickStopFunction{
        String tag;
        Integer id;
        String title;
        Integer drawable;
        View.OnClickListener clickFunc;
        boolean bEnabled = false;

        public ClickStopFunction(String tag,Integer id, String title, Integer drawable,View.OnClickListener clickFunc){
            this.tag = tag;
            this.id = id;
            this.title = title;
            this.drawable = drawable;
            this.clickFunc = clickFunc;
        }
    }

    public void clickStop(final ViewHolder holder,StopInfo info,String timeText){
    	try{
            mClickedViewHolder  = holder;mClickedStopInfo = info; mArrivalTimeText = timeText;

            boolean showButton = RecentClickStopButton.isClickStopShowButton();

            final View customView = ((RouteStopActivity)this.activity).initializeGoogleMap();
            if (customView!= null){
                ViewGroup parent =  (ViewGroup)customView.getParent();
                if( parent != null )
                    parent.removeView(customView);
            }

            boolean bDisplayFullScreen = false;
            if ( NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0))){
                bDisplayFullScreen = true;
            }

            if ( showEstimateTimeOnClickStop(info.routeId) ) {
                bDisplayFullScreen = true;
            }

            if ( showButton) {
                bDisplayFullScreen = true;
            }

            float fDialogHeight = 0.9F;

            AlertDialog.Builder builder;
            if ( !bDisplayFullScreen) {
                builder = new AlertDialog.Builder(mContext);
                fDialogHeight = 0.9F;
            }else{
                builder = new AlertDialog.Builder(mContext,R.style.CustomAlertDialog);
                Rect  windowRect = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
                customView.setMinimumWidth((int)(windowRect.width()*1f));
                customView.setMinimumHeight((int)(windowRect.height()*1f));
                fDialogHeight = 0.95F;
            }

            builder.setView(customView);

            final ArrayList<ClickStopFunction> functions = new ArrayList<ClickStopFunction>();
            int nNearColumCount = 4;
            if ( info.routeId.startsWith("lon") || info.routeId.startsWith("sin") || info.routeId.startsWith("smr")){
                nNearColumCount =5;
            }

            if ( !showButton ) {
                functions.add(new ClickStopFunction("OTHERBUS",R.id.btnAdaptorRouteStopOtherBus, Translation.translation(this.mLanguage, "本站附近其它公車轉乘資訊", "Other Buses Near this Stop"), R.drawable.busstop2, clickRouteStopOtherBus));
                functions.add(new ClickStopFunction("TRAINTRANSFER",R.id.btnAdaptorBusStopTrainTransfer, Translation.translation(this.mLanguage, "轉乘最近的火車/高鐵路線規劃", "Direction plan to train station"), R.drawable.train48, this.clickTrainTransfer));
                functions.add(new ClickStopFunction("STOPSCHEDULE",R.id.btnAdaptorRouteStopSchedule, Translation.translation(this.mLanguage, "本站今日預訂到站時刻表", "Scheduled Timetable"), R.drawable.clock48, this.clickRouteStopSchedule));
                functions.add(new ClickStopFunction("YESTERDAYSCHEDULE",R.id.btnAdaptorRouteStopScheduleYesterday, Translation.translation(this.mLanguage, "本站昨日實際到站時間", "Actual Arrival Time Yesterday"), R.drawable.busmapicon48, this.clickYesterdaySchedule));
                functions.add(new ClickStopFunction("FAVORITESTOP",R.id.btnAdaptorRouteStopFavoriteStop, Translation.translation(this.mLanguage, "加入常用站牌", "Add to Favorite Stop"), R.drawable.favorite48, this.clickAddFavoriteStop));
                functions.add(new ClickStopFunction("ARRIVALALARM",R.id.btnAdaptorRouteStopArrivalNotification, Translation.translation(this.mLanguage, "到站時間提醒", "Bus Arrival Time Notification"), R.drawable.alarm48, this.clickBusStopArrivalNotification));
                functions.add(new ClickStopFunction("NEARBIKE",R.id.btnAdaptorRouteStopBike, Translation.translation(this.mLanguage, "本站附近腳踏車出租站", "Nearby Bike Station"), R.drawable.bike48, this.clickRouteStopBike));
                functions.add(new ClickStopFunction("NEARTHINGS",R.id.btnAdaptorRouteStopNearShop, Translation.translation(this.mLanguage, "本站附近的生活美食資訊", "Nearby Things"), R.drawable.food48, this.clickNearShop));
            }else{
                functions.add(new ClickStopFunction("OTHERBUS",R.id.btnAdaptorRouteStopOtherBus2, Translation.translation(this.mLanguage, "本站附近\n其它公車", "Nearby\nBusStop"), R.drawable.busstop2, clickRouteStopOtherBus));
                functions.add(new ClickStopFunction("TRAINTRANSFER",R.id.btnAdaptorBusStopTrainTransfer2, Translation.translation(this.mLanguage, "轉乘最近\n台鐵高鐵", "Transfer\nTrain"), R.drawable.train48, this.clickTrainTransfer));
                functions.add(new ClickStopFunction("STOPSCHEDULE",R.id.btnAdaptorRouteStopSchedule2, Translation.translation(this.mLanguage, "本站\n時刻表", "Stop\nSchedule"), R.drawable.clock48, this.clickRouteStopSchedule));
                functions.add(new ClickStopFunction("YESTERDAYSCHEDULE",R.id.btnAdaptorRouteStopScheduleYesterday2, Translation.translation(this.mLanguage, "昨日\n到站時間", "Arrival\nYesterday"), R.drawable.busmapicon48, this.clickYesterdaySchedule));
                if ( nNearColumCount ==5 ) functions.add(new ClickStopFunction("YESTERDAYSCHEDULE3",R.id.btnAdaptorRouteStopScheduleYesterday3, Translation.translation(this.mLanguage, "昨日\n到站時間", "Arrival\nYesterday"), R.drawable.busmapicon48, this.clickYesterdaySchedule));
                functions.add(new ClickStopFunction("FAVORITESTOP",R.id.btnAdaptorRouteStopFavoriteStop2, Translation.translation(this.mLanguage, "加入\n常用站牌", "Favorite\nStop"), R.drawable.favorite48, this.clickAddFavoriteStop));
                functions.add(new ClickStopFunction("ARRIVALALARM",R.id.btnAdaptorRouteStopArrivalNotification2, Translation.translation(this.mLanguage, "到站\n提醒", "Arrival\nAlarm"), R.drawable.alarm48, this.clickBusStopArrivalNotification));
                functions.add(new ClickStopFunction("NEARBIKE",R.id.btnAdaptorRouteStopBike2, Translation.translation(this.mLanguage, "自行車\n出租站", "Bike\nStations"), R.drawable.bike48, this.clickRouteStopBike));
                functions.add(new ClickStopFunction("NEARTHINGS",R.id.btnAdaptorRouteStopNearShop2, Translation.translation(this.mLanguage, "附近\n美食景點", "Nearby\nThings"), R.drawable.food48, this.clickNearShop));
                if ( !bDisplayFullScreen ) fDialogHeight = 0.88F;
            }

            LinearLayout btnAdaptorRouteStopStyleList = (LinearLayout)customView.findViewById(R.id.btnAdaptorRouteStopStyleList);
            LinearLayout btnAdaptorRouteStopStyleButton = (LinearLayout)customView.findViewById(R.id.btnAdaptorRouteStopStyleButton);
            if ( !showButton  ) {
                btnAdaptorRouteStopStyleList.setVisibility(View.VISIBLE);
                btnAdaptorRouteStopStyleButton.setVisibility(View.GONE);
            }else{
                btnAdaptorRouteStopStyleList.setVisibility(View.GONE);
                btnAdaptorRouteStopStyleButton.setVisibility(View.VISIBLE);
            }

            this.enableClickStopFunction(functions, "NEARTHINGS");

            try{
                if ( NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0)) ){
                    this.enableClickStopFunction(functions, "NEARBIKE");
                }
            }catch(Exception exB){}

            if ( !showButton  ) {
                try {
                    Button btnLugg = (Button) customView.findViewById(R.id.btnAdaptorRouteStopLuggage);
                    if (btnLugg != null) {
                        btnLugg.setOnClickListener(clickRouteStopLuggage);
                        if (!NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0))) {
                            btnLugg.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                }
            }

            try {
                if ( mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)
                        && mDirHasArrivalTime != null ) {
                    String mHasArrivalTime = mDirHasArrivalTime.get(mGoBack);
                    if (mHasArrivalTime == null && mGoBack.equals("1") )
                        mHasArrivalTime = mDirHasArrivalTime.get("0");

                    if (mHasArrivalTime != null && mHasArrivalTime.equals("1")) {
                        this.enableClickStopFunction(functions, "STOPSCHEDULE");
                    }
                }

                if(DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId)){
                    this.enableClickStopFunction(functions, "STOPSCHEDULE");
                }

                if ( mClickedStopInfo.routeId.startsWith("lon")){
                    this.enableClickStopFunction(functions, "STOPSCHEDULE");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            try {
                Button btnRealtime = (Button) customView.findViewById(R.id.btnAdaptorRouteStopRealtimeSchedule);
                btnRealtime.setVisibility(View.GONE);
                mBtnRealtimeSchedule = btnRealtime;
                if (timeText != null) {
                    btnRealtime.setVisibility(View.VISIBLE);
                    btnRealtime.setText(Html.fromHtml(timeText));
                    btnRealtime.setOnClickListener(clickHongKongRealtime);
                }
                String cityId = mClickedStopInfo.routeId;
                if (RouteStopActivity.isTaiwanCity(cityId)) {
                    this.enableClickStopFunction(functions, "YESTERDAYSCHEDULE");
                }
            }catch(Exception exTime){}

            try {
                TextView tv = (TextView) customView.findViewById(R.id.tvBtnRouteStopFullMap);
                tv.setText(Translation.translation(this.mLanguage,"全屏地圖","Full   Map"));
                tv.setOnClickListener(clickStopMap);

                tv = (TextView) customView.findViewById(R.id.tvBtnRouteStopStreetView);
                tv.setOnClickListener(clickStopStreetView);
                tv.setText(Translation.translation(this.mLanguage, "附近街景", "StreetView"));

                this.enableClickStopFunction(functions, "OTHERBUS");

                if (Config.cityId.get(0).equals("hkb")) {
                    String strTitle = Translation.translation(this.mLanguage, "附近巴士\n轉乘資訊","Nearby\nBusStops");

                    if ( !showButton )
                        strTitle = Translation.translation(this.mLanguage, "附近巴士轉乘資訊","Nearby Bus Stops");


                    this.setClickStopFunctionText(functions,"OTHERBUS",strTitle);
                }

                TextView tvHint = (TextView) customView.findViewById(R.id.tvBtnRouteStopHint);
                if ( ( RouteStopActivity.isTaiwanCity(mClickedStopInfo.routeId) && showButton ) ||
                        showEstimateTimeOnClickStop(mClickedStopInfo.routeId)) {
                    tvHint.setText(Translation.translation(mLanguage, "點站牌可看到站時間", "Click Stop for arrival time"));
                    tvHint.setVisibility(View.VISIBLE);
                }else{
                    tvHint.setVisibility(View.GONE);
                }

                this.enableClickStopFunction(functions,"FAVORITESTOP");
            }catch(Exception exViews){
                exViews.printStackTrace();
                return;
            }

            try {
                if (!DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId)) {
                    if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb") && timeText == null) {
                        // not enabled in hkb without arrival time text
                    } else {
                        this.enableClickStopFunction(functions, "ARRIVALALARM");
                    }
                }
            }catch(Exception exBus){}

            View titleView;
            try {
                TextView btnDirection = (TextView) customView.findViewById(R.id.tvBtnRouteStopDirection);
                btnDirection.setOnClickListener(clickDirectionPlan);
                btnDirection.setText(Translation.translation(this.mLanguage, "路線規劃", "Direction "));

		    	/* CUSTOM TITLE SECTION */
                LayoutInflater myInflater = activity.getLayoutInflater();
                titleView = myInflater.inflate(R.layout.custom_title_busschedule, null);
                LinearLayout linearlayout = (LinearLayout) titleView.findViewById(R.id.layoutCustomDialogTitle);
                linearlayout.setBackgroundColor(Color.parseColor("#55aabb"));
                mTvCustomTitle = (TextView) titleView.findViewById(R.id.tvCustomTitle);

                info.routeId.substring(0,3);
            }catch(Exception exHeader){
                exHeader.printStackTrace();
                return;
            }

            try {
                boolean bHasEstimate = showEstimateTimeOnClickStop(info.routeId);
                if ( !bHasEstimate && (DownloadEstimateTime.isCTAGroupCity(info.routeId) || DownloadEstimateTime.isOCTGroupCity(info.routeId) || info.routeId.startsWith("bar") )){
                    LinearLayout llArrivalTime = (LinearLayout)customView.findViewById (R.id.llAdaptorRouteStopArrivalTime);
                    llArrivalTime.setVisibility(View.VISIBLE);

                    TextView arrivalTime = (TextView)customView.findViewById(R.id.tvAdaptorRouteStopArrivalTime);
                    if ( info.estimateTime == -98 && info.platform != null && !info.platform.isEmpty()) {
                        arrivalTime.setText(info.platform.split("@@")[0].substring(0, 5));

                    }else {
                        String strArrTime = ShowDetailInfo.convertEstimateTime(info.estimateTime, DownloadEstimateTime.downloadQueueId(info));
                        arrivalTime.setText(strArrTime);
                    }
                    arrivalTime.setBackground(ArrivalTimeColor.getArrivalTimeBackgroundDrawable2( activity,info.estimateTime));

                    TextView arrivalTimeHint = (TextView)customView.findViewById(R.id.tvAdaptorRouteStopArrivalTimeHint);
                    arrivalTimeHint.setText(Translation.translation(this.mLanguage,"下一班車:","Next Arrival:"));
                }

                if (TrainActivity.supportedTrainCity.contains(Config.cityId.get(0))){
                    this.enableClickStopFunction(functions,"TRAINTRANSFER");
                }

                JSONObject jObj = new JSONObject();
                Gr.getMRTNearestStation(mClickedStopInfo.lat(), mClickedStopInfo.log(), jObj, ShowDetailInfo.NearestMRTDistance);
                if ( jObj.has("tmr") || jObj.has("tam") || jObj.has("tcr") || jObj.has("klr") || jObj.has("kmr") ) {
                    if ( showButton ) {
                        this.setClickStopFunctionText(functions, "TRAINTRANSFER",Translation.translation(this.mLanguage,"轉乘捷運\n台鐵高鐵","Transfer\nTrain"));
                    }else{
                        this.setClickStopFunctionText(functions, "TRAINTRANSFER",Translation.translation(this.mLanguage,"轉乘最近的捷運/台鐵/高鐵","Transfer MRT/TRA/HSR"));
                    }
                }else{
                    if ( showButton ) {
                        this.setClickStopFunctionText(functions, "TRAINTRANSFER",Translation.translation(this.mLanguage,"轉乘最近\n台鐵高鐵","Transfer\nTrain"));
                    }else{
                        this.setClickStopFunctionText(functions, "TRAINTRANSFER",Translation.translation(this.mLanguage,"轉乘最近的台鐵/高鐵","Transfer Nearest TRA/HSR"));
                    }
                }
            }catch (Exception exEstimate){}

            try {
                ArrayList<ClickStopFunction> enableedFunctions = new ArrayList<ClickStopFunction>();
                for ( ClickStopFunction cf : functions){
                    if (cf.bEnabled) enableedFunctions.add(cf);
                }

                LinearLayout btnExtra = null;
                if ( showButton ) {
                    btnExtra = (LinearLayout)customView.findViewById(R.id.btnAdaptorRouteStopFunction2);
                    btnExtra.setVisibility(View.GONE);
                }

                for ( ClickStopFunction cf : functions ){
                    Button btn = (Button)customView.findViewById(cf.id);
                    btn.setVisibility(View.GONE);

                    if ( showButton ) {
                        if (!mClickedStopInfo.routeId.startsWith("sin") && !mClickedStopInfo.routeId.startsWith("smr"))
                            continue;

                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_15_material));
                    }
                }



                // pad to 8 buttons
                if ( nNearColumCount == 4 && enableedFunctions.size() > nNearColumCount && showButton) {
                    int nSize = enableedFunctions.size();
                    for(int i=nSize;i<8;i++){
                        enableedFunctions.add( new ClickStopFunction(null,null,"",null,null));
                    }
                }

                for (int i=0; i< enableedFunctions.size(); i++) {
                    if ( i>= nNearColumCount  && showButton ) {
                        if ( btnExtra != null ) btnExtra.setVisibility(View.VISIBLE);
                    }


                    ClickStopFunction func = functions.get(i);
                    ClickStopFunction myFunc = enableedFunctions.get(i);
                    Button btn = (Button) customView.findViewById(func.id);
                    btn.setVisibility(View.VISIBLE);

                    if ( myFunc.id == null ){
                        btn.setText("");
                        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        btn.setOnClickListener(null);
                    }else {
                        btn.setOnClickListener(myFunc.clickFunc);

                        if (showButton) {
                            btn.setText(myFunc.title);
                            btn.setCompoundDrawablesWithIntrinsicBounds(0, myFunc.drawable, 0, 0);
                        } else {
                            btn.setText(myFunc.title);
                            btn.setCompoundDrawablesWithIntrinsicBounds(myFunc.drawable, 0, 0, 0);

                            if (mLanguage.toLowerCase().contains("en")) {
                                btn.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext, 25));
                                btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            }else{
                                btn.setGravity(Gravity.CENTER);
                            }
                        }
                    }
                }


                TextView tvSwitch = (TextView)customView.findViewById(R.id.tvBtnRouteStopSwitch);
                if ( showButton ){
                    tvSwitch.setText(Translation.translation(this.mLanguage,"舊版樣式","Old Style "));
                    tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.menulist48,0,0);
                }else{
                    tvSwitch.setText(Translation.translation(this.mLanguage,"新版樣式","New Style "));
                    tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.iconlist48,0,0);
                }

                tvSwitch.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try{
                            if ( dialog!= null) dialog.dismiss();
                            boolean showButton = !RecentClickStopButton.isClickStopShowButton();
                            RecentClickStopButton.writeRecentMode(showButton?"1":"0");

                            TextView tv = (TextView)view;
                            if ( !showButton){
                                tv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.iconlist48,0,0);

                                if ( showEstimateTimeOnClickStop(mClickedStopInfo.routeId)){
                                    clickStop(mClickedViewHolder, mClickedStopInfo,mArrivalTimeText);
                                }else
                                    clickStop(mClickedViewHolder,mClickedStopInfo,null);
                            }else {
                                tv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.menulist48,0,0);
                                clickStop(mClickedViewHolder, mClickedStopInfo, mArrivalTimeText);

                            }


                        }catch(Exception ex){}
                    }

                });
            }catch (Exception exExtra){}


            try {
                mTvCustomTitle.setText(getStopLocationTitle(mClickedStopInfo));
                builder.setCustomTitle(titleView);
            }catch(Exception exTitle){
                exTitle.printStackTrace();
                return;
            }
            /* CUSTOM TITLE SECTION END */


            try {
                // update route stop map
                if (mMap == null) {
                    // Try to obtain the map from the SupportMapFragment.
                    ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.routestopmap))
                            .getMapAsync(this);
                } else {
                    showMapMarkerInfo(mMap);
                }

                if (!bDisplayFullScreen && !showEstimateTimeOnClickStop(info.routeId)) {
                	((LinearLayout)customView.findViewById(R.id.llAdView)).setVisibility(View.GONE);
                } else {
                	((LinearLayout)customView.findViewById(R.id.llAdView)).setVisibility(View.VISIBLE);
    				showADS(customView);
                }

                this.setupDownloadBusLocationTimer();

            }catch(Exception exMap){}

            try {
            	dialog = builder.show();
            }catch(Exception exDialog){exDialog.printStackTrace(); return;}

            try {
            	if (bDisplayFullScreen) {
            		 DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
     	             int width = (int) (metrics.widthPixels * 1f);
     	             int height = (int) (metrics.heightPixels * fDialogHeight);
     	             dialog.getWindow().setLayout(width, height);
            	}else{
		            // Set dialog width and height
            		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    if ( showButton ){
                        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                        int width = (int) (metrics.widthPixels * 1f);
                        int height = (int) (metrics.heightPixels * fDialogHeight);
                        dialog.getWindow().setLayout(width, height);
                    }
            	}

                mTvCustomTitle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }

                });

            	dialog.setOnDismissListener(clickStopDialogDismiss);

            }catch(Exception exSet){}
            
            try {
            	dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                            }
                            return true;
                        }
                });
            }catch(Exception ex){ex.printStackTrace();}
            
    	}catch(Exception ex){ex.printStackTrace();}
    }

}
