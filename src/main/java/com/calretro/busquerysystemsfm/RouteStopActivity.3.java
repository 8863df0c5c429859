package com.calretro.busquerysystemsfm;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RouteStopActivity extends FragmentActivity {

    public boolean bFirstTime = true;
    int mGoBack = 0;

    public ArrayList<StopInfo> stopInfoList;

    private boolean onCreateFlag = false;
    public HashMap<String, String> hasArrivalTime = null;
    public double lag, log;
    public String mRouteId, mRouteName;
    boolean bHasBusSchedule = false;
    public boolean bShowHorizontal = true;
    Menu mMenu;
    String stopScheduleTitle = "";
    public Context mContext;
    String mLanguage;

    public Object objFirstTime = new Object();

    public boolean bEnableDownloadDirectionCheck = true;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

        try {
            MenuItem item = menu.findItem(R.id.routestopmenu_schedule);
            if (item != null)
                bHasBusSchedule = true;
        } catch (Exception ex) {
        }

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

            enableHkRouteMapMenu();
        } catch (Exception ex1) {}

        return true;
    }

    private class ProcessBusEstimateDepartTimeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... strings) {
            return getEstimatedDepartInfo(mRouteId);
        }

        @Override
        protected void onPostExecute(String strResult) {
            mStrEstimatedDepart = strResult;
            updateLastDepartInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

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
            case R.id.routestopmenu_map:
                new DownloadBusLocationInfo(mRouteId).execute();
                return true;
            case R.id.routestopmenu_schedule:
                showRouteSchedulePrepare();
                return true;
            case R.id.routestopmenu_busfare:
                try {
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

        double distance = minDistanceFromHere(lag, log, goBackList);
        Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
        if (goBackList.size() > 0) {
            String busRouteId = goBackList.get(0).routeId;
            String busRouteName = goBackList.get(0).routeName();
            RouteInfo busRoute = ReadBusInfoDB.getRouteInfo(busRouteId);
            String destinationName = "";

            if (mGoBack == 0) {
                destinationName = busRoute.destination;
            } else {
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
        if (AdaptorBusStop.showEstimateTimeOnClickStop(mRouteId) || mRouteId.startsWith("sin") || RouteStopActivity.isTaiwanCity(mRouteId) || mRouteId.startsWith("lon") || BusRouteFacade.isHKRealtimeRoute(mRouteId))
            intent.putExtra("ShowArrivalTimeStopInfo", goBackList);
        mContext.startActivity(intent);
    }

    public void addToDownloadQueueWithDirection() {
        try {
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

        cancelTimer();
    }
}
