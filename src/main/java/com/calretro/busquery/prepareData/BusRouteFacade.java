/*
 * Routes transit queries by city code to per-city fetchers. The class keeps one piece of state of
 * its own: four per-city strings naming which next-bus-time sources are marked bad.
 * setNextBusTimeBadServer fills those strings from a comma list, and getNextBusTime reads them to
 * choose between EstimateFetcher and BusEstimateDownloader for tao, tch, ksn and kin.
 * getBusLocation dispatches on leading prefixes such as nyc, edb, wdc and cta. The remaining
 * methods forward their arguments to static methods or fresh instances, some filling in fixed
 * values.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.train.FlightScheduleService;
import com.calretro.busquery.train.TrainApi;
import com.calretro.busquery.util.ZipUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusRouteFacade {
    /**
     * Each string holds the digits of sources to avoid for that city. getNextBusTime only checks
     * whether it contains "1" or "0", so "" leaves both sources usable and "01" rules out both.
     * Empty until setNextBusTimeBadServer assigns it.
     */
    static String taoBadServerFlags = "";
    static String tchBadServerFlags = "";
    static String ksnBadServerFlags = "";
    static String kinBadServerFlags = "";

    public static boolean bNeedGetNearStop(String s) {
        return BusRouteService.needsNearStop(s);
    }

    public static void compFiles(ArrayList arraylist, String s) {
        ZipUtil.zipFiles(arraylist, s);
    }

    public static ArrayList downloadRealtimeFlightSchedule(String s, String s1, String s2) {
        return FlightScheduleService.downloadSchedule(s, s1, s2);
    }

    public static String[] downloadRouteEncodedShape(String s, String s1) {
        return BusRouteService.fetchEncodedShape(s, s1);
    }

    public static String downloadRouteMapUrl(String s) {
        return BusRouteService.buildRouteMapUrl(s);
    }

    public static ArrayList downloadRoutePath(String s, double d, double d1, double d2, double d3) {
        MapQuestRouteService mapquestrouteservice = new MapQuestRouteService();
        return mapquestrouteservice.downloadPath(s, d, d1, d2, d3);
    }

    public static JSONArray downloadRouteSchedule(String s, String s1) {
        return BusRouteService.fetchRouteSchedule(s, s1);
    }

    public static void enableGTFSRealtimeTripUpdate(boolean flag) {
        TransitFeedFetcher.tripUpdatesEnabled = flag;
    }

    public static void enableGTFSRealtimeVehicleUpdate(boolean flag) {
        TransitFeedFetcher.vehiclePositionsEnabled = flag;
    }

    /**
     * Returns the map from EstimateTimeInfo.extractPlateNum, or null if that call throws. The
     * extra variables only carry the value to a single return.
     */
    public static HashMap extractNearBusStopUseEstimateTime(String s) {
        HashMap hashmap = null;
        HashMap hashmap1;
        try {
            hashmap1 = EstimateTimeInfo.extractPlateNum(s);
        }
        catch (Exception exception) {
            hashmap1 = hashmap;
        }
        hashmap = hashmap1;
        return hashmap;
    }

    /**
     * Failures in fillCachedEstimates are swallowed, so the caller gets no signal when nothing was
     * filled.
     */
    public static void fillNextBusTimeFromCache(String s) {
        try {
            EstimateFetcher.fillCachedEstimates(s);
        }
        catch (Exception exception) {
        }
    }

    public static void fillNextBusTimeToEstimateTimeInfo(String s, JSONArray jsonarray, HashMap hashmap) {
        // Passes 0 as the final int to the four-argument form.
        fillNextBusTimeToEstimateTimeInfo(s, jsonarray, hashmap, 0);
    }

    public static void fillNextBusTimeToEstimateTimeInfo(String s, JSONArray jsonarray, HashMap hashmap, int i) {
        BusRouteService.fillEstimateTimes(s, jsonarray, hashmap, i);
    }

    /**
     * The prefix checks run in order and the first match wins. A code with one of the explicitly
     * listed prefixes never reaches the isSupportedGFTSCity check, and anything unmatched falls
     * through to BusRouteService. Nothing is caught here, and a null s throws
     * NullPointerException.
     */
    public static ArrayList getBusLocation(String s) {
        ArrayList arraylist = null;
        ArrayList arraylist1;
        ChicagoBusDownloader chicagobusdownloader;
        if (s.startsWith("nyc"))
            arraylist1 = BusDataFetcher5.fetchInBackground(s, null);
        else if (s.startsWith("edb"))
            arraylist1 = BusDataFetcher.fetchVehiclesAsync(s, null);
        else if (s.startsWith("wdc")) {
            BusDataPreparer busdatapreparer = new BusDataPreparer();
            arraylist1 = busdatapreparer.fetchListAsync(s);
        } else if (s.startsWith("cta")) {
            // The downloader fills a list created here rather than returning one, so an empty list
            // comes back if it adds nothing.
            chicagobusdownloader = new ChicagoBusDownloader();
            arraylist1 = new ArrayList();
            chicagobusdownloader.fetchLocations(s, null, arraylist1, null);
        } else if (s.startsWith("ttc") || s.startsWith("sfm") || s.startsWith("los") || s.startsWith("act") || s.startsWith("lat") || s.startsWith("sct") || s.startsWith("sep"))
            arraylist1 = GtfsCityFetcher.getBusLocations(s);
        else if (DownloadEstimateTime.isSupportedGFTSCity(s))
            arraylist1 = TransitFeedFetcher.fetchVehicleLocations(s);
        else
            arraylist1 = BusRouteService.fetchBusLocations(s);
        arraylist = arraylist1;
        return arraylist;
    }

    public static HashMap getBusNearStop(String s) {
        return BusRouteService.getNearStop(s);
    }

    public static HashMap getBusNearStopForceDownload(String s) {
        // Passes 1 as the second argument to getNearStopForced, whereas getBusNearStop calls
        // getNearStop instead.
        return BusRouteService.getNearStopForced(s, 1);
    }

    public static String getHKBusRealtime(String s, String s1, String s2, String s3) {
        ApiClient apiclient = new ApiClient();
        // The language goes to the static ApiClient.setLanguage before fetchRealtime runs, so it
        // is set ahead of the request. The same setter backs setHKRealtimeLanguage.
        ApiClient.setLanguage(s3);
        return apiclient.fetchRealtime(s, s1, s2, false);
    }

    public static String getLaLaLockerStoreUrl(String s, String s1, double d, double d1) {
        LalaLockerClient lalalockerclient = new LalaLockerClient();
        return lalalockerclient.buildStoreDetailUrl(s, s1, d, d1);
    }

    public static void getMRTNearestStation(double d, double d1, JSONObject jsonobject, double d2) {
        BusRouteService.fillNearestStation(d, d1, jsonobject, d2);
    }

    public static ArrayList getNYCBusLocation(String s, HashMap hashmap) {
        return BusDataFetcher5.fetchInBackground(s, hashmap);
    }

    public static void getNextBusTime(String s, boolean flag) {
        // -1 means no source is chosen, and then nothing is downloaded. It stays -1 for prefixes
        // other than tao, tch, ksn and kin, and when the city's flags contain both "0" and "1".
        int i = -1;
        // Any exception is swallowed and the method returns silently, including the one from
        // substring when the code is shorter than three characters.
        try {
            String s1 = s.substring(0, 3);
            // Use source 1 unless it is flagged bad for this city, otherwise fall back to source 0
            if (s1.equals("tao") && !taoBadServerFlags.contains("1") || s1.equals("tch") && !tchBadServerFlags.contains("1") || s1.equals("ksn") && !ksnBadServerFlags.contains("1") || s1.equals("kin") && !kinBadServerFlags.contains("1"))
                i = 1;
            else if (s1.equals("tao") && !taoBadServerFlags.contains("0") || s1.equals("tch") && !tchBadServerFlags.contains("0") || s1.equals("ksn") && !ksnBadServerFlags.contains("0") || s1.equals("kin") && !kinBadServerFlags.contains("0"))
                i = 0;
            // Example: "tao3010" with taoBadServerFlags "1" fails the first test and passes the
            // second, so i is 0 and BusEstimateDownloader runs. With "" the first test passes, i
            // is 1 and EstimateFetcher runs instead.
            if (i == 1)
            {
                EstimateFetcher estimatefetcher = new EstimateFetcher();
                estimatefetcher.loadRouteEstimates(s, "", null, null, flag, true, null);
            }
            if (i == 0)
            {
                BusEstimateDownloader busestimatedownloader = new BusEstimateDownloader();
                busestimatedownloader.downloadEstimates(s, "", null, null, 1, true);
            }
        }
        catch(Exception ex) {}
    }

    public static String getNotificationHintPicPath(String s, String s1) {
        return BusDataFetcher6.getPicUrl(s, s1);
    }

    public static HashMap getPlateNumEstimateTime(String s, String s1) {
        return EstimateTimeInfo.getPlateNumEstimateTime(s, s1);
    }

    public static String getRouteMapOrScheduleUrl(String s, String s1, String s2) {
        return BusDataFetcher6.getRouteMap(s, s1, s2);
    }

    public static ArrayList getRouteShape(String s) {
        BusDataFetcher5 busdatafetcher5 = new BusDataFetcher5();
        return busdatafetcher5.fetchRoutePolylines(s);
    }

    public static HashMap getSinBusNearStop(String s) {
        return BusDataPreparer2.getPlatesByStop(s);
    }

    public static JSONObject getStatementJSON(String s) {
        // Passes 0 as the second argument to querySql.
        return BusDataFetcher6.querySql(s, 0);
    }

    public static String getTrainStationTreeJson(String as[]) {
        return BusRouteService.buildStationTree(as);
    }

    public static boolean isHKRealtimeRoute(String s) {
        return ApiClient.isRealtimeRoute(s);
    }

    public static boolean isHKRealtimeWholeRoute(String s) {
        return ApiClient.isWholeRoute(s);
    }

    public static boolean isShowStopLocationIdGTFSCity(String s) {
        return GtfsBusFetcher.showStopLocationId(s);
    }

    public static void main(String args[]) {
        // The database is initialised from the listed path with locale "Zh_Tw" before a single
        // next-bus query for "tao3010" is run.
        ArrayList arraylist = new ArrayList(Arrays.asList(new String[]{
                "citydb/bustaoyuandb"
        }));
        ReadBusInfoDB.initialize(arraylist, "Zh_Tw");
        getNextBusTime("tao3010", true);
    }

    public static void mergeAccurateStopIdToBusLocation(String s, String s1, ArrayList arraylist, HashMap hashmap, boolean flag) {
        BusRouteService.mergeAccurateStopId(s, s1, arraylist, hashmap, flag);
    }

    public static ArrayList parseBusSchedule(JSONArray jsonarray, String s, String s1) {
        return BusRouteService.parseSchedule(jsonarray, s, s1);
    }

    public static void setBusLocationUpdateInterval(String s) {
        // Falls back to 10 when s is null or not an integer, so "abc" gives 10 and "30" gives 30.
        // Any parsed value, including zero or a negative number, is written to
        // NearbyAPI.busLocationUpdateInterval unchanged.
        int i;
        i = 10;
        try {
            i = Integer.parseInt(s);
        }
        catch (Exception e) {
        }
        NearbyAPI.busLocationUpdateInterval = i;
    }

    public static void setBusLocationUseOpenSource(String s) {
        BusRouteService.busLocationSource = s;
    }

    public static void setCityBusLocationUseEstimateTime(String s) {
        BusRouteService.useEstimateTime(s);
    }

    public static void setDownloadRealtimeFlightFlag(String s, boolean flag) {
        FlightScheduleService.setDownloadFlag(s, flag);
    }

    public static void setHKRealtimeLanguage(String s) {
        ApiClient.setLanguage(s);
    }

    public static void setHKWholeRouteId(String s) {
        ApiClient.setWholeRouteId(s);
    }

    public static void setMapQuestKey(String s) {
        MapQuestRouteService.setApiKey(s);
    }

    public static void setMaskDownloadSource(String s) {
        MaskDataLoader.setDownloadSource(s);
    }

    public static void setMaskVersion(String s) {
        MaskDataLoader.version = s;
    }

    public static void setNYCData(String s) {
        BusDataFetcher5.setApiKey(s);
    }

    public static void setNearStopUseOpenSource(String s) {
        BusRouteService.nearStopSource = s;
    }

    /**
     * Expects comma-separated entries such as "tao:1,kin:01". Each entry is split on ':' and used
     * only if it yields exactly two parts, so "tao:1" sets taoBadServerFlags to "1" and "kin:01"
     * sets kinBadServerFlags to "01". Unknown prefixes and malformed entries are skipped, and a
     * later entry for the same city overwrites an earlier one. Cities not named keep their
     * previous strings.
     */
    public static void setNextBusTimeBadServer(String s) {
        String as[];
        int i;

        try {
            as = s.split(",");
            for (i = 0; i < as.length; i++) {
                String as1[] = as[i].split(":");
                if (as1.length == 2) {
                    if (as1[0].equals("tao"))
                        taoBadServerFlags = as1[1];
                    else if (as1[0].equals("tch"))
                        tchBadServerFlags = as1[1];
                    else if (as1[0].equals("ksn"))
                        ksnBadServerFlags = as1[1];
                    else if (as1[0].equals("kin"))
                        kinBadServerFlags = as1[1];
                }
            }
        } catch (Exception exception) {
            // Only a null s gets here, through the first split, and all flags are left as they
            // were.
            return;
        }
    }

    /**
     * Creates a new ArrivalEstimator per call and returns its buildArrivalList result, with the
     * arguments passed in the same order.
     */
    public static String setPlateNumTripTime(ArrayList arraylist, JSONArray jsonarray, HashMap hashmap, String s, String s1, int i, String s2, int j, String s3, String s4) {
        ArrivalEstimator arrivalestimator = new ArrivalEstimator();
        return arrivalestimator.buildArrivalList(arraylist, jsonarray, hashmap, s, s1, i, s2, j, s3, s4);
    }

    public static void setRouteData(String s) {
        BusRouteService.loadRouteData(s);
    }

    public static String setSCode(JSONObject jsonobject) {
        return BusDataBuilder.getStatus(jsonobject);
    }

    public static void setSinURLRoot(String s) {
        BusDataPreparer2.baseUrl = s;
    }

    public static void setSingaporeAPI(String s) {
        BusDataPreparer2.setAccountKeys(s);
    }

    public static void setTraTimeOut(String s) {
        TrainApi.configureNetwork(s);
    }

    public static void setWDCData(String s) {
        BusDataPreparer.addApiKeys(s);
    }
}
