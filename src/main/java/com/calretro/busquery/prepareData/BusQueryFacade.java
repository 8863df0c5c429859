/*
 * Exposes a flat set of static entry points that forward each call, mostly unchanged, to fetcher,
 * builder and server-pool classes in this package and to TdxRequestSigner and TrainApi. Nothing is
 * stored here; state lives in the target classes, so the key, host and flag setters change what
 * those classes hold for later calls. A few methods add logic of their own. getCityBusFare picks a
 * fare routine from a three-letter prefix of its first argument. getStopSchedule routes by city
 * prefix, and it and the GTFS schedule overloads fill in fixed argument values.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calretro.busquery.train.TrainApi;
import com.calretro.busquery.util.TdxRequestSigner;

public class BusQueryFacade {
    /**
     * Builds a fresh BusDataBuilder on each call and returns its routeCodeLength result for i; no
     * builder instance is kept between calls.
     */
    public static String GetCityBusInfo(int i) {
        BusDataBuilder busdatabuilder = new BusDataBuilder();
        return busdatabuilder.routeCodeLength(i);
    }

    /**
     * Each key setter from here on forwards its string to a static method of the owning fetcher or
     * signer, so registered keys are held there and not in this class.
     */
    public static void appendCTAKey(String s) {
        ChicagoBusDownloader.addKey(s);
    }

    public static void appendKey(String s) {
        TdxRequestSigner.setCustomKeys(s);
    }

    public static void appendOCTKey(String s) {
        NextBusFetcher.addKeys(s);
    }

    public static void appendSYDKey(String s) {
        BusDepartureFetcher.setSecondaryApiKeys(s);
    }

    public static void appendTOUKey(String s) {
        TisseoDepartureLoader.setApiKeys(s);
    }

    public static void clearValidDiffFolder(String s) {
        BusDataDiff.clearValidFlag(s);
    }

    public static String dec(String s) {
        return BusDataFetcher6.toFullUrl(s);
    }

    public static boolean downloadBusDB(String s, String s1) {
        return BusDataFetcher6.fetchCityArchive(s, s1);
    }

    public static boolean downloadDiffBusDB(String s, String s1) {
        return BusDataFetcher6.downloadCityDiff(s, s1);
    }

    public static String downloadHostMonsterInfo(String s) {
        return BusDataFetcher6.downloadText(s);
    }

    public static String downloadPopularRoute(String s) {
        return BusDataFetcher6.getPopularRoutes(s);
    }

    public static String getBusSchedule(String s, String s1, String s2) {
        return BusScheduleFetcher.fetchRouteSchedule(s, s1, s2);
    }

    /**
     * This five-argument form passes null as the last argument to fetchBusSchedules.
     * getBusSchedule2(String[], String) instead passes nulls for the four middle values and only
     * the final one, so both reach the same fetcher method.
     */
    public static JSONArray getBusSchedule(String as[], String s, String s1, String s2, String s3) {
        return BusDataFetcher6.fetchBusSchedules(as, s, s1, s2, s3, null);
    }

    public static JSONArray getBusSchedule2(String as[]) {
        return BusDataFetcher6.getSchedules(as);
    }

    public static JSONArray getBusSchedule2(String as[], String s) {
        return BusDataFetcher6.fetchBusSchedules(as, null, null, null, null, s);
    }

    public static JSONObject getCarInfo(String s, String s1, int i, String s2, String s3) {
        return BusDataFetcher6.fetchCarInfo(s, s1, i, s2, s3);
    }

    public static JSONObject getCarInfo(String s, String s1, int i, String s2, String s3, CarInfo carinfo) {
        return BusDataFetcher6.fetchCarInfo(s, s1, i, s2, s3, carinfo);
    }

    public static HashMap getCarLog(String s, String s1) {
        return BusDataFetcher6.getRouteCarPositions(s, s1);
    }

    public static ArrayList getCarLogByStopId(String s, String s1, String s2, String s3) {
        return BusDataFetcher6.getArrivalTimes(s, s1, s2, s3);
    }

    /**
     * Chooses a fare routine from the first three characters of s, each run on a new
     * EstimateFetcher: "tch" uses fetchFares, "tao" uses fetchFares3, "tan" uses getTanFares and
     * "ksn" uses getSegmentFares. For example, "tao3010" yields "tao" and so fetchFares3.
     */
    public static HashMap getCityBusFare(String s, String s1, String s2, String s3) {
        try {
            // A null s or one shorter than three characters throws here. The catch below turns
            // that, and any failure in the chosen routine, into a null result.
            String s4 = s.substring(0, 3);
            if (s4.equals("tch"))
                return (new EstimateFetcher()).fetchFares(s, s1, s2, s3);
            if (s4.equals("tao"))
                return (new EstimateFetcher()).fetchFares3(s, s1, s2, s3);
            if (s4.equals("tan"))
                return (new EstimateFetcher()).getTanFares(s, s1, s2, s3);
            if (s4.equals("ksn"))
                return (new EstimateFetcher()).getSegmentFares(s, s1, s2, s3);
        } catch (Exception exception) {
        }
        // Reached for unknown prefixes such as "nyc" and after any caught exception, so a null
        // return does not tell callers whether no routine matched or the routine failed.
        return null;
    }

    public static String getCityNameZh(String s) {
        return CityCodeMapper.getChineseName(s);
    }

    public static JSONObject getConfigAndWriteLog(String s, String s1, String s2, int i, ArrayList arraylist, String s3, String s4, boolean flag, String s5, String s6, String s7) {
        return BusDataFetcher6.fetchDownloadParameters(s, s1, s2, i, arraylist, s3, s4, flag, s5, s6, s7);
    }

    public static JSONObject getConfigAndWriteLogCorrectOne(String s, String s1, String s2, int i, ArrayList arraylist, String s3, String s4, boolean flag, String s5, String s6, String s7) {
        return BusDataFetcher6.getBusInfo(s, s1, s2, i, arraylist, s3, s4, flag, s5, s6, s7);
    }

    public static HashMap getFareSection(String s) {
        return BusDataFetcher6.getFareMap(s);
    }

    public static String getFeedback(String s, String s1, String s2, String s3, String s4, int i, String s5) {
        return BusDataFetcher6.sendFeedback(s, s1, s2, s3, s4, i, s5);
    }

    /**
     * Fills in 4 for the fifth argument and null for the last. The six-argument form then inserts
     * a fixed 3, so the final call is getTimetableHtml(s, s1, s2, i, 3, 4, null).
     */
    public static String getGTFSStopSchedule(String s, String s1, String s2, int i) {
        return getGTFSStopSchedule(s, s1, s2, i, 4, null);
    }

    public static String getGTFSStopSchedule(String s, String s1, String s2, int i, int j, String s3) {
        BusScheduleService busscheduleservice = new BusScheduleService();
        // Makes a new BusScheduleService per call. The constant 3 sits between i and j, so j lands
        // in the sixth position of getTimetableHtml.
        return busscheduleservice.getTimetableHtml(s, s1, s2, i, 3, j, s3);
    }

    public static String getHTPScheduleURL() {
        HtpBusFetcher htpbusfetcher = new HtpBusFetcher();
        return htpbusfetcher.getScheduleUrl();
    }

    public static HashMap getMRTFare(String s, String s1, String s2) {
        return BusDataFetcher6.loadMrtFares(s, s1, s2);
    }

    public static void getMRTTravelTime(String s) {
        BusDataFetcher6.refreshEstimateTimes(s);
    }

    /**
     * Every server-pool method here (getNextSvr, getNumHosts, getRandomSvr, getSvr, getSvrIndex,
     * resetHosts, setSvr) forwards to a static ServerPool method, so the server list and current
     * index are held there.
     */
    public static int getNextSvr() {
        return ServerPool.nextIndex();
    }

    public static int getNumHosts() {
        return ServerPool.serverCount();
    }

    public static String getPopularNearbyTypeJson(String s, String s1) {
        return BusDataFetcher6.getPopularTypes(s, s1);
    }

    public static String getPrivacyPolicyUrl(String s) {
        return BusDataFetcher6.getPrivacyPolicyUrl(s);
    }

    public static int getRandomSvr() {
        return ServerPool.randomIndex();
    }

    public static String getRealTimeEvent(JSONObject jsonobject, int i, String s) {
        return BusDataFetcher6.getMessage(jsonobject, i, s);
    }

    public static String getReview(String s, String s1, String s2) {
        return BusDataFetcher6.getPlaceReview(s, s1, s2);
    }

    /**
     * Supplies 4 and null as the two trailing arguments of the eight-argument form.
     */
    public static String getStopSchedule(String s, String s1, String s2, int i, int j, String s3) {
        return getStopSchedule(s, s1, s2, i, j, s3, 4, null);
    }

    /**
     * Any s starting with "lon" goes to BusDataImporter.getTodayTimetable with only s, s1 and s2,
     * so i, j, s3, k and s4 are ignored in that case. All other cities go to BusDataFetcher6 with
     * a fixed 1 inserted between j and s3. A null s throws NullPointerException here.
     */
    public static String getStopSchedule(String s, String s1, String s2, int i, int j, String s3, int k, String s4) {
        if (s.startsWith("lon"))
            return BusDataImporter.getTodayTimetable(s, s1, s2);
        else
            return BusDataFetcher6.getStopSchedule(s, s1, s2, i, j, 1, s3, k, s4);
    }

    public static String getSvr() {
        return ServerPool.current();
    }

    public static int getSvrIndex(String s) {
        return ServerPool.indexOf(s);
    }

    public static String getTRAVersion(String s) {
        return TrainApi.localeCode(s);
    }

    public static boolean isValidDiffFolder(String s) {
        return BusDataDiff.isValid(s);
    }

    public static HashMap parseBusSchedule(String s, ArrayList arraylist, JSONArray jsonarray, int i, HashMap hashmap) {
        return BusDataFetcher6.getStopStatus(s, arraylist, jsonarray, i, hashmap);
    }

    public static String readRouteInfoFile() {
        return RouteFareUpdater.getTableName();
    }

    public static void resetHosts(String as[]) {
        ServerPool.setServers(as);
    }

    public static void setDNSTable(String s) {
        HostResolver.loadMapping(s);
    }

    public static void setEDBRewriteDestinationSet(String s) {
        BusDataFetcher.setNameAliases(s);
    }

    public static void setIsSuspendedAsIsLastBus(String s) {
        EstimateFetcher.setGzipEnabled(s);
    }

    public static void setLine(String s) {
        ToiletDataFetcher.setLastQuery(s);
    }

    public static void setMOTCTRAVersion(String s) {
        TdxRequestSigner.setDefaultVersion(s);
    }

    public static void setRouteCode(String s) {
        BusDataBuilder.loadCity(s);
    }

    public static void setRouteInfo(String s, int i) {
        BusRouteService.setRouteInfo(s, i);
    }

    public static void setSVInfo(String s) {
        EstimateFetcher estimatefetcher = new EstimateFetcher();
        estimatefetcher.applyNameOverrides(s);
    }

    public static void setSkipDefaultAppKey(String s) {
        TdxRequestSigner.setCustomKeysEnabled(s);
    }

    public static void setSkipDefaultCTAAppKey(String s) {
        ChicagoBusDownloader.setSkipDefaultKey(s);
    }

    public static void setSvr(int i) {
        ServerPool.setIndex(i);
    }

    /**
     * Writes BusDataFetcher6's public static testDb field directly, without going through a
     * setter.
     */
    public static void setTestingMode(boolean flag) {
        BusDataFetcher6.testDb = flag;
    }

    public static boolean setValidDiffFolder(String s, String s1) {
        return BusDataDiff.computeAndMarkValid(s, s1);
    }

    public static void setWriteLogFlag(boolean flag) {
        BusDataFetcher6.setReportEnabled(flag);
    }

    public static void writeRouteLog(int i, String s, String s1, String s2, String s3, double d, double d1) {
        BusDataFetcher6.reportAsync(i, s, s1, s2, s3, d, d1);
    }
}
