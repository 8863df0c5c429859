package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.RecentClickStopButton;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    RouteStopActivity parentRouteStopActivity;
    AdaptorStopScheduleChoiceOne adaptorStopList;
    GoogleMap mMap;
    Context mContext;
    int mCarInfoDateIndex; // 0:today, 1:yesterday, 2:pre-yesterday
    TextView tvStopScheduleCustomTitle;
    HashMap<String, HashMap<Integer, String>> mFareSection;
    StopInfo mClickedStopInfo, mClickedStopArrivalTimeStopInfo;
    Timer timerGetBusLocation;
    ArrayList<BusLocationInfo> mBusLocationInfo;
    ArrayList<Marker> busLocationMarkers;
    String mLanguage;

    public String mClickedPlateNumDate, mClickedPlateNumRouteId;

    public static void setSeqCircleAndVerticalLine(Activity parentActivity, int backgroundIndex, boolean bSelected, TextView tvCircle, ImageView ivVerticalLine, Integer stopCircleId) {
        try {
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
            if (adaptorStopList.getSelectedIndex() >= 0)
                new loadStopArrivalTimeTask(mClickedPlateNumRouteId, mClickedStopArrivalTimeStopInfo.stopId, mClickedPlateNumDate).execute();
        } catch (Exception e) {}
    }

    public void updateFareSection(HashMap<String, HashMap<Integer, String>> fareSection) {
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
                        result = result.split("@@")[1];
                        result = result.replaceAll("Next2: ", "").replaceAll("Next3: ","");
                        result = destination + result;
                    }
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
             if (result.isEmpty() || result.equals("<!--  -->")) {
                 result = "<b><font color=\"#0000aa\">" + Translation.translation(language, "目前未有預估到站時間", "There is no arrival prediction at this moment") + "</font></b>";
             }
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
                String londonId = ReadBusInfoDB.londonLaptIdStopId.get(stopLocationId);
                if (londonId == null)
                    londonId = stopLocationId;
                londonId = londonId.replace("MTA_", "");
                stopLocationTitle = stopName + "\n#" + londonId;
            } else if (DownloadEstimateTime.isCTAGroupCity(cityId) || cityId.equals("bar") || cityId.equals("ire") || cityId.equals("wil") || cityId.equals("ptl") || cityId.equals("sin")) {
                stopIdLocationStrs = si.stopLocationId.substring(3).split("\\.");
                if (si.stopLocationId.startsWith("sin")) {
                    String londonId = ReadBusInfoDB.londonLaptIdStopId.get(si.stopLocationId);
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
            if (busLocationMarkers != null) {
                for (Marker m : busLocationMarkers)
                    m.remove();
            }
            busLocationMarkers = new ArrayList<Marker>();

            for (BusLocationInfo bli : busLocationInfo) {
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
                m.setZIndex(Float.MAX_VALUE);
                busLocationMarkers.add(m);
            }
        } catch (Exception e) {}
    }

}
