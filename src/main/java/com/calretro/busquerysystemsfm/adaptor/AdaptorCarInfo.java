/*
 * Backs a ListView of one bus's stops, each row showing sequence, stop name, arrival time and an
 * optional travel time, styled by the row's integer color code. Rows are built through
 * BusRouteFacade.setPlateNumTripTime, which also returns a "stopId,arrivalTime,count" string that
 * locates the stop where the bus is now. resetData later refreshes arrival times into the existing
 * rows, recomputes travel times from the selected row, and can speak the name of the bus's current
 * stop when it changes. Rows with color 3 or 4 get a bell button: the first tap opens a distance
 * picker whose choice is stored in CarTracking and starts the tracking service, and a later tap
 * cancels that notification. The bell listener, the dialog and its listeners pass state through
 * mClickedCi, mClickedStopInfo and dialogArrivalTimeList, so each must be set before the next step
 * reads it.
 */
package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.FontFace;
import com.calretro.busquerysystemsfm.GetPermission;
import com.calretro.busquerysystemsfm.MIUIUtils;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.CarTracking;
import com.calretro.busquerysystemsfm.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemsfm.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentSayStopName;
import com.calretro.busquerysystemsfm.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystemsfm.service.CarTrackingNotification;
import com.calretro.busquerysystemsfm.service.TTS;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class AdaptorCarInfo extends BaseAdapter {
    /**
     * Per-route colors; getView uses element 0 as the stop-name and travel-time text color and
     * element 1 as the row background, and only when Config.bShowCustomColorInCarInfo is true.
     */
    Integer[] customRouteColor = null;
    public String mRouteId;
    public JSONArray jArrCar;
    /**
     * Passed unchanged to BusRouteFacade.setPlateNumTripTime on every rebuild, so the
     * constructor's map is reused by each resetData call.
     */
    HashMap<String, Integer> stopTravelTime;
    int mDateIndex;
    Activity activity;
    boolean mSayStopName = false;
    TTS tts = null;
    public boolean bFirstTime = true;
    /**
     * Last stop name resetData chose to speak; the same name is not spoken twice in a row, and
     * setSayStopName clears it when speech is switched on.
     */
    String preFlashStopName = "";
    /**
     * Third field of the bus-position string, parsed as an int in setDataNew and exposed through
     * getPastCarLogSize.
     */
    int pastCarLogSize = 0;
    boolean bBoldFace = false;
    /**
     * Index of the row travel times are measured from; resetData reuses it after a refresh.
     */
    int mCurSel = 0;
    String mLanguage;
    int nTripDirections = 0;
    String mPlateNum;
    public String noCarInfoMsg = null;
    int mRecentFontIndex = 0;
    EditText edCustomDistance;
    String mClickedStopInfo = null;
    /**
     * StopInfo of the stop where the bus is, looked up by stop id in setDataNew; null when the
     * position string is empty, malformed or names a stop not on the route.
     */
    StopInfo mStopIdCar = null;
    AlertDialog dialogArrivalTimeList;
    /**
     * Chinese labels for the preset distances; index i here, index i in the English array and (i +
     * 1) * 500 meters in clickSetArrivalTimeNotification all refer to the same choice, so the
     * three must stay aligned.
     */
    public String[] arrivalNotificationDistance =
            {"500公尺", "1公里", "1.5公里", "2公里", "2.5公里",
                    "3公里", "3.5公里", "4公里", "4.5公里", "5公里"};
    public String[] arrivalNotificationDistanceEn =
            {"500m", "1km", "1.5km", "2km", "2.5km",
                    "3km", "3.5km", "4km", "4.5km", "5km"};
    /**
     * Arrival time string at the bus's current stop; resetData uses it as an upper bound for
     * earlier stops' times.
     */
    String mStopIdCarArrivalTime = null;
    Context mContext;
    public ArrayList<CarInfo> carInfoList;
    /**
     * Row whose bell was tapped last; setupDistance and removeAlarm update its bHasAlarm flag.
     */
    CarInfo mClickedCi = null;





    /**
     * Loads the font index, bold flag and custom route color, then fills carInfoList at once, so
     * the adapter has rows before the first getView call.
     */
    public AdaptorCarInfo(Activity activity,
                       Context context,
                       String routeId,
                       JSONArray jArr,
                       String lang,
                       HashMap<String, Integer> stopTravelTime,
                       int nTripDirections,
                          String plateNum,
                          String noCarInfoMsg,
                          int dateIndex,
                          String curStopId) {
        this.activity = activity;
        mLanguage = lang;
        mContext = context;
        tts = null;
        this.nTripDirections = nTripDirections;
        mPlateNum = plateNum;
        mRecentFontIndex = RecentFontSize.getFontIndex();
        bBoldFace = RecentBoldFace.getBoldFace();
        this.noCarInfoMsg = noCarInfoMsg;
        this.mRouteId = routeId;
        this.jArrCar = jArr;
        this.stopTravelTime = stopTravelTime;
        this.mDateIndex = dateIndex;
        customRouteColor = RecentCustomRouteColor.getRouteColor(mRouteId);
        carInfoList = new ArrayList<CarInfo>();
        setDataNew(carInfoList,
                    jArr,
                    stopTravelTime,
                    mRouteId,
                    mPlateNum,
                    nTripDirections,
                    noCarInfoMsg,
                    mDateIndex,
                    mLanguage,
                    curStopId);
        setSayStopName();
    }



    /**
     * Reads the stored voice setting; a missing value or "0" turns speech off, and any other value
     * turns it on and clears the last spoken name so the next current stop is announced.
     */
    public void setSayStopName() {
        String voice = RecentSayStopName.readRecentLanguage();
        if (voice == null || voice.equals("0")) {
            mSayStopName = false;
        } else {
            mSayStopName = true;
            preFlashStopName = "";
        }
    }


    public String composeRouteIdNameLatLon (StopInfo stopInfo) {
        String ret = "";
        try {
            String userID = stopInfo.name().replaceAll ("(\\[.*?\\])","").trim() +
                    "@@" + stopInfo.stopId + "@@" + stopInfo.visit;
            ret = stopInfo.routeId + ":" + mPlateNum + ":" + userID + ":" + stopInfo.lat() + ":" + stopInfo.log();
        } catch (Exception ex) {

        }

        return ret;
    }

    /**
     * Toggles the alarm of the last clicked row: if CarTracking already holds a notification ID
     * for the row's key it is cancelled, otherwise the distance picker opens. A row without
     * StopInfo does nothing.
     */
    public void showStopArrivalNotification() {
        try {
            StopInfo stopInfo = mClickedCi.stopInfo;
            if (stopInfo == null) {
                return;
            }

            String userID = composeRouteIdNameLatLon(stopInfo);

            String notifyAlarm = CarTracking.getNotifyIDByRouteId(userID);
            if (notifyAlarm != null) {
                removeAlarm(userID);
            } else {
                getOffBusNotification(userID);
            }
        } catch (Exception ex) {

        }
    }


    /**
     * Turns "HH:MM" into minutes after midnight, e.g. "08:30" gives 8 * 60 + 30 = 510. Any input
     * that does not split into exactly two parts, or whose parts are not integers, gives -1.
     */
    public int convertToMinute (String time) {
        int ret = -1;
        try { // HH:MM
            String[] arr = time.split(":");
            if (arr.length != 2) {
                return -1;
            }

            ret = Integer.parseInt(arr[0]) * 60 + Integer.parseInt(arr[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Formats the gap between two "HH:MM" times as hours and minutes with language-selected units;
     * "-" is returned when either time cannot be parsed or the right time is earlier. For "08:30"
     * and "09:45" the gap is 75 minutes, hour = 1, min = 15, so the result is 1 and the hour unit
     * followed by 15 and the minute unit.
     */
    public String getTravelTime (String leftArrivalTime, String rightArrivalTime) {
        try {
            int left = convertToMinute(leftArrivalTime);
            int right = convertToMinute(rightArrivalTime);
            if (left == -1 || right == -1) {
                return "-";
            } else if (left > right) {
                return "-";
            } else {
                StringBuilder stringBuilder = new StringBuilder();

                int remains = right - left;
                int hour = remains / 60;
                int min = remains - hour * 60;

                // Hours are left out when under one, so a 40-minute gap prints just 40 and the
                // minute unit, and equal times print 0 and the minute unit.
                if (hour > 0) {
                    stringBuilder.append(hour + Translation.translation(mLanguage, "時", "h"));
                }

                stringBuilder.append(min + Translation.translation(mLanguage, "分", "m"));
                return stringBuilder.toString();
            }
        } catch (Exception ex) {
            return "-";
        }
    }

    /**
     * Clears every row's travel time to "-", then walks forward from curIndex, measuring each row
     * from the start row's arrival time. The walk stops at the first row whose color differs from
     * the start row's color and is not 2, 3, 4 or 5; rows before curIndex keep "-".
     */
    public void reCalculateTravelTime(int curIndex) {
        try {
            mCurSel = curIndex;
            String startTime = "";
            int startColor = -1;

            for (int i = 0; i < carInfoList.size(); i++) {
                CarInfo ci = carInfoList.get(i);
                ci.travelTimeMin = "-";
            }

            for (int i = 0; i < carInfoList.size(); i++) {
                CarInfo ci = carInfoList.get(i);
                // The start row is also measured, against its own time, so it shows a zero-minute
                // gap unless its color is 2.
                if (i == curIndex) {
                    startTime = ci.arrivalName;
                    startColor = ci.color;
                }

                if (i >= curIndex) {
                    // A color-2 row replaces the start time with the current clock as zero-padded
                    // "HH:MM", so it and every later row in the run are measured from now; e.g. at
                    // 9:05 the start becomes "09:05".
                    if (ci.color == 2) {
                        Date now = new Date();
                        startTime = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
                    }

                    if (startColor == ci.color || ci.color == 2 || ci.color == 3 || ci.color == 4 || ci.color == 5) {
                        ci.travelTimeMin = getTravelTime(startTime, ci.arrivalName);
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
    }



    /**
     * Fills the given list through BusRouteFacade and reads the returned
     * "stopId,arrivalTime,count" string. Both bus fields are cleared first, so an empty or
     * malformed string leaves them null. The list is filled by the facade call before any return,
     * so callers still get rows when no bus position is found.
     */
    public void setDataNew(ArrayList<CarInfo> carInfoList,
                           JSONArray jArrCar,
                           HashMap<String, Integer> stopTravelTime,
                           String routeId,
                           String plateNum,
                           int nTripDirections,
                           String noCarInfoMsg,
                           int dateIndex,
                           String language,
                           String curStopId) {
        mStopIdCar = null;
        mStopIdCarArrivalTime = null;
        try {
            String busPosition = BusRouteFacade.setPlateNumTripTime(carInfoList,
                    jArrCar,
                    stopTravelTime,
                    routeId,
                    plateNum,
                    nTripDirections,
                    noCarInfoMsg,
                    dateIndex,
                    language,
                    curStopId);

            if (busPosition.isEmpty()) {
                return;
            }

            String[] arr = busPosition.split(",");
            // Exactly three comma-separated fields are needed; anything else leaves mStopIdCar,
            // mStopIdCarArrivalTime and pastCarLogSize unchanged from their cleared or previous
            // values.
            if (arr.length != 3) {
                return;
            }

            ArrayList<StopInfo> stopInfoArrayList = ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo si : stopInfoArrayList) {
                if (si.stopId.equals(arr[0])) {
                    mStopIdCar = si;
                    break;
                }
            }

            // reCalculateTravelTime works on the carInfoList field, not on the list parameter; in
            // the constructor they are the same list, while in resetData the field still holds the
            // old rows at this point.
            if (carInfoList != null && carInfoList.size() > 0) {
                for (int i = 0; i < carInfoList.size(); i++) {
                    if (carInfoList.get(i).color == 2) {
                        // re-set travel time of all 公車到站drop-down list
                        reCalculateTravelTime(i);
                        break;
                    }
                }
            }

            mStopIdCarArrivalTime = arr[1]; // 紫燈公車的到站時間
            String carId = arr[2];
            // A non-numeric third field throws here and is swallowed, leaving pastCarLogSize at
            // its previous value.
            pastCarLogSize = Integer.parseInt(carId);
        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds rows into a new list, centered on the stop where the bus was last found, then
     * copies only the fresh arrival times into the existing row objects by stop id. Row order,
     * selection and alarm flags are therefore kept across refreshes. Afterwards travel times are
     * recomputed from mCurSel and the current stop may be spoken.
     */
    public void resetData() {
        try {
            // Throws when mCurSel is out of range, e.g. with an empty list, and the catch then
            // skips the whole refresh.
            CarInfo ciSaved = carInfoList.get(mCurSel);
            ciSaved.travelTimeMin.equals("-");
            ArrayList<CarInfo> carInfoListNew = new ArrayList<CarInfo>();

            // calculate busses position
            setDataNew(carInfoListNew,
                    jArrCar,
                    stopTravelTime,
                    mRouteId,
                    mPlateNum,
                    nTripDirections,
                    noCarInfoMsg,
                    mDateIndex,
                    mLanguage,
                    (mStopIdCar != null ? mStopIdCar.stopId : null));


            // New rows keyed by stop id; a later row with the same stop id replaces an earlier
            // one, and rows without StopInfo are not matched.
            HashMap<String, CarInfo> map = new HashMap<String, CarInfo>();
            for (int i = 0; i < carInfoListNew.size(); i++) {
                CarInfo ci = carInfoListNew.get(i);
                if (ci.stopInfo != null) {
                    map.put(ci.stopInfo.stopId, ci);
                }
            }


            ArrayList<CarInfo> carInfoListFinal = new ArrayList<CarInfo>();

            String flashingStopNames = "";
            for (int i = 0; i < carInfoList.size(); i++) {
                CarInfo ci = carInfoList.get(i);

                carInfoListFinal.add(ci);
                if (ci.stopInfo != null) {
                    CarInfo ciNew = map.get(ci.stopInfo.stopId);

                    if (ciNew != null) { // make sure to keep latest arrival time
                        ci.arrivalName = ciNew.arrivalName;
                    }

                    // Only color 3 and 4 rows are clamped and checked for the current bus stop.
                    if (ci.color == 3 || ci.color == 4) {
                        if (mStopIdCar != null) { // make sure arrival time of current bus is ahead of other down-station
                            // "HH:MM" strings are zero-padded, so string comparison orders them as
                            // times. A stop earlier in sequence than the bus with a later time,
                            // e.g. "10:20" against the bus's "10:05", is set to "10:05".
                            if (ci.stopInfo != null && ci.stopInfo.sequenceNo < mStopIdCar.sequenceNo && ci.arrivalName.compareTo(mStopIdCarArrivalTime) > 0) {
                                ci.arrivalName = mStopIdCarArrivalTime;
                            }
                        }

                        // Remembers the name of the row at the bus's stop; if several rows match,
                        // the last one wins.
                        if (ci.stopInfo.stopId != null && mStopIdCar != null && ci.stopInfo.stopId.equals(mStopIdCar.stopId)) {
                            flashingStopNames = ci.stopInfo.name();
                        }
                    }
                }
            }
            this.carInfoList = carInfoListFinal;

            // Run after the list swap so travel times are computed on the refreshed rows.
            reCalculateTravelTime(mCurSel);

            if (!flashingStopNames.isEmpty()) {
                if (preFlashStopName.isEmpty() || !preFlashStopName.equals(flashingStopNames)) {
                    // Speech is skipped on the first load (bFirstTime is public and set by
                    // callers), when speech is off, and for languages containing "en". The first
                    // spoken name creates the TTS object with that text and city; later names
                    // reuse it through speak.
                    if (!bFirstTime && mSayStopName) {
                        if (!mLanguage.toLowerCase().contains("en")) {
                            if (tts == null) {
                                tts = new TTS(activity, flashingStopNames, Config.cityId.get(0));
                            } else {
                                tts.speak(flashingStopNames);
                            }
                        }
                    }
                }
                // Updated even when nothing was spoken, so a later call with the same name stays
                // silent.
                preFlashStopName = flashingStopNames;
            }
        } catch (Exception ex) {

        }
    }

    public int getPastCarLogSize() {
        return pastCarLogSize;
    }

    @Override
    public int getCount() {
        return carInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return carInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Bell tap handler; getView stores each row's CarInfo as the button's tag. The permission
     * check runs with request code 104, and if the check itself throws, the code proceeds as if
     * permission were granted.
     */
    OnClickListener clickAlarm = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CarInfo clickedCi = (CarInfo)v.getTag();
                if (clickedCi == null) {
                    return;
                }
                mClickedCi = clickedCi;

                boolean isPermissionEnabled = true;
                try {
                    GetPermission getPermission = new GetPermission();
                    isPermissionEnabled = getPermission.showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, 104);
                } catch (Exception ex) {

                }

                if (!isPermissionEnabled) {
                    return;
                }

                showStopArrivalNotification();
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Handles the custom-distance button: the field must parse as an integer of at least 0 meters,
     * so "abc" or "-5" shows a toast and keeps the dialog open, while "0" is accepted. The alarm
     * id is the stored stop key plus ":" and the meters with a language-chosen unit, e.g. key +
     * ":800meter" in English.
     */
    OnClickListener clickCustomDistance = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String customDistance = edCustomDistance.getText().toString();
                int distanceInMeter = -1;
                try {
                    distanceInMeter = Integer.parseInt(customDistance);
                } catch (Exception ex) {
                    distanceInMeter = -1;
                }

                if (distanceInMeter < 0) {
                    ToastCompat.makeText(mContext,
                            Translation.translation(mLanguage, "請設定適當的距離,以公尺為單位", "Setup a valid distance value(meters)"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                dialogArrivalTimeList.dismiss();
                String userID = mClickedStopInfo;

                String id = null;
                if (mLanguage.toLowerCase().contains("en")) {
                    id = userID + ":" + distanceInMeter + "meter";
                } else {
                    id = userID + ":" + distanceInMeter + "公尺";
                }

                setupDistance(id, distanceInMeter);
            } catch (Exception ex) {

            }
        }
    };


    /**
     * Stores the alarm key for the dialog listeners, then opens a picker of the ten preset
     * distances plus a custom-distance field. The stop name for the title is the third
     * ":"-separated field of the key, cut at the first "@@".
     */
    public void getOffBusNotification(String stopInfo) {
        try {
            mClickedStopInfo = stopInfo;

            String[] arr = mClickedStopInfo.split(":");

            try {
                // Only below API 26 and only on MIUI with the float-window option off and no saved
                // hint marker, a hint dialog is shown and the picker is not opened.
                if (Build.VERSION.SDK_INT < 26) {
                    if (RecentXiaoMiServiceAlert.readRecentLanguage() == null &&
                            ShowDetailInfo.isMiUi() &&
                            !MIUIUtils.isFloatWindowOptionAllowed(mContext)) {
                        String chinese = "小米手機必須設定允許顯示浮動資訊框,設定完成後 請再重設到站提醒";
                        String english = "XiaoMi mobile phone must enable display pop-up window. Once enabled, please setup arrival notification again!";
                        ServiceAlertDialog.showArrivalServiceAlertXiaoMiHint(activity, mContext, mLanguage, chinese, english);
                        return;
                    }
                }
            } catch (Exception ex) {

            }

            ArrayList<String> arrivalNotificationDistanceList = new ArrayList<>();
            for (int i = 0; i < arrivalNotificationDistance.length; i++) {
                if (mLanguage.toLowerCase().contains("en")) {
                    arrivalNotificationDistanceList.add("Distance < " + arrivalNotificationDistanceEn[i]);
                } else {
                    arrivalNotificationDistanceList.add("距離小於 " + arrivalNotificationDistance[i] + " 時提醒");
                }
            }


            String stopName = arr[2];

            // get stop name
            arr = stopName.split("@@");
            stopName = arr[0];


            String title = Translation.translation(mLanguage,
                    mPlateNum + " 公車到站提醒\n" + stopName,
                    mPlateNum + " - Bus Arrival Notification\n" + stopName);


            showListView(title,
                    arrivalNotificationDistanceList,
                    clickSetArrivalTimeNotification,
                    "自訂距離(公尺)", "Distance(Meter)", clickCustomDistance);
        } catch (Exception ex) {

        }

    }

    /**
     * Shows a dialog with a list of choices and a custom title; the extra row with button and edit
     * text is shown only when editTextTitle is not null, and only then is edCustomDistance set.
     * The shown dialog is kept in dialogArrivalTimeList so the list, button and title listeners
     * can dismiss it.
     */
    public void showListView(String title,
                             ArrayList<String> arr1,
                             AdapterView.OnItemClickListener itemListener,
                             String editTextTitle, String editTextTitleEn,
                             View.OnClickListener clickCustomDistance) {
        try {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceOne adaptor = new AdaptorStopScheduleChoiceOne(activity, mContext, arr1, mLanguage);

            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builder.setView(dialogView);

            if (editTextTitle != null) {
                LinearLayout llExtra = (LinearLayout) dialogView.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
                llExtra.setVisibility(LinearLayout.VISIBLE);

                Button btnExtra = (Button) dialogView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                btnExtra.setText(Translation.translation(mLanguage, editTextTitle,  editTextTitleEn));
                btnExtra.setOnClickListener(clickCustomDistance);
                edCustomDistance = (EditText)dialogView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
            }

            ListView lv = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);

            lv.setAdapter(adaptor);
            lv.setOnItemClickListener(itemListener);

            LayoutInflater inflater2 = activity.getLayoutInflater();
            View customTitle = inflater2.inflate(R.layout.custom_title_busschedule, null);
            LinearLayout ll = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
            ll.setBackgroundColor(Config.getTitleColor(mContext));
            TextView tv = (TextView) customTitle.findViewById(R.id.tvCustomTitle);

            tv.setText(title);

            builder.setCustomTitle(customTitle);
            dialogArrivalTimeList = builder.show();

            // Tapping the title closes the dialog without setting an alarm.
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogArrivalTimeList.dismiss();
                }
            });
        } catch (Exception ex) {}
    }

    /**
     * Maps the tapped list position to meters: position 0 gives 500 and position 9 gives 5000. The
     * id ends with that entry's label in the current language, so a language switch produces a
     * different id for the same distance.
     */
    AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dialogArrivalTimeList.dismiss();
            String userID = mClickedStopInfo;

            String iteamSelected = null;
            int distanceInMeter = (position + 1) * 500;
            if (mLanguage.toLowerCase().contains("en")) {
                iteamSelected = userID + ":" + arrivalNotificationDistanceEn[position];
            } else {
                iteamSelected = userID + ":" + arrivalNotificationDistance[position];
            }

            setupDistance(iteamSelected, distanceInMeter);
        }
    };

    /**
     * Registers the id with its distance as a string in CarTracking, starts the tracking service,
     * shows the explanation dialog, and marks the clicked row so getView draws the filled bell.
     */
    public void setupDistance(String id, int distanceInMeter) {
        try {
            CarTracking.add(id, ""+distanceInMeter);

            CarTrackingNotification.startService(mContext);

            String chinese = "公車上下車站資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定是否<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>。注意:取消提醒也可直接按站牌名稱右方的紅色提醒鈴，若遇到無法關閉提醒功能時，請重新開機即可。";
            String english = "Bus arrival information is now available on notification tool bar. The arrival time is dynamically updated even if APP is closed.　Note: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service. If in the case the notification can't be disabled. Please restart your phone device.";
            ServiceAlertDialog.showArrivalServiceAlertMessage(activity, mContext, mLanguage,
                    chinese, english, true);

            if (mClickedCi != null) {
                mClickedCi.bHasAlarm = true;
                notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Cancels the system notification at the stored ID plus 300, e.g. a stored "5" cancels
     * notification 305, removes the key from CarTracking, and stops the tracking service once no
     * stops remain. The row flag and toast follow even when no ID was stored.
     */
    public void removeAlarm(String userID) {
        try {
            String notifyAlarm = CarTracking.getNotifyIDByRouteId(userID);

            if (notifyAlarm != null) {
                int notificationID = Integer.parseInt(notifyAlarm);

                int notifyID = notificationID + 300;
                Context context = mContext;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(notifyID);

                CarTracking.removePossibleId(userID);

                if (CarTracking.readBusArrivalStop().size() == 0) {
                    Intent intent = new Intent(context, CarTrackingNotification.class);
                    context.stopService(intent);
                }
            }

            mClickedCi.bHasAlarm = false;
            notifyDataSetChanged();

            ToastCompat.makeText(mContext,
                    Translation.translation(mLanguage,
                            "取消到站提醒", "Cancel bus arrival notification"), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {

        }
    }




    /**
     * Shuts down the speech engine if one was created; nothing is done when speech never ran.
     */
    public void releaseTTS() {
        try {
            if (tts != null) {
                tts.shutDown();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the index of the row whose arrival time is closest to the given "HH:MM" time,
     * ordering the pair so the earlier time goes first to diffHHMM. Ties keep the earlier row; an
     * empty list or any exception returns 0.
     */
    public int findNearestItemByArrivalTime(String arrivalTime) {
        int minSeconds = 10000000;
        int index = 0;
        try {
            for (int i = 0; i < carInfoList.size(); i++) {
                CarInfo ci = carInfoList.get(i);
                String arrivalName = ci.arrivalName;
                int tempSeconds = 0;
                if (arrivalTime.compareTo(arrivalName) < 0) {
                    tempSeconds = ShowDetailInfo.diffHHMM(arrivalTime, arrivalName);
                } else {
                    tempSeconds = ShowDetailInfo.diffHHMM(arrivalName, arrivalTime);
                }
                if (tempSeconds < minSeconds) {
                    minSeconds = tempSeconds;
                    index = i;
                }
            }
        } catch (Exception ex) {

        }

        return index;
    }

    /**
     * Reuses the holder of a recycled view, then resets every color, typeface, background and
     * visibility before applying the row's color rules, so settings from the previous row do not
     * carry over.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // get child view item
        final LayoutInflater inflater = activity.getLayoutInflater();
        int textSize = RecentFontSize.getFontSize(mRecentFontIndex);

        if (convertView == null) {
            view = inflater.inflate(R.layout.adaptor_carinfo, null);

            ViewHolder holder = new ViewHolder();

            holder.mSeq = view.findViewById(R.id.tvAdaptorCarInfoSeq);
            holder.mStopName = view.findViewById(R.id.tvAdaptorCarInfoStopName);
            holder.mArrivalTime = view.findViewById(R.id.tvAdaptorCarInfoArrivalTime);
            holder.mTravelTime = view.findViewById(R.id.tvAdaptorCarInfoTravelTime);
            holder.mAlarm = view.findViewById((R.id.ivCarInfoAlarm));
            holder.mLl = view.findViewById(R.id.llAdaptorCarInfo);

            try {
                FontFace.setFont(mLanguage, mContext, holder.mSeq);
                FontFace.setFont(mLanguage, mContext, holder.mStopName);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTime);
                FontFace.setFont(mLanguage, mContext, holder.mTravelTime);
            } catch (Exception ex) {

            }

            view.setTag(holder);
        } else {
            view = convertView;
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        CarInfo ci = carInfoList.get(position);

        viewHolder.mSeq.setText(ci.seq);
        viewHolder.mSeq.setTextColor(Color.parseColor("#000000"));
        viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybig));
        // Color-2 rows get the green circle behind the sequence number.
        if (ci.color == 2) {
            viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybiggreen));
        }
        viewHolder.mStopName.setText(ci.stopName);
        viewHolder.mArrivalTime.setText(ci.arrivalName);

        // The yellow travel-time color set here is overwritten to white below; color 2, 3 and 4
        // rows then set their own travel-time color.
        viewHolder.mTravelTime.setVisibility(View.GONE);
        if (!ci.travelTimeMin.equals("-")) {
            viewHolder.mTravelTime.setTextColor(Color.parseColor("#ffff00"));
            viewHolder.mTravelTime.setVisibility(View.VISIBLE);
            viewHolder.mTravelTime.setText(ci.travelTimeMin) ;
        }
        viewHolder.mStopName.setTextColor(Color.parseColor("#ffffff"));
        viewHolder.mArrivalTime.setTextColor(Color.parseColor("#ffffff"));
        viewHolder.mTravelTime.setTextColor(Color.parseColor("#ffffff"));

        viewHolder.mStopName.setTypeface(null, Typeface.NORMAL);
        viewHolder.mArrivalTime.setTypeface(null, Typeface.NORMAL);

        viewHolder.mAlarm.setVisibility(View.GONE);
        viewHolder.mAlarm.setTag(ci);

        try {
            FontFace.setFont(mLanguage, mContext, viewHolder.mSeq);
            FontFace.setFont(mLanguage, mContext, viewHolder.mStopName);
            FontFace.setFont(mLanguage, mContext, viewHolder.mArrivalTime);
            FontFace.setFont(mLanguage, mContext, viewHolder.mTravelTime);

            viewHolder.mTravelTime.setTypeface(null, Typeface.BOLD);
        } catch (Exception ex) {

        }

        // Color 0 rows use blue, colors 2, 3 and 4 gray, and all other codes purple backgrounds.
        if (ci.color == 0) {
            viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonbluenogap));
            viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonbluenogap));
        } else if (ci.color == 4 || ci.color == 2 || ci.color == 3){ // 2 is green color - current 到站
            int textColor = Color.parseColor("#000000");
            viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongraynogap));
            viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongraynogap));
            if (ci.color == 2) {
                viewHolder.mArrivalTime.setBackground(null);
                viewHolder.mStopName.setTextColor(Color.parseColor("#000000"));
            } else if (ci.color == 4) {
                textColor = Color.parseColor("#111111");
                viewHolder.mStopName.setTextColor(textColor);
            } else if (ci.color == 3) {
                textColor = Color.parseColor("#111111");
                viewHolder.mStopName.setTextColor(textColor);
            }

            viewHolder.mArrivalTime.setTextColor(textColor);
            viewHolder.mTravelTime.setTextColor(Color.parseColor("#654321"));
            // Custom route colors override the font-size colors, and a null entry leaves the color
            // already set.
            if (Config.bShowCustomColorInCarInfo == true) {
                Integer mRouteColor = RecentFontSize.getStopNameColor(mRecentFontIndex);
                Integer mRouteBGColor = RecentFontSize.getStopNameBackgroundColor(mRecentFontIndex);
                try {
                    if (customRouteColor != null) {
                        mRouteColor = customRouteColor[0];
                        mRouteBGColor = customRouteColor[1];
                    }
                } catch (Exception ex) {

                }
                if (mRouteColor != null) {
                    viewHolder.mStopName.setTextColor(mRouteColor);
                    viewHolder.mTravelTime.setTextColor(mRouteColor);
                }
                if (mRouteBGColor != null) {
                    viewHolder.mLl.setBackgroundColor(mRouteBGColor);
                }
            }


        } else {
            viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurplenogap));
            viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurplenogap));
        }

        if (ci.color == 2 || ci.color == 5) {
            viewHolder.mStopName.setTypeface(null, Typeface.BOLD);
            viewHolder.mArrivalTime.setTypeface(null, Typeface.BOLD);
        }


        // Only color 3 and 4 rows show the bell; its icon is filled when CarTracking holds a
        // notification ID for the row's key.
        if (ci.color == 3 || ci.color == 4) {
            viewHolder.mAlarm.setVisibility(View.VISIBLE);
            viewHolder.mAlarm.setOnClickListener(clickAlarm);
            boolean bAlarm = false;
            if (ci.stopInfo != null) {
                String userID = composeRouteIdNameLatLon(ci.stopInfo);

                String notifyAlarm = CarTracking.getNotifyIDByRouteId(userID);
                if (notifyAlarm != null) {
                    bAlarm = true;
                }

                // The row at the bus's current stop gets an animated red sequence background with
                // white text; a failed cast to AnimationDrawable leaves it unanimated.
                if (ci.stopInfo.stopId != null &&
                        mStopIdCar != null &&
                        ci.stopInfo.stopId.equals(mStopIdCar.stopId)) {
                    viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.animationred));
                    try {
                        AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.mSeq.getBackground();
                        frameAnimation.setEnterFadeDuration(10);
                        frameAnimation.setExitFadeDuration(10);
                        frameAnimation.start();
                    } catch (Exception ex) {

                    }

                    viewHolder.mSeq.setTextColor(Color.parseColor("#ffffff"));
                }
            }

            if (bAlarm) {
                viewHolder.mAlarm.setImageDrawable(activity.getResources().getDrawable(R.drawable.alarmfill40));
            } else {
                viewHolder.mAlarm.setImageDrawable(activity.getResources().getDrawable(R.drawable.alarm40));
            }
        }

        // For non-English languages stop names and arrival times use the medium size, raised to
        // large when the chosen font size is the largest, headline or big-headline dimension;
        // English keeps the layout's sizes.
        if (!mLanguage.toLowerCase().contains("en")) {
            int dpiSize = R.dimen.abc_text_size_medium_material;
            if (textSize == R.dimen.abc_text_size_largest_material ||
                    textSize == R.dimen.abc_text_size_headline_material ||
                    textSize == R.dimen.abc_text_size_bigheadline_material) {
                dpiSize = R.dimen.abc_text_size_large_material;
            }
            viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(dpiSize));
            viewHolder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(dpiSize));
        }

        // The saved bold setting applies to every row after the color rules, so it cannot be
        // undone by them.
        if (bBoldFace) {
            viewHolder.mStopName.setTypeface(null, Typeface.BOLD);
            viewHolder.mArrivalTime.setTypeface(null, Typeface.BOLD);
        }

        return view;
    }

    /**
     * Caches the row's child views on the inflated view's tag so recycled views skip findViewById.
     */
    private class ViewHolder {
        TextView mStopName;
        TextView mArrivalTime;
        TextView mTravelTime;

        ImageButton mAlarm;
        TextView mSeq;
        LinearLayout mLl;
    }

}
