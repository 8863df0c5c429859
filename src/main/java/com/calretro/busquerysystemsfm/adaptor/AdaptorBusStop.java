package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.ArrivalTimeColor;
import com.calretro.busquerysystemsfm.BasicMapDemoActivity;
import com.calretro.busquerysystemsfm.BusScheduleActivity;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.FontFace;
import com.calretro.busquerysystemsfm.GetPermission;
import com.calretro.busquerysystemsfm.LowFloorBus;
import com.calretro.busquerysystemsfm.MIUIUtils;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.SelectFavoriteStopFolder;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ShowOneStopActivity;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.image.IconGenerator;
import com.calretro.busquerysystemsfm.nearby.NearbyActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyTypes;
import com.calretro.busquerysystemsfm.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;
import com.calretro.busquerysystemsfm.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystemsfm.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemsfm.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemsfm.recentinfo.RecentClickStopButton;
import com.calretro.busquerysystemsfm.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentMode;
import com.calretro.busquerysystemsfm.recentinfo.RecentSayStopName;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowClickPlateNumHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemsfm.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystemsfm.service.BusArrivalNotification;
import com.calretro.busquerysystemsfm.traininfo.TrainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    Context mContext;
    Activity activity;
    int selectedStop = -1;
    Dialog dialogSelectStopArrivalTime;
    public ArrayList<StopInfo> stopInfoList;      //此RouteId所有站點
    public ArrayList<String> nearStopLocationId;
    public HashMap<String, HashSet<String>> mBusNearStopInfo;
    ListView lvStopList;
    ListView lvStopArrivalTimeList;
    Dialog dialogStopArrivalTime;
    TextView tvStopScheduleCustomTitle;
    AdaptorStopScheduleList stopArrivalTimeAdapter;
    ProgressDialog barProgressDialog;
    AdaptorStopScheduleChoiceOne adaptorStopList;
    AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList;
    Dialog dialogArrivalTimeList;
    DatePickerDialog dPicker;
    EditText edCustomArrivalTime;
    StopInfo mClickedStopArrivalTimeStopInfo;
    StopInfo mClickedStopInfo;
    AlertDialog.Builder builderSingleStopArrivalTime;
    public String mClickedPlateNumRouteId;
    public String mClickedPlateNumDate;
    Dialog dialogPlateNumList;
    TextView tvBottomHint;

    /**
     * One lock for the travel-time and schedule setters and for the background poll in
     * loadCarInfoTask.
     */
    Object objTravelTime = new Object();
    AdaptorFareInfoList fareInfoAdapter;
    public ArrayList<String> mClickedPlateNumList;
    public Dialog dialogPlateNum;
    public Dialog dialogXiaoMi;
    public View customTitleStopArrivalTime;
    public View dialogViewStopArrivalTime;
    AdaptorCarInfo carInfoArrivalTimeAdapter;
    ViewHolder mClickedViewHolder;
    Dialog dialog;

    public ArrayList<String> mNextBusTime = null;
    View mClickedFavoriteStopView;
    public int mMinutes;

    int mShowType = 0;
    public static String noEnRoute = "No current prediction";
    public static String noOtherRoute = "No other prediction";
    public static String noService = "No current prediction";
    int nShowedHintTimes = 0;
    public boolean bShowCarInfoHint = true;
    Button mBtnRealtimeSchedule;

    int mRecentFontIndex = 0;
    String mGoBack = null;
    String mUsedGoBack = "";
    String mHkSchedule = null;
    // 班次
    String mStopScheduleDialogRouteId;
    String mStopScheduleDialogArrivalTime;
    String mStopScheduleDialogDirection;
    String stopScheduleDate = "";
    HashMap<String, String> fullStopSchedule = new HashMap<>();
    int mCarInfoDateIndex; // 0:today, 1:yesterday, 2:pre-yesterday
    EstimatedDepart mEstimatedDepart;
    boolean bShowEstimatedDepart = false;
    boolean mShowHorizontal;
    TextView mTvCustomTitle;
    String mLanguage;
    boolean bShowedCarInfoHint;
    boolean bShowedClickPlateNumHint;
    public String mClickedPlateNum = "";
    public Integer mPlateNumHeight;
    public String mNoCarInfoMsg;
    String mArrivalTimeText;
    ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
    String bHasPlateNumFlag;


    // 加入常用站牌後更新圖示
    DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface arg0) {
            try {
                favoriteStop = FavoriteStop.readFavoriteStop();
                StopInfo stop = (StopInfo) mClickedFavoriteStopView.getTag();
                // Favorites are keyed "stopId:routeId". The icon is redrawn from a fresh read,
                // since the folder dialog can change the stored set.
                Drawable icon = favoriteStop.keySet().contains(stop.stopId + ":" + stop.routeId)
                        ? activity.getResources().getDrawable(R.drawable.favorite48)
                        : activity.getResources().getDrawable(R.drawable.favoriteempty48);
                ((ImageButton) mClickedFavoriteStopView).setImageDrawable(icon);
            } catch (Exception e) {}
        }
    };

    // 時刻表
    String mStopSchedule = "";
    HashMap<String, ArrayList<String>> mAllVehicleInfo;
    HashMap<String, String> mHasCarInfo;
    HashMap<String, String> mDirHasArrivalTime;
    ArrayList<String> mScheduleMsg;

    HashMap<String, String> mHasStopSchedule;
    HashMap<String, ArrayList<String>> mAllSchedule;
    boolean mShowNextBusFlag;
    boolean bShowTravelTime;
    HashMap<String, Integer> mStopTravelTime;
    HashMap<String, Integer> mStopIdArrivalTime;
    boolean bBoldFace;
    int minD1Seq = 1; //找回程 sequence 最小值,用來當成 先後順序排序的依據.
    int minD0Seq = 1; //找去程 sequence 最小值,用來當成 先後順序排序的依據.
    Integer[] customRouteColor;
    RouteStopActivity parentRouteStopActivity;
    // FareInfo
    ArrayList<String> mFareInfoSrcList;
    ArrayList<StopInfo> mFareInfoStopInfoList;
    String mFareInfoDialogStopName;
    String mFareInfoDialogRouteId;
    String mFareInfoGoBack;
    String mFareInfoFromStopId;
    String mFareInfoToStopId;
    HashMap<String, HashMap<Integer, String>> mFareSection; //hk
    private CarInfo mFirstCarInfo;
    boolean mDownloadingHkRealtime;
    GoogleMap mMap;
    // Bus Location
    Timer timerGetBusLocation;
    ArrayList<BusLocationInfo> mBusLocationInfo;
    ArrayList<Marker> busLocationMarkers;

    GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Every marker shows the same layout. Because getInfoWindow returns a view,
            // getInfoContents is not consulted.
            return activity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };
    public HashMap<String, String> favoriteStop;

    View.OnClickListener clickRouteStopOtherBus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOneStop(mClickedStopInfo);
        }
    };

    View.OnClickListener clickRouteStopBike = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowDetailInfo.showNearbyBikeInfo(
                    mContext, mLanguage, mClickedStopInfo.name(), mClickedStopInfo.lat(), mClickedStopInfo.log());
        }
    };

    View.OnClickListener clickRouteStopLuggage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowDetailInfo.showNearbyLuggageInfo(
                    mContext, mLanguage, mClickedStopInfo.name(), mClickedStopInfo.lat(), mClickedStopInfo.log());
        }
    };

    View.OnClickListener clickRouteStopSchedule = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();

            if (mShowHorizontal) {
                new GetStopScheduleTask(mClickedViewHolder).execute();
            } else {
                enableDownloadLondonBusStatus(mClickedViewHolder, 1);
            }
        }
    };

    View.OnClickListener clickStopStreetView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent in = new Intent(mContext, NearbyStreetViewActivity.class);
                in.putExtra("lagitude", mClickedStopInfo.lat());
                in.putExtra("logitude", mClickedStopInfo.log());
                in.putExtra("Title", mClickedStopInfo.name());
                in.putExtra("Language", mLanguage);
                mContext.startActivity(in);
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickStopMap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ArrayList<StopInfo> showStopList = new ArrayList<StopInfo>();
                for (StopInfo one : stopInfoList) {
                    if (one.goBack.equals(mGoBack)) {
                        showStopList.add(one);
                    }
                }

                //顯示清單
                String[] stopName = new String[showStopList.size()];
                double[] lagitude = new double[showStopList.size()];
                double[] logitude = new double[showStopList.size()];
                int index = -1;
                for (int j = 0; j < showStopList.size(); j++) {
                    stopName[j] = "[" + (j + 1) + "] " + showStopList.get(j).name();
                    lagitude[j] = showStopList.get(j).lat();
                    logitude[j] = showStopList.get(j).log();
                    if (showStopList.get(j).sequenceNo == mClickedStopInfo.sequenceNo) {
                        index = j;
                    }
                }

                Intent in = new Intent(mContext, BasicMapDemoActivity.class);
                in.putExtra("Title", mClickedStopInfo.name() + " " + Translation.translation("站牌位置"));
                in.putExtra("StopName", stopName);
                in.putExtra("Lagitude", lagitude);
                in.putExtra("Logitude", logitude);
                in.putExtra("FocusLagitude", mClickedStopInfo.lat());
                in.putExtra("FocusLogitude", mClickedStopInfo.log());
                in.putExtra("KeepSnippet", true);
                in.putExtra("DetailMarker", true);
                in.putExtra("LocationIcon", false);
                in.putExtra("HighLightMark", index);

                mContext.startActivity(in);

            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickAddFavoriteStop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            SelectFavoriteStopFolder selectFavoriteStop = new SelectFavoriteStopFolder();
            selectFavoriteStop.showFavoriteStopFolder(activity, mContext, mLanguage,
                    mClickedStopInfo.stopId + ":" + mClickedStopInfo.routeId, mClickedStopInfo.stopLocationId, null);
        }
    };

    View.OnClickListener clickBusStopArrivalNotification = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Before Android O, on MIUI without the pop-up window permission, setup stops with
                // a hint, unless the hint is already recorded as shown.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    String alertShowed = RecentXiaoMiServiceAlert.readRecentLanguage();
                    if (alertShowed == null && ShowDetailInfo.isMiUi() &&
                            !MIUIUtils.isFloatWindowOptionAllowed(mContext)) {
                        showArrivalServiceAlertXiaoMiHint(
                                "小米手機必須設定允許顯示浮動資訊框,設定完成後 請再重設到站提醒",
                                "XiaoMi mobile phone must enable display pop-up window. Once enabled, please setup arrival notification again!");
                        return;
                    }
                }
            } catch (Exception e) {
            }

            // 設定到站通知
            try {
                dialog.dismiss();

                ArrayList<String> minutes = new ArrayList<String>();
                // Thirteen options: 1, 3, ..., 25 minutes. clickSetArrivalTimeNotification turns
                // position p back into 2p+1, so both must change together.
                for (int i = 0; i < 13; i++) {
                    if (mLanguage.toLowerCase().contains("en")) {
                        minutes.add("Before " + (i*2 + 1) + " minutes");
                    } else {
                        minutes.add("到站前 " + (i*2 + 1) + " 分鐘提醒");
                    }
                }

                showListView(mClickedStopInfo.name(), minutes, clickSetArrivalTimeNotification,
                        "自訂時間(分鐘)", "Specific Time(Min)", clickCustomArrivalTime);
            } catch(Exception e) {}

        }
    };

    View.OnClickListener clickCustomArrivalTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String mins = edCustomArrivalTime.getText().toString();
                int setMins = -1;
                try {
                    setMins = Integer.parseInt(mins);
                } catch (Exception e) {
                }

                // Unparsable text stays -1 and is rejected; 0 is accepted.
                if (setMins < 0) {
                    ToastCompat.makeText(mContext,
                            Translation.translation(mLanguage, "請設定適當的提醒時間,以分鐘為單位", "Setup a valid notification time(minutes)"), Toast.LENGTH_SHORT).show();
                    return;
                }

                dialogArrivalTimeList.dismiss();
                setArrivalTimeNotification(setMins);

            } catch (Exception e) {}
        }
    };

    AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            dialogArrivalTimeList.dismiss();
            // Position p is the option for 2p+1 minutes, matching the list built in
            // clickBusStopArrivalNotification.
            setArrivalTimeNotification(arg2*2 + 1);
        }
    };

    View.OnClickListener clickDirectionPlan = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請設定從此站出發的目的地", "Please setup destination."), Toast.LENGTH_LONG).show();
                ShowDetailInfo.showDirectionPlanFromCurrentLocationWithFlag(
                        mContext, mLanguage, mClickedStopInfo.lat(), mClickedStopInfo.log(),
                        mClickedStopInfo.name(), true, false);
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickNearShop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mClickedStopInfo != null) {
                showNearbySight(mClickedStopInfo);
            }
        }
    };

    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // DatePicker months start at 0, so month 0 is written "01".
            stopScheduleDate = selectedYear + "-"
                    + String.format("%02d", selectedMonth + 1) + "-"
                    + String.format("%02d", selectedDay);

            new DownloadAllScheduleTask().execute();
        }
    };

    View.OnClickListener clickBusSchedule = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (parentRouteStopActivity != null) {
                parentRouteStopActivity.showRouteSchedule();
            }
        }
    };

    // 公車歷史資料、公車預估到站
    AdapterView.OnItemClickListener lvclickChangeDeparture = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (stopArrivalTimeAdapter != null) {
                stopArrivalTimeAdapter.reCalculateTravelTime(arg2);
                stopArrivalTimeAdapter.notifyDataSetChanged();
            }
        }
    };

    // 預估到站 選單
    View.OnClickListener clickPickDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dPicker.show();
        }
    };

    View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogStopArrivalTime.dismiss();
        }
    };

    View.OnClickListener clickArrivalTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 查詢車輛抵達時間
            prepareToShowArrivalTimeList();
        }
    };

    View.OnClickListener clickArrivalTimeListFour = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Button btn = (Button) v;
                // Tags are "goBack@arrivalTime". A tag ending in "@" has no second part, so it
                // throws and is caught before the dismiss.
                String[] content = ((String) btn.getTag()).split("@");
                String arrivalTime = content[1];
                String goBack = content[0];
                dialogArrivalTimeList.dismiss();

                if (!arrivalTime.isEmpty()) {
                    mStopScheduleDialogArrivalTime = arrivalTime;
                    mStopScheduleDialogDirection = goBack;
                    new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection, 0)
                            .execute();
                }
            } catch (Exception e) {
            }
        }
    };

    // 公車預估到站往返選單
    View.OnClickListener clickDirectionGo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopScheduleDialogDirection = "0";
            prepareToShowArrivalTimeList();
        }
    };

    View.OnClickListener clickDirectionBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopScheduleDialogDirection = "1";
            prepareToShowArrivalTimeList();
        }
    };

    // 切換票價資訊的去返程方向
    RadioGroup.OnCheckedChangeListener clickChangeFareInfoDirection = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rbFareInfoGo) {
                loadFareInfoByDirection(mFareInfoDialogRouteId, "0");
            } else if (checkedId == R.id.rbFareInfoBack) {
                loadFareInfoByDirection(mFareInfoDialogRouteId, "1");
            }
        }
    };

    View.OnClickListener clickFareInfoGetOn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 取得出發站牌
            ArrayList<String> stopName = getAllStopName(mFareInfoStopInfoList);
            showListView(Translation.translation(mLanguage, "請選擇上車站名", "Select Get On Stop"),
                    stopName, clickChangeFareInfoGetOn);
        }
    };

    View.OnClickListener clickFareInfoGetOff = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 取得下車站牌
            ArrayList<String> stopName = getAllStopName(mFareInfoStopInfoList);
            showListView(Translation.translation(mLanguage, "請選擇下車站名", "Select Get Off Stop"),
                    stopName, clickChangeFareInfoGetOff);
        }
    };

    // 重新取得票價資訊
    AdapterView.OnItemClickListener clickChangeFareInfoGetOn = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            try {
                StopInfo stopInfo = (StopInfo) mFareInfoStopInfoList.get(arg2);
                mFareInfoFromStopId = stopInfo.stopId;

                dialogArrivalTimeList.dismiss();
                startLoadFareInfoTask(stopInfo.routeId);
            } catch (Exception e) {
            }
        }
    };
    AdapterView.OnItemClickListener clickChangeFareInfoGetOff;


    View.OnClickListener clickFareInfoStopName = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                HashSet<String> allRouteIdList = ReadBusInfoDB.allRouteIdList;

                ArrayList<String> displayStopName = new ArrayList<String>();

                // The first three characters of the route id are the city prefix; routes that
                // share it count as one city.
                String dayType = mFareInfoDialogRouteId.substring(0, 3);

                if (Config.isIntercityFareCity(mFareInfoDialogRouteId)) {

                    if (mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
                        for (String name : mFareInfoSrcList) {
                            String transName = findStopNameByStopNameSrc(mFareInfoDialogRouteId, name);
                            if (transName != null) {
                                displayStopName.add(transName);
                            }
                        }
                    } else {
                        ArrayList<StopInfo> showStopList = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);

                        for (StopInfo one : showStopList) {
                            if (displayStopName.contains(one.name())) {
                                continue;
                            }
                            displayStopName.add(one.name());
                        }
                    }

                } else if (mFareInfoDialogRouteId.startsWith("hk")) {

                    ArrayList<StopInfo> showStopList = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
                    int maxD0 = -10000, minD1 = 10000;

                    for (StopInfo one : showStopList) {
                        // 計算重新排序時會用到 D1 的最小 sequence
                        if (one.goBack.equals("1")) {
                            if (one.sequenceNo < minD1) {
                                minD1 = one.sequenceNo;
                            }
                        }

                        // 計算重新排序時會用到 D0 的最大 sequence
                        if (one.goBack.equals("0")) {
                            if (one.sequenceNo > maxD0) {
                                maxD0 = one.sequenceNo;
                            }
                        }
                    }

                    // Back stops become sequenceNo - minD1 + maxD0. With go stops 1..20 and back
                    // stops from 1, back stop 1 becomes 20, sharing that number with the last go
                    // stop, and back stop 5 becomes 24.
                    for (StopInfo one : showStopList) {
                        int newSequence = one.sequenceNo;
                        // 重新排序 = 原排序 - D1 最小排序 + D0 最大排序
                        if (one.goBack.equals("1")) {
                            newSequence = (one.sequenceNo - minD1) + maxD0;
                        }

                        displayStopName.add(newSequence + " : " + one.name());
                    }

                    // 重新排序回來
                    try {
                        // The number is parsed from the text before " : ", so every entry must
                        // keep that form. Collections.sort is stable, so equal numbers keep their
                        // insertion order, go before back. A parse failure leaves the list
                        // unsorted.
                        Collections.sort(displayStopName, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                int first = Integer.parseInt(o1.split(" : ")[0]);
                                int second = Integer.parseInt(o2.split(" : ")[0]);

                                if (first > second) {
                                    return 1;
                                } else if (first < second) {
                                    return -1;
                                }

                                return 0;
                            }
                        });
                    } catch (Exception e) {
                    }

                } else {
                    // Other cities list the go-direction source names of every route with the same
                    // prefix.
                    for (String routeId : allRouteIdList) {
                        if (!routeId.startsWith(dayType)) {
                            continue;
                        }

                        // 同城市的 路線站牌清單都顯示
                        ArrayList<StopInfo> showStopList = ReadStopInfo.getStopInfoByRouteId(routeId);

                        for (StopInfo one : showStopList) {
                            if (!one.goBack.equals("0")) {
                                continue;
                            }

                            displayStopName.add(one.nameSrc());
                        }
                    }
                }

                if (Config.isIntercityFareCity(mFareInfoDialogRouteId)) {
                    showListView(Translation.translation(mLanguage, "請選擇票價起始站名", "Select Get On Stop"),
                            displayStopName, clickChangeFareInfoStopName);
                } else if (mFareInfoDialogRouteId.startsWith("hk")) {
                    showListView(Translation.translation(mLanguage, "請選擇上車站名", "Select Get On Stop"),
                            displayStopName, clickChangeFareInfoStopName);
                } else {
                    showListView(Translation.translation(mLanguage, "請選擇起始站名", "Select Departure Stop"),
                            displayStopName, clickChangeFareInfoStopName);
                }

            } catch (Exception e) {
            }
        }
    };
    AdapterView.OnItemClickListener clickChangeFareInfoStopName;
    View.OnClickListener clickFareInfoDstRoute;
    AdapterView.OnItemClickListener clickChangeFareInfoDstRoute;
    AdapterView.OnItemClickListener lvclickChangeFareInfoSrc;
    View.OnClickListener clickShowPlateNum;
    View.OnClickListener clickPlateNum;
    View.OnClickListener clickPlateNumList;
    View.OnClickListener clickStopArrivalTime;
    View.OnClickListener clickToday;
    View.OnClickListener clickYesterday;
    View.OnClickListener clickPreYesterday;
    AdapterView.OnItemClickListener lvclickCarInfoItem;
    View.OnClickListener clickCarInfoTracking;
    View.OnClickListener clickGetOffNotification;
    AdapterView.OnItemClickListener clickCarLogItem;
    View.OnClickListener clickTrainTransfer;
    View.OnClickListener clickHongKongRealtime;
    DialogInterface.OnDismissListener onClickCarInfoDismissListener;
    View.OnClickListener clickSayStopName;
    AdapterView.OnItemClickListener lvClickStopList;
    AdapterView.OnItemClickListener lvClickStopArrivalTimeList;
    View.OnClickListener clickYesterdaySchedule;
    View.OnClickListener clickStopScheduleToday;
    View.OnClickListener clickStopScheduleYesterday;
    View.OnClickListener clickStopSchedulePreYesterday;
    DialogInterface.OnDismissListener clickStopDialogDismiss;
    boolean bShowSeqCircle;
    boolean bFlashPlateNum;
    boolean bShowSeqCircleFilled;

    public AdaptorBusStop(RouteStopActivity parentActivity, Context c, Activity a, ArrayList<StopInfo> list, ArrayList<String> busList,
                          String goBack, HashMap<String, HashSet<String>> busStop, ArrayList<RouteStopActivity.RouteFareBuffer> fareBufferList, int showType, String Language, String extInfo) {

        // remember parent
        this.parentRouteStopActivity = parentActivity;
        favoriteStop = FavoriteStop.readFavoriteStop();

        String dayType = "";
        try {
            if (list.size() > 0) {
                dayType = list.get(0).routeId;
            }
        } catch (Exception e) {
        }

        // Font indices come in groups of three. Index / 3 picks the style group read by the
        // per-group settings, and index % 3 the variant in it; index 7 is group 2, variant 1.
        if (!Config.bAllowSGShowAllRouteStops && dayType.startsWith("sin")) {
            mRecentFontIndex = RecentFontSize.getSinSequenceRouteStopFontIndex();
        } else if (Gr.isHKRealtimeWholeRoute(dayType)) {
            mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
        } else {
            mRecentFontIndex = RecentFontSize.getFontIndex();
        }

        bBoldFace = RecentBoldFace.getBoldFace();
        bShowSeqCircle = RecentFontSize.getShowSeqCircle(mRecentFontIndex / 3);
        bFlashPlateNum = RecentFontSize.getFlashPlateNum(mRecentFontIndex / 3);
        bShowSeqCircleFilled = RecentFontSize.getShowSeqCircleFilled(mRecentFontIndex / 3);
        mShowHorizontal = RecentFontSize.getHorizontalFlag();
        RecentCustomRouteColor.readRouteColor();
        try {
            String autoMode = RecentAutoHorizontal.readRecentMode();
            boolean bCameraOrientationLandscape =
                    (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;

            if (list.size() > 0) {
                boolean bSupport = RecentFontSize.isSupportedRouteId(mRecentFontIndex, list.get(0).routeId);
                if (mShowHorizontal && !bSupport) {
                    mShowHorizontal = false;
                }

                String routeId = list.get(0).routeId;
                // Landscape switches to the horizontal style unless auto mode is stored as
                // something other than "1". The variant (index % 3) is kept.
                if (bCameraOrientationLandscape &&
                        RecentFontSize.isSupportedHorizontalRouteId(routeId) &&
                        (autoMode == null || autoMode.equals("1"))) {
                    mShowHorizontal = true;
                    mRecentFontIndex = RecentFontSize.horizontalStyleIndex + mRecentFontIndex % 3;
                }

                customRouteColor = RecentCustomRouteColor.getRouteColor(routeId);
            }
        } catch (Exception e) {
        }
        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

        try {
            if (list != null && list.size() > 0) {
                // This runs after the landscape switch, so a horizontal style the route cannot
                // show is undone and the index moved to a supported one.
                boolean bSupport = RecentFontSize.isSupportedRouteId(mRecentFontIndex, list.get(0).routeId);
                if (mShowHorizontal && !bSupport) {
                    mShowHorizontal = false;
                    mRecentFontIndex = RecentFontSize.getSupportedRouteStyleIndex(mRecentFontIndex, list.get(0).routeId);
                }
            }

            String bShowed = RecentShowClickPlateNumHint.readRecentLanguage();
            if (bShowed != null) {
                bShowedClickPlateNumHint = true;
            } else {
                bShowedClickPlateNumHint = false;
            }

        } catch (Exception e) {}

        mLanguage = Language;
        activity = a;
        mContext = c;
        mShowType = showType;
        mGoBack = goBack;

        setData(list, busList, goBack, busStop, fareBufferList, extInfo);
    }

    // This listener's field is declared elsewhere in this class
    {
        clickChangeFareInfoGetOff = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    StopInfo stopInfo = (StopInfo) mFareInfoStopInfoList.get(arg2);
                    mFareInfoToStopId = stopInfo.stopId;

                    dialogArrivalTimeList.dismiss();
                    startLoadFareInfoTask(stopInfo.routeId);
                } catch (Exception e) {
                }
            }
        };
    }

    // These listeners' fields are declared elsewhere in this class
    {
        clickChangeFareInfoStopName = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String stopName = (String) parent.getItemAtPosition(position);

                    mFareInfoDialogStopName = stopName;
                    dialogArrivalTimeList.dismiss();

                    new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, position).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        clickFareInfoDstRoute = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    HashSet<String> allRouteIdList = ReadBusInfoDB.allRouteIdList;
                    String dayType = mFareInfoDialogRouteId.substring(0, 3);

                    ArrayList<String> showRouteName = new ArrayList<String>();

                    for (String routeId : allRouteIdList) {
                        if (!routeId.startsWith(dayType)) {
                            continue;
                        }

                        RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);
                        showRouteName.add(route.nameSrc);
                    }

                    showListView(Translation.translation(mLanguage, "請選擇終點路線", "Select Destination Route"),
                            showRouteName, clickChangeFareInfoDstRoute);
                } catch (Exception e) {
                }
            }
        };

        clickChangeFareInfoDstRoute = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String routeName = (String) parent.getItemAtPosition(position);

                    HashSet<String> allRouteIdList = ReadBusInfoDB.allRouteIdList;
                    String dayType = mFareInfoDialogRouteId.substring(0, 3);

                    // get route id
                    String selectedRouteId = null;

                    for (String routeId : allRouteIdList) {
                        if (!routeId.startsWith(dayType)) {
                            continue;
                        }

                        RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);

                        if (route.nameSrc.equals(routeName)) {
                            selectedRouteId = route.routeId;
                            break;
                        }
                    }

                    if (selectedRouteId == null) {
                        return;
                    }

                    mFareInfoDialogRouteId = selectedRouteId;
                    dialogArrivalTimeList.dismiss();
                    new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, 0).execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        lvclickChangeFareInfoSrc = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    AdaptorFareInfoList.MRTFareInfo oneFareInfo = (AdaptorFareInfoList.MRTFareInfo) fareInfoAdapter.getItem(position);
                    if (mFareInfoDialogRouteId.startsWith("hk")) {
                        // hk rows are rebuilt as "sequence : stop", the form loadMRTFareInfoTask
                        // parses.
                        mFareInfoDialogStopName = oneFareInfo.sequence + " : " + oneFareInfo.stop;
                    } else {
                        mFareInfoDialogStopName = oneFareInfo.stop;
                    }

                    new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, position).execute();
                } catch (Exception e) {}
            }
        };


        clickShowPlateNum = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // 產生佔位的公車資料
                    ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);
                    int maxD0 = 0, seqNo = 1;

                    for (int i = 0; i < stopList.size(); i++) {
                        if (stopList.get(i).goBack.equals("0") && stopList.get(i).sequenceNo > maxD0) {
                            maxD0 = stopList.get(i).sequenceNo;
                        }
                    }

                    if (mStopScheduleDialogDirection.equals("1")) {
                        seqNo += maxD0;
                    }

                    // Index seqNo-1 assumes the route list is ordered by sequenceNo and numbered
                    // from 1 across both directions. With the last go stop at 20, the back trip's
                    // first stop is sequence 21 at index 20.
                    StopInfo emptyStop = stopList.get(seqNo-1);
                    mFirstCarInfo = new CarInfo("" + seqNo, mStopScheduleDialogDirection, emptyStop.name(), mStopScheduleDialogArrivalTime, 0, emptyStop);

                    new loadCarInfoTask(mStopScheduleDialogRouteId, null, 1, null, null).execute();

                } catch (Exception e) {}
            }
        };

        clickPlateNum = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mFirstCarInfo = null;
                    StopInfo stop = (StopInfo) v.getTag();
                    String plateNum = ((TextView) v).getText().toString();
                    try {
                        // A plate view may hold several plates, one per line; only the first is
                        // used.
                        plateNum = plateNum.split("\n")[0];
                    } catch (Exception e) {}

                    String city = null;
                    if (Config.cityId != null)
                        city = Config.cityId.get(0);

                    if (city == null) {
                        return;
                    }


                    String routeId = stop.routeId;
                    // These route prefixes open vehicle tracking, and the listed city ids load the
                    // driving log; other cities do nothing.
                    if (routeId.startsWith("nyc") || routeId.startsWith("lon")
                            || routeId.startsWith("cta") || routeId.startsWith("ttc")
                            || routeId.startsWith("sfm") || routeId.startsWith("los")
                            || routeId.startsWith("act") || routeId.startsWith("lat")
                            || routeId.startsWith("sct") || routeId.startsWith("sep")
                    ) {
                        carTracking(stop.routeId, plateNum);
                    } else if (city.equals("tpe") || city.equals("kee") || city.equals("tao")
                            || city.equals("hsn") || city.equals("tch") || city.equals("tan")
                            || city.equals("ksn") || city.equals("yil") || city.equals("kin")
                            || city.equals("int") || city.equals("any") || city.equals("twn")) {
                        new loadCarInfoTask(stop.routeId, plateNum, 0, mStopTravelTime, stop.stopId).execute();
                    }
                } catch (Exception e) {}
            }
        };

        clickPlateNumList = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String toDate = getDate();
                    mClickedPlateNumDate = toDate;
                    new loadPlateNumInfoTask(mClickedPlateNumRouteId, toDate).execute();
                } catch (Exception e) {}
            }
        };

        clickStopArrivalTime = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String toDate = getDate();
                    mClickedPlateNumDate = toDate;
                    showStopArrivalTimeList(mClickedPlateNumRouteId, toDate);
                } catch (Exception e) {}
            }
        };

        clickToday = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCarInfoByDate(0);
            }
        };

        clickYesterday = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCarInfoByDate(1);
            }
        };

        clickPreYesterday = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCarInfoByDate(2);
            }
        };

        lvclickCarInfoItem = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                recalculatTravelTime(arg2);
            }
        };

        clickCarInfoTracking = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carTracking(mClickedPlateNumRouteId, mClickedPlateNum);
            }
        };

        clickGetOffNotification = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    LayoutInflater inflater = activity.getLayoutInflater();
                    View v1 = inflater.inflate(R.layout.adaptor_confirmdialog, null);
                    builder.setView(v1);

                    // 設定對話框內容
                    TextView tvHint = (TextView) v1.findViewById(R.id.tvAdaptorConfirmText);
                    tvHint.setText(Html.fromHtml(
                            Translation.translation(mLanguage,
                                    "請在要上車或下車的站牌名稱右邊的<font color=\"#0000ff\">鈴噹圖示\uD83D\uDD14</font>上點一下",
                                    "Click the <font color=\"#0000ff\">bell icon</font> on the right of the stop name to setup")));

                    // 設定確認選擇是
                    CheckBox cbConfirm = (CheckBox) v1.findViewById(R.id.cbAdaptorConfigm);
                    cbConfirm.setVisibility(View.GONE);

                    Button btn = (Button) v1.findViewById(R.id.btnAdaptorConfirm);
                    btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
                    View.OnClickListener okClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogXiaoMi.dismiss();
                        }
                    };
                    btn.setOnClickListener(okClick);

                    View v2 = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
                    TextView tvDialogTitle = (TextView) v2.findViewById(R.id.tvCustomDialogTitleMain);
                    tvDialogTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));

                    builder.setCustomTitle(v2);
                    dialogXiaoMi = builder.show();

                } catch (Exception e) {}
            }
        };


        // 點選車班號碼車輛資料紀錄
        clickCarLogItem = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                try {
                    dialogPlateNumList.dismiss();
                    dialogPlateNum.dismiss();

                    AdaptorCarLog.CarLog carLog = (AdaptorCarLog.CarLog) parent.getItemAtPosition(arg2);
                    mFirstCarInfo = null;
                    new loadCarInfoTask(mClickedPlateNumRouteId, carLog.plateNum, mCarInfoDateIndex, null, null).execute();
                } catch (Exception e) {}
            }
        };

        clickTrainTransfer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShowDetailInfo().showTrainTransferMenu(mLanguage, activity, mContext,
                        mClickedStopInfo.lat(), mClickedStopInfo.log(), mClickedStopInfo.name(), null, 0);
            }
        };

        clickHongKongRealtime = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn = (Button) v;
                new DownloadHKRealtimeTask(null, btn, mClickedStopInfo).execute();
            }
        };

        onClickCarInfoDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                try {
                    if (carInfoArrivalTimeAdapter != null) {
                        carInfoArrivalTimeAdapter.releaseTTS();
                    }

                    carInfoArrivalTimeAdapter = null;
                } catch (Exception e) {}
            }
        };

        clickSayStopName = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Button btnSpeaker = (Button) view;

                    String recentMode = RecentSayStopName.readRecentLanguage();
                    if (recentMode == null || recentMode.equals("0")) {
                        // 目前關閉狀態，啟動
                        RecentSayStopName.writeRecentLanguage("1");
                    } else {
                        RecentSayStopName.writeRecentLanguage("0");
                    }

                    showSpeakerBtnForSayStopName(btnSpeaker);

                    if (carInfoArrivalTimeAdapter != null) {
                        carInfoArrivalTimeAdapter.setSayStopName();
                    }

                } catch (Exception e) {}
            }
        };

        // 點選站牌清單
        lvClickStopList = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                try {
                    ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mClickedPlateNumRouteId);
                    // The stop list has one heading row at goBackIndex, just before the first back
                    // stop. Tapping it does nothing, and rows below it sit one past their stopList
                    // index: with goBackIndex 15, row 16 is stop 15.
                    if (arg2 == adaptorStopList.goBackIndex) {
                        return;
                    }

                    int selectIndex = arg2;
                    if (adaptorStopList.goBackIndex != -1 && arg2 > adaptorStopList.goBackIndex) {
                        selectIndex = arg2 - 1;
                    }

                    StopInfo stop = stopList.get(selectIndex);
                    mClickedStopArrivalTimeStopInfo = stop;

                    // set highlight
                    adaptorStopList.setSelectedIndex(arg2);
                    adaptorStopList.notifyDataSetChanged();

                    new loadStopArrivalTimeTask(mClickedPlateNumRouteId, stop.stopId, mClickedPlateNumDate).execute();
                } catch (Exception e) {}
            }
        };

        lvClickStopArrivalTimeList = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                try {
                    if (dialogPlateNum != null) {
                        dialogPlateNum.dismiss();
                    }
                    dialogSelectStopArrivalTime.dismiss();

                    String arrivalTime = (String) adaptorStopArrivalTimeList.getItem(arg2);

                    mFirstCarInfo = new CarInfo("" + mClickedStopArrivalTimeStopInfo.sequenceNo,
                            mClickedStopArrivalTimeStopInfo.goBack, mClickedStopArrivalTimeStopInfo.name(),
                            arrivalTime, -1, mClickedStopArrivalTimeStopInfo);

                    new loadCarInfoTask(mClickedPlateNumRouteId, "", mCarInfoDateIndex, null, null).execute();
                } catch (Exception e) {}
            }
        };

        // 查詢昨日
        clickYesterdaySchedule = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mCarInfoDateIndex = 1;
                    String toDate = getDate(); // 查詢昨天資料
                    mClickedPlateNumDate = toDate;
                    mClickedPlateNumRouteId = mClickedStopInfo.routeId;

                    showStopArrivalTimeList(mClickedStopInfo.routeId, "");

                    // 捲到選擇站牌
                    int scrollIndex = mClickedStopInfo.sequenceNo - 1;
                    if (mClickedStopInfo.goBack.equals("1")) {
                        scrollIndex++;
                    }

                    mClickedStopArrivalTimeStopInfo = mClickedStopInfo;
                    adaptorStopList.setSelectedIndex(scrollIndex);
                    lvStopList.setSelection(scrollIndex);
                    adaptorStopList.notifyDataSetChanged();

                    new loadStopArrivalTimeTask(mClickedPlateNumRouteId, mClickedStopInfo.stopId, mClickedPlateNumDate).execute();
                } catch (Exception e) {}
            }
        };

        clickStopScheduleToday = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressStopScheduleDate(v, 0);
            }
        };

        clickStopScheduleYesterday = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressStopScheduleDate(v, 1);
            }
        };

        clickStopSchedulePreYesterday = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressStopScheduleDate(v, 2);
            }
        };

        clickStopDialogDismiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    cancelGetBusLocationTimer();
                } catch (Exception e) {
                }
            }
        };
    }

	public void setShowTravelime(boolean flag) {
		bShowTravelTime = flag;
	}

	public void setStopTravelTime(HashMap<String, Integer> hashMap) {
		synchronized (objTravelTime) {
			this.mStopTravelTime = hashMap;
		}
	}

	public void setStopIdArrivalTime(HashMap<String, Integer> hashMap) {
		synchronized (objTravelTime) {
			this.mStopIdArrivalTime = hashMap;
		}
	}

	public void setData(
			ArrayList<StopInfo> aStopInfoList, 
			ArrayList<String> nearStopLocationId,
			String aGoBack, 
			HashMap<String, HashSet<String>> busNearStopInfo,
			ArrayList<RouteStopActivity.RouteFareBuffer> aRouteFareBuffer,
			String estimatedDepartInfo) {
		this.nearStopLocationId = nearStopLocationId;

		mBusNearStopInfo = null;
		this.mRouteFareBuffer = aRouteFareBuffer;
		
		if (busNearStopInfo != null) {
			// Shallow clone: the outer map belongs to this adapter, but the HashSets are still the
			// caller's.
			this.mBusNearStopInfo = (HashMap<String, HashSet<String>>)
					busNearStopInfo.clone();
		}
		
		stopInfoList = new ArrayList<StopInfo>();
		// Both minimums start at 99999 and are taken over every stop passed in, both directions,
		// before the goBack filter. A direction with no stops keeps 99999.
		this.minD1Seq = 99999;
		this.minD0Seq = 99999;

		for (int i = 0; i < aStopInfoList.size(); i++) {
			StopInfo si = aStopInfoList.get(i);
			if (aGoBack.isEmpty() || si.goBack.equals(aGoBack)) {
				stopInfoList.add(si);
			}

			String goBack = si.goBack;
			if (si.goBack.equals("1")) {
				if (si.sequenceNo < minD1Seq) {
					minD1Seq = si.sequenceNo;
				}
			}
			if (si.goBack.equals("0")) {
				if (si.sequenceNo < minD0Seq) {
					minD0Seq = si.sequenceNo;
				}
			}
		}

		//紐約路線的車牌格式為 plate@..., 相鄰站牌上重覆的車牌只保留第一個.
		String pp = "";
			// For NYC rows the plate text is "plate@..."; a plate equal to the last kept one
			// becomes null. pp is not reset by skipped rows, so "A@1", null, "A@2", "B@3" gives
			// "A", null, null, "B". Text that does not split into exactly two parts is left as it
			// is and does not change pp.
			for (StopInfo si : stopInfoList) {
				// Operator precedence makes this (not NYC group AND not "nyc") OR no plate. Only
				// NYC rows with a plate get past this check.
				if (!Pd.isNYCGroupCity(si.routeId) && !si.routeId.startsWith("nyc") || si.plateNum == null) {
					continue;
				}

				String[] p = si.plateNum.split("@");
				if (p.length == 2) {
					if (p[0].equals(pp)) {
						si.plateNum = null;
					} else {
						si.plateNum = p[0];
						pp = p[0];
					}
				}
			}

		// mNextBusTime is indexed by row position, so a new stop list must not keep the old one.
		mNextBusTime = null;
		
		setEstimatedDepart(estimatedDepartInfo);
	}

	public void setBusNearStopInfo(HashMap<String, HashSet<String>> busNearStopInfo) {
		// Keeps the caller's map itself, without the copy setData makes.
		this.mBusNearStopInfo = busNearStopInfo;
	}

	public void setNextBusTime(ArrayList<String> aNextBusTime) {
		// Copies the caller's list; a null argument throws.
		mNextBusTime = (ArrayList<String>) aNextBusTime.clone();
	}
	
	public String getHasPlateNumFlag() {
		return bHasPlateNumFlag;
	}

	public void setNoCarInfoMsg(String aNoCarInfoMsg) {
		mNoCarInfoMsg = aNoCarInfoMsg;
	}

	public int toPixel(Context context, int dp) {
		       // Truncates: 5 dp at density 2.75 gives 13 px.
		       return (int) (dp * context.getResources().getDisplayMetrics().density);
	    }

	public void setAllSchedule(HashMap<String, ArrayList<String>> aAllSchedule, 
			HashMap<String, String> aDirHasArrivalTime,
			String hkSchedule,
			HashMap<String, String> aHasStopSchedule,
			HashMap<String, String> aHasCarInfo,
			HashMap<String, Integer> aHasTravelTime,
			HashMap<String, ArrayList<String>> aAllVehicleInfo) {
		synchronized (objTravelTime) {
			mAllSchedule = aAllSchedule;
			mDirHasArrivalTime = aDirHasArrivalTime;
			mHkSchedule = hkSchedule;
			mHasStopSchedule = aHasStopSchedule;
			mHasCarInfo = aHasCarInfo;
			mStopTravelTime = aHasTravelTime;
			mAllVehicleInfo = aAllVehicleInfo;
		}
	}

	public static String[] getNextBusInfo(String aPlateNum) {
		String[] ret = new String[2];
		ret[0] = aPlateNum;
		ret[1] = null;
		try {
			if (aPlateNum == null) {
				return ret;
			}
			if (aPlateNum.contains("<>")) {
				int i = aPlateNum.indexOf("<>");
				if (i > 0) {
					ret[1] = aPlateNum.substring(i + 2);
					ret[0] = aPlateNum.substring(0, i);
					if (ret[0].equals("null")) {
						ret[0] = null;
					}
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setEstimatedDepart(String nearByStopInfo) {
		mEstimatedDepart = new EstimatedDepart(nearByStopInfo);
		// Times are computed only after the user has turned prediction on from the first row.
		if (bShowEstimatedDepart) {
			mEstimatedDepart.setEstimatedDepartTime(
					mLanguage,
					mGoBack, this.stopInfoList, this.mBusNearStopInfo);
		}
	}
		public ArrayList<StopInfo> getStopInfoList() {
			return stopInfoList;
		}

		@Override
		public int getCount() {

			return stopInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return stopInfoList.get(position);
		}

		public boolean isInFareBuffer(StopInfo si) {
			if (mRouteFareBuffer == null) {
				return false;
			}
			for (RouteStopActivity.RouteFareBuffer rfb : mRouteFareBuffer) {
				// Same direction only, both ends inclusive: a buffer 3..5 covers stops 3, 4 and 5.
				if (rfb.goBack.equals(si.goBack) && rfb.start <= si.sequenceNo && 
					rfb.end >= si.sequenceNo) {
					return true;
				}
			}
			return false;
		}
		public boolean isInFareBufferStart(StopInfo si) {
			if (mRouteFareBuffer == null) {
				return false;
			}
			for (RouteStopActivity.RouteFareBuffer rfb : mRouteFareBuffer) {
				if (rfb.goBack.equals(si.goBack) && rfb.start == si.sequenceNo) {
					return true;
				}
			}
			return false;
		}
		public boolean isInFareBufferEnd(StopInfo si) {
			if (mRouteFareBuffer == null) {
				return false;
			}
			for (RouteStopActivity.RouteFareBuffer rfb : mRouteFareBuffer) {
				if (rfb.goBack.equals(si.goBack) && rfb.end == si.sequenceNo) {
					return true;
				}
			}
			return false;
		}

		public void setSelected(int index) {
			selectedStop = index;
		}

		public View getViewRouteStopHorizontal(final int index, View mView, ViewGroup arg2) {
			LayoutInflater inflater = activity.getLayoutInflater();
			ViewHolder holder;
			View rowView;
			if (mView == null) {
				rowView = inflater.inflate(R.layout.adaptor_routestophorizontal, null);
				holder = new ViewHolder();

				holder.mAdaptor = (LinearLayout) rowView.findViewById(R.id.LinearLayoutBusStop);
				holder.mStopName = (TextView) rowView
						.findViewById(R.id.tvAdaptorRouteStopHorizontalStopName);
				holder.mArrivalTime = (TextView) rowView
						.findViewById(R.id.tvAdaptorRouteStopHorizontalArrivalTime);
				holder.mPlateNum = (TextView) rowView
						.findViewById(R.id.tvAdaptorRouteStopHorizontalCircle);
				holder.mRouteStopFareSection = (TextView) rowView
						.findViewById(R.id.tvAdaptorRouteStopHorizontalFareSection);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) mView.getTag();
				rowView = mView;
			}

			String[] mRecentFontSize = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);

			StopInfo si = stopInfoList.get(index);
			String plateNum = getNextBusInfo(si.plateNum)[0];
			holder.item = si;

			holder.mRouteStopFareSection.setVisibility(View.GONE);
			holder.mStopName.setText(si.name());
			if (this.bShowTravelTime) {
				String travelTime0 = "-";
				try {
					if (mStopTravelTime != null) {
						Integer travelTime = mStopTravelTime.get(si.stopId);
						if (travelTime != null) {
							travelTime0 = travelTime + Translation.translation(mLanguage, "分", "m");
						}				
					}
					
				} catch (Exception e) {

				}
				holder.mArrivalTime.setText(travelTime0);
			} else {
				// -98 marks rows whose shown time is in platform as "text@@...". For these city
				// groups the text before "@@" is cut to hh:mm and must be at least five characters
				// long.
				if (si.estimateTime == -98 && si.platform != null && 
						(DownloadEstimateTime.isSupportedGFTSCity(si.routeId) ||
						 DownloadEstimateTime.isCTAGroupCity(si.routeId) ||
						 DownloadEstimateTime.isOCTGroupCity(si.routeId)
						)) {
					String [] str = si.platform.split("@@");
					holder.mArrivalTime.setText(str[0].substring(0, 5)); //只顯示 hh:mm 到分鐘
				} else if (si.estimateTime == -98 && si.platform != null) {
					String [] str = si.platform.split("@@");
					holder.mArrivalTime.setText(str[0]);
				} else if (si.routeId.startsWith("ptl")) {
					holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(
							si.estimateTime, DownloadEstimateTime.downloadQueueId(si)
						));
				} else {
					holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTimeCircle(
							si.estimateTime, si.routeId, mRecentFontSize));
				}
			}
			holder.mPlateNum.setOnClickListener(null);
			holder.mPlateNum.setText("");

			Drawable mPlateNumBackground0 = activity.getResources().getDrawable(
					R.drawable.circlebackgroundplatformempty);

			if (index == this.selectedStop) {
				mPlateNumBackground0 = activity.getResources().getDrawable(
						R.drawable.circlebackgroundplatformemptygreen);
			}
			
			if ((si.routeId.startsWith("dlr") || 
				si.routeId.startsWith("htp") ||
				si.routeId.startsWith("rom") ||
				si.routeId.startsWith("tao") ||
				si.routeId.startsWith("tai") ||
				si.routeId.startsWith("hua") ||
				si.routeId.startsWith("yil") ||
				si.routeId.startsWith("nan") ||
				si.routeId.startsWith("chc") ||
				si.routeId.startsWith("cyc") ||
				si.routeId.startsWith("cyi") ||
				si.routeId.startsWith("yun") ||
				si.routeId.startsWith("mia") ||
				si.routeId.startsWith("hsn") ||
				si.routeId.startsWith("hsc") ||
				si.routeId.startsWith("pin") ||
				si.routeId.startsWith("pen") ||
				si.routeId.startsWith("tch") ||
				si.routeId.startsWith("ksn") ||
				si.routeId.startsWith("tan") ||
				si.routeId.startsWith("kin") ||
				si.routeId.startsWith("int") ||
				si.routeId.startsWith("ntp") ||
				si.routeId.startsWith("kee") ||
				si.routeId.startsWith("lon") ||
				Pd.isLOSGroupCity(si.routeId) ||
				(si.routeId.startsWith("tpe") && 
					(DownloadEstimateTime.downloadSourceTypeTpe == 1 || 
					 DownloadEstimateTime.downloadSourceTypeTpe == 11)
				) ||
				(si.routeId.startsWith("ntp") &&
					(DownloadEstimateTime.downloadSourceTypeNtp == 1 ||
					 DownloadEstimateTime.downloadSourceTypeNtp == 11)
				) ||
				(si.routeId.startsWith("ntp") && 
					DownloadEstimateTime.downloadSourceTypeNtp == 13) ||
				(si.routeId.startsWith("tpe") && 
					DownloadEstimateTime.downloadSourceTypeTpe == 13) ||
				(si.routeId.startsWith("ntp") &&
						DownloadEstimateTime.downloadSourceTypeNtp == 5) ||
				(si.routeId.startsWith("tpe") && 
						DownloadEstimateTime.downloadSourceTypeTpe == 5) ||
				si.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 15 ||
				si.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 15
							)
					&& plateNum != null && plateNum.isEmpty() == false) {

				if (plateNum.startsWith("@@")) {
					plateNum = plateNum.replace("@@", "");
				}

				LowFloorBus.isLowFloorBus(plateNum);
				
				holder.mPlateNum.setText(plateNum);
				mPlateNumBackground0 = activity.getResources().getDrawable(
						R.drawable.car56right3);
				holder.mPlateNum.setOnClickListener(clickPlateNum);
				holder.mPlateNum.setTag(si);
			}
			if (
				mBusNearStopInfo != null &&
				si.routeId.startsWith("lon") == false &&
				Pd.isLOSGroupCity(si.routeId) == false &&
				si.routeId.startsWith("sin") == false &&
				si.routeId.startsWith("lot") == false
			) {
				HashSet<String> stopList = null;
				if (si.routeId.startsWith("nyc")) {
					stopList = mBusNearStopInfo.get(si.stopLocationId);
				} else {
					stopList = mBusNearStopInfo.get(si.stopId);
				}
				if (stopList != null) {
					StringBuilder sb = new StringBuilder();
					for (String plate : stopList) {
						if (sb.toString().isEmpty() == false) {
							sb.append("\n");
						}
						if (plate.startsWith("@@")) {
							plate = plate.replace("@@", "");
						}

						LowFloorBus.isLowFloorBus(plate);
						
						sb.append(plate);
					}
					
					holder.mPlateNum.setText(sb.toString());
					mPlateNumBackground0 = activity.getResources().getDrawable(
							R.drawable.car56right3);
					holder.mPlateNum.setOnClickListener(clickPlateNum);
					holder.mPlateNum.setTag(si);
				}
			}
			
			
			if (this.isInFareBuffer(si)) {
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));
				if (isInFareBufferEnd(si)) {
					holder.mRouteStopFareSection.setVisibility(View.VISIBLE);
					holder.mRouteStopFareSection.setText(Translation.translation(mLanguage, "分段區間", "FareSec."));
				}
			} else {
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
			}

			holder.mPlateNum.setBackground(mPlateNumBackground0);
			
			if (bShowTravelTime) {
				holder.mArrivalTime.setTextColor(Color.parseColor("#000000"));
			} else {
				int nowDistance = si.estimateTime;
				int nowColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(nowDistance);
				holder.mArrivalTime.setTextColor(nowColor);				
			}
			
			if (mLanguage.toLowerCase().contains("en")) {
				holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			} else {
				holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			}
			holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));

			try {
				if (DownloadEstimateTime.isOCTGroupCity(si.routeId)) {
					holder.mArrivalTime.setText("");
				}
				
				if (mStopIdArrivalTime != null) {
					Integer arrivalTime = mStopIdArrivalTime.get(si.stopId);
					if (arrivalTime != null) {
						// The map holds seconds; integer division shows whole minutes, so 299
						// shows 4.
						int sec = arrivalTime / 60;
						holder.mArrivalTime.setText(sec + Translation.translation(mLanguage, "分", "min"));
					}
				}
			} catch (Exception e) {
				
			}			
			return rowView;
		}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=activity.getLayoutInflater();
		final ViewHolder holder;
		boolean bExtraStyle=RecentFontSize.isExtraStyle(mRecentFontIndex);
		boolean bBubbleType=RecentFontSize.isBubbleType(mRecentFontIndex);
		boolean bMiddleType=RecentFontSize.isMiddleType(mRecentFontIndex);
		boolean bImgLineVisible=RecentFontSize.isImgLineVisible(mRecentFontIndex);
		int nCircleDigitFontSize=RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
		Float timeDigitFontSize=RecentFontSize.getTimeDigitFontSize(mContext, mRecentFontIndex);
		String[] arrivalTimeText=RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		Integer[] arrivalTimePointerType=RecentFontSize.getTrianglePointerType(mRecentFontIndex);
		Integer vertImgLine=RecentFontSize.getVerticalImgLine(mRecentFontIndex);
		Integer borderBackground=RecentFontSize.getBorderBackground(mRecentFontIndex);
		Integer stopNameColor=RecentFontSize.getStopNameColor(mRecentFontIndex);
		try {
			if (customRouteColor!=null) {
				stopNameColor=customRouteColor[0];
			}
		} catch (Exception e) {
		}
		RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex);//for custom color fast apply
		if (mShowHorizontal) {
			return getViewRouteStopHorizontal(position, convertView, parent);
		}
		if (convertView==null) {
			convertView=inflater.inflate(R.layout.adaptor_busstop, null);
			holder=new ViewHolder();
			holder.mStopName=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopStopName);
			FontFace.setFont(mLanguage, mContext, holder.mStopName, bBoldFace);
			holder.mArrivalTime=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTime);
			holder.mArrivalTimeImgTriangleSrc=(ImageView)convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangleSrc);
			holder.mPlateNum=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopPlateNum);
			FontFace.setFont(mLanguage, mContext, holder.mPlateNum);
			holder.mPlatform=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopPlatform);
			FontFace.setFont(mLanguage, mContext, holder.mPlatform);
			holder.mAdditionalMsg=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopAdditionalMsg);
			holder.mArrivalTimePb=(ProgressBar)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeProgress);
			holder.mArrivalTimeImg=(ImageView)convertView.findViewById(R.id.ivAdaptorBusStopArrivalTime);
			holder.mArrivalTimeImgLine=(ImageView)convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeVerticalLine);
			holder.mArrivalTimeTvLine=(RelativeLayout)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLine);
			holder.mArrivalTimeTvLineMain=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain);
			holder.mArrivalTimeTvLineSub=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub);
			holder.mArrivalTimeImgTriangle=(ImageView)convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangle);
			holder.mFavorite=(ImageButton)convertView.findViewById(R.id.imgBtnAdaptorBusStopFavorite);
			holder.mStopNameHead=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopStopNameHead);
			FontFace.setFont(mLanguage, mContext, holder.mStopNameHead);
			holder.mStopNo=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopStopNo);
			holder.mAdaptor=(LinearLayout)convertView.findViewById(R.id.LinearLayoutBusStop);
			holder.mllArrivalTime=(RelativeLayout)convertView.findViewById(R.id.llBusStopArrivalTime);
			holder.mllParentArrivalTime=(LinearLayout)convertView.findViewById(R.id.LinearLayoutParentBusStopArrivalTime);
			holder.mllLinkedLine=(RelativeLayout)convertView.findViewById(R.id.llLinkLine);
			holder.mLlNextBusInfo=(LinearLayout)convertView.findViewById(R.id.llAdaptorBusStopNextBusInfo);
			holder.mTvNextBusInfo1=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopNextBusInfo1);
			holder.mTvNextBusInfo2=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopNextBusInfo2);
			holder.mRefresh=(ImageButton)convertView.findViewById(R.id.imgBtnAdaptorBusStopRefresh);
			holder.mShowSchedule=(ImageButton)convertView.findViewById(R.id.imgBtnAdaptorBusStopShowSchedule);
			holder.mBufferStart=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopBufferStart);
			holder.mBufferEnd=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopBufferEnd);
			holder.mSeqCircle=(TextView)convertView.findViewById(R.id.imgLinkLineCircle);
			holder.mImgLinkedLine=(ImageView)convertView.findViewById(R.id.imgLinkLine);
			try {
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
				FontFace.setFont(mLanguage, mContext, holder.mStopNo);
				FontFace.setFont(mLanguage, mContext, holder.mSeqCircle, bBoldFace);
			} catch (Exception e) {
			}
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}
		// Rows are recycled, so every view touched below is first put back to its default here,
		// and later code only switches things on. Click listeners are not reset here.
		holder.mBufferStart.setTextColor(Color.parseColor("#bbbbbb"));
		holder.mBufferStart.setBackgroundColor(Color.parseColor("#efffff"));
		holder.mBufferEnd.setTextColor(Color.parseColor("#bbbbbb"));
		holder.mBufferEnd.setBackgroundColor(Color.parseColor("#efffff"));
		if (mRecentFontIndex/3==RecentFontSize.customIndex/3) {
			Integer textColor=RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
			if (textColor!=null) {
				int industry=RecentFontSize.lighter(textColor, (float) 0.3);
				holder.mBufferStart.setTextColor(industry);
				holder.mBufferEnd.setTextColor(industry);
			}
			Integer bgColor=RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
			if (bgColor!=null) {
				int lighterBgColor=RecentFontSize.lighter(bgColor, (float) 0.3);
				holder.mBufferStart.setBackgroundColor(lighterBgColor);
				holder.mBufferEnd.setBackgroundColor(lighterBgColor);
			}
		}
		holder.mBufferStart.setVisibility(View.INVISIBLE);
		holder.mBufferEnd.setVisibility(View.INVISIBLE);
		holder.mllLinkedLine.setVisibility(View.GONE);
		holder.mPlateNum.setVisibility(View.VISIBLE);
		holder.mPlatform.setVisibility(View.GONE);
		holder.mAdditionalMsg.setVisibility(View.GONE);
		holder.mArrivalTime.setVisibility(View.VISIBLE);
		holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
		holder.mArrivalTimePb.setVisibility(View.GONE);
		holder.mArrivalTimeImg.setVisibility(View.GONE);
		holder.mArrivalTimeImgLine.setVisibility(View.GONE);
		holder.mArrivalTimeTvLine.setVisibility(View.GONE);
		holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
		holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
		holder.mStopNameHead.setVisibility(View.GONE);
		holder.mLlNextBusInfo.setVisibility(View.GONE);
		holder.mRefresh.setVisibility(View.GONE);
		holder.mShowSchedule.setVisibility(View.GONE);
		float cSize=mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material);
		holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, cSize);
		if (bExtraStyle) {
			holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
		}
		try {
			// Measured once, from the sample text "ONE", and kept for the life of the adapter.
			if (mPlateNumHeight==null) {
				holder.mPlateNum.setText("ONE");
				holder.mPlateNum.measure(0, 0);
				mPlateNumHeight=holder.mPlateNum.getMeasuredHeight();
			}
			holder.mAdditionalMsg.setAlpha(1);
			holder.mAdditionalMsg.clearAnimation();
		} catch (Exception e) {
		}
		final StopInfo tmpListItem=stopInfoList.get(position);
		holder.mBufferStart.setText("");
		holder.mBufferEnd.setText("");
		if (isInFareBufferStart(tmpListItem)) {
			holder.mBufferStart.setVisibility(View.VISIBLE);
			holder.mBufferStart.setText(Translation.translation(mLanguage, "分段緩衝區開始", ""));
		}
		if (isInFareBufferEnd(tmpListItem)) {
			holder.mBufferEnd.setVisibility(View.VISIBLE);
			holder.mBufferEnd.setText(Translation.translation(mLanguage, "分段緩衝區結束", ""));
		}
		Drawable drawable;
		if (mShowType==0) {
			holder.mFavorite.setVisibility(View.GONE);
			drawable = activity.getResources().getDrawable(
					R.drawable.menu482);
			holder.mFavorite.setImageDrawable(drawable);
		} else {
			holder.mFavorite.setVisibility(View.VISIBLE);
			if (favoriteStop.keySet().contains(tmpListItem.stopId+":"+tmpListItem.routeId)) {
				drawable = activity.getResources().getDrawable(
						R.drawable.favorite48);
				holder.mFavorite.setImageDrawable(drawable);
			} else {
				drawable = activity.getResources().getDrawable(
						R.drawable.favoriteempty48);
				holder.mFavorite.setImageDrawable(drawable);
			}
		}
		holder.item=tmpListItem;
		String[] nextBusInfo=getNextBusInfo(tmpListItem.plateNum);
		String nextBusPlate=nextBusInfo[0];
		String nextBusTime=nextBusInfo[1];
		// next bus time shown in the info lines only when enabled
		String shownNextBusTime;
		if (!Config.showNextBus.equals("0") && mShowNextBusFlag) {
			shownNextBusTime=nextBusTime;
		} else {
			shownNextBusTime=null;
		}
		
		//linked line START
		try {
			if (RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId) || bExtraStyle || bMiddleType) {
				LinearLayout.LayoutParams llpp=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				llpp.setMargins(0, 0, 0, 0);
				holder.mllParentArrivalTime.setLayoutParams(llpp);
				RelativeLayout.LayoutParams llp=new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				int mrgn=(int) (5*mContext.getResources().getDisplayMetrics().density);
				llp.setMargins(mrgn, mrgn, mrgn, mrgn);
				holder.mArrivalTime.setLayoutParams(llp);
				holder.mAdaptor.setPadding(0, 0, 0, 0);
				if (RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId) || bExtraStyle) {
					if (bImgLineVisible || RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
						holder.mArrivalTimeImgLine.setVisibility(View.VISIBLE);
					} else {
						holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
					}
					holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
					holder.mArrivalTimeImgTriangle.setVisibility(View.VISIBLE);
					if (borderBackground!=null) {
						drawable=activity.getResources().getDrawable(borderBackground);
					} else {
						drawable=activity.getResources().getDrawable(R.drawable.border_rectangle);
					}
					if (mRecentFontIndex/3==RecentFontSize.customIndex/3) {
						GradientDrawable gd=(GradientDrawable) drawable;
						Integer bgColor=RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
						try {
							if (customRouteColor!=null) {
								bgColor=customRouteColor[1];
							}
						} catch (Exception e) {
						}
						if (bgColor!=null) {
							gd.setColor(bgColor);
						} else {
							drawable=activity.getResources().getDrawable(R.drawable.border_rectangle);
						}
					}
					holder.mllParentArrivalTime.setBackground(drawable);
					LinearLayout.LayoutParams llpt=new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					if (!bExtraStyle) {
						llpt.setMargins(toPixel(mContext, 5), 0, toPixel(mContext, 10), 0);
					}
					holder.mllArrivalTime.setLayoutParams(llpt);
				} else {
					holder.mllLinkedLine.setVisibility(View.VISIBLE);
					holder.mSeqCircle.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
					holder.mImgLinkedLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
				}
				if (bExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTime.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
					holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(vertImgLine));
				}
				if (bMiddleType) {
					holder.mArrivalTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
				}
				if (tmpListItem.routeId.startsWith("lot")) {
					holder.mArrivalTimeTvLine.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
					holder.mArrivalTimeImgLine.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);					
					holder.mllLinkedLine.setVisibility(View.GONE);
				}
			}
			if ((!bBubbleType && !bExtraStyle && !bMiddleType) || RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				RelativeLayout.LayoutParams llp=new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				llp.setMargins(toPixel(mContext, 3), 0, toPixel(mContext, 6), 0);
				holder.mArrivalTime.setLayoutParams(llp);
			}
		} catch (Exception e) {
		}
		//linked line END
		
		if (bShowSeqCircle) {
			try {
				if (tmpListItem.goBack.equals("1")) {
					// Numbers restart at 1 in each direction: with back stops numbered 31 to 60,
					// stop 33 shows 3.
					holder.mSeqCircle.setText(""+(tmpListItem.sequenceNo-minD1Seq+1));
				} else {
					holder.mSeqCircle.setText(""+(tmpListItem.sequenceNo-minD0Seq+1));
				}
				holder.mllLinkedLine.setVisibility(View.VISIBLE);
				holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
				setSeqCircleAndVerticalLine(activity, mRecentFontIndex, bShowSeqCircleFilled, holder.mSeqCircle, holder.mImgLinkedLine, null);
				if (borderBackground!=null) {
					drawable=activity.getResources().getDrawable(borderBackground);
					Integer bgColor=RecentFontSize.getStopNameBackgroundColor(mRecentFontIndex);
					if (bgColor!=null) {
						GradientDrawable gd=(GradientDrawable) drawable;
						gd.setColor(bgColor);
						gd.setStroke(1, bgColor);
					}
				}
				flashSeqCircle(tmpListItem, holder.mSeqCircle);
			} catch (Exception e) {
			}
		}
		
		holder.mStopName.setSingleLine(false);
		
		if (DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId)) {
			holder.mRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Climbs at most ten parents to reach the row view, whose tag holds the
					// ViewHolder.
					View row2=(View) view.getParent();
					int i=0;
					while (row2.getTag()==null && i<10) {
						row2=(View) row2.getParent();
						i++;
					}
					if (row2!=null) {
						ViewHolder viewHolder=(ViewHolder) row2.getTag();
						enableDownloadLondonBusStatus(viewHolder, 2);
					}
				}
			});
			holder.mShowSchedule.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View row2=(View) view.getParent();
					int i=0;
					while (row2.getTag()==null && i<10) {
						row2=(View) row2.getParent();
						i++;
					}
					if (row2!=null) {
						ViewHolder viewHolder=(ViewHolder) row2.getTag();
						enableDownloadLondonBusStatus(viewHolder, 1);
					}
				}
			});
		}
		
		if (DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bru")|| tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire") || Pd.isNYCGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || tmpListItem.routeId.startsWith("lot") || Pd.isLOSGroupCity(tmpListItem.routeId)) {
			// The favorite button's click handling exists only for these cities. In showType 0 it
			// opens the stop dialog; otherwise it toggles the favorite.
			holder.mFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final StopInfo stopInfo=(StopInfo)view.getTag();
					mClickedFavoriteStopView=view;
					if (stopInfo!=null) {
						if (mShowType==0) {
							View row=(View) view.getParent();
							int i=0;
							while (row.getTag()==null && i<10) {
								row=(View) row.getParent();
								i++;
							}
							clickStop(row, stopInfo);
						} else {
							ImageButton ib= (ImageButton)view;
							// Removal updates both the in-memory map and the stored list. Adding
							// goes through the folder dialog, whose dismiss listener redraws the
							// icon.
							if (favoriteStop.keySet().contains(stopInfo.stopId+":"+stopInfo.routeId)) {
								//remove favorite
								favoriteStop.remove(stopInfo.stopId+":"+stopInfo.routeId);
								FavoriteStop.remove(stopInfo.stopId+":"+stopInfo.routeId);
								ib.setImageDrawable(activity.getResources().getDrawable(R.drawable.favoriteempty48));
								ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
							} else {
								//show folder list
								SelectFavoriteStopFolder sfsf=new SelectFavoriteStopFolder();
								sfsf.showFavoriteStopFolder(activity, mContext, mLanguage, stopInfo.stopId+":"+stopInfo.routeId, stopInfo.stopLocationId, onAddFavoriteStopDismissListener);
							}
						}
					}
				}
			});
		}
		if (tmpListItem.routeId.startsWith("bru") || tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire") || Pd.isNYCGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || tmpListItem.routeId.startsWith("lot")) {
			holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					if (viewHolder.item.routeId.startsWith("bru") || viewHolder.item.routeId.startsWith("wil") || viewHolder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(viewHolder.item.routeId) || viewHolder.item.routeId.startsWith("bar") || viewHolder.item.routeId.startsWith("lot")) {
						enableDownloadNYCBusStatus(viewHolder);
					}
				}
			});
			if (bExtraStyle) {
				holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewHolder viewHolder=(ViewHolder) view.getTag();
						if (viewHolder.item.routeId.startsWith("bru") || viewHolder.item.routeId.startsWith("wil") || viewHolder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(viewHolder.item.routeId) || viewHolder.item.routeId.startsWith("bar") || viewHolder.item.routeId.startsWith("lot")) {
							enableDownloadNYCBusStatus(viewHolder);
						}
					}
				});
			}
			holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					if (viewHolder.item.routeId.startsWith("bru") || viewHolder.item.routeId.startsWith("wil") || viewHolder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(viewHolder.item.routeId) || viewHolder.item.routeId.startsWith("bar") || viewHolder.item.routeId.startsWith("lot")) {
						enableDownloadNYCBusStatus(viewHolder);
					}
				}
			});
		}
		// setOnClickListener replaces any earlier listener, so for mArrivalTime the last matching
		// block wins. The order is the NYC-group block above, this schedule/lon block, the tmr
		// block, then the fare block further down.
		if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("lon")) {
			holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					enableDownloadLondonBusStatus(viewHolder, 0);
				}
			});
			if (bExtraStyle) {
				holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewHolder viewHolder=(ViewHolder) view.getTag();
						enableDownloadLondonBusStatus(viewHolder, 0);
					}
				});
			}
			holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					enableDownloadLondonBusStatus(viewHolder, 0);
				}
			});
		}
		if (tmpListItem.routeId.startsWith("tmr")) {
			holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					StopInfo receiveItem=viewHolder.item;
					if (receiveItem!=null && receiveItem.stopLocationId.length()>3) {
						String str="http://web.metro.taipei/img/ALL/TTPDF/"+receiveItem.stopLocationId.substring(receiveItem.stopLocationId.length()-3)+".pdf";
						Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(str));
						mContext.startActivity(intent);
					}
				}
			});
			if (bExtraStyle) {
				holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewHolder viewHolder=(ViewHolder) view.getTag();
						StopInfo receiveItem=viewHolder.item;
						if (receiveItem!=null && receiveItem.stopLocationId.length()>3) {
							String str="http://web.metro.taipei/img/ALL/TTPDF/"+receiveItem.stopLocationId.substring(receiveItem.stopLocationId.length()-3)+".pdf";
							Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(str));
							mContext.startActivity(intent);
						}
					}
				});
			}
		}
		int backgroud = Color.parseColor("#ffffff");
		convertView.setBackgroundColor(backgroud);
		
		isInFareBuffer(tmpListItem);
		// Stops in nearStopLocationId are highlighted; the others take the style's or route's name
		// color.
		if (nearStopLocationId.contains(tmpListItem.stopLocationId)) {
			holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
			holder.mStopName.setBackgroundColor(Color.parseColor("#f0cc16"));
		}else {
			if (stopNameColor!=null) {
				holder.mStopName.setTextColor(stopNameColor);
			} else {
				holder.mStopName.setTextColor(Color.BLACK);
			}
			holder.mStopName.setBackground(null);
		}
		if (mShowType==0) {
			if (Pd.isLOSGroupCity(tmpListItem.routeId) || Pd.isNYCGroupCity(tmpListItem.routeId)) {
				String location="";
				String locationId="";
				location=tmpListItem.name().replace("MTA_", "");
				try {
					Matcher m;
					if (tmpListItem.routeId.startsWith("wdt")) {
						// Names carry an id after '#': "Main St#12345" shows "Main St", with 12345
						// in mStopNo. The lazy first group splits at the first '#' whose remainder
						// is all digits; for wdt the id may have a non-digit prefix. With no match
						// the whole name is shown and the id is empty.
						m=Pattern.compile("(.*?)#(.*?\\d+$)").matcher(location);	
					} else {
						m=Pattern.compile("(.*?)#(\\d+$)").matcher(location);
					}
					if (m.find()) {
						location=m.group(1);
						locationId=m.group(2);
					}
				} catch (Exception e1) {
				}
				holder.mStopNo.setVisibility(View.VISIBLE);
				holder.mStopName.setText(location);
				holder.mStopNo.setText(""+locationId);
			} else if (tmpListItem.routeId.startsWith("rom") ||  tmpListItem.routeId.startsWith("wil") ||  tmpListItem.routeId.startsWith("ire") || tmpListItem.routeId.startsWith("ptl") || tmpListItem.routeId.startsWith("sin") || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId)  || tmpListItem.routeId.startsWith("bar") || Gr.isShowStopLocationIdGTFSCity(tmpListItem.routeId)) {
				holder.mStopNo.setVisibility(View.VISIBLE);
				String location=tmpListItem.name();
				// stopLocationId starts with a three-character prefix and the shown id is the
				// rest. For bar an id "a.b" shows "b"; for sin a mapped id is shown with the raw
				// id in parentheses.
				String locationId=tmpListItem.stopLocationId.substring(3);
				if (tmpListItem.routeId.startsWith("bar")) {
					locationId=tmpListItem.stopLocationId.substring(3);
					String[] str2=locationId.split("\\.");
					if (str2.length>=2) {
						locationId=str2[1];
					}	
				} else if (tmpListItem.routeId.startsWith("sin")) {
					try {
						String str=(String) ReadBusInfoDB.londonLaptIdStopId.get(tmpListItem.stopLocationId);
						if (str !=null) {
							locationId=str+"("+locationId+")";
						}
					} catch (Exception e) {
					}
				} else if (DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId)) {
					String str=tmpListItem.stopLocationId.substring(3);
					locationId=(String) ReadBusInfoDB.londonLaptIdStopId.get(str);
					try {
						if (locationId==null) {
							locationId=str;
						}
						location=location.replace("MTA_", "");
						Matcher m;
						if (tmpListItem.routeId.startsWith("wdt")) {
							m=Pattern.compile("(.*?)#(.*?\\d+$)").matcher(location);	
						} else {
							m=Pattern.compile("(.*?)#(\\d+$)").matcher(location);
						}
						if (m.find()) {
							location=m.group(1);
							locationId=m.group(2);
						}
					} catch (Exception e) {
					}
				}
				holder.mStopName.setText(location);
				holder.mStopNo.setText(""+locationId);
				if (!Config.bShowLocationId) {
					holder.mStopNo.setVisibility(View.GONE);
				}
			}  else {
				holder.mStopName.setText(tmpListItem.name());
			}
		} else if (mShowType==1) {
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(tmpListItem.routeId);
			String destination="";
			if (routeInfo!=null) {
				if (tmpListItem.goBack.equals("0")) {
					destination=Translation.translation("to")+" "+routeInfo.destination ;
				} else {
					destination=Translation.translation("to")+" "+ routeInfo.departure ;
				}
			}
			holder.mStopName.setTypeface(holder.mStopName.getTypeface(), Typeface.BOLD);
			holder.mStopName.setTextColor(Color.parseColor("#55aabb"));
			if (DownloadEstimateTime.isLOSGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("nyc") || tmpListItem.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar")) {
				//special display
				holder.mStopNameHead.setVisibility(View.VISIBLE);
				String comma;
				boolean bSpace=ShowDetailInfo.formatRouteColor(holder.mStopNameHead ,tmpListItem.routeId);
				if (bSpace) {
					comma=" ";
				} else {
					comma="";
				}
				holder.mStopNameHead.setTypeface(holder.mStopNameHead.getTypeface(), Typeface.BOLD);
				holder.mStopNameHead.setText(comma+tmpListItem.routeName()+" ");
				holder.mStopName.setText(destination);
			} else {
				holder.mStopName.setText(tmpListItem.routeName()+" "+destination );
			}
		}
		tmpListItem.routeId.startsWith("sin");
		Integer timeColor=RecentFontSize.getArrivalTimeColorBusStop(mRecentFontIndex, tmpListItem.estimateTime);
		if (timeColor==null) {
			timeColor=ArrivalTimeColor.getArrivalTimeBackgroundColor(tmpListItem.estimateTime);
		}
		holder.mArrivalTime.setTextColor(timeColor);
		holder.mArrivalTimeTvLineMain.setTextColor(timeColor);
		holder.mArrivalTimeTvLineSub.setTextColor(timeColor);
		
		drawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, tmpListItem.estimateTime, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
		holder.mArrivalTime.setBackground(drawable);
		if (bBubbleType || bMiddleType) {
			holder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, tmpListItem.estimateTime,
					arrivalTimePointerType));
		}
		holder.mArrivalTime.setTag(holder);
		if (bExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
			holder.mArrivalTimeTvLine.setBackground(drawable);
			drawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, tmpListItem.estimateTime,
					arrivalTimePointerType);
			if (drawable==null) {
				holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
			} else {
				holder.mArrivalTimeImgTriangle.setBackground(drawable);
			}
		}
		holder.mArrivalTimeTvLine.setTag(holder);
		holder.mArrivalTimeImg.setTag(holder);
		holder.mAdaptor.setTag(holder);
		holder.mFavorite.setTag(tmpListItem);
		if (tmpListItem.routeId.startsWith("cta") || tmpListItem.routeId.startsWith("nyc")) {
			holder.mArrivalTimeTvLine.setBackground(mContext.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
			holder.mArrivalTimeTvLineMain.setVisibility(View.VISIBLE);
			holder.mArrivalTimeTvLineSub.setVisibility(View.VISIBLE);
			holder.mArrivalTimeTvLineMain.setText("");
			holder.mArrivalTimeTvLineSub.setText("");
			holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
			holder.mArrivalTimeTvLineSub.setTextColor(Color.parseColor("#555555"));
		}
		
		holder.mArrivalTime.getLayoutParams().height=holder.mStopName.getLayoutParams().height;
		holder.bHasMRTFareInfo=false;
		// Mode "4" for the shown direction makes the stops open fare tables instead of schedules,
		// as in viewSchedule.
		if (mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack) && mDirHasArrivalTime.get(mGoBack).equals("4")) {
			holder.bHasMRTFareInfo=true;
		}
		if (holder.bHasMRTFareInfo) {
			if ((mAllSchedule!=null && mAllSchedule.size()>0) || (mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack))) {
				ArrayList<String> scheduleList=mAllSchedule!=null ? mAllSchedule.get(mGoBack) : null;
				if ((scheduleList!=null && scheduleList.size()>0) || (mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack))) {
					drawable=activity.getResources().getDrawable(R.drawable.expand);
					if (!bMiddleType) {
						holder.mArrivalTime.getLayoutParams().height=135;
					}
					holder.mArrivalTimeImg.setBackground(drawable);
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					holder.mArrivalTimeImg.getLayoutParams().height=25;
					holder.mArrivalTimeImg.getLayoutParams().width=25;
					holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ViewHolder viewHolder=(ViewHolder) view.getTag();
							showMRTFareInfo(viewHolder.item, "");
						}
					});
					if (bExtraStyle) {
						holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ViewHolder viewHolder=(ViewHolder) view.getTag();
								showMRTFareInfo(viewHolder.item, "");
							}
						});
					}
					holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ViewHolder viewHolder=(ViewHolder) view.getTag();
							showMRTFareInfo(viewHolder.item, "");
						}
					});
				}
			}
		}
		if (!tmpListItem.routeId.startsWith("bru") && !tmpListItem.routeId.startsWith("wil") && !tmpListItem.routeId.startsWith("ire") && !Pd.isNYCGroupCity(tmpListItem.routeId) && !DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) && !DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) && !tmpListItem.routeId.startsWith("bar") && !tmpListItem.routeId.startsWith("lot")) {
			if (!Gr.isHKRealtimeWholeRoute(tmpListItem.routeId) && Config.cityId!=null && Config.cityId.size()>0
					&& (Config.cityId.get(0).equals("hkb") || (!Config.bAllowSGShowAllRouteStops && tmpListItem.routeId.startsWith("sin")))) {
				// show the stop's position within the route instead of an arrival time
				int seqNo=stopInfoList.get(position).sequenceNo-stopInfoList.get(0).sequenceNo+1;
				// The constant estimate 600 gives every sequence badge the background a 600
				// estimate would get.
				Drawable seqBackgroundDrawable=ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, 600, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
				if (bExtraStyle) {
					holder.mArrivalTimeTvLine.setBackground(seqBackgroundDrawable);
					holder.mArrivalTimeTvLineMain.setText(""+seqNo);
					drawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, arrivalTimePointerType);
					if (drawable==null) {
						holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
					} else {
						holder.mArrivalTimeImgTriangle.setBackground(drawable);
					}
				} else {
					holder.mArrivalTime.setBackground(seqBackgroundDrawable);
					if (bBubbleType) {
						holder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, arrivalTimePointerType));
					}
					holder.mArrivalTime.setText(""+seqNo);
				}
			} else if (mNextBusTime!=null && position<mNextBusTime.size() && (tmpListItem.estimateTime==-1 || tmpListItem.estimateTime==-99) && !mNextBusTime.get(position).isEmpty()) {
				if (bExtraStyle) {
					holder.mArrivalTimeTvLineMain.setText(mNextBusTime.get(position));
				} else {
					holder.mArrivalTime.setText(mNextBusTime.get(position));
				}
			} else {
				if (tmpListItem.routeId.startsWith("sin")) {
					if (bExtraStyle) {
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, tmpListItem.estimateTime, DownloadEstimateTime.downloadQueueId(tmpListItem), nCircleDigitFontSize, arrivalTimeText);
					} else {
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(tmpListItem.estimateTime, DownloadEstimateTime.downloadQueueId(tmpListItem)));
					}
				} else if ((tmpListItem.routeId.startsWith("smr") || tmpListItem.routeId.startsWith("klr")
						|| (tmpListItem.routeId.startsWith("kmr") && DownloadEstimateTime.downloadSourceTypeMRT==0)
						|| tmpListItem.routeId.startsWith("tmr") || tmpListItem.routeId.startsWith("tam")
						|| tmpListItem.routeId.startsWith("tcr")) && position==0) {
					if (bExtraStyle) {
						holder.mArrivalTimeTvLineMain.setText(Translation.translation(mLanguage, "捷運\n預計\n行車\n時間", "Travel\nTime"));
					} else {
						holder.mArrivalTime.setText(Translation.translation(mLanguage, "捷運預計行車時間", "Travel Time"));
					}
				} else if (tmpListItem.estimateTime==-98 && tmpListItem.platform!=null && (DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId))) {
					if (timeDigitFontSize!=null)
						holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitFontSize);
					String[] msgs=tmpListItem.platform.split("@@");
					if (bExtraStyle) {
						holder.mArrivalTimeTvLineMain.setText(msgs[0].substring(0,5));
					} else {
						holder.mArrivalTime.setText(msgs[0].substring(0,5));
					}
				}  else if (tmpListItem.estimateTime==-98 && tmpListItem.platform!=null) {
					if (tmpListItem.routeId.startsWith("hk")) {
						//display only
						holder.mArrivalTime.setText("-");
						holder.mArrivalTimeTvLineMain.setText("-");
						holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
					} else {
						if (timeDigitFontSize!=null)
							holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitFontSize);
						String msg=tmpListItem.platform;
						String[] msgs=msg.split("@@");
						if (bExtraStyle) {
							holder.mArrivalTimeTvLineMain.setText(msgs[0]);
						} else {
							holder.mArrivalTime.setText(msgs[0]);
						}
						if (msgs.length>1) {
							holder.mAdditionalMsg.setVisibility(View.VISIBLE);
							holder.mAdditionalMsg.setText(Html.fromHtml(msgs[1]));
						}
					}
				} else if (tmpListItem.routeId.startsWith("ptl")) {
					if (bExtraStyle) {
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, tmpListItem.estimateTime, DownloadEstimateTime.downloadQueueId(tmpListItem), nCircleDigitFontSize, arrivalTimeText);
					} else {
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(tmpListItem.estimateTime, DownloadEstimateTime.downloadQueueId(tmpListItem)));
					}
				} else {
					if (bExtraStyle) {
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, tmpListItem.estimateTime, tmpListItem.routeId, nCircleDigitFontSize, arrivalTimeText);
					} else {
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(tmpListItem.estimateTime, tmpListItem.routeId));
					}
				}
			}
		} else {
			String str1;
			if (fullStopSchedule.containsKey(tmpListItem.stopId)) {
				str1=fullStopSchedule.get(tmpListItem.stopId);
			} else {
				str1="";
			}
			holder.mStopName.setEllipsize(null);
			holder.mStopName.setSingleLine(false);
			holder.mArrivalTime.setEms(2);
			holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
			if (mShowType==0) {
				holder.mStopName.setTextColor(Color.BLACK);
			}
			if (tmpListItem.nameEng.equals("0")) {
				drawable = activity.getResources().getDrawable(
						R.drawable.schedule);
				holder.mArrivalTimeImg.setBackground(drawable);
				if (!RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				}
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mPlateNum.setVisibility(View.VISIBLE);
				if (tmpListItem.routeId.startsWith("nyc")) {
					showItemArrivalTime(tmpListItem, holder , false);
				}
			} else if (tmpListItem.nameEng.equals("2")) {
				holder.mPlateNum.setVisibility(View.GONE);
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				if (tmpListItem.routeId.startsWith("bru")|| tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire") || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || Pd.isLOSGroupCity(tmpListItem.routeId) || Pd.isNYCGroupCity(tmpListItem.routeId)) {
					String next="";
					if (tmpListItem.routeId.startsWith("bar")) {
						next="<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
					} else {
						next="<font color=#ff0000><u><b>Realtime</b></u></font><br>";
					}
					if (tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
						if (tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire")) {
							holder.mAdditionalMsg.setText(Html.fromHtml(next+tmpListItem.platform.split("@@")[0]+str1));
						} else {
							if (tmpListItem.estimateTime==-98 && tmpListItem.platform!=null && (DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId))) {
								holder.mAdditionalMsg.setText(Html.fromHtml(next+tmpListItem.platform.split("@@")[1]+str1));
							} else {
								holder.mAdditionalMsg.setText(Html.fromHtml(next+tmpListItem.platform+str1));
							}
						}
					} else {
						holder.mAdditionalMsg.setText(Html.fromHtml(next+noEnRoute+str1));
					}
				} else if (tmpListItem.routeId.startsWith("lot") || tmpListItem.routeId.startsWith("ctaL")) {
					if (tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
						holder.mAdditionalMsg.setText(Html.fromHtml(tmpListItem.platform));
					} else {
						holder.mAdditionalMsg.setText(noEnRoute);
					}
				} else {
					if (tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
						String[] str=tmpListItem.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
						if (str.length>=2) {
							holder.mAdditionalMsg.setText(str[1]+"\n"+tmpListItem.platform);
						} else if (str.length>0) {
							holder.mAdditionalMsg.setText(str[str.length-1]+"\n"+tmpListItem.platform);
						}
					} else {
						String[] str=tmpListItem.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
						if (str.length>=2) {
							holder.mAdditionalMsg.setText(str[1]+"\n"+noEnRoute);
						} else if (str.length>0) {
							holder.mAdditionalMsg.setText(str[str.length-1]+"\n"+noEnRoute);
						}
					}
				}
				drawable = activity.getResources().getDrawable(
						R.drawable.scheduleclose);
				holder.mArrivalTimeImg.setBackground(drawable);
				if (!RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				}
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mFavorite.setVisibility(View.VISIBLE);
				if (DownloadEstimateTime.isOCTGroupCity(tmpListItem.stopId)) {
					holder.mShowSchedule.setVisibility(View.VISIBLE);
				}
				if (tmpListItem.routeId.startsWith("nyc")) {
					showItemArrivalTime(tmpListItem, holder, true);
				}
			} else if (tmpListItem.nameEng.equals("1")) {
				holder.mArrivalTime.setText("");
				holder.mArrivalTimePb.setVisibility(View.VISIBLE);
				if (!RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
				}
				holder.mArrivalTime.setVisibility(View.GONE);
			}
		}
		
		if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack) && !(tmpListItem.routeId.startsWith("sin") || Pd.isLOSGroupCity(tmpListItem.routeId))) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId)
				|| tmpListItem.routeId.startsWith("lon"))  {
			holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
			if (tmpListItem.nameEng!=null && tmpListItem.nameEng.equals("0")) {
				if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("sin") || Pd.isLOSGroupCity(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				}
				drawable = activity.getResources().getDrawable(
						R.drawable.expand);
				holder.mArrivalTimeImg.setBackground(drawable);
				holder.mArrivalTimeImg.getLayoutParams().height=25;
				holder.mArrivalTimeImg.getLayoutParams().width=25;
				if (!bMiddleType && DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId)) {
					holder.mArrivalTime.getLayoutParams().height=115;
				}
				if (!bMiddleType && (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))) {
					holder.mArrivalTime.getLayoutParams().height=115;
				}
				holder.mPlateNum.setVisibility(View.VISIBLE);
			} else if (tmpListItem.nameEng!=null && tmpListItem.nameEng.startsWith("2")) {
				holder.mPlateNum.setVisibility(View.GONE);
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("lon")) {
					// A bare "2" means expanded with nothing cached; otherwise the text after the
					// '2' is the cached HTML.
					if (tmpListItem.nameEng.length()<2) {
						holder.mAdditionalMsg.setText(noOtherRoute);
					} else {
						holder.mAdditionalMsg.setText(Html.fromHtml(tmpListItem.nameEng.substring(1)));
					}
				} else {
					if (tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
						holder.mAdditionalMsg.setText(Html.fromHtml(tmpListItem.platform));
					} else {
						holder.mAdditionalMsg.setText(noOtherRoute);
					}
				}
				drawable = activity.getResources().getDrawable(
						R.drawable.collapse);
				holder.mArrivalTimeImg.setBackground(drawable);
				holder.mArrivalTimeImg.getLayoutParams().height=25;
				holder.mArrivalTimeImg.getLayoutParams().width=25;
				if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("sin") || Pd.isLOSGroupCity(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				}
			} else if (tmpListItem.nameEng!=null && tmpListItem.nameEng.equals("1")) {
				holder.mArrivalTimePb.setVisibility(View.VISIBLE);
				if (!RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
				}
			}
		}
		if (tmpListItem.routeId.startsWith("tmr") && !holder.bHasMRTFareInfo) {
			holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			drawable = activity.getResources().getDrawable(
					R.drawable.expand);
			holder.mArrivalTimeImg.setBackground(drawable);
			holder.mArrivalTimeImg.getLayoutParams().height=25;
			holder.mArrivalTimeImg.getLayoutParams().width=25;
		}
		
		holder.mPlateNum.setText("");
		holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));
		try {
			if (RecentFontSize.plateNumBackground[mRecentFontIndex/3]!=null) {
				holder.mPlateNum.setBackground(activity.getResources().getDrawable(RecentFontSize.plateNumBackground[mRecentFontIndex/3] ));
			}
			if (RecentFontSize.getPlateNumTextColor(mRecentFontIndex)!=null) {
				holder.mPlateNum.setTextColor(RecentFontSize.getPlateNumTextColor(mRecentFontIndex));
			}
		} catch (Exception e) {
		}
		holder.mPlatform.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		if (!tmpListItem.routeId.startsWith("hk") && !tmpListItem.routeId.startsWith("tmr") && !tmpListItem.routeId.startsWith("klr") && !tmpListItem.routeId.startsWith("tcr")
				&& !tmpListItem.routeId.startsWith("tam") && !tmpListItem.routeId.startsWith("kmr") && !tmpListItem.routeId.startsWith("htp") && !tmpListItem.routeId.startsWith("kee")
				&& !tmpListItem.routeId.startsWith("hkb") && !tmpListItem.routeId.startsWith("hkg")&& !tmpListItem.routeId.startsWith("hkt")&& !tmpListItem.routeId.startsWith("hkf")
				&& !tmpListItem.routeId.startsWith("wil")&& !tmpListItem.routeId.startsWith("ire") && !tmpListItem.routeId.startsWith("tpe")&& !tmpListItem.routeId.startsWith("ntp")
				&& !tmpListItem.routeId.startsWith("tao")&& !tmpListItem.routeId.startsWith("tai") && !tmpListItem.routeId.startsWith("hua")&& !tmpListItem.routeId.startsWith("yil")
				&& !tmpListItem.routeId.startsWith("nan")&& !tmpListItem.routeId.startsWith("chc") && !tmpListItem.routeId.startsWith("cyc")&& !tmpListItem.routeId.startsWith("cyi")
				&& !tmpListItem.routeId.startsWith("yun")&& !tmpListItem.routeId.startsWith("mia") && !tmpListItem.routeId.startsWith("hsn")&& !tmpListItem.routeId.startsWith("hsc")
				&& !tmpListItem.routeId.startsWith("pin")&& !tmpListItem.routeId.startsWith("pen") && !tmpListItem.routeId.startsWith("tch")&& !tmpListItem.routeId.startsWith("ksn")
				&& !tmpListItem.routeId.startsWith("tan")&& !tmpListItem.routeId.startsWith("kin") && !tmpListItem.routeId.startsWith("int") && !Pd.isLOSGroupCity(tmpListItem.routeId) && !Pd.isNYCGroupCity(tmpListItem.routeId)
				&& !tmpListItem.routeId.startsWith("ptl") && !tmpListItem.routeId.startsWith("sin") && !tmpListItem.routeId.startsWith("bru") && !DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) && !DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId)&& !tmpListItem.routeId.startsWith("bar") && !tmpListItem.routeId.startsWith("lot")
				&& tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
			if (tmpListItem.routeId.startsWith("lon")) {
				holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));
			} else {
				holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundblue));
			}
			holder.mPlatform.setVisibility(View.VISIBLE);
			holder.mPlatform.setText(tmpListItem.platform);
		}
		if (DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId)) {
			holder.mPlatform.setVisibility(View.GONE);
		}
		if (Pd.isLOSGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("lon")) {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mStopName.setSingleLine(false);
		} else if (tmpListItem.routeId.startsWith("nyc") || tmpListItem.routeId.startsWith("cta")) {
			if (tmpListItem.routeId.startsWith("cta")) {
				holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			} else {
				holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			}
			holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
		} else if (DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId)) {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		} else if (tmpListItem.routeId.startsWith("bru") || tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire") || Pd.isNYCGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || tmpListItem.routeId.startsWith("lot")) {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		} else if (Config.bDisplaySmallFont && !Pd.isLOSGroupCity(tmpListItem.routeId) && !Pd.isNYCGroupCity(tmpListItem.routeId) &&  !tmpListItem.routeId.startsWith("ptl") && !tmpListItem.routeId.startsWith("sin") && !tmpListItem.routeId.startsWith("bru") && !DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) && !DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) && !tmpListItem.routeId.startsWith("bar") && !tmpListItem.routeId.startsWith("ire") && !tmpListItem.routeId.startsWith("wil") && !tmpListItem.routeId.startsWith("lot")) {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}
		
		holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
		
		//have next bus info; also as plate number
		if (!Config.bShowSingleSGVehicle && tmpListItem.routeId.startsWith("sin") && nextBusPlate!=null && !nextBusPlate.isEmpty() && tmpListItem.estimateTime>=0) {
			// Only the part before the first '@' counts. Its first character picks the circle
			// color (0 green, 1 orange, otherwise red), and a last character "1" adds the
			// wheelchair icon. The text itself is cleared.
			nextBusPlate=nextBusPlate.split("@")[0];
			holder.mPlateNum.setText("");
			if (nextBusPlate.startsWith("0")) {
				holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
			} else if (nextBusPlate.startsWith("1")) {
				holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
			} else {
				holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
			}
			if (nextBusPlate.endsWith("1")) {
				holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
			} else {
				holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.empty, 0, 0, 0);
			}
		}
		
		if (bMiddleType || RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
			holder.mStopName.setSingleLine(false);
		}
		if (tmpListItem.routeId.startsWith("dlr") ||
				tmpListItem.routeId.startsWith("htp") || tmpListItem.routeId.startsWith("rom") || tmpListItem.routeId.startsWith("tao")
				|| tmpListItem.routeId.startsWith("tai") || tmpListItem.routeId.startsWith("hua")
				|| tmpListItem.routeId.startsWith("yil") || tmpListItem.routeId.startsWith("nan")
				|| tmpListItem.routeId.startsWith("chc") || tmpListItem.routeId.startsWith("cyc")
				|| tmpListItem.routeId.startsWith("cyi") || tmpListItem.routeId.startsWith("yun")
				|| tmpListItem.routeId.startsWith("mia") || tmpListItem.routeId.startsWith("hsn")
				|| tmpListItem.routeId.startsWith("hsc") || tmpListItem.routeId.startsWith("pin")
				|| tmpListItem.routeId.startsWith("pen") || tmpListItem.routeId.startsWith("tch")
				|| tmpListItem.routeId.startsWith("ksn") || tmpListItem.routeId.startsWith("tan")
				|| tmpListItem.routeId.startsWith("kin") || tmpListItem.routeId.startsWith("int")
				|| tmpListItem.routeId.startsWith("ntp") || tmpListItem.routeId.startsWith("kee")
				|| DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("lon") || Pd.isLOSGroupCity(tmpListItem.routeId) 
				|| (tmpListItem.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe==1 || DownloadEstimateTime.downloadSourceTypeTpe==11)) 
				|| (tmpListItem.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp==1 || DownloadEstimateTime.downloadSourceTypeNtp==11)) 
				|| (tmpListItem.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp==13) 
				|| (tmpListItem.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe==13) 
				|| (tmpListItem.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp==5)
				|| (tmpListItem.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe==5)
				|| (tmpListItem.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp==15)
				|| (tmpListItem.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe==15)) {
			if (nextBusPlate!=null && !nextBusPlate.isEmpty()) {
				boolean bIsLowFloor=false;
				String plate=nextBusPlate;
				// A leading "@@" marks a low-floor vehicle and is removed before display.
				// LowFloorBus can also mark it from the plate.
				if (plate.startsWith("@@")) {
					plate=plate.replace("@@", "");
					bIsLowFloor=true;
				}
				if (LowFloorBus.isLowFloorBus(plate)) {
					bIsLowFloor=true;
				}
				holder.mPlateNum.setText(plate);
				flashSeqCircleCar(tmpListItem, holder.mSeqCircle, holder.mPlateNum);
				if (!bFlashPlateNum) {
					if (tmpListItem.name().contains(">r<") ) {
						holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ferrywhite32, 0, 0, 0);
					} else {
						if (bIsLowFloor) {
							if (RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, plate)!=null) {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, plate), 0, 0, 0);
							} else {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
							}
						} else {
							if (RecentFontSize.getPlateNumDrawable(mRecentFontIndex, plate)!=null) {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, plate), 0, 0, 0);
							} else {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
							}
						}
					}
				}
				holder.mPlateNum.setOnClickListener(clickPlateNum);
				holder.mPlateNum.setTag(tmpListItem);
				if (bShowCarInfoHint  && !DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId)) {
					showCarInfoHint(plate);
				}
			}
		}

		//show near stop info
		if (nextBusTime!=null) {
			try {
				// Entries have the form "plate@time@@plate@time", and only the first two are read.
				// They are shown only when several plates are listed (a newline in the plate
				// text), each one only if its plate is among them.
				if (!nextBusTime.isEmpty() && nextBusPlate!=null && nextBusPlate.contains("\n")) {
					String[] str=nextBusTime.split("@@");
					String nextBus1="",nextBus2="";
					for (int i=0; i<2; i++) {
						if (i>=str.length) {
							break;
						}
						String[] s1=str[i].split("@");
						if (s1.length>=2) {
							if (!nextBusPlate.contains(s1[0])) {
								continue;
							}
							if (i==0) {
								nextBus1=formatNextBusString(mLanguage, s1[0], s1[1]);
							} else {
								nextBus2=formatNextBusString(mLanguage, s1[0], s1[1]);
							}
						}
					}
					if (!nextBus1.isEmpty() || !nextBus2.isEmpty()) {
						holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
						holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus1));
						holder.mTvNextBusInfo2.setText(Html.fromHtml(nextBus2));
					}
				}
			} catch (Exception e) {
			}
		}
		//show next bus times when enabled
		if (shownNextBusTime!=null && !shownNextBusTime.isEmpty()) {
			// Unlike the block above, these entries are shown without checking their plate.
			String[] str=shownNextBusTime.split("@@");
			String nextBus1="",nextBus2="";
			for (int i=0; i<2; i++) {
				if (i>=str.length) {
					break;
				}
				String[] s1=str[i].split("@");
				if (s1.length>=2) {
					if (i==0) {
						nextBus1 = formatNextBusString(mLanguage, s1[0], s1[1]);
					} else {
						nextBus2 = formatNextBusString(mLanguage, s1[0], s1[1]);
					}
				}
			}
			holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
			holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus1));
			holder.mTvNextBusInfo2.setText(Html.fromHtml(nextBus2));
		}
		
		if (mBusNearStopInfo!=null && !tmpListItem.routeId.startsWith("lon") && !Pd.isLOSGroupCity(tmpListItem.routeId) && ((tmpListItem.routeId.startsWith("sin") && Config.bShowSingleSGVehicle) || !tmpListItem.routeId.startsWith("sin")) && !tmpListItem.routeId.startsWith("lot")) {
			HashSet<String> nearBusInfo;
			if (tmpListItem.routeId.startsWith("nyc")) {
				nearBusInfo=mBusNearStopInfo.get(tmpListItem.stopLocationId);
			} else {
				nearBusInfo=mBusNearStopInfo.get(tmpListItem.stopId);
			}
			if (nearBusInfo!=null) {
				StringBuilder sb=new StringBuilder();
				boolean bIsLowFloor=false;
				for (String name : nearBusInfo) {
					if (!sb.toString().isEmpty()) {
						sb.append("\n");
					}
					if (name.startsWith("@@")) {
						name=name.replace("@@", "");
						bIsLowFloor=true;
					}
					if (LowFloorBus.isLowFloorBus(name)) {
						bIsLowFloor=true;
					}
					sb.append(name);
				}
				boolean bDefault=true;
				if (tmpListItem.routeId.startsWith("sin") && Config.bShowSingleSGVehicle) {
					bDefault=false;
					String str = sb.toString().split("@")[0];
					// A four-character code shows its two middle characters: "0AB1" shows "AB" on
					// green with the wheelchair icon.
					if (str.length()==4) {
						holder.mPlateNum.setText(str.substring(1,3));
						holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
					} else {
						holder.mPlateNum.setText("");
					}
					if (str.startsWith("0")) {
						holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
					} else if (str.startsWith("1")) {
						holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
					} else {
						holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
					}
					if (str.endsWith("1")) {
						holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
					} else {
						holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus32, 0, 0, 0);
					}
				}
				if (bDefault || tmpListItem.routeId.startsWith("ptl") || Pd.isNYCGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire")) {
					holder.mPlateNum.setText(sb.toString());
					flashSeqCircleCar(tmpListItem, holder.mSeqCircle, holder.mPlateNum);
					if (!bFlashPlateNum) {
						if (bIsLowFloor) {
							if (RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, sb.toString())!=null) {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, sb.toString()), 0, 0, 0);
							} else {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
							}
						} else {
							if (RecentFontSize.getPlateNumDrawable(mRecentFontIndex, sb.toString())!=null) {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, sb.toString()), 0, 0, 0);
							} else {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
							}
						}
					}
					holder.mPlateNum.setOnClickListener(clickPlateNum);
					holder.mPlateNum.setTag(tmpListItem);
					// The loop breaks at once: only the first plate from the set reaches the hint,
					// and HashSet order decides which.
					for (String name : nearBusInfo) {
						showCarInfoHint(name);
						break;
					}
				}
			}
		}
		// Only the first row, when it has no estimate (-99 or -1), offers prediction. Tapping it
		// turns on bShowEstimatedDepart for this adapter and recomputes all rows.
		if (mEstimatedDepart!=null && mEstimatedDepart.hasEstimatedDepart && (tmpListItem.estimateTime==-99 || tmpListItem.estimateTime==-1) && position==0) {
			if (!bShowEstimatedDepart) {
				holder.mPlateNum.setVisibility(View.VISIBLE);
				holder.mPlateNum.setText(Translation.translation(mLanguage, "預測發車", "Predict"));
				holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictdepart32, 0, 0, 0);
				holder.mPlateNum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							bShowEstimatedDepart=true;
							Util.refreshArrivalTime(stopInfoList);
							mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
							AdaptorBusStop.this.notifyDataSetChanged();
							ToastCompat.makeText(mContext, Translation.translation(mLanguage,
									"啟動下一班車發車時間預測功能", "Active predicting next bus depart time"), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
						}
					}
				});
			} else {
				if (tmpListItem.platform==null || tmpListItem.platform.isEmpty()) {
					try {
						holder.mAdditionalMsg.setVisibility(View.VISIBLE);
						holder.mAdditionalMsg.setTextColor(Color.parseColor("#55aabb"));
						holder.mAdditionalMsg.setText(Translation.translation(mLanguage, "預測發車中", "Predicting"));
						AlphaAnimation animation = new AlphaAnimation(0, (float)1);
						animation.setDuration(300);
						animation.setStartOffset(20);
						animation.setRepeatMode(Animation.REVERSE);
						animation.setRepeatCount(Animation.INFINITE);
						holder.mAdditionalMsg.startAnimation(animation);
					} catch (Exception e) {
					}
				}
			}
		}

		try {
			if (tmpListItem.routeId.startsWith("hk") && mFareSection!=null) {
				// Fares are keyed by direction, then sequenceNo. A missing direction throws and is
				// caught, leaving the row as it is.
				String fare=mFareSection.get(tmpListItem.goBack).get(tmpListItem.sequenceNo);
				if (fare!=null) {
					holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
					holder.mPlateNum.setBackgroundColor(Color.parseColor("#ffffff"));
					holder.mPlateNum.setVisibility(View.VISIBLE);
					holder.mPlateNum.setText("$"+fare);
				}
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	// 尚未看過「點車牌看行車記錄」提示時, 記下畫面上的車牌, 列表停止捲動後由 RouteStopActivity 顯示提示
	public void showCarInfoHint(String plate) {
		try {
			if (!bShowCarInfoHint || bShowedClickPlateNumHint || plate == null) {
				return;
			}
			String plateNum = plate.replace("@@", "").split("@")[0].trim();
			// The plate is cleaned as elsewhere ("@@" removed, text before '@'). The first
			// non-empty one is kept, and later calls leave it.
			if (!plateNum.isEmpty() && bHasPlateNumFlag == null) {
				bHasPlateNumFlag = plateNum;
			}
		} catch (Exception e) {
		}
	}

	// 公車即將進站的站牌, 站序圓圈改為淺色並閃爍
	public void flashSeqCircle(StopInfo si, TextView tvSeqCircle) {
		try {
			tvSeqCircle.clearAnimation();
			// clearAnimation runs first, so a recycled row stops flashing once its estimate leaves
			// 0..59.
			if (si.estimateTime < 0 || si.estimateTime >= 60) {
				return;
			}
			tvSeqCircle.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty2lighter));
			AlphaAnimation animation = new AlphaAnimation(0, (float)1);
			animation.setDuration(300);
			animation.setStartOffset(20);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setRepeatCount(Animation.INFINITE);
			tvSeqCircle.startAnimation(animation);
		} catch (Exception e) {
		}
	}

	// 公車所在的站牌: 站序圓圈閃紅燈; 設定閃爍車牌時, 車牌也閃爍
	public void flashSeqCircleCar(StopInfo si, TextView tvSeqCircle, TextView tvPlateNum) {
		try {
			if (si == null) {
				return;
			}
			if (bShowSeqCircle) {
				tvSeqCircle.setBackground(activity.getResources().getDrawable(R.drawable.animationred));
				// The cast needs animationred to be an animation list; any other drawable throws
				// and is caught.
				AnimationDrawable frameAnimation = (AnimationDrawable) tvSeqCircle.getBackground();
				frameAnimation.setEnterFadeDuration(10);
				frameAnimation.setExitFadeDuration(10);
				frameAnimation.start();
				tvSeqCircle.setTextColor(Color.parseColor("#ffffff"));
			}
			if (bFlashPlateNum) {
				tvPlateNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				tvPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.animationred));
				AnimationDrawable frameAnimation = (AnimationDrawable) tvPlateNum.getBackground();
				frameAnimation.setEnterFadeDuration(10);
				frameAnimation.setExitFadeDuration(10);
				frameAnimation.start();
				tvPlateNum.setTextColor(Color.parseColor("#ffffff"));
			}
		} catch (Exception e) {
		}
	}

    public class ClickStopFunction {
        Integer id;
        String tag;
        String title;
        Integer drawable;
        View.OnClickListener clickFunc;
        boolean bEnabled = false;

        public ClickStopFunction(String tag, Integer id, String title, Integer drawable, View.OnClickListener clickFunc) {
            this.tag = tag;
            this.id = id;
            this.title = title;
            this.drawable = drawable;
            this.clickFunc = clickFunc;
        }
    }

    public void updateShowNextBusFlag() {
        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
    }


    /**
     * An expectedLeaveTime without ':' is a duration: "時" becomes the hour unit and the minute
     * unit is appended, so "1時5" reads "1h5min" with the English units. Plates starting with "SG"
     * return only the dot and time: the third character "1" gives amber, "2" red, anything else
     * green. A shorter "SG" plate throws and "" is returned.
     */
    public static String formatNextBusString(String language, String plateNumber, String expectedLeaveTime) {
        String strNextBus = "";
        try {

            if (!expectedLeaveTime.contains(":")) {
                String strUnitOfHour = "h";
                String strUnitOfMinute = "min";
                strUnitOfHour = Translation.translation(language, "時", strUnitOfHour);
                strUnitOfMinute = Translation.translation(language, "分", strUnitOfMinute);

                expectedLeaveTime = expectedLeaveTime.replace("時", strUnitOfHour) + strUnitOfMinute;
            }

            String color = "#99ff99";
            if (plateNumber.startsWith("SG")) {
                /* The third character selects the marker color */
                String sgColerKey = plateNumber.substring(2, 3);
                if (sgColerKey.equals("1")) {
                    color = "#ffc200";
                } else if (sgColerKey.equals("2")) {
                    color = "#dc1000";
                }
                return "<font color=\"" + color + "\">" + "\u25CF" + "</font>"
                        + expectedLeaveTime;
            } else if (plateNumber.toLowerCase().contains("atdepot")) {
                plateNumber = Translation.translation(language, "未發車", "AtDepot");
            }
            strNextBus += "<font color=\"" + color + "\">" + "\u25CF" + "</font>";
            // An empty plate adds no parentheses.
            strNextBus += expectedLeaveTime + (!plateNumber.isEmpty() ? "(" + plateNumber + ")" : plateNumber);
        } catch (Exception e) {

        }

        return strNextBus;
    }

    public boolean hasEstimatedDepartInfo() {
        try {
            if (mEstimatedDepart == null)
                return false;

            return mEstimatedDepart.hasEstimatedDepart;
        } catch (Exception e) {

        }
        return false;
    }

    public void showTTCBusDetailStatus(ViewHolder mViewHolder) {

        StopInfo mClickedStopInfo = mViewHolder.item;

        // "0" expands to "2" with the platform text, and any "2..." collapses back to "0"; other
        // values do nothing. No download is made here.
        boolean isExpand = mClickedStopInfo.nameEng.equals("0");
        boolean isCollapse = mClickedStopInfo.nameEng.startsWith("2");

        if (isExpand) {
            mClickedStopInfo.nameEng = "2";
            mViewHolder.mArrivalTimePb.setVisibility(View.GONE);
            mViewHolder.mPlateNum.setVisibility(View.GONE);

            Drawable collapse = activity.getResources().getDrawable(R.drawable.collapse);
            mViewHolder.mArrivalTimeImg.setBackground(collapse);
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            }

            mViewHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
            if (mClickedStopInfo.platform != null && !mClickedStopInfo.platform.isEmpty()) {
                mViewHolder.mAdditionalMsg.setText(Html.fromHtml(mClickedStopInfo.platform));
            } else {
                mViewHolder.mAdditionalMsg.setText(noOtherRoute);
            }

        } else if (isCollapse) {
            mViewHolder.mAdditionalMsg.setVisibility(View.GONE);

            Drawable expand = activity.getResources().getDrawable(R.drawable.expand);
            mViewHolder.mArrivalTimeImg.setBackground(expand);
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            }

            mViewHolder.mPlateNum.setVisibility(View.VISIBLE);
            mClickedStopInfo.nameEng = "0";
            notifyDataSetChanged();
        }

    }

    public void enableDownloadLondonBusStatus(ViewHolder mViewHolder, int mDownloadFlag) {
        StopInfo mClickedStopInfo = mViewHolder.item;

        // A positive flag always starts a download and leaves nameEng alone; callers pass 1 for
        // the stop schedule and 2 for the refresh button. Flag 0 steps the row state instead: "0"
        // (collapsed) becomes "1" (loading) and downloads, and any "2..." (expanded, maybe with
        // cached HTML) goes back to "0".
        if (mDownloadFlag > 0) {
            mViewHolder.mArrivalTimePb.setVisibility(View.VISIBLE);
            new DownloadNYCBusEstimateTime(mViewHolder, mDownloadFlag).execute();

        } else if (mClickedStopInfo.nameEng != null && mClickedStopInfo.nameEng.equals("0")) {

            mClickedStopInfo.nameEng = "1";
            mViewHolder.mArrivalTimePb.setVisibility(View.VISIBLE);
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
            }

            new DownloadNYCBusEstimateTime(mViewHolder, mDownloadFlag).execute();

        } else if (mClickedStopInfo.nameEng != null && mClickedStopInfo.nameEng.startsWith("2")) {
            mViewHolder.mAdditionalMsg.setVisibility(View.GONE);



            Drawable expand = activity.getResources().getDrawable(R.drawable.expand);
            mViewHolder.mArrivalTimeImg.setBackground(expand);
            if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                    || DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            }

            mViewHolder.mPlateNum.setVisibility(View.VISIBLE);
            mClickedStopInfo.nameEng = "0";

            notifyDataSetChanged();
        }

    }

    public void enableDownloadNYCBusStatus(ViewHolder mViewHolder) {
        StopInfo mClickedStopInfo = mViewHolder.item;

        // Only an exact "2" collapses here; a "2" followed by cached text, as the schedule path
        // stores, does not.
        boolean isExpand = mClickedStopInfo.nameEng.equals("0");
        boolean isCollapse = mClickedStopInfo.nameEng.equals("2");
        if (isExpand) {

            mClickedStopInfo.nameEng = "1";
            mViewHolder.mArrivalTimePb.setVisibility(View.VISIBLE);
            mViewHolder.mArrivalTime.setText("");
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
            }
            mViewHolder.mArrivalTime.setVisibility(View.GONE);

            new DownloadNYCBusEstimateTime(mViewHolder, 0).execute();

        } else if (isCollapse) {

            // Collapsing takes the stop out of the realtime queue that the expand path added it
            // to.
            Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(mClickedStopInfo);
            mViewHolder.mAdditionalMsg.setVisibility(View.GONE);
            mViewHolder.mArrivalTime.setVisibility(View.VISIBLE);
            mViewHolder.mArrivalTime.setText("▼");
            mViewHolder.mPlateNum.setVisibility(View.VISIBLE);

            Drawable schedule = activity.getResources().getDrawable(R.drawable.schedule);
            mViewHolder.mArrivalTimeImg.setBackground(schedule);
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            }
            mViewHolder.mArrivalTime.setVisibility(View.GONE);

            if (mShowType == 0) {
                mViewHolder.mFavorite.setVisibility(View.GONE);
                mViewHolder.mRefresh.setVisibility(View.GONE);
                mViewHolder.mShowSchedule.setVisibility(View.GONE);
            }

            mClickedStopInfo.nameEng = "0";

            if (mViewHolder.item.routeId.startsWith("nyc")) {
                showItemArrivalTime(mClickedStopInfo, mViewHolder, false);
            }
        }

    }

    public String getGTFSStopSchedule(String routeId, StopInfo stopInfo, int showType) {
        String stopSchedule = "";
        try {
            if (DownloadEstimateTime.isOCTGroupCity(routeId)) {
                // OCT-group cities fetch the schedule only for showType 1; CTA-group cities always
                // do.
                if (showType == 1) {
                    stopSchedule = Cc.getGTFSStopSchedule(stopInfo.routeId, stopInfo.goBack,
                            stopInfo.stopLocationId, stopInfo.sequenceNo);
                }
            }
            if (DownloadEstimateTime.isCTAGroupCity(routeId)) {
                stopSchedule = Cc.getGTFSStopSchedule(stopInfo.routeId, stopInfo.goBack,
                        stopInfo.stopLocationId, stopInfo.sequenceNo);
            }
        } catch (Exception e) {

        }
        return stopSchedule;
    }

    public void clickStop(final View v, final StopInfo mClickedStopInfo) {
        try {
            ViewHolder mViewHolder = (ViewHolder) v.getTag();
            try {
                if (bShowArrivalTimeOnClickStopRoute(mClickedStopInfo.routeId)
                        || showEstimateTimeOnClickStop(mClickedStopInfo.routeId)
                        ) {
                    // These routes fetch realtime text first. The task's onPostExecute then calls
                    // the three-argument clickStop with that text, which opens the dialog.
                    new DownloadHKRealtimeTask(mViewHolder, null, mClickedStopInfo).execute();
                    return;
                }
            } catch (Exception e) {

            }
            clickStop(mViewHolder, mClickedStopInfo, null);
        } catch (Exception e) {

        }
    }

    public void enableClickStopFunction(ArrayList<ClickStopFunction> clickFunc, String tag) {
        for (ClickStopFunction func : clickFunc) {
            if (func.tag.equals(tag)) {
                func.bEnabled = true;
                break;
            }
        }
    }

    public void setClickStopFunctionText(ArrayList<ClickStopFunction> clickFunc, String tag, String text) {
        for (ClickStopFunction func : clickFunc) {
            if (func.tag.equals(tag)) {
                func.title = text;
                break;
            }
        }
    }

    public void clickStop(final ViewHolder holder,StopInfo info,String timeText){
    	try{
            mClickedViewHolder  = holder;mClickedStopInfo = info; mArrivalTimeText = timeText;

            boolean showButton = RecentClickStopButton.isClickStopShowButton();

            final View customView = ((RouteStopActivity)this.activity).initializeGoogleMap();
            if (customView!= null){
                // A View can have only one parent, so the map view is detached from any earlier
                // dialog before setView; otherwise adding it throws.
                ViewGroup parent =  (ViewGroup)customView.getParent();
                if( parent != null )
                    parent.removeView(customView);
            }

            boolean bDisplayFullScreen = false;
            // The full-screen layout is used in luggage cities, for routes that show estimates on
            // click, and in button mode.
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
            // These prefixes get five columns per row in button mode, plus an extra Yesterday
            // slot.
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
                    // A back direction without its own mode borrows the go direction's mode.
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
                // Here and in the later blocks that return, a failure ends clickStop without
                // showing the dialog.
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
                    // In hkb the alarm is offered only when realtime text was passed in.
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

                // Every slot starts hidden; the loop below shows as many as there are enabled
                // functions.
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

                // Slot i keeps the button id of functions[i] but shows the i-th enabled function.
                // Enabled entries therefore fill the first slots in order and disabled ones leave
                // no gap.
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
                            // Flips the stored style and reopens the dialog in that style for the
                            // same stop.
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
     	             // The size is set after show(), on the shown window: full width, and
     	             // fDialogHeight of the screen height, so 0.95 of 2000 px is 1900.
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
                            // Returns true for every key, so the dialog consumes all key events;
                            // only back dismisses it.
                            return true;
                        }
                });
            }catch(Exception ex){ex.printStackTrace();}
            
    	}catch(Exception ex){ex.printStackTrace();}
    }


	  @Override
	  public void onMapReady(GoogleMap googleMap) {
	    try {
	      // The map is fetched once through getMapAsync(this); after that clickStop redraws the
	      // markers directly.
	      mMap = googleMap;
	      mMap.setIndoorEnabled(false);

	      try {
	        mMap.setInfoWindowAdapter(adapterInfoWindow);
	      } catch (Exception ex) {}

	      showMapMarkerInfo(mMap);
	    } catch (Exception ex) {}
	  } // onMapReady

	  /**
	   * ******************************************** 顯示地圖標記點上的資訊 *************************************************
	   */
	  public void showMapMarkerInfo(GoogleMap iMap) {
	    if (iMap == null) {
	      return;
	    }

	    try {
	      if (mClickedStopInfo == null) {
	        return;
	      }

	      ArrayList<StopInfo> showInfoList = new ArrayList<StopInfo>();
	      showInfoList.add(mClickedStopInfo);

	      // 取得正反路線最小序號
	      int minGoBack1SeqNo = 10000, minGoBack0SeqNo = 10000;

	      for (int findAt = 0; findAt < stopInfoList.size(); findAt++) {
	        StopInfo findItem = stopInfoList.get(findAt);

	        if (findItem.sequenceNo < minGoBack1SeqNo && findItem.goBack.equals("1")) {
	          minGoBack1SeqNo = findItem.sequenceNo;
	        }

	        if (findItem.sequenceNo < minGoBack0SeqNo && findItem.goBack.equals("0")) {
	          minGoBack0SeqNo = findItem.sequenceNo;
	        }

	        if (!findItem.goBack.equals(mClickedStopInfo.goBack)) {
	          continue;
	        }

	        // The clicked stop is already first in the list, and the other stops of its direction
	        // follow. The minimums cover both directions of stopInfoList.
	        if (findItem.sequenceNo != mClickedStopInfo.sequenceNo) {
	          double diffDis = GPSDistance.GetDistance(mClickedStopInfo.lat(), mClickedStopInfo.log(), findItem.lat(), findItem.log());
	          boolean isEnglish = mLanguage.toLowerCase().contains("en");
	          showInfoList.add(findItem);
	        }
	      } // 走訪每一個站牌資訊

	      showMarkerInfo(iMap, showInfoList, mClickedStopInfo.sequenceNo, minGoBack1SeqNo, minGoBack0SeqNo);
	      iMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mClickedStopInfo.lat(), mClickedStopInfo.log()), (float) 16.0));
	    } catch (Exception ex) {}
	  } // 顯示地圖標記點上的資訊

	  /**
	   * ******************************************** 顯示地圖標記點上的資訊 *************************************************
	   */
	  public void showMarkerInfo(GoogleMap iMap, ArrayList<StopInfo> iInfoList, int iSelectedSeqNo, int iDefGoBack1SeqNo, int iDefGoBack0SeqNo) {
	    try {
	      iMap.clear();
	      IconGenerator ig = null;
	      double curLat = 0, curLng = 0;

	      try {
	        LatLng curPos = ((RouteStopActivity) activity).getCurrentLocation();
	        if (curPos != null) {
	          curLat = curPos.latitude;
	          curLng = curPos.longitude;
	        }
	      } catch (Exception ex) {}

	      float scale        = mContext.getResources().getDisplayMetrics().density;
	      int fontSize       = (int) (6 * scale);

	      // Runs one pass past the list; the extra pass adds the current-location marker, at 0,0
	      // when no location is known.
	      for (int findAt = 0; findAt < iInfoList.size() + 1; findAt++) {
	        // 新增有在這裏的標記點
	        if (findAt == iInfoList.size()) {
	          String hereMsg = Translation.translation(mLanguage, "目前位置", "Current Location");
	          MarkerOptions mo = new MarkerOptions();
	          mo.position(new LatLng(curLat, curLng));
	          mo.snippet(hereMsg);
	          ig = new IconGenerator(mContext);
	          ig.setImageType(R.drawable.markerhere48);
	          ig.setBackground(null);
	          ig.setTextColor(Color.parseColor("#0000aa"));
	          ig.setTextSize(10);
	          ig.setContentPadding(2, 0, 2, 0);
	          mo.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(hereMsg)));
	          iMap.addMarker(mo);
	          continue;
	        }

	        StopInfo findItem = iInfoList.get(findAt);
	        MarkerOptions mo = new MarkerOptions();
	        mo.position(new LatLng(findItem.lat(), findItem.log()));
	        mo.snippet(findItem.name());
	        ig = new IconGenerator(mContext);
	        ig.setStyle(5);
	        ig.setTextSize(fontSize);

	        if (findItem.routeId.startsWith("hk") && Gr.isHKRealtimeRoute(findItem.routeId)) {
	          ig.setTextSize(fontSize);
	        }

	        ig.setContentPadding(2, 0, 2, 0);
	        int stopSeq = findItem.sequenceNo;

	        if (findItem.goBack.equals("1")) {
	          // With back stops starting at sequence 31, stop 33 is labelled [3].
	          stopSeq = stopSeq - iDefGoBack1SeqNo + 1; // 序號從該方向第1站開始
	        }

	        if (findItem.goBack.equals("0")) {
	          stopSeq = stopSeq - iDefGoBack0SeqNo + 1; // 序號從該方向第1站開始
	        }

	        mo.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon("[" + stopSeq + "] " + findItem.name())));

	        mo.title(findItem.name());
	        // This overwrites the name snippet set above; the marker click handler finds the stop
	        // by this stopId.
	        mo.snippet(findItem.stopId); // 放stopID，點選標記點時用來找站牌
	        Marker tempMarker2 = iMap.addMarker(mo);

	        try {
	          if (findItem.sequenceNo == iSelectedSeqNo) {
	            tempMarker2.showInfoWindow();
	          }
	        } catch (Exception ex) {}
	      } // 走訪每一個站牌資訊

	      iMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	        @Override
	        public boolean onMarkerClick(final Marker marker) {
	          try {
	            // While a realtime download runs, marker taps are swallowed;
	            // DownloadHKRealtimeTask clears the flag in onPostExecute.
	            if (mDownloadingHkRealtime) {
	              return true;
	            }

	            // 取得正反路線最小序號
	            int minGoBack1SeqNo = 99999, minGoBack0SeqNo = 99999;
	            // The minimums here come from the whole route, not the filtered stopInfoList.
	            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mClickedStopInfo.routeId);

	            for (int findAt = 0; findAt < stopInfoList.size(); findAt++) {
	              StopInfo findItem = stopInfoList.get(findAt);

	              if (findItem.goBack.equals("1") && findItem.sequenceNo < minGoBack1SeqNo) {
	                minGoBack1SeqNo = findItem.sequenceNo;
	              }

	              if (findItem.goBack.equals("0") && findItem.sequenceNo < minGoBack0SeqNo) {
	                minGoBack0SeqNo = findItem.sequenceNo;
	              }
	            } // 走訪每一個站牌

	            String markerStopID = marker.getSnippet();

	            for (StopInfo findItem : stopInfoList) {
	              if (!findItem.stopId.equals(markerStopID)) {
	                continue;
	              }

	              mClickedStopInfo = findItem;
	              mDownloadingHkRealtime = true;
	              new DownloadHKRealtimeTask(null, mBtnRealtimeSchedule, mClickedStopInfo).execute();
	              String location = getStopLocationTitle(findItem);
	              int stopSeq = findItem.sequenceNo;

	              if (findItem.goBack.equals("1")) {
	                stopSeq = stopSeq - minGoBack1SeqNo + 1; // 序號從該方向第1站開始
	              }

	              if (findItem.goBack.equals("0")) {
	                stopSeq = stopSeq - minGoBack0SeqNo + 1; // 序號從該方向第1站開始
	              }

	              mTvCustomTitle.setText("[" + stopSeq + "] " + location);
	              break;
	            }

	            marker.showInfoWindow();
	            return true;
	          } catch (Exception ex) {}
	          return true;
	        }
	      });
	    } catch (Exception ex) {}
	  } // 顯示地圖標記點上的資訊

	  /**
	   * ******************************************** 開啟公車到站時間資訊背景服務 *************************************************
	   */
	  public void setArrivalTimeNotification(int iMinutes) {
	    try {
	      mMinutes = iMinutes; // 先暫存分鐘數，取得權限後再繼續

	      if (!new GetPermission().showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, 101)) {
	        return;
	      }

	      setArrivalTimeNotificationInside();
	    } catch (Exception ex) {}
	  } // 開啟公車到站時間資訊背景服務

	  /**
	   * ******************************************** 開啟公車到站時間資訊背景服務 *************************************************
	   */
	  public void setArrivalTimeNotificationInside() {
	    try {
	      StopInfo stopInfoItem = mClickedStopInfo;
	      BusArrivalTimeStop.add(stopInfoItem.stopId + ":" + stopInfoItem.routeId, "" + mMinutes);
	      BusArrivalNotification.startService(mContext);
	      String cMsg = "公車到站時間資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定開啟或關閉<font color=\"#ff0000\">動態播報到站時間</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，如此便可在例如：<font color=\"#0000ff\">手錶上看到公車動態到站時間</font>。\n注意:不需此功能時,點選全部取消來關閉本項背景服務";
	      String eMsg = "Bus arrival information are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service.";
	      showArrivalServiceAlertMessage(cMsg, eMsg);
	    } catch (Exception ex) {}
	  } // 開啟公車到站時間資訊背景服務

	  public void showOneStop(StopInfo item) {
	    try {
	      String busName   = item.routeId;
	      // Radius for the transfer search: 250 by default, 500 for the listed MRT prefixes, 100
	      // for hk.
	      double radius    = 250;

	      if (busName.startsWith("tmr") || busName.startsWith("kmr") || busName.startsWith("tam") || busName.startsWith("tcr") || busName.startsWith("klr")) {
	        radius = 500;
	      }

	      if (busName.startsWith("hk")) {
	        radius = 100;
	      }

	      String i00SName  = item.name();
	      String srcID     = item.stopLocationId;
	      double lat       = item.lat();
	      double log       = item.log();
	      ArrayList<StopInfo> getList = Util.getTransferStopInfo(lat,log,radius);

	      if (getList != null && !getList.isEmpty()) {
	        double userLat = item.lat();
	        double userLog = item.log();
	        Intent showOneStop = new Intent(mContext, ShowOneStopActivity.class);
	        // Entry 0 is a current-location placeholder at 0,0; entry 1 is the stop.
	        String StopName[] = { Translation.translation("目前位置"), i00SName};
	        double Lagitude[] = { 0.0, userLat};
	        double Logitude[] = { 0.0, userLog};
	        showOneStop.putExtra("StopInfoList", getList);
	        showOneStop.putExtra("ShowTransferRoute", "1");
	        showOneStop.putExtra("Radius", radius); // 一站查詢的時候需要
	        showOneStop.putExtra("StopName", StopName); // 一站查詢的時候需要
	        showOneStop.putExtra("Lagitude", Lagitude); // 一站查詢的時候需要
	        showOneStop.putExtra("Logitude", Logitude); // 一站查詢的時候需要
	        showOneStop.putExtra("Language", mLanguage); // 一站查詢的時候需要
	        mContext.startActivity(showOneStop);
	      }
	    } catch (Exception ex) {}
	  }

	  public void showNearbySight(StopInfo item) {
	    Intent intent = new Intent(mContext, NearbyActivity.class);
	    intent.putExtra("lagitude", item.lat());
	    intent.putExtra("logitude", item.log());
	    intent.putExtra("Title", item.name());
	    intent.putExtra("Language", mLanguage);
	    intent.putExtra("query", NearbyTypes.AllTypeName[0]);
	    mContext.startActivity(intent);
	  }

	  public String formatStopArrivalTime(ArrayList<StopArrivalTime> stopArrivalTime, String iRecentDate) {
	    StringBuilder desc  = new StringBuilder();

	    for (StopArrivalTime item:stopArrivalTime) {
	      if (!desc.toString().isEmpty())
	        desc.append("<br>");

	      String arrivalTime  = ShowDetailInfo.convertEstimateTime(item.arrivalTime, iRecentDate);
	      String platform     = item.platform;

	      if (platform != null && platform.equals("null")) {
	      }

	      desc.append("<b><font color=\"#0000aa\"> " + arrivalTime + "</font></b>" + ", ");
	      desc.append("<b><font color=\"#55aabb\">" + item.lineName + "</font></b> to " + item.destination);
	    } // 走訪每個站的時間以及路線名稱

	    return desc.toString();
	  }

	  ////////////////////////////////////////////////////////
	  // 取得今日字串
	  ////////////////////////////////////////////////////////
	  public String getToday() {
	    Date d = new Date();
	    // Date counts years from 1900 and months from 0, hence the offsets.
	    int year = d.getYear() + 1900;
	    int mon  = d.getMonth() + 1;
	    int day  = d.getDate();
	    String stopScheduleDate = String.format("%04d", year) + "-" + String.format("%02d", mon) + "-" + String.format("%02d", day);
	    return stopScheduleDate;
	  }

	  ////////////////////////////////////////////////////////
	  // 取得指定日期是星期幾
	  ////////////////////////////////////////////////////////
	  public String getWeekDay(String stopScheduleDate) {
	    int day_of_week = 0;

	    try {
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	      Date d = sdf.parse(stopScheduleDate);
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTime(d);

	      day_of_week = calendar.get(Calendar.DAY_OF_WEEK);

	      // Calendar counts Sunday=1..Saturday=7, giving 0..6 here. An unparsable date also
	      // returns "0", the same as Sunday.
	      day_of_week = day_of_week - 1; // 計算星期幾，星期日為0，作為陣列索引
	    } catch (Exception ex) {}

	    return "" + day_of_week;
	  }

	  public void showAllSchedule(StopInfo item, String goBack, int calendarDayOfWeekIndex) {
	    try {
	      mUsedGoBack = goBack; // 記錄往返程

	      String arrivieTimeStr  = item.platform;
	      boolean checkOK = true;

	      // Only a five-character text containing ':' counts as a time; anything else falls back
	      // to the timetable.
	      if (arrivieTimeStr == null || !arrivieTimeStr.contains(":") || arrivieTimeStr.length() != 5) {
	        checkOK = false;
	      }

	      // 沒有到站時刻就從時刻表找
	      if (!checkOK) {
	        ArrayList<String> timeTableList = mAllSchedule.get(goBack);

	        if (timeTableList != null) {
	          Date d = new Date();
	          int hour = d.getHours();
	          int min  = d.getMinutes();
	          String nowTime = String.format("%02d", hour) + ":" + String.format("%02d", min);

	          // 直到找到一班車有超過現在時刻
	          for (String busTime:timeTableList) {
	            // String comparison works because both sides are zero-padded "HH:mm" ("09:05" <
	            // "14:10"). The list must be ascending: the first time at or after now wins, so at
	            // 14:05 with 13:50 and 14:10 it picks 14:10. If all times have passed, the check
	            // below takes the last one.
	            if (busTime.compareTo(nowTime) >= 0) {
	              arrivieTimeStr = busTime;
	              break;
	            }
	          } // 走訪每一個時刻
	        }

	        // 找不到就取最後一班
	        if ((arrivieTimeStr == null || !arrivieTimeStr.contains(":") || arrivieTimeStr.length() != 5) && timeTableList != null && timeTableList.size() > 0) {
	          arrivieTimeStr = timeTableList.get(timeTableList.size() - 1);
	        }
	      } // 判斷是否有到站資訊

	      stopScheduleDate = getToday();
	      Calendar calendar = Calendar.getInstance();
	      int year         = calendar.get(Calendar.YEAR);
	      int monthOfYear  = calendar.get(Calendar.MONTH);
	      int dayOfMonth   = calendar.get(Calendar.DAY_OF_MONTH);
	      dPicker          = new DatePickerDialog(activity, DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, year, monthOfYear, dayOfMonth);
	      // Nulling these makes showStopArrivalTime build a new dialog instead of updating an
	      // earlier one.
	      builderSingleStopArrivalTime = null;
	      stopArrivalTimeAdapter = null;
	      customTitleStopArrivalTime = null;
	      dialogViewStopArrivalTime = null;
	      dialogStopArrivalTime = null;
	      new loadStopScheduleTask(item.routeId, arrivieTimeStr, goBack, calendarDayOfWeekIndex).execute();
	    } catch (Exception ex) {}
	  }


	public void showStopArrivalTime(String routeId, String direction, String arrivalTime, HashMap<String, String> allSchedule, ArrayList<String> scheduleMsg, int bShowArrivalList) {
		float fHeight = 0.95f;
		float fWidth = 1f;
		TextView tvStopScheduleDialogTitle;
		try {

			String dirTime=null, okText="";
			// The builder, views and adapter are built once per dialog. showAllSchedule nulls them
			// to get a new dialog; date or direction changes reuse them and only refresh the data.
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
			// Modes starting with "3" carry text after their code. The code is two characters when
			// the first two parse to 30..39, otherwise one. "37abc" gives "abc", and "3abc" also
			// gives "abc", because the parse of "3a" fails and counts as 0.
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

			// A two-entry server message (Chinese, English) replaces the hint. If it starts with
			// "<attach>" (8 characters, removed), it is appended after a comma instead.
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
				// Both direction buttons hide when the direction not in use has no schedule.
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
			// Shown only the first time; later calls update the open dialog in place.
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
			// A value of 1 opens the departure list right after the schedule.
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
					// For a "3" mode whose two-character code is 30..39, the first scheduled time
					// replaces the chosen one before loading.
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



	public void showAnimation(TextView tv)
	{
		try
		{
			tv.setSingleLine(true);
			String strTemp = tv.getText().toString();


			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);
			int len = strTemp.length();
			// Ten seconds plus 200 ms per character past the 15th: a 40-character hint scrolls for
			// 15000 ms.
			len = len - 15;
			if (len < 0) len = 0;

			int duration = 10000 + 200 * len;
			animation.setDuration(duration);

			tv.startAnimation(animation);
		}
		catch (Exception e)
		{
		}
	}

	public boolean loadFareInfoByDirection(String routeId, String goBack)
	{

		try
		{
			mFareInfoStopInfoList = getFilteredStopInfoList(routeId, goBack);
			mFareInfoGoBack = goBack;
			// Returns false only when the direction has no stops; an exception later still returns
			// true. The default range runs from the first stop to the last.
			if (mFareInfoStopInfoList.size() == 0) return false;

			mFareInfoFromStopId = mFareInfoStopInfoList.get(0).stopId;
			mFareInfoToStopId = mFareInfoStopInfoList.get(mFareInfoStopInfoList.size() - 1).stopId;

			startLoadFareInfoTask(routeId);
		}
		catch (Exception e)
		{
		}

		return true;
	}

	public void startLoadFareInfoTask(String routeId)
	{

		try
		{
			if (routeId.startsWith("tan"))
			{
				StopInfo fromStopInfo = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId);
				StopInfo toStopInfo = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId);
				loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(routeId, fromStopInfo.nameSrc() + ":" + toStopInfo.nameSrc(), 0);
				getFareInfoTask.execute();
			}
			else
			{
				// The task splits "from:to" on ':', so the stop ids, or for tan the source names,
				// must not contain ':'.
				loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(routeId, mFareInfoFromStopId + ":" + mFareInfoToStopId, 0);
				getFareInfoTask.execute();
			}
		}
		catch (Exception e)
		{
		}

	}

	public ArrayList<String> getAllStopName(ArrayList<StopInfo> stopInfoList)
	{

		ArrayList<String> stopNameList = new ArrayList<>();

		try
		{

			int count = 1;
			// One entry per stop in list order, so list position p is mFareInfoStopInfoList.get(p)
			// in the get-on/get-off handlers.
			for (StopInfo stopInfo : stopInfoList)
			{
				stopNameList.add(count + " " + stopInfo.name());
				++count;
			}
		}
		catch (Exception e)
		{
		}

		return stopNameList;

	}

	public ArrayList<StopInfo> getFilteredStopInfoList(String routeId, String goBack)
	{

		ArrayList<StopInfo> allStopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
		ArrayList<StopInfo> filteredStopInfoList = new ArrayList<>();

		try
		{

			for (StopInfo stopInfo0 : allStopInfoList)
			{
				if (stopInfo0.goBack.equals(goBack))
				{
					filteredStopInfoList.add(stopInfo0);
				}
			}
		}
		catch (Exception e)
		{
		}

		return filteredStopInfoList;
	}

	public void showMRTFareInfo(StopInfo stopInfo, String title)
	{
		try
		{

			// The fare dialog uses the same builder, view and dialog fields as the schedule
			// dialog, so both are reset before a new one is built.
			builderSingleStopArrivalTime = null;
			fareInfoAdapter = null;
			customTitleStopArrivalTime = null;
			dialogViewStopArrivalTime = null;
			dialogStopArrivalTime = null;

			if (Config.isGetOnOffFareCity(stopInfo.routeId))
			{

				boolean hasFareInfoToLoad;

				// Tries the go direction first and falls back to back when go has no stops.
				hasFareInfoToLoad = loadFareInfoByDirection(stopInfo.routeId, "0");
				if (!hasFareInfoToLoad)
				{
					loadFareInfoByDirection(stopInfo.routeId, "1");
				}
			}
			else
			{
				if (Config.isIntercityFareCity(stopInfo.routeId))
				{
					loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(stopInfo.routeId, "", 0);
					getFareInfoTask.execute();
				}
				else
				{
					if(stopInfo.routeId.startsWith("hk"))
					{
						loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(stopInfo.routeId, stopInfo.sequenceNo + " : " + stopInfo.name(), 0);
						getFareInfoTask.execute();
					}
					else
					{
						String stopName = stopInfo.nameSrc();

						loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(stopInfo.routeId, stopName, 0);
						getFareInfoTask.execute();
					}

				}

			}
		}
		catch (Exception e)
		{
		}

	}

	public String findStopNameSrcByStopName(String routeId, String stopName)
	{
		String stopNameSrc = null;

		try
		{

			ArrayList<StopInfo> allStopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);

			for (StopInfo stopInfo : allStopInfo)
			{
				if (stopInfo.name().equals(stopName))
				{
					stopNameSrc = stopInfo.nameSrc();
					break;
				}

			}
		}
		catch (Exception e)
		{
		}

		return stopNameSrc;
	}



	public String findStopNameByStopNameSrc(String routeId, String stopNameSrc)
	{
		String stopName = null;

		try
		{
			ArrayList<StopInfo> allStopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);

			for (StopInfo stopInfo : allStopInfo)
			{
				if (stopInfo.nameSrc().equals(stopNameSrc))
				{
					stopName = stopInfo.name();
					break;
				}

			}
		}
		catch (Exception e)
		{
		}

		return stopName;
	}

	public String findStopNameSrcBySeq(String routeId, int seq)
	{
		String stopNameSrc = null;

		try
		{
			ArrayList<StopInfo> allStopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);

			for (StopInfo stopInfo : allStopInfo)
			{
				if (stopInfo.sequenceNo == seq)
				{
					stopNameSrc = stopInfo.nameSrc();
					break;
				}

			}
		}
		catch (Exception e)
		{
		}

		return stopNameSrc;
	}

	public void showArrivalTimeListView(String stopSchedule2, String title)
	{

		try
		{
			AlertDialog.Builder builderDialogStopArrivalTime = new AlertDialog.Builder(mContext);
			View dialogViewStopSchedule = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrival2column, null);
			builderDialogStopArrivalTime.setView(dialogViewStopSchedule);

			ArrayList<String> stopScheduleList;
			ArrayList<String> vehicleInfoList;
			AdaptorStopScheduleChoiceFour adapter;

			stopScheduleList = mAllSchedule.get("0");
			vehicleInfoList = mAllVehicleInfo.get("0");
			adapter = new AdaptorStopScheduleChoiceFour(this, activity, mContext, "0", stopScheduleList, vehicleInfoList, mLanguage);
			ListView lvStopScheduleArrivalTimeList = (ListView) (dialogViewStopSchedule.findViewById(R.id.lvStopScheduleArrivalTimeList));
			lvStopScheduleArrivalTimeList.setAdapter(adapter);

			stopScheduleList = mAllSchedule.get("1");
			vehicleInfoList = mAllVehicleInfo.get("1");
			adapter = new AdaptorStopScheduleChoiceFour(this, activity, mContext, "1", stopScheduleList, vehicleInfoList, mLanguage);
			lvStopScheduleArrivalTimeList = (ListView) (dialogViewStopSchedule.findViewById(R.id.lvStopScheduleArrivalTimeList2));
			lvStopScheduleArrivalTimeList.setAdapter(adapter);
			lvStopScheduleArrivalTimeList.setVisibility(View.VISIBLE);


			TextView tvStopScheduleArrivalTimeHint = (TextView) (dialogViewStopSchedule.findViewById(R.id.tvStopScheduleArrivalTimeHint));
			tvStopScheduleArrivalTimeHint.setText(Translation.translation(mLanguage, "點發車時間看整趟行程預估到站時間", "Click departure time for trip details"));

			View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule_2column, null);
			LinearLayout layout = (LinearLayout) (customTitle.findViewById(R.id.layoutCustomDialogTitle));
			layout.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tv = (TextView) (customTitle.findViewById(R.id.tvCustomTitle));
			tv.setText(stopSchedule2);


			try
			{
				Button btnDate = (Button) (customTitle.findViewById(R.id.btnCustomTitleDate));
				// Shown only for a date of "YYYY-MM-DD" length, as "MM/DD".
				if (stopScheduleDate == null || (stopScheduleDate.length() != "YYYY-MM-DD".length()))
				{
					btnDate.setVisibility(View.GONE);
				}
				else
				{
					String dateStr = stopScheduleDate.substring(5);
					dateStr = dateStr.replace("-", "/");
					btnDate.setText(dateStr);
					btnDate.setOnClickListener(clickPickDate);
				}



				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);



				TextView tvSubTitle1 = (TextView)customTitle.findViewById(R.id.tvSubTitle1);
				TextView tvSubTitle2 = (TextView)customTitle.findViewById(R.id.tvSubTitle2);

				if (routeInfo != null)
				{
					String prifix1 = Translation.translation(mLanguage, "往 ", "To ");

					tvSubTitle1.setText(prifix1 + routeInfo.destination);
					tvSubTitle2.setText(prifix1 + routeInfo.departure);
				}

				if (!mAllSchedule.containsKey("0")) tvSubTitle1.setVisibility(View.GONE);
				if (!mAllSchedule.containsKey("1")) tvSubTitle2.setVisibility(View.GONE);


			}
			catch (Exception e)
			{
			}

			builderDialogStopArrivalTime.setCustomTitle(customTitle);

			dialogArrivalTimeList = builderDialogStopArrivalTime.show();

			try
			{
				double width = 1.00;
				double height = 0.9;


				int iWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * width);
				int iHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * height);

				dialogArrivalTimeList.getWindow().setLayout(iWidth, iHeight);
			}
			catch (Exception e)
			{
			}

			try
			{
				tv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{

						dialogArrivalTimeList.dismiss();
					}
				});
			}
			catch (Exception e)
			{
			}

		}
		catch (Exception e)
		{
		}
	}
	
	public void showMRTFareInfoDetail(String routeId, String stopName,
			HashMap<String, ArrayList<String>> resultData, int scrollToIndex) {
		float layoutWidth = 1.0f;
		float layoutHeight = 0.95f;
		try {
			ArrayList<String> subTitle = resultData.get("header");
			if (builderSingleStopArrivalTime == null) {
				LayoutInflater factory = activity.getLayoutInflater();
				if (subTitle != null && subTitle.size() == 4) {
					dialogViewStopArrivalTime = factory.inflate(R.layout.adaptor_fareinfof1f2f3f4, null);
				} else {
					dialogViewStopArrivalTime = factory.inflate(R.layout.adaptor_fareinfo, null);
				}
				if (!Config.bFullScreenDialog) {
	            	builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
	            	layoutWidth = 0.99f;
	            	layoutHeight = 0.90f;
            	} else {
	            	builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
	            	Rect rectgle = new Rect();
	            	activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
	            	dialogViewStopArrivalTime.setMinimumWidth((int)(rectgle.width()*1f));
	            	dialogViewStopArrivalTime.setMinimumHeight((int)(rectgle.height()*1f));
	            }
				builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);
				
				if (Config.isGetOnOffFareCity(routeId)) {
					customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_fareinfoonoff, null);
				} else {
					customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_mrtfareinfo, null);
				}
			}
			Button btnBack = (Button)dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorFareInfoBack);
			btnBack.setText(Translation.translation(mLanguage, "返回", "Back"));
			btnBack.setOnClickListener(clickBack);
			
			ListView lvFareInfo = (ListView)dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorFareInfo);
			// Get-on/off cities get a new adapter every time; the others reuse it and swap in the
			// data.
			if (fareInfoAdapter == null || Config.isGetOnOffFareCity(routeId)) {
				fareInfoAdapter = new AdaptorFareInfoList(activity, mContext, routeId, resultData, mLanguage);
				lvFareInfo.setAdapter(fareInfoAdapter);
			} else {
				fareInfoAdapter.setData(routeId, resultData);
				fareInfoAdapter.notifyDataSetChanged();
			}
			lvFareInfo.setOnItemClickListener(lvclickChangeFareInfoSrc);
			
			TextView tvHint = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoHint);
			tvHint.setHint("");
			
			if (Config.isGetOnOffFareCity(routeId)) {
				tvHint.setVisibility(View.GONE);
			} else {
				String hintMsg = Translation.translation(mLanguage, "點選入口站名或終點路線可查詢其它捷運票價資訊", "Click Departure or Destination to show other fare information.");
				if (routeId.startsWith("hk")) {
					hintMsg = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
				} else if (Config.isIntercityFareCity(routeId)) {
					hintMsg = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
				}
				tvHint.setText(hintMsg);
				((HorizontalScrollView)dialogViewStopArrivalTime.findViewById(R.id.svAdaptorFareInfoHint)).setVisibility(View.VISIBLE);
				showAnimation(tvHint);
			}
			
			TextView tvTravelTime = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoTravelTime);
			if (routeId.startsWith("hk")) {
				tvTravelTime.setText(Translation.translation(mLanguage, "站序", "Seq"));
			} else {
				tvTravelTime.setText(Translation.translation(mLanguage, "費時", "Travel\nTime"));
			}

			LinearLayout llTravelTime = (LinearLayout)dialogViewStopArrivalTime.findViewById(R.id.llAdaptorFareInfoTravelTime);
			if ((subTitle != null && subTitle.size() > 0) || (
					!routeId.startsWith("hk") && fareInfoAdapter != null && fareInfoAdapter.hasTravelTime() == false)) {
				llTravelTime.setVisibility(View.GONE);
			}
			
			TextView tvName = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoName);
			tvName.setText(Translation.translation(mLanguage, "終點站名", "Destinaton"));
			
			if (Config.isIntercityFareCity(routeId)) {
				tvName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
				
				if (subTitle != null && subTitle.size() == 4) {
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(subTitle.get(0));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(subTitle.get(1));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(subTitle.get(2));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF4)).setText(subTitle.get(3));
				} else if (subTitle != null && subTitle.size() == 3) {
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(subTitle.get(0));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(subTitle.get(1));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(subTitle.get(2));
				} else if (subTitle != null && subTitle.size() == 2) {
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(subTitle.get(0));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setVisibility(View.INVISIBLE);
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(subTitle.get(1));
				} else {
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "票種", "Type"));
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setVisibility(View.INVISIBLE);
					((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "票價", "Price"));
				}
			} else if (routeId.startsWith("hk")) {
				tvName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "票價", "Fare"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setVisibility(View.GONE);
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setVisibility(View.GONE);
			} else if (routeId.substring(0, 3).equals("tam") || 
					routeId.substring(0, 3).equals("tcr")|| 
					routeId.substring(0, 3).equals("klr") ||
					routeId.substring(0, 3).equals("kmr")) {
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "票種", "Type"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(Translation.translation(mLanguage, "類別", "Class"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "票價", "Price"));
			} else if (routeId.substring(0, 3).equals("smr")) {
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "成人票", "Adult"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(Translation.translation(mLanguage, "長者票", "Elder"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "學生票", "Student"));
			} else if (routeId.substring(0, 3).equals("tmr")) {
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "全票", "Full"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(Translation.translation(mLanguage, "兒童票", "Children"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "敬老票", "Elder"));
			} else {
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1)).setText(Translation.translation(mLanguage, "單程票", "Single"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2)).setText(Translation.translation(mLanguage, "悠遊/IC卡", "IC Card"));
				((TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3)).setText(Translation.translation(mLanguage, "優惠票", "Discount"));
			}
			
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			try {
				TextView tvTitle = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogTitle);
				tvTitle.setText(Translation.translation(mLanguage, "捷運票價表", "MRT Fares"));
				if (Config.isIntercityFareCity(routeId)) {
					tvTitle.setText(Translation.translation(mLanguage, routeInfo.name + " 票價表",
							routeInfo.name + " Bus Fares"));
				} else if (routeId.startsWith("hk")) {
					tvTitle.setText(Translation.translation(mLanguage, "巴士票價表", "Bus Fares"));
				}
			} catch (Exception ex) {
				
			}
			mFareInfoDialogRouteId = routeId;
			if (Config.isGetOnOffFareCity(routeId)) {
				try {
					Button btnFareInfoGetOn = (Button)customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOn);
					btnFareInfoGetOn.setOnClickListener(clickFareInfoGetOn);
					Button btnFareInfoGetOff = (Button)customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOff);
					btnFareInfoGetOff.setOnClickListener(clickFareInfoGetOff);
					
					RadioGroup rgGoBack = (RadioGroup)customTitleStopArrivalTime.findViewById(R.id.rgFareInfoRoute);
					RadioButton rbGo = (RadioButton)customTitleStopArrivalTime.findViewById(R.id.rbFareInfoGo);
					RadioButton rbBack = (RadioButton)customTitleStopArrivalTime.findViewById(R.id.rbFareInfoBack);
					if (ShowDetailInfo.getDirectionStops(routeId, "0") > 0)
						rbGo.setText(Translation.translation(mLanguage, "往", "To ") + routeInfo.destination);
					else
						rbGo.setVisibility(View.GONE);
					if (ShowDetailInfo.getDirectionStops(routeId, "1") > 0)
						rbBack.setText(Translation.translation(mLanguage, "往", "To ") + routeInfo.departure);
					else
						rbBack.setVisibility(View.GONE);
					
					if (mFareInfoGoBack.equals("0"))
						rbGo.setChecked(true);
					else 
						rbBack.setChecked(true);
					rgGoBack.setVisibility(View.VISIBLE);
					rgGoBack.setOnCheckedChangeListener(clickChangeFareInfoDirection);
					
					btnFareInfoGetOn.setText(ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId).name());
					btnFareInfoGetOff.setText(ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId).name());
				} catch (Exception e) {
					
				}
			} else {
				TextView tvDeparture = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDeparture);
				tvDeparture.setText(Translation.translation(mLanguage, "起始站名", "Departure"));
				if (Config.isIntercityFareCity(routeId)) {
					tvDeparture.setText(Translation.translation(mLanguage,  "選擇票價起始站名", "Fare Start"));
				} else if (routeId.startsWith("hk")) {
					tvDeparture.setText(Translation.translation(mLanguage,  "選擇上車車站", "GetOn"));
				}
				TextView tvDstRoute = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDstRoute);
				tvDstRoute.setText(Translation.translation(mLanguage, "終點路線", "To Route"));
				
				Button btnDeparture = (Button)customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDeparture);
				ArrayList<String> srcList = resultData.get("srclist");
				if (srcList != null && srcList.size() > 0) {
					mFareInfoSrcList = srcList;
				}
				// With no stop name, the first source name is used, shown under its translated
				// name when one is found.
				if (stopName.isEmpty() && mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
					stopName = findStopNameByStopNameSrc(routeId, mFareInfoSrcList.get(0));
					if (stopName == null)
						stopName = mFareInfoSrcList.get(0);
				}
				mFareInfoDialogStopName = stopName;
				
				mFareInfoDialogRouteId = routeId;
				// show only the part of the stop name after its prefix
				if (!Config.isIntercityFareCity(routeId) && !routeId.startsWith("smr")) {
					if (!routeId.startsWith("hk")) {
						String[] s = stopName.split(" ");
						if (s.length == 2)
							stopName = s[1];
					} else {
						String[] s = stopName.split(" : ");
						if (s.length == 2)
							stopName = s[1];
					}
				}
				btnDeparture.setText(stopName);
				btnDeparture.setOnClickListener(clickFareInfoStopName);
				
				Button btnDstRoute = (Button)customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDstRoute);

				if (routeId.startsWith("hk") || Config.isIntercityFareCity(routeId)) {
					((LinearLayout)customTitleStopArrivalTime.findViewById(R.id.llFareInfoDialogDstRoute)).setVisibility(View.GONE);
				}
				
				String[] ss = routeInfo.nameSrc.split(" ");
				String buttonDstRoute = routeInfo.nameSrc;
				if (ss.length == 2) {
					buttonDstRoute = ss[1];
				}
				if (routeId.startsWith("smr")) {
					buttonDstRoute = routeInfo.nameSrc;
				}
				btnDstRoute.setText(buttonDstRoute);
				btnDstRoute.setOnClickListener(clickFareInfoDstRoute);
			}
	        builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);
	        showADS(dialogViewStopArrivalTime);
	        if (dialogStopArrivalTime == null) {
	        	dialogStopArrivalTime = builderSingleStopArrivalTime.show();
	        }
		} catch (Exception e) {
            e.printStackTrace();
            return;
        }
	
		try {
			int width=(int) (mContext.getResources().getDisplayMetrics().widthPixels*layoutWidth); 
			int height=(int)(mContext.getResources().getDisplayMetrics().heightPixels*layoutHeight); 
			dialogStopArrivalTime.getWindow().setLayout(width, height); 
		} catch (Exception ex) {
			
		}
		
	}
	
	public void viewSchedule(StopInfo info, int selectItem) {// 觀看時間。
		try {
			if (mDirHasArrivalTime == null)
				return;
			String stopGoBack = info.goBack;
			String schedule;
			if (!mDirHasArrivalTime.containsKey(stopGoBack))
				stopGoBack = (stopGoBack.equals("0") ? "1" : "0");
			if (mDirHasArrivalTime.containsKey(stopGoBack)) {
				schedule = mDirHasArrivalTime.get(stopGoBack);
			} else {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表及行車時間相關資訊", "Can't find schedule or travel time info."),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Mode "5" opens the text schedule, "4" the fare table, and any other mode the
			// timetable. A missing direction borrows the other one's mode.
			if (schedule.equals("5")) {
				showHongkongBusSchedule();
			} else if (schedule.equals("4")) {
				showMRTFareInfo(info, schedule);
			} else {
				showAllSchedule(info, stopGoBack, selectItem);
			}
		} catch (Exception ex) {
			
		}
	}
	
	public void showADS(View dialogView) {
		try {
			if (mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
				AdView mAdView = (AdView)dialogView.findViewById(R.id.adView);
				mAdView.loadAd(Config.getAdquest());
			} else {
				((AdView)dialogView.findViewById(R.id.adView)).setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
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
			// The text is "schedule@@link". A "null" link is dropped, and a link not starting with
			// "http" gets the site prefix.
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
        // day is an int, so day*86400000 is int arithmetic. The callers' 0..2 are well in range (2
        // gives 172800000); above 24 the product no longer fits in an int. The result is "MM-dd"
        // with no year.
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

	public void loadCarInfoByDate(int dateIndex)
	{
try{
		if(dialogPlateNum!=null)
			dialogPlateNum.dismiss();
		new loadCarInfoTask(mClickedPlateNumRouteId,"",dateIndex,null,null).execute();
	}
catch(Exception e){}
	}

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
	public void showCarInfo(String routeId, String stopSeq, JSONObject DrivingLogJSON, int dateIndex,HashMap<String, Integer> StopScheduleList,String sDirection)
	{try{
		// Opening a log turns off further plate hints for this adapter.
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
		// bContainPDA is true when mFirstCarInfo's color is white. It changes the title, the row
		// selection and the scroll offset below.
		if(mFirstCarInfo!=null && mFirstCarInfo.color==Color.WHITE)
			bContainPDA=true;
		
		mCarInfoDateIndex=dateIndex;
				
        if(DrivingLogJSON==null){
			ToastCompat.makeText(mContext, Translation.translation(mLanguage, "暫時查無行車記錄,請重新再試一次", "No driving log available. Please try again!"), Toast.LENGTH_SHORT).show();
			return;
        }

		String sn="";
		try{sn=DrivingLogJSON.get("n").toString();
		// An "n" of "1" adds a label to the Chinese title only when bContainPDA is false. Any
		// other value, or a missing key, adds nothing.
		if(sn.equals("1") && !bContainPDA)
			sn=Translation.translation(mLanguage, "同時段", "");
		else
			sn="";
        }catch(Exception e){sn="";}

		String strPlateNum=DrivingLogJSON.getString("p");
		JSONArray carIdList= DrivingLogJSON.getJSONArray("car");
		mClickedPlateNumRouteId=routeId;
		mClickedPlateNumList=getPlateNumList(DrivingLogJSON.getJSONArray("l"));
		
		// When stopSeq is given and differs from the log's "p", the car list is shown empty.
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
		// The notification and speaker buttons exist only for today's log opened with a stopSeq.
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
			// For today's log without bContainPDA, the list scrolls to three rows above the last
			// past entry, and the entry after it becomes mFirstCarInfo (null at the end of the
			// list).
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
				// Otherwise the row nearest mFirstCarInfo's time is chosen and travel times are
				// recalculated from it. A non-white entry scrolls three rows higher, never above
				// row 0.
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
		
		// The stop's click dialog is closed only after the log dialog is up.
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

	// 定時更新時, 重算行車記錄對話框中這輛車的各站到站預測
	public void refreshPlateNumArrivalPrediction() {
		try {
			if (carInfoArrivalTimeAdapter == null || mCarInfoDateIndex != 0) {
				return;
			}
			carInfoArrivalTimeAdapter.resetData();
			carInfoArrivalTimeAdapter.bFirstTime = false;
			carInfoArrivalTimeAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	// 取得顯示在其它APP上層的權限後(requestCode 104), 設定行車記錄中所點站牌的到站提醒
	public void showStopArrivalNotification() {
		try {
			if (carInfoArrivalTimeAdapter != null) {
				carInfoArrivalTimeAdapter.showStopArrivalNotification();
			}
		} catch (Exception e) {
		}
	}

	// 取得顯示在其它APP上層的權限後(requestCode 102), 繼續設定上下車提醒
	public void getOnOffNotification() {
		try {
			if (dialogPlateNum == null || !dialogPlateNum.isShowing()) {
				return;
			}
			// The listener never reads its view argument, so null is passed. Nothing happens
			// unless the driving log dialog is showing.
			clickGetOffNotification.onClick(null);
		} catch (Exception e) {
		}
	}

	// 追蹤公車: 下載路線上的公車位置, 在地圖上顯示這輛車及它行駛方向的站牌
	public void carTracking(final String routeId, final String plateNum) {
		if (routeId == null || plateNum == null || plateNum.isEmpty()) {
			return;
		}
		new AsyncTask<Void, Void, ArrayList<BusLocationInfo>>() {
			@Override
			protected void onPreExecute() {
				barProgressDialog = ProgressDialog.show(mContext, null, null, true);
				barProgressDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				barProgressDialog.setContentView(R.layout.progress_bar);
			}

			@Override
			protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
				try {
					return Gr.getBusLocation(routeId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<BusLocationInfo> busLocationInfo) {
				try {
					if (barProgressDialog != null && barProgressDialog.isShowing()) {
						barProgressDialog.dismiss();
					}
				} catch (Exception ex) {
				}
				try {
					BusLocationInfo bus = null;
					if (busLocationInfo != null) {
						for (BusLocationInfo bli : busLocationInfo) {
							// Plates are compared after removing "@@" and everything from the
							// first '@'.
							if (bli.plateNum != null && bli.plateNum.replace("@@", "").split("@")[0].equals(plateNum)) {
								bus = bli;
								break;
							}
						}
					}
					if (bus == null) {
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, "暫時查無此車位置,請稍後再試", "No position of this bus now. Please try again later!"), Toast.LENGTH_SHORT).show();
						return;
					}

					ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
					ArrayList<StopInfo> goBackList = new ArrayList<StopInfo>();
					for (StopInfo si : stopList) {
						// Only stops in the bus's direction are sent to the map. Direction 0 uses
						// the destination in the title, any other value the departure.
						if (si.goBack.equals("" + bus.direction)) {
							goBackList.add(si);
						}
					}
					String[] stopName = new String[goBackList.size()];
					double[] lat = new double[goBackList.size()];
					double[] log = new double[goBackList.size()];
					String[] stopId = new String[goBackList.size()];
					for (int i = 0; i < goBackList.size(); i++) {
						stopName[i] = "[" + (i + 1) + "] " + goBackList.get(i).name();
						lat[i] = goBackList.get(i).lat();
						log[i] = goBackList.get(i).log();
						stopId[i] = goBackList.get(i).stopId;
					}

					String title = plateNum;
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if (routeInfo != null) {
						String destination = (bus.direction == 0) ? routeInfo.destination : routeInfo.departure;
						title = routeInfo.name;
						if (destination != null && !destination.isEmpty()) {
							title = title + " " + Translation.translation("往") + " " + destination;
						}
						title = title + " " + plateNum;
					}

					ArrayList<BusLocationInfo> trackedBus = new ArrayList<BusLocationInfo>();
					trackedBus.add(bus);

					Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
					intent.putExtra("Title", title + " " + Translation.translation(mLanguage, "公車位置", "Car Position"));
					intent.putExtra("StopName", stopName);
					intent.putExtra("Lagitude", lat);
					intent.putExtra("Logitude", log);
					intent.putExtra("Language", mLanguage);
					intent.putExtra("FocusLagitude", bus.lat);
					intent.putExtra("FocusLogitude", bus.log);
					intent.putExtra("DetailMarker", true);
					intent.putExtra("BusTracking", plateNum);
					intent.putExtra("KeepSnippet", true);
					intent.putExtra("StopID", stopId);
					intent.putExtra("RouteID", routeId);
					intent.putExtra("ShowInstruction", Translation.translation(mLanguage, "點站牌看附近可以轉乘的公車", "Click on stop name for other nearby buses"));
					intent.putExtra("BusLocation", trackedBus);
					activity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	// 播報站名按鈕: 依目前設定顯示喇叭或靜音圖示, 點一下切換
	public void showSpeakerBtnForSayStopName(Button btnSpeaker) {
		try {
			String recentMode = RecentSayStopName.readRecentLanguage();
			if (recentMode == null || recentMode.equals("0")) {
				btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(R.drawable.soundmute48, 0, 0, 0);
			} else {
				btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound48, 0, 0, 0);
			}
			btnSpeaker.setText(Translation.translation(mLanguage, "播報站名", "Stop Name"));
			btnSpeaker.setOnClickListener(clickSayStopName);
		} catch (Exception e) {
		}
	}

	// 第一次打開今天的行車記錄時, 說明灰色為預測到站時間及如何算行車時間
	public void showDrivingLogHint(String clickedStopId) {
		try {
			if (bShowedCarInfoHint || mCarInfoDateIndex != 0) {
				return;
			}
			bShowedCarInfoHint = true;
			nShowedHintTimes++;

			String stopName = "";
			if (clickedStopId != null && stopInfoList != null) {
				for (StopInfo si : stopInfoList) {
					if (si.stopId.equals(clickedStopId)) {
						stopName = si.name() + ": ";
						break;
					}
				}
			}
			String hint = Translation.translation(mLanguage,
					"灰色為預測到站時間, 點任一站可算出到後面各站的行車時間, 按鈴噹可設定上下車提醒",
					"Gray rows are predicted arrival times. Click a stop for the travel time to the next stops, or the bell for an arrival notification.");
			ToastCompat.makeText(mContext, stopName + hint, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
	}

	// 這條路線在所選日期行駛過的車輛清單, 點選車輛看它的行車記錄
	public void showCarLog(String routeId, HashMap<String, HashMap<String, ArrayList<String>>> carLog) {
		try {
			// keep only the vehicles that have GPS times
			HashMap<String, HashMap<String, ArrayList<String>>> cars = new HashMap<String, HashMap<String, ArrayList<String>>>();
			if (carLog != null) {
				for (String plateNum : carLog.keySet()) {
					HashMap<String, ArrayList<String>> dirTimes = carLog.get(plateNum);
					if (dirTimes == null) {
						continue;
					}
					for (ArrayList<String> times : dirTimes.values()) {
						// Vehicles whose time lists are all empty are dropped. With none left, a
						// message is shown instead of a dialog.
						if (times != null && times.size() > 0) {
							cars.put(plateNum, dirTimes);
							break;
						}
					}
				}
			}
			if (cars.size() == 0) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無車輛行駛記錄", "No vehicle log available"), Toast.LENGTH_SHORT).show();
				return;
			}
			mClickedPlateNumRouteId = routeId;

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			View dialogView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(dialogView);

			AdaptorCarLog adaptorCarLog = new AdaptorCarLog(activity, mContext, cars, mLanguage);
			ListView lvCarLog = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvCarLog.setAdapter(adaptorCarLog);
			lvCarLog.setOnItemClickListener(clickCarLogItem);

			View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout llTitle = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
			llTitle.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
			String date = (mClickedPlateNumDate == null) ? "" : mClickedPlateNumDate.replace("-", "/") + " ";
			tvTitle.setText(date + Translation.translation(mLanguage, "行駛車輛(" + cars.size() + ")", "Vehicles (" + cars.size() + ")"));
			builder.setCustomTitle(customTitle);

			dialogPlateNumList = builder.show();
			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogPlateNumList.dismiss();
				}
			});
		} catch (Exception e) {
		}
	}

	// 各站到站時間: 上面選站牌(去程、返程之間有一列分隔), 下面列出該站在所選日期的到站時間
	public void showStopArrivalTimeList(String routeId, String date) {
		try {
			ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList<String> stopNames = new ArrayList<String>();
			int goBackIndex = -1;
			for (int i = 0; i < stopList.size(); i++) {
				StopInfo si = stopList.get(i);
				// The heading goes in only once, before the first back stop after index 0. If the
				// list starts with a back stop there is no heading at the top.
				if (goBackIndex == -1 && i > 0 && si.goBack.equals("1")) {
					goBackIndex = stopNames.size();
					String toward = (routeInfo != null) ? routeInfo.departure : "";
					stopNames.add(Translation.translation(mLanguage, "往 ", "To ") + toward);
				}
				stopNames.add(si.name());
			}

			adaptorStopList = new AdaptorStopScheduleChoiceOne(activity, mContext, stopNames, mLanguage);
			adaptorStopList.goBackIndex = goBackIndex;
			adaptorStopArrivalTimeList = new AdaptorStopScheduleChoiceOne(activity, mContext, new ArrayList<String>(), mLanguage);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			View dialogView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrival2column, null);
			builder.setView(dialogView);

			lvStopList = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvStopList.setAdapter(adaptorStopList);
			lvStopList.setOnItemClickListener(lvClickStopList);

			lvStopArrivalTimeList = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList2);
			lvStopArrivalTimeList.setAdapter(adaptorStopArrivalTimeList);
			lvStopArrivalTimeList.setOnItemClickListener(lvClickStopArrivalTimeList);
			lvStopArrivalTimeList.setVisibility(View.VISIBLE);

			tvBottomHint = (TextView) dialogView.findViewById(R.id.tvStopScheduleArrivalTimeHint);
			tvBottomHint.setText(Translation.translation(mLanguage, "點站牌看該站的到站時間", "Click a stop for its arrival times"));

			View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_stoparrivaltime, null);
			LinearLayout llTitle = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
			llTitle.setBackgroundColor(Config.getTitleColor(mContext));
			tvStopScheduleCustomTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);

			Button btnToday = (Button) customTitle.findViewById(R.id.btnStopScheduleToday);
			btnToday.setText(getDate(0).replace("-", "/"));
			btnToday.setOnClickListener(clickStopScheduleToday);
			Button btnYesterday = (Button) customTitle.findViewById(R.id.btnStopScheduleYesterday);
			btnYesterday.setText(getDate(1).replace("-", "/"));
			btnYesterday.setOnClickListener(clickStopScheduleYesterday);
			Button btnPreYesterday = (Button) customTitle.findViewById(R.id.btnStopSchedulePreYesterday);
			btnPreYesterday.setText(getDate(2).replace("-", "/"));
			btnPreYesterday.setOnClickListener(clickStopSchedulePreYesterday);
			showStopScheduleDateButton((View) btnToday.getParent());

			builder.setCustomTitle(customTitle);
			dialogSelectStopArrivalTime = builder.show();
			tvStopScheduleCustomTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogSelectStopArrivalTime.dismiss();
				}
			});

			// a date given: show the times of the last chosen stop of this route right away
			if (date != null && !date.isEmpty() && mClickedStopArrivalTimeStopInfo != null) {
				for (int i = 0; i < stopList.size(); i++) {
					if (stopList.get(i).stopId.equals(mClickedStopArrivalTimeStopInfo.stopId)) {
						// Stops at or after goBackIndex are shifted down one row by the heading.
						int index = (goBackIndex != -1 && i >= goBackIndex) ? i + 1 : i;
						adaptorStopList.setSelectedIndex(index);
						lvStopList.setSelection(index);
						adaptorStopList.notifyDataSetChanged();
						new loadStopArrivalTimeTask(routeId, mClickedStopArrivalTimeStopInfo.stopId, date).execute();
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void showArrivalServiceAlertXiaoMiHint(String msgTC,String msgEng)
	{
		ServiceAlertDialog.showArrivalServiceAlertXiaoMiHint(activity, mContext, mLanguage, msgTC, msgEng);
	}

	public void showArrivalServiceAlertMessage(String msgTC,String msgEng)
	{
		ServiceAlertDialog.showArrivalServiceAlertMessage(activity, mContext, mLanguage, msgTC, msgEng);
	}

    public static void setSeqCircleAndVerticalLine(Activity parentActivity, int backgroundIndex, boolean bSelected, TextView tvCircle, ImageView ivVerticalLine, Integer stopCircleId) {
        try {
            // Colors come from the custom style group (customIndex / 3) whatever backgroundIndex
            // is. bSelected fills the circle; otherwise it is white with a colored ring.
            int plateBackgroundColor = RecentFontSize.plateNumBackgroundColor[(RecentFontSize.customIndex / 3)];
            GradientDrawable upDownArrow = (GradientDrawable) parentActivity.getResources().getDrawable(R.drawable.verticalline);
            upDownArrow.setColor(plateBackgroundColor);
            upDownArrow.setStroke(1, plateBackgroundColor);
            ivVerticalLine.setImageResource(R.drawable.verticalline);

            Drawable ripple;
            if (stopCircleId != null)
                ripple = parentActivity.getResources().getDrawable(stopCircleId);
            else ripple = parentActivity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty2);

            GradientDrawable plate_shape =  (GradientDrawable) ripple;
            if (bSelected)
                plate_shape.setColor(plateBackgroundColor);
            else
                plate_shape.setColor(Color.parseColor("#ffffff"));

            plate_shape.setStroke(1, plateBackgroundColor);
            tvCircle.setBackground(ripple);
            if (bSelected)
                tvCircle.setTextColor(RecentFontSize.getPlateNumTextColor(backgroundIndex));
            else
                tvCircle.setTextColor(plateBackgroundColor);

            GradientDrawable plateBackground = (GradientDrawable) parentActivity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty2lighter);
            int plateBackgroundColorLighter1 = RecentFontSize.lighter(plateBackgroundColor,0.6f);

            plateBackground.setColor(plateBackgroundColorLighter1);
            plateBackground.setStroke(1, plateBackgroundColorLighter1);
        } catch (Exception e) {}
    }

    public void showStopScheduleDateButton(View tvPlate) {
        try {
            Button btnStopScheduleToday = (Button) tvPlate.findViewById(R.id.btnStopScheduleToday);
            Button btnStopScheduleYesterday = (Button) tvPlate.findViewById(R.id.btnStopScheduleYesterday);
            Button btnStopSchedulePreYesterday = (Button) tvPlate.findViewById(R.id.btnStopSchedulePreYesterday);
            String dayName = "";
            if (mCarInfoDateIndex == 0) {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffff00"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
                dayName = Translation.translation(mLanguage, "今天", "Today");
            } else if (mCarInfoDateIndex == 1) {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffff00"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
                dayName = Translation.translation(mLanguage, "昨天", "Yesterday");
            } else {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffff00"));
                dayName = Translation.translation(mLanguage, "前天", "Yesterday-1");
            }

            tvStopScheduleCustomTitle.setText(Translation.translation(mLanguage, dayName+"各站到站時間", "Stop Arrival Time " + dayName ));
        } catch (Exception e) {}
    }

    public void pressStopScheduleDate(View chooseFragmentView, int dateIndex) {
        try {
            mCarInfoDateIndex = dateIndex;

            View tvPlate = (View) chooseFragmentView.getParent();
            showStopScheduleDateButton(tvPlate);
            mClickedPlateNumDate = getDate();
            // Reloads only when a stop is selected; otherwise the date buttons just change the
            // title.
            if (adaptorStopList.getSelectedIndex() >= 0)
                new loadStopArrivalTimeTask(mClickedPlateNumRouteId, mClickedStopArrivalTimeStopInfo.stopId, mClickedPlateNumDate).execute();
        } catch (Exception e) {}
    }

    public void updateFareSection(HashMap<String, HashMap<Integer, String>> fareSection) {
        // Shallow clone: the inner maps stay shared with the caller.
        mFareSection = (HashMap<String, HashMap<Integer, String>>) fareSection.clone();
    }

    public static boolean showEstimateTimeOnClickStop(String routeId) {
        try {
            return DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) || Gr.isHKRealtimeRoute(routeId) || routeId.startsWith("edb") ||
                    routeId.startsWith("cta") || routeId.startsWith("nyc") || routeId.startsWith("sin") || routeId.startsWith("wdc") ||
                    routeId.startsWith("wdt") || routeId.startsWith("syd") || routeId.startsWith("dub") || routeId.startsWith("iri")
                    || routeId.startsWith("ttc") || routeId.startsWith("los") || routeId.startsWith("lat") || routeId.startsWith("sfm");
        } catch (Exception e) {}
        return false;
    }

    public static boolean hideEmbeddedArrivalTimeInMarkerRoute(String routeId) {
        try {
            return routeId.startsWith("dub") || routeId.startsWith("iri") || routeId.startsWith("syd") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))|| routeId.startsWith("wdc")
                    || routeId.startsWith("wdt") || routeId.startsWith("edb") || routeId.startsWith("nyc");
        } catch (Exception e) {}
        return false;
    }

    public static String getEstimateTimeString(StopInfo si, String language, boolean bNextArrivalTime) {
        String result = "";
        try {
            if (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ||
                    si.routeId.startsWith("cta") || si.routeId.startsWith("nyc") || si.routeId.startsWith("edb") || si.routeId.startsWith("sin")
                    || si.routeId.startsWith("dub") || si.routeId.startsWith("iri") || si.routeId.startsWith("syd") || si.routeId.startsWith("wdc") || si.routeId.startsWith("wdt")) {
                if (si.routeId.startsWith("edb")) {
                    Pd.downloadEstimateTimeEDBRouteId(si.routeId + "&" + si.stopLocationId + "&" + si.stopId);
                } else if (si.routeId.startsWith("nyc")) {
                    Pd.downloadEstimateTimeNYCRouteId(si.routeId + "&" + si.stopLocationId + "&" + si.stopId);
                }
                else if (si.routeId.startsWith("cta")) {
                    Pd.downloadEstimateTimeCTARouteId(si.routeId + "&" + si.stopLocationId + "&" + si.stopId);
                }
                else if (si.routeId.startsWith("wdc")) {
                    Pd.downloadEstimateTimeWDCRouteId(si.routeId + "&" + si.stopLocationId + "&" + si.stopId);
                }
                else if (si.routeId.startsWith("wdt")) {
                    Pd.downloadEstimateTimeWDTRouteId(si.routeId + "&" + si.stopLocationId + "&" + si.stopId);
                } else if (si.routeId.startsWith("syd")) {
                    Pd.downloadEstimateTimeSydRouteId(si.routeId + "&" + si.stopLocationId + "&" + si.stopId);
                } else if (  si.routeId.startsWith("dub") || si.routeId.startsWith("iri"))
                    Pd.downloadEstimateTimeDUBRouteId(si.routeId + "&" + si.stopLocationId + "&" + si.stopId);
                else if (si.routeId.startsWith("sin"))
                    result = Pd.downloadEstimateTimeSinRouteId(si.routeId + "&" + si.stopLocationId + "&" + si.stopId, language);
                if (!si.routeId.startsWith("sin"))
                    result = "";
                ArrayList<StopInfo> nowStopInfoList = new ArrayList<StopInfo>();
                nowStopInfoList.add(si);
                Util.refreshArrivalTime(nowStopInfoList);
                if (si.platform != null && !si.platform.isEmpty()) {
                    result = si.platform;
                    if (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
                        String destination = ShowDetailInfo.getRouteDestinationFinal(si.routeId, si.goBack, false) + "<br>";
                        // Here the platform text must be "x@@y" and only y is kept. Without "@@"
                        // this throws, and the raw platform text already in result is returned.
                        result = result.split("@@")[1];
                        result = result.replaceAll("Next2: ", "").replaceAll("Next3: ","");
                        result = destination + result;
                    }
                    // "(Veh:id,...)" and "(Veh:id ...)" are shortened to "(Vehicle: id)".
                    result = result.replaceAll("\\(Veh:(.*?),.*?\\)", "(Vehicle: $1)").replaceAll("\\(Veh:(.*?) .*?\\)", "(Vehicle: $1)");
                    result = result.replace("next2: ", "").replace("next3: ","");
                    if (si.routeId.startsWith("nyc")) {
                        result = result.replaceAll("\\(Vehicle: (.*?) .*?\\)", "(Vehicle: $1)");
                    }
                    if (si.routeId.startsWith("edb")) {
                        result = result.replace("Arrival ", "");
                    }
                    if (si.routeId.startsWith("syd")) {
                        try {
                            if (result.contains("@@"))
                                result = result.split("@@")[1];
                        } catch (Exception e) {}
                    }
                }
                if (bNextArrivalTime) {
                    try {
                        if (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) || si.routeId.startsWith("wdt") || si.routeId.startsWith("wdc") || si.routeId.startsWith("dub")|| si.routeId.startsWith("iri") ||si.routeId.startsWith("edb") || si.routeId.startsWith("sin") || si.routeId.startsWith("cta") || si.routeId.startsWith("nyc")) {
                            // Lines before the first one containing '●' form the header, and the
                            // first of them gets a refresh mark. The first '●' line is enlarged
                            // and later lines are indented. Then parenthesised text is dropped and
                            // "min"/"sec" become "m"/"s" wherever they appear.
                            String[] busInfo = result.split("<br>");
                            result = "";
                            int i = 0;
                            for (i = 0; i < busInfo.length; i++) {
                                if (busInfo[i].contains("●"))
                                    break;
                                if (!result.isEmpty()) result += "<br>";
                                result += busInfo[i];
                                if (i == 0) result += "&nbsp;<big>\u27f3</big>";
                            }

                                for (int ii = i; ii < busInfo.length; ii++) {
                                    if (ii == i &&  !result.isEmpty())
                                        result += "<br>";
                                    if ( ii > i)
                                        if ( si.routeId.startsWith("sin")) result +="&nbsp;";
                                        else result +="&nbsp;&nbsp;";
                                    if (ii == i && busInfo[ii].contains("●"))
                                        busInfo[ii] = "<big>" + busInfo[ii] + "</big>";
                                    result += busInfo[ii];
                                }
                            result = result.replaceAll("\\(.*?\\)", "");// vehicle location info
                            result = result.replaceAll("min", "m");
                            result = result.replaceAll("sec", "s");
                        }
                    } catch (Exception e1) {
                        return result;
                    }
                }
            } else if (si.routeId.startsWith("hk")) {
                result = Gr.getHKBusRealtime(si.routeId, si.stopId, si.stopLocationId, language);
            }
             // An empty result, or one that is only "<!--  -->", becomes the no-prediction
             // message.
             if (result.isEmpty() || result.equals("<!--  -->")) {
                 result = "<b><font color=\"#0000aa\">" + Translation.translation(language, "目前未有預估到站時間", "There is no arrival prediction at this moment") + "</font></b>";
             }
            // In button mode, for the routes in bShowArrivalTimeOnClickStopRoute, everything above
            // is replaced by formatNextBusInfoClickStop's text.
            if (bShowArrivalTimeOnClickStopRoute(si.routeId))
                 result = formatNextBusInfoClickStop(si, language);
        } catch (Exception e) {}

        return result;
    }

    public void showItemArrivalTime(StopInfo si, ViewHolder holder, boolean bNextArrivalTime) {
    }

    public static boolean bShowArrivalTimeOnClickStopRoute(String routeId) {
        try {
            if (RecentClickStopButton.isClickStopShowButton()) {
                // Only in button mode; the old list style never shows arrival times this way.
                if (RouteStopActivity.isTaiwanCity(routeId)
                        || routeId.startsWith("lon")
                        || routeId.startsWith("sfm")
                        || routeId.startsWith("lat")
                        || routeId.startsWith("los")
                        || routeId.startsWith("ttc"))
                    return true;
                return false;
            } else return false;
        } catch (Exception e) {}
        return false;
    }

    public static String formatNextBusInfoClickStop(StopInfo si, String language) {
        String result = "";
        try {
            String route_destination = ShowDetailInfo.getRouteDestinationFinal(si.routeId, si.goBack, false);
            String time = ShowDetailInfo.convertEstimateTime(si.estimateTime, si.routeId);

            if (si.estimateTime == -98 && si.platform != null && !si.platform.isEmpty())
                time = si.platform;
            result = route_destination + "&nbsp;<big>\u27f3</big>";
            result += "<br>" + "<big>" + "<font color=\"#99ff99\">" + "●" + "</font>" + "<b>" + time + "</b>" + "</big>";// green

            String[] nextBusPlateNumInfo = getNextBusInfo(si.plateNum);
            String[] nextInfoParts, infoParts;
            String nextBusPlateNumPrefix = nextBusPlateNumInfo[0];
            String nextInfo = nextBusPlateNumInfo[1];
            String nextBusInfo = "";
            String nextBusInfoFollowing = "";
            if (nextInfo != null && !nextInfo.isEmpty()) {
                nextInfoParts = nextInfo.split("@@");
                for (int j = 0; j < 2 && j < nextInfoParts.length; j++) {
                    infoParts = nextInfoParts[j].split("@");
                    if (infoParts.length >= 2) {
                        // A null plate prefix accepts every entry; otherwise entries whose plate
                        // is not in it are skipped.
                        if (nextBusPlateNumPrefix == null || nextBusPlateNumPrefix.contains(infoParts[0])) {
                            if (j == 0)
                                nextBusInfo = formatNextBusString(language, "", infoParts[1]);
                            else
                                nextBusInfoFollowing = formatNextBusString(language, "", infoParts[1]);
                        }
                    }
                }

                if (!nextBusInfo.isEmpty())
                    result += "&nbsp;&nbsp;<font color=\"#99ff99\">" + "" + "</font>" + "<b>" + nextBusInfo + "</b>";
                if (!nextBusInfoFollowing.isEmpty())
                    result += "&nbsp;&nbsp;<font color=\"#99ff99\">" + "" + "</font>" + "<b>" + nextBusInfoFollowing + "</b>";
            }
        } catch (Exception e) {}

        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void cancelGetBusLocationTimer() {
        try {
            if (timerGetBusLocation != null)
                timerGetBusLocation.cancel();
            timerGetBusLocation = null;
        } catch (Exception e) {}
    }

    public class timerDownloadBusLocation extends TimerTask {
        @Override
        public void run() {
            try {
                if (mMap != null) {
                    ArrayList<BusLocationInfo> busLocationInfo = Gr.getBusLocation(mClickedStopInfo.routeId);
                    if (busLocationInfo == null) busLocationInfo = new ArrayList<BusLocationInfo>();
                    mBusLocationInfo = busLocationInfo;
                    // The network call runs on the timer thread; the map may only be changed on
                    // the UI thread.
                    parentRouteStopActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBusLocationMarker(mMap, mBusLocationInfo);
                        }
                    });

                }
            } catch (Exception e) {}
        }
    }

    public void setupDownloadBusLocationTimer() {
        try {
            timerGetBusLocation = new Timer();
            // First fetch after 1.5 s, then every 10 s on the Timer's own thread.
            // clickStopDialogDismiss cancels it when the dialog closes.
            timerGetBusLocation.schedule(new timerDownloadBusLocation(), 1500, 10000);
        } catch (Exception e){}
    }

    public String getStopLocationTitle(StopInfo si) {
        String stopLocationTitle = "";
        try {
            String cityId = si.routeId.substring(0, 3);
            String stopName;
            String stopLocationId;
            String[] stopIdLocationStrs;
            stopName = si.name().split("#")[0];
            if (DownloadEstimateTime.isOCTGroupCity(cityId)) {
                stopLocationId = si.stopLocationId.substring(3);
                String londonId = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopLocationId);
                if (londonId == null)
                    londonId = stopLocationId;
                londonId = londonId.replace("MTA_", "");
                stopLocationTitle = stopName + "\n#" + londonId;
            } else if (DownloadEstimateTime.isCTAGroupCity(cityId) || cityId.equals("bar") || cityId.equals("ire") || cityId.equals("wil") || cityId.equals("ptl") || cityId.equals("sin")) {
                stopIdLocationStrs = si.stopLocationId.substring(3).split("\\.");
                if (si.stopLocationId.startsWith("sin")) {
                    String londonId = (String) ReadBusInfoDB.londonLaptIdStopId.get(si.stopLocationId);
                    stopLocationTitle = stopName + "\n#" + si.stopLocationId.substring(3);
                    if (londonId != null)
                        stopLocationTitle = stopName + "\n" + londonId + "#" + si.stopLocationId.substring(3);
                } else if (stopIdLocationStrs.length >= 2)
                    stopLocationTitle = stopName + "\n#" + stopIdLocationStrs[1];
                else if (stopIdLocationStrs.length > 0)
                    stopLocationTitle = stopName + "\n#" + stopIdLocationStrs[stopIdLocationStrs.length - 1];
            } else stopLocationTitle = stopName;
        } catch (Exception e) {}
        return stopLocationTitle;
    }

    public static Bitmap createDrawableFromView(Context context, View view) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The view is measured and laid out against the screen size, then drawn into a bitmap
            // of its measured size. A zero size makes createBitmap throw, and null is returned.
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);

            return bitmap;
        } catch (Exception e) {}
        return null;
    }

    public void showBusLocationMarker(GoogleMap googleMap, ArrayList<BusLocationInfo> busLocationInfo) {
        try {
            // Markers from the previous fetch are removed first, so each fetch replaces the whole
            // set.
            if (busLocationMarkers != null) {
                for (Marker m : busLocationMarkers)
                    m.remove();
            }
            busLocationMarkers = new ArrayList<Marker>();

            for (BusLocationInfo bli : busLocationInfo) {
                // Only buses heading the same way as the clicked stop are drawn.
                if (!(""+bli.direction).equals(mClickedStopInfo.goBack)) continue;
                MarkerOptions markerOption = new MarkerOptions();
                LatLng latLng = new LatLng(bli.lat, bli.log);
                markerOption.position(latLng);
                markerOption.snippet(bli.plateNum);


                LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View customMarkerView = li.inflate(R.layout.map_icon_buslocation, null);
                ((TextView) customMarkerView.findViewById(R.id.tvBusLocationPlatenum)).setText(bli.plateNum);
                ImageView im = ((ImageView) customMarkerView.findViewById(R.id.ivBusLocationIcon));
                int i = 0;
                try {
                    if (!bli.azimuth.isEmpty())
                        i = (int)Double.parseDouble(bli.azimuth);
                } catch (Exception e) {}
                im.setImageResource(NearbyAPI.getDrawable(bli.azimuth, new int[]{ R.drawable.car4218090,   R.drawable.car4290 }));
                markerOption.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mContext, customMarkerView))).rotation(i);

                Marker m = googleMap.addMarker(markerOption);
                // The highest z-index keeps bus markers above the stop markers.
                m.setZIndex(Float.MAX_VALUE);
                busLocationMarkers.add(m);
            }
        } catch (Exception e) {}
    }
	
	private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
		String mRouteId;
		String mPlateNum;
		int mDateIndex;
		String clickedStopId;
		
		public loadCarInfoTask(String routeId, String plateNum, int dateIndex, HashMap<String, Integer> stopTravelTime, String stopId) {
			mPlateNum = plateNum;
			mRouteId = routeId;
			mDateIndex = dateIndex;
			clickedStopId = stopId;
		}
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
        }
		
		@Override
        protected JSONObject doInBackground(String... params) {
			// wait up to about two seconds for the stop travel times
			int waitTime = 0;
			// Polls every 100 ms, under the lock the setters use, until mStopTravelTime is set. It
			// gives up after 21 sleeps (about 2.1 s) and loads the log anyway.
			try {
				while (true) {
					boolean ready = false;
					synchronized (objTravelTime) {
						ready = (mStopTravelTime != null);
					}
					if (ready || waitTime > 2000) {
						break;
					}
					Thread.sleep(100);
					waitTime += 100;
				}
			} catch (Exception e) {
				
			}
			try {
				JSONObject jobjCar = null;
				if (mFirstCarInfo != null) {
					jobjCar = BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId, mFirstCarInfo);
				} else {
					jobjCar = BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId);
				}
				return jobjCar;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(JSONObject jobjCar) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex3) {
				
			}
			try {
				showCarInfo(mRouteId, mPlateNum, jobjCar, mDateIndex, mStopTravelTime, clickedStopId); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadPlateNumInfoTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
		String mRouteId;
		String mDate;
		
		public loadPlateNumInfoTask(String routeId, String date) {
			mRouteId = routeId;
			mDate = date;
		}
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
        }
		
		@Override
        protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(String... params) {
			try {
				return BusQueryFacade.getCarLog(mRouteId, mDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> map) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
			try {
				showCarLog(mRouteId, map); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadMRTFareInfoTask extends AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {
		String mRouteId;
		String mStopName;
		int mPosition;
		
		public loadMRTFareInfoTask(String routeId, String stopName, int position) {
			mRouteId = routeId;
			mStopName = stopName;
			mPosition = position;
		}
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
        }
		
		@Override
        protected HashMap<String, ArrayList<String>> doInBackground(String... params) {
			try {
				String newStopName = mStopName;
				if (Config.isGetOnOffFareCity(mRouteId)) {
					String[] pos = newStopName.split(":");
					return BusQueryFacade.getCityBusFare(mRouteId, pos[0], pos[1], mLanguage);
				} else if (mRouteId.startsWith("smr")) {
					// the stop name is used as it is
				} else if (Config.isIntercityFareCity(mRouteId)) {
					newStopName = findStopNameSrcByStopName(mRouteId, newStopName);
					if (newStopName == null) {
						newStopName = mStopName;
					}
				} else if (mRouteId.startsWith("hk")) {
					// hk names arrive as "seq : name". The sequence looks up the stop's source
					// name, and the shown name is kept when none is found.
					String[] sn = mStopName.split(" : ");
					if (sn.length == 2) {
						newStopName = sn[1];
						int seq = Integer.parseInt(sn[0].trim());
						String nameSrc = findStopNameSrcBySeq(mRouteId, seq);
						if (nameSrc != null) {
							newStopName = nameSrc;
						}
					}
				} else {
					String[] sn = mStopName.split(" ");
					if (sn.length == 2) {
						newStopName = sn[1];
					}
				}
				return BusQueryFacade.getMRTFare(mRouteId.substring(0, 3), newStopName, mRouteId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(HashMap<String, ArrayList<String>> map) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
			try {
				showMRTFareInfoDetail(mRouteId, mStopName, map, mPosition); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class DownloadHKRealtimeTask extends AsyncTask<Void, Void, String > {
		StopInfo mStopInfo;
		Button mClickedButton;
		ViewHolder mViewHolder;
		
		public DownloadHKRealtimeTask(ViewHolder viewHolder, Button clickedButton, StopInfo stop) {
			mStopInfo = stop;
			mClickedButton = clickedButton;
			mViewHolder = viewHolder;
		}
		
		@Override
        protected void onPreExecute() {
			// Set before the download so marker taps are ignored until onPostExecute clears the
			// flag.
			mDownloadingHkRealtime = true;
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
        }

		@Override
        protected String doInBackground(Void... params) {
			try {
				// Runs off the UI thread; getEstimateTimeString downloads and returns HTML.
				String hkstr = AdaptorBusStop.getEstimateTimeString(mStopInfo, mLanguage, true);
				return hkstr;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
		@Override
        protected void onPostExecute(String result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
			try {
				if (mViewHolder != null) {
					clickStop(mViewHolder, mStopInfo, result);
				} else {
					mClickedButton.setText(Html.fromHtml(result));
				}
				mDownloadingHkRealtime = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadStopArrivalTimeTask extends AsyncTask<String, Void, ArrayList<String>> {
		String mRouteId;
		String mStopId;
		String mDate;

		public loadStopArrivalTimeTask(String routeId, String stopId, String date) {
			mRouteId = routeId;
			mStopId = stopId;
			mDate = date;
		}

		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
        }

		@Override
        protected ArrayList<String> doInBackground(String... params) {
			try {
				ArrayList<String> list = BusQueryFacade.getCarLogByStopId(mRouteId, mStopId, mDate, mContext.getPackageName());
				return list;
			} catch (Exception e) {
				
			}
			return null;
		}

		@Override
        protected void onPostExecute(ArrayList<String> list) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
				if (adaptorStopArrivalTimeList != null) {
					// A failed load shows an empty list. The bottom hint changes only when times
					// exist.
					if (list == null) {
						list = new ArrayList<String>();
					}
					if (list.size() > 0) {
						String hint = Translation.translation(mLanguage, "點到站時間，看整趟行程和行車時間", "Click arrival time for showing trips.");
						tvBottomHint.setText(hint);
						tvBottomHint.setGravity(Gravity.RIGHT);
					}
					adaptorStopArrivalTimeList.setData(list);
					adaptorStopArrivalTimeList.notifyDataSetChanged();
				}
			} catch (Exception e) {
				
			}
		}
	}
    
    private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String > {
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
        }

		@Override
        protected String doInBackground(Void... params) {
			try {
				String result = "";
				String weekday = getWeekDay(stopScheduleDate);
				if (mStopScheduleDialogRouteId.startsWith("wil")) {
					GetWillingtonBusData d = new GetWillingtonBusData();
					result = d.downloadSchedule(mStopScheduleDialogRouteId, stopScheduleDate, "", 1);
				} else {
					String test = "";
					if (RecentMode.isTestingMode()) {
						test = "&testdb=1";
					}
					String url = BusQueryFacade.dec(BusQueryFacade.getSvr()+DataDownloadFacade.getValue1(test)+"zz*getBusFrequency2"+DataDownloadFacade.getValue2("o")+"?routeid=" + URLEncoder.encode(mStopScheduleDialogRouteId)+"&weekday="+weekday+"&date="+stopScheduleDate.replace("-", "")+"&version=2.0" + test);
					result = BusQueryFacade.downloadHostMonsterInfo(url);
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
		@Override
        protected void onPostExecute(String result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
			try {
				if (result != null) {
					// The three maps are replaced before parsing, so a result that does not parse
					// leaves them empty; an empty string does not parse. mHasStopSchedule and
					// mHasCarInfo are not touched.
					mAllVehicleInfo = new HashMap<String, ArrayList<String>>();
					mAllSchedule = new HashMap<String, ArrayList<String>>();
					mDirHasArrivalTime = new HashMap<String, String>();
					JSONArray jschedule = new JSONArray(result);
					for (int i = 0; i < jschedule.length(); i++) {
						JSONObject jobj = jschedule.getJSONObject(i);
						String direction = jobj.get("d").toString();
						if (jobj.has("a")) {
							JSONArray ja = jobj.getJSONArray("a");
							ArrayList<String> scheduleArr = new ArrayList<String>();
							for (int j = 0; j < ja.length(); j++) {
								scheduleArr.add(ja.getString(j));
							}
							mAllSchedule.put(direction, scheduleArr);
						}
						if (jobj.has("v")) {
							JSONArray ja = jobj.getJSONArray("v");
							ArrayList<String> scheduleArr = new ArrayList<String>();
							for (int j = 0; j < ja.length(); j++) {
								// Vehicle entries "a_b" keep "b". With more underscores only the
								// second part is kept; entries without one are kept whole.
								String[] vehicle = ja.getString(j).split("_");
								if (vehicle.length >= 2) {
									scheduleArr.add(vehicle[1]);
								} else {
									scheduleArr.add(ja.getString(j));
								}
							}
							mAllVehicleInfo.put(direction, scheduleArr);
						}
						if (jobj.has("h")) {
							int h = jobj.getInt("h");
							if (h > 0) {
								mDirHasArrivalTime.put(direction, ""+h);
							}
						}
					}
					try {
						if (dialogArrivalTimeList != null) {
							dialogArrivalTimeList.dismiss();
						}
					} catch (Exception ex) {
						
					}
					prepareToShowArrivalTimeList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadStopScheduleTask extends AsyncTask<String, Void, JSONArray > {
		String mRouteId;
		String mArrivalTime;
		String mDirection;
		int mShowDepartureSchedule;
		
		public loadStopScheduleTask(String rId, String arrivalTime, String direction, int showDepartureSchedule) {
			mRouteId = rId;
			mArrivalTime = arrivalTime;
			mDirection = direction;
			mShowDepartureSchedule = showDepartureSchedule;
		}
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
        }

		@Override
        protected JSONArray doInBackground(String... params) {
			try {
				String[] stopRouteIds = {mRouteId};
				JSONArray scheduleResult = null;
				String weekday = getWeekDay(stopScheduleDate);
				// A null arrival time is sent as "lastbus". It is written back to mArrivalTime, so
				// onPostExecute passes "lastbus" on as well.
				if (mArrivalTime == null) {
					mArrivalTime = "lastbus";
				}
				String arrivalTime = mArrivalTime;
				String hasArrivalTime = null;
				if (mDirHasArrivalTime != null) {
					hasArrivalTime = mDirHasArrivalTime.get(mDirection);
				}
				// Mode "2" asks for weekday "*" instead of the weekday of stopScheduleDate.
				if (hasArrivalTime != null && hasArrivalTime.equals("2")) {
					weekday = "*";
				}
				if (mRouteId.startsWith("wil")) {
					GetWillingtonBusData d = new GetWillingtonBusData();
					String result = d.downloadSchedule(mRouteId, stopScheduleDate, arrivalTime, 0);
					scheduleResult = new JSONArray(result);
				} else {
					scheduleResult = BusQueryFacade.getBusSchedule(stopRouteIds, arrivalTime, weekday, stopScheduleDate.replace("-", ""), Config.sn);
				}
				return scheduleResult;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(JSONArray schedule) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e2) {

			}
			try {
				HashMap<String, String> stopScheduleMap = new HashMap<String, String>();
				ArrayList<String> stopScheduleArr = new ArrayList<String>();
				for (int i = 0; i < schedule.length(); i++) {
					JSONObject jobj = schedule.getJSONObject(i);
					String direction = jobj.get("d").toString();
					if (direction.equals("0")) {
						String msg = "";
						if (jobj.has("cm")) {
							msg = jobj.getString("cm");
						}
						String message = "";
						if (jobj.has("em")) {
							message = jobj.getString("em");
						}
						mScheduleMsg = new ArrayList<String>();
						mScheduleMsg.add(msg);
						mScheduleMsg.add(message);
					}
					if (direction.equals(mDirection)) {
						JSONArray jsonArrivalTime = jobj.getJSONArray("s");
						for (int j = 0; j < jsonArrivalTime.length(); j++) {
							JSONObject js = jsonArrivalTime.getJSONObject(j);
							try {
								if (DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)) {
									String time = js.getString("t");
									int seq = js.getInt("s");
									String name = js.getString("n");
									// Zero-padded keys compare as strings in stop order:
									// "007@@..." sorts before "012@@...".
									stopScheduleMap.put(String.format("%03d", seq) + "@@" + name, time);
									continue;
								}
							} catch (Exception e) {
								
							}
							String time = js.getString("t");
							if (js.has("i")) {
								String plateNumber = js.getString("i");
								stopScheduleArr.add(plateNumber+"@"+time);
								// The list keeps every plate@time pair. In the map a repeated
								// plate is stored under plate + "_1", so a third run of the same
								// plate overwrites the second.
								if (stopScheduleMap.get(plateNumber) != null) {
									plateNumber += "_1";
								}
								stopScheduleMap.put(plateNumber, time);
							}
						}
					}
				}
				showStopArrivalTime(mRouteId, mDirection, mArrivalTime, stopScheduleMap, stopScheduleArr, mShowDepartureSchedule);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * item is the stop this row was last bound to. Click handlers get the holder from the view tag
	 * instead of a captured position, because rows are recycled. item.nameEng doubles as the row's
	 * expand state: "0" collapsed, "1" loading, "2" plus optional cached HTML when expanded.
	 */
	public class ViewHolder{
		TextView mStopNameHead;
		TextView mStopName;
		TextView mStopNo;
		TextView mSeqCircle;
		TextView mAdditionalMsg;
		TextView mArrivalTime;
		TextView mPlatform;
		
		TextView mBufferStart;
		TextView mBufferEnd;
		
		LinearLayout mAdaptor;
		LinearLayout mllParentArrivalTime;
		ImageView mArrivalTimeImg;
		ImageView mArrivalTimeImgTriangle;
		ImageView mArrivalTimeImgTriangleSrc;
		ImageView mArrivalTimeImgLine;
		RelativeLayout mllArrivalTime, mArrivalTimeTvLine;
		ImageView mImgLinkedLine;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		RelativeLayout mllLinkedLine;
		ProgressBar mArrivalTimePb;
		TextView mPlateNum;
		ImageButton mRefresh;
		ImageButton mFavorite;
		ImageButton mShowSchedule;
		TextView mRouteStopFareSection;
		TextView mTvNextBusInfo1, mTvNextBusInfo2;
		LinearLayout mLlNextBusInfo;
		
		
		StopInfo item;
		boolean bHasMRTFareInfo;
	}
	
	// loads the stop schedule and shows it in a dialog
	private class GetStopScheduleTask extends AsyncTask<Void, Void, Boolean>{
		String mStopSchedule = "";
		StopInfo mStopInfo;

		public GetStopScheduleTask(ViewHolder holder) {
			this.mStopInfo = holder.item;	
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null,
					null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {					
			try {
				if (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) {
					ArrayList<StopInfo> all = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
					if (all!=null) {
						int startStopId = 10000;
						for (StopInfo stopInfo : all) {
							if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo<startStopId) {
								startStopId = stopInfo.sequenceNo;
							}
							
						}
						int endSeq = mStopInfo.sequenceNo;
						if (mStopInfo.goBack.equals("1")) {
							// Back stops are offset by the first back sequence plus one: with back
							// stops from 21, stop 25 gives endSeq 3. With no back stops
							// startStopId stays 10000.
							endSeq = endSeq-(startStopId+1);
						}						
						this.mStopSchedule= BusQueryFacade.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, endSeq, startStopId, Config.pName);
					}
				}
			} catch (Exception e) {				
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean results) {
			try {
				if (null != barProgressDialog && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
			}				
			
			try {				
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				final View vSchedule = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedulehorizontal, null);
				builder.setView(vSchedule);
				TextView tvArrivalTimeList = (TextView) vSchedule.findViewById(R.id.tvAdaptorStopScheduleContent);
				tvArrivalTimeList.setMovementMethod(LinkMovementMethod.getInstance());

				mStopSchedule=mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
				tvArrivalTimeList.setText(Html.fromHtml(mStopSchedule));

				final View vArrivalTimeTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
				LinearLayout llCustomDialogTitle = (LinearLayout) vArrivalTimeTitle.findViewById(R.id.layoutCustomDialogTitle);
				llCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
				TextView tvCustomTitle = (TextView) vArrivalTimeTitle.findViewById(R.id.tvCustomTitle);
				tvCustomTitle.setText(mStopInfo.name());
				builder.setCustomTitle(vArrivalTimeTitle);
				dialogArrivalTimeList=builder.show();
				
				tvCustomTitle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogArrivalTimeList.dismiss();
					}
				});

			} catch (Exception e) {
			}
		}
	}
	
	 private class DownloadNYCBusEstimateTime extends AsyncTask<Void, Void, Boolean> {
		StopInfo mStopInfo;
		ViewHolder mHolder;
		String mRouteIdStopLocationId;
		ArrayList<StopArrivalTime> mStopArrivalTime;
		int mGetScheduleType;
		String mGFTSStopSchedule = "";
		String mStopSchedule = "";

		public DownloadNYCBusEstimateTime(ViewHolder holder, int getScheduleType){
			this.mStopInfo = holder.item;
			
			DownloadEstimateTime downloadEstimateTime = Config.downloadEstimateTime;
			this.mRouteIdStopLocationId = downloadEstimateTime.downloadQueueId(holder.item);
			this.mHolder = holder;
			this.mGetScheduleType = getScheduleType;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
	    protected Boolean doInBackground(Void... args) {
			// The order of tests matters. A direction with server stop schedules comes first, then
			// the GTFS check made on stopLocationId, then the queue id prefix picks the city
			// download.
			if (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) {
				try {
					ArrayList<StopInfo> all = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
					if (all!=null) {
						int startStopId = 10000;
						for (StopInfo stopInfo : all) {
							if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo<startStopId) {
								startStopId = stopInfo.sequenceNo;
							}
							
						}
						// Same offset as in GetStopScheduleTask: back stops from 21 make stop 25
						// give endSeq 3.
						int endSeq = mStopInfo.sequenceNo;
						if (mStopInfo.goBack.equals("1")) {
							endSeq = endSeq-(startStopId+1);
						}						
						this.mStopSchedule= BusQueryFacade.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, endSeq, startStopId, Config.pName);
					}
				} catch (Exception e) {
					
				}
			}else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId)) {
				
				int endSeq = mStopInfo.sequenceNo;
				mGFTSStopSchedule = BusQueryFacade.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId,  endSeq);
			}
			// london
			else if (mRouteIdStopLocationId.startsWith("lon")) {
				mStopArrivalTime = null;
				if (Config.busArrivalZipFile!=null && Config.busArrivalZipFile.size()>0) {
					DownloadEstimateTime downloadBusArrivalInfo = new DownloadEstimateTime();
					mStopArrivalTime = downloadBusArrivalInfo.downloadLondonStopArrivalTime(mStopInfo.stopId,  Config.busArrivalZipFile.get(0)+"stoparrival");
				}
			}
			// nyc
			else if (mRouteIdStopLocationId.startsWith("nyc")) {
				DataDownloadFacade.downloadEstimateTimeNYCRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("wdc")) {
				DataDownloadFacade.downloadEstimateTimeWDCRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("wdt")) {
				DataDownloadFacade.downloadEstimateTimeWDTRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			// london tube
			else if (mRouteIdStopLocationId.startsWith("lot")) {
				DataDownloadFacade.getLondonTubeData(mRouteIdStopLocationId);
			}
			else if (mRouteIdStopLocationId.startsWith("ctaL")) {
				DataDownloadFacade.downloadEstimateTimeCTALTrainRouteId(mRouteIdStopLocationId);
			}
			else if (mRouteIdStopLocationId.startsWith("syd")) {
				DataDownloadFacade.downloadEstimateTimeSydRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			// chicago bus
			else if (mRouteIdStopLocationId.startsWith("cta")) {
				DataDownloadFacade.downloadEstimateTimeCTARouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("edb")) {
				DataDownloadFacade.downloadEstimateTimeEDBRouteId(mRouteIdStopLocationId);
			}
			else if (mRouteIdStopLocationId.startsWith("oct")) {
				DataDownloadFacade.downloadEstimateTimeOCTRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			// dublin
			else if (mRouteIdStopLocationId.startsWith("dub") || mRouteIdStopLocationId.startsWith("iri")) {
				DataDownloadFacade.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("tou")) {
				DataDownloadFacade.downloadEstimateTimeTOURouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
			}
			else if (mRouteIdStopLocationId.startsWith("bar")) {
				DataDownloadFacade.downloadEstimateTimeBarRouteId(mRouteIdStopLocationId);
				int endSeq = mStopInfo.sequenceNo;
				mGFTSStopSchedule="";
			}
			
			//brussels
			else if (mRouteIdStopLocationId.startsWith("bru")) { 
				DataDownloadFacade.downloadEstimateTimeBruRouteId(mRouteIdStopLocationId);
				int endSeq = mStopInfo.sequenceNo;
				mGFTSStopSchedule = BusQueryFacade.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId, endSeq);
			}
			
			else if (mRouteIdStopLocationId.startsWith("ire")) { 
				DataDownloadFacade.downloadEstimateTimeIRERouteId(mRouteIdStopLocationId);
			}
			else if (mRouteIdStopLocationId.startsWith("wil")) { 
				new GetWillingtonBusData().downloadEstimateTime(mRouteIdStopLocationId, null, null);
			}
			
			return true;
		}
		
		@Override 
		protected void onPostExecute(Boolean results) {
			String scheduleSuffix;
			if (mGFTSStopSchedule!=null && !mGFTSStopSchedule.isEmpty()) {
				scheduleSuffix="<br>"+mGFTSStopSchedule;
				// Cached per stopId so getView appends the same schedule when the row is bound
				// again.
				fullStopSchedule.put(mStopInfo.stopId, scheduleSuffix);
			}else {
				scheduleSuffix="";
			}
			// show additional message
			if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) ||DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId) || mStopInfo.routeId.startsWith("lon") ) {
				mHolder.mArrivalTimePb.setVisibility(View.GONE);
				mHolder.mPlateNum.setVisibility(View.GONE);
				
				Drawable arrowDown = activity.getResources().getDrawable(R.drawable.collapse);
				mHolder.mArrivalTimeImg.setBackground(arrowDown); 
				mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);

				if (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) {
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					try {
						if (mStopSchedule!=null && !mStopSchedule.isEmpty()) {
							mStopSchedule=mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));

							mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopSchedule));
							mHolder.item.nameEng = "2"+mStopSchedule;
						}else {
							mHolder.item.nameEng = "2";
							mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, "<查詢逾時,請再試一次>", "<Timeout. Please try again!>"));
						}
						
					} catch (Exception e) {
					}					
				} else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)) {
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()) {
						mHolder.mAdditionalMsg.setText(Html.fromHtml(mGFTSStopSchedule));
						mHolder.item.nameEng = "2"+mGFTSStopSchedule;
					} else {
						mHolder.item.nameEng = "2";
						mHolder.mAdditionalMsg.setText(noOtherRoute);
					}
				} else {
					if (mStopArrivalTime!=null && mStopArrivalTime.size()!=0) {
						String arrivalTime = formatStopArrivalTime(mStopArrivalTime, mStopInfo.routeId);
						mHolder.mAdditionalMsg.setText(Html.fromHtml(arrivalTime));
						mHolder.item.nameEng = "2"+arrivalTime;
					}else {
						mHolder.item.nameEng = "2";
						mHolder.mAdditionalMsg.setText(noOtherRoute);
					}
				}
			}
			else {		
				mHolder.mPlateNum.setVisibility(View.GONE);
				mHolder.mArrivalTimePb.setVisibility(View.GONE);
				mHolder.mArrivalTime.setVisibility(View.VISIBLE);
				mHolder.mArrivalTime.setText("▲");
				Drawable arrowDown = activity.getResources().getDrawable(R.drawable.scheduleclose);
				mHolder.mArrivalTimeImg.setBackground(arrowDown); 
				
				if (RouteStopActivity.bUsedLinkedLineArrival(mHolder.item.routeId)) {
						
				}
				else
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				mHolder.mArrivalTime.setVisibility(View.GONE);

				ArrayList<StopInfo> refreshList=new ArrayList<StopInfo>();
				refreshList.add(mStopInfo);
				Util.refreshArrivalTime(refreshList);

				mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
				mHolder.mFavorite.setVisibility(View.VISIBLE);
				
				if (DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)) {
					mHolder.mShowSchedule.setVisibility(View.VISIBLE);
				}
				if (mStopInfo.routeId.startsWith("bru") || mStopInfo.routeId.startsWith("wil") || mStopInfo.routeId.startsWith("ire") || DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId) 
						|| DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId) || mStopInfo.routeId.startsWith("bar") || DataDownloadFacade.isNYCGroupCity(mStopInfo.routeId)) {
					String pre = "";
					if (mStopInfo.routeId.startsWith("bar"))
						pre = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
					else 
						pre = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
					
					if (mStopInfo.platform!=null && !mStopInfo.platform.isEmpty()) {
						// CTA estimate time is -98
						if (mStopInfo.estimateTime==-98 && mStopInfo.platform!=null && (DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)) ) {
							mHolder.mAdditionalMsg.setText(Html.fromHtml(pre+mStopInfo.platform.split("@@")[1]+scheduleSuffix));
						}else {
							if (mStopInfo.routeId.startsWith("wil") || mStopInfo.routeId.startsWith("ire") ) 
								mHolder.mAdditionalMsg.setText(Html.fromHtml(pre+mStopInfo.platform.split("@@")[0]+scheduleSuffix));
							else
								mHolder.mAdditionalMsg.setText(Html.fromHtml(pre+mStopInfo.platform+scheduleSuffix));
						}
					}else {
						mHolder.mAdditionalMsg.setText(Html.fromHtml(pre+noEnRoute+scheduleSuffix));
					}
				}
				else if (mStopInfo.routeId.startsWith("lot") || mStopInfo.routeId.startsWith("ctaL")) {
					if (mStopInfo.platform!=null && !mStopInfo.platform.isEmpty()) {
						mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopInfo.platform));
					}else {
						mHolder.mAdditionalMsg.setText(noEnRoute);
					}					
				}else if (mStopInfo.platform!=null && !mStopInfo.platform.isEmpty()) {
					String[] subName = mStopInfo.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
					if (subName.length>=2) {
						mHolder.mAdditionalMsg.setText(subName[1]+"\n"+mStopInfo.platform);
					}
					else if (subName.length>0) {
						mHolder.mAdditionalMsg.setText(subName[subName.length-1]+"\n"+mStopInfo.platform);
					}
				}
				else {
					String[] subName = mStopInfo.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
					if (subName.length>=2) {
						mHolder.mAdditionalMsg.setText(subName[1]+"\n"+noEnRoute);
					}
					else if (subName.length>0) {
						mHolder.mAdditionalMsg.setText(subName[subName.length-1]+"\n"+noEnRoute);
					}

				}
				mHolder.item.nameEng = "2";
				
				// The expanded stop joins the realtime download queue; enableDownloadNYCBusStatus
				// removes it again on collapse.
				HashSet<String> needRealtime = new HashSet<String>();
				needRealtime.add(mRouteIdStopLocationId);
				Config.downloadEstimateTime.addRouteIdToQueue(needRealtime);
				
				if (mHolder.item.routeId.startsWith("nyc")) {
					showItemArrivalTime(mStopInfo, mHolder, true);
				}
			}
		}
	}
}
