package com.calretro.busquerysystemsfm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {

    public String mRouteId;
    public Context mContext;

    public ArrayList<StopInfo> stopInfoList;
    public ArrayList<String> stopLocationId;
    public double lag = 0;
    public double log = 0;

    int mGoBack = 0;

    AdaptorBusStop adapterNotHorizontal = null;
    HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<>();
    ArrayList<RouteFareBuffer> mRouteFareBuffer = null;
    Button btnRouteStopToDestination;
    Button btnRouteStopToDeparture;
    TextView tvRouteStopDirection;
    Button btnShowTravelTime;
    ListView lv;
    String mLanguage;


    private String mStopId = null;
    private boolean mHasNextBus = false;

    public String mStrEstimatedDepart = null;

    public String mNearStopLocationId  = null;
    public String mHighlightStopLocationId  = null;

    public boolean bShowHorizontal = true;

    boolean bShowTravelTime = false;
    HashMap<String, Integer> mStopTravelTime = null;
    HashMap<String, String> mStopTravelTimeStartTime = new HashMap<>();
    HashMap<String, Integer> mStopIdArrivalTime = new HashMap<>();

    public void showRouteStop(int nGoBack, boolean isChangeDirection) {
        try {

            String routeName;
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

                routeName = stopInfoList.get(0).routeName();
                String strRouteId = stopInfoList.get(0).routeId;

                if (strRouteId.startsWith("ptl")) {
                    // ptl010206
                    routeName = routeName.split(" ")[0];
                }
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(strRouteId);
                if (routeInfo != null && routeInfo.longName != null) {
                    routeName += " " + routeInfo.longName;
                } else {
                    String sardesti = "";
                    if (strRouteId.startsWith("lon")) {
                        if (mGoBack == 0 && nGoBack0Size > 0)
                            sardesti = stopInfoList.get(nGoBack0Size - 1).name();   // destination;
                        if (mGoBack == 1 && nGoBack1Size > 0)
                            sardesti = stopInfoList.get(stopInfoList.size() - 1).name(); // departure;
                    } else {
                        // 第一站: departure
                        // 最末站: destination
                        if (mGoBack == 0)
                            sardesti = routeInfo.destination;
                        else
                            sardesti = routeInfo.departure;
                    }
                    if (mRouteId.startsWith("smr")) {
                        sardesti = sardesti.replaceAll("##.*", "");
                    }

                    String strTowards = Translation.translation("往") + " " + sardesti;
                    if (!strTowards.equals(Translation.translation("往") + " ")) {
                        routeName += " " + strTowards;
                    }
                }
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
            if (bShowHorizontal) {
                routeName = stopInfoList.get(0).routeName();
            }
            getActionBar().setTitle(routeName);

            // 站牌附近的路線
            stopLocationId = Util.getNearestStopLocation(lag, log, Util.NearestThreshold);
            if(mNearStopLocationId != null){
                stopLocationId = new ArrayList<String>();
                stopLocationId.add(mNearStopLocationId);
            }
            if(mHighlightStopLocationId != null){
                stopLocationId = new ArrayList<String>();
                stopLocationId.add(mHighlightStopLocationId);
            }

            if (nGoBack == 0 && mGoBack == 1) {
                nGoBack = 1;
            }
            else if (nGoBack == 1 && mGoBack == 0) {
                nGoBack = 0;
            }

            String strGoBack = "" + nGoBack;

            if (bShowHorizontal) {
                showRouteStopHorizontal(isChangeDirection);
                return;
            }
            // Show bus stop and arrival time
            if (!isChangeDirection) {
                adapterNotHorizontal = new AdaptorBusStop(this, this, this, stopInfoList, stopLocationId,
                        strGoBack, mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
                lv.setAdapter(adapterNotHorizontal);
                int fontIndex = RecentFontSize.getFontIndex();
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
                        mStopId = null;
                    } catch (Exception e){
                    }
                }


                try{
                    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            try{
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

            showDirectionText();
            showBusFrequency();

            showNextBusButton();

            try {
                if (mRouteId.startsWith("hk"))
                    new ProcessFareSectionTask().execute();
            }catch (Exception e){}

            refineStartTime();
        } catch (Exception e) {
            try{
                ToastCompat.makeText(mContext, Translation.translation(mLanguage, "暫時查無公車站牌資訊,請待會兒再試一次", "Bus stop information are temporary unavailable, please try again later!"), Toast.LENGTH_LONG).show();
            }catch (Exception e1){}
        }
    }
    public StopInfo getFullStopInfo(ArrayList<String> listGoBack, String goBack, String stopIdMin) {

        // 要處理 goBack 0,1,2 共存在同stop，要先build一個setGoBack
        for (StopInfo stopInfo : stopInfoList) {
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

                if (mLanguage.toLowerCase().contains("en") || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
                    btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                    btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                }
                else {
                    btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
                    btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
                }
                if (nGoBack1Size > 0 && nGoBack0Size > 0 && mLanguage.toLowerCase().contains("zh")) {
                    btnRouteStopToDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smallbusgo, 0, 0, 0);
                    btnRouteStopToDeparture.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.smallbusback, 0);
                }
                try {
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

    public void clickStop(AdaptorBusStop adapterNotHorizontal, View view, StopInfo stopInfo) {
        if (adapterNotHorizontal != null)
            adapterNotHorizontal.clickStop(view, stopInfo);
    }

    public void showStopInfoMap(StopInfo stopInfo){
        ArrayList<StopInfo> listStopInfo = new ArrayList<>();
        listStopInfo.add(stopInfo);
        showStopInfoMap(listStopInfo);
    }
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

}
