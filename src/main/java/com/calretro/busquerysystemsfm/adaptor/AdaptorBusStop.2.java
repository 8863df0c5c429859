package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquerysystemsfm.BasicMapDemoActivity;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.MIUIUtils;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.SelectFavoriteStopFolder;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;
import com.calretro.busquerysystemsfm.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemsfm.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemsfm.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentSayStopName;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowClickPlateNumHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemsfm.recentinfo.RecentXiaoMiServiceAlert;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

    public ArrayList<StopInfo> stopInfoList;

    String mGoBack = null;
    public Dialog dialogXiaoMi;

    public Dialog dialogPlateNum;
    Dialog dialogPlateNumList, dialogArrivalTimeList;

    boolean bShowedClickPlateNumHint, mShowHorizontal;
    ViewHolder mClickedViewHolder;
    public String mClickedPlateNumRouteId, mClickedPlateNumDate, mClickedPlateNum = "";

    // 公車歷史資料
    Dialog dialogStopArrivalTime;
    ListView lvStopList;
    EditText edCustomArrivalTime;
    AdaptorStopScheduleChoiceOne adaptorStopList;
    AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList;
    int minD1Seq = 1, minD0Seq = 1;

    // 時刻表
    String mStopSchedule = "";
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, ArrayList<String>> mAllVehicleInfo = null;
    HashMap<String, String> mDirHasArrivalTime = null;
    HashMap<String, String> mHasStopSchedule = null;
    HashMap<String, String> mHasCarInfo = null;
    ArrayList<String> mScheduleMsg = null;
    ArrayList<String> mFareInfoSrcList = null;
    String stopScheduleDate = "";
    EstimatedDepart mEstimatedDepart = null;
    boolean bShowEstimatedDepart = false;
    HashMap<String, String> fullStopSchedule = new HashMap<>();

    StopInfo mClickedStopInfo, mClickedStopArrivalTimeStopInfo;
    View mClickedFavoriteStopView;
    String bHasPlateNumFlag = null;

    public Integer mPlateNumHeight;
    String mUsedGoBack = "";
    public String mNoCarInfoMsg;

    int mCarInfoDateIndex;
    private CarInfo mFirstCarInfo;
    boolean mShowNextBusFlag, bBoldFace, bShowTravelTime, bShowedCarInfoHint;
    AdaptorCarInfo carInfoArrivalTimeAdapter;
    HashMap<String, Integer> mStopTravelTime, mStopIdArrivalTime;

    ArrayList<StopInfo> mFareInfoStopInfoList = null;
    AdaptorFareInfoList fareInfoAdapter;
    String mFareInfoGoBack = null;

    String mFareInfoDialogRouteId, mFareInfoDialogStopName;
    String mFareInfoFromStopId, mFareInfoToStopId;

    Dialog dialogSelectStopArrivalTime;
    Object objTravelTime = new Object();

    AdaptorStopScheduleList stopArrivalTimeAdapter;

    String mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection;
    DatePickerDialog dPicker;
    Dialog dialog;
    int mShowType = 0, mRecentFontIndex = 0;
    GoogleMap mMap;
    RouteStopActivity parentRouteStopActivity = null;
    int selectedStop = -1;
    Integer[] customRouteColor = null;
    Button mBtnRealtimeSchedule;
    TextView mTvCustomTitle;
    boolean mDownloadingHkRealtime = false;
    HashMap<String, HashMap<Integer, String>> mFareSection = null;
    Timer timerGetBusLocation;
    ArrayList<BusLocationInfo> mBusLocationInfo = null;
    ArrayList<Marker> busLocationMarkers = null;
    String mArrivalTimeText = null;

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


    // 加入常用站牌後更新圖示
    DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface arg0) {
            try {
                favoriteStop = FavoriteStop.readFavoriteStop();
                StopInfo stop = (StopInfo) mClickedFavoriteStopView.getTag();
                Drawable icon = favoriteStop.keySet().contains(stop.stopId + ":" + stop.routeId)
                        ? activity.getResources().getDrawable(R.drawable.favorite48)
                        : activity.getResources().getDrawable(R.drawable.favoriteempty48);
                ((ImageButton) mClickedFavoriteStopView).setImageDrawable(icon);
            } catch (Exception e) {}
        }
    };

    GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            return activity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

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


    View.OnClickListener clickFareInfoStopName = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                HashSet<String> allRouteIdList = ReadBusInfoDB.allRouteIdList;

                ArrayList<String> displayStopName = new ArrayList<String>();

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
                        plateNum = plateNum.split("\n")[0];
                    } catch (Exception e) {}

                    String city = null;
                    if (Config.cityId != null)
                        city = Config.cityId.get(0);

                    if (city == null) {
                        return;
                    }


                    String routeId = stop.routeId;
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

}
