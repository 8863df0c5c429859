/*
 * Fetches public-transport data over HTTP with an AccountKey header and turns it into the app's
 * own JSON, CSV lines, HTML snippets and NearbyQueryInfo lists. The bulk path is
 * downloadAndConvertAll, which saves the Chinese-name table and the stop, route and service files
 * under a directory. It then runs convertBusStops, which fills the per-instance stop name, road
 * and coordinate maps that convertBusRoutes and convertBusServices read, so that order must hold.
 * The live path is getArrivalInfo then buildArrivalText: arrivals for one stop are fetched through
 * fetchWithRetry, reused from two static per-stop maps for five seconds, stored as timelines
 * through EstimateTimeInfo and returned as HTML text. Account keys come from a static array chosen
 * by nextAccountKey, and fetchSucceeded is the flag callers read after a fetch.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileDownloader;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataPreparer2
{

    /**
     * Read after each downloadInBackground call. buildArrivalText resets it to false on entry and
     * sets it true only once the arrival reply has been parsed without an exception.
     */
    public boolean fetchSucceeded = false;
    /**
     * Replaced on every getArrivalInfo call; markRequested locks on lock while touching this map,
     * so both must be non-null for it to run.
     */
    HashMap pendingCache;
    Object lock;
    /**
     * Three-character prefix used in saved file names and put before each stop code in
     * getRoadNameList; getArrivalInfo and buildArrivalText likewise cut the first three characters
     * off ids such as sin11.
     */
    String stopPrefix = "sin";
    /**
     * Stop code to stop description, filled by convertBusStops; convertBusRoutes and
     * convertBusServices look stop codes up here, so a stop missing from the stops file blanks or
     * drops the records that name it.
     */
    HashMap stopNames = new HashMap();
    /**
     * Stop code to road name, only for stops with a non-empty road; unlike the other stop maps it
     * is not cleared when convertBusStops runs again.
     */
    HashMap roadNames = new HashMap();
    /**
     * Stop code to coordinate, filled together with longitudes; convertBusServices skips any stop
     * missing from either map.
     */
    HashMap latitudes = new HashMap();
    HashMap longitudes = new HashMap();
    /**
     * Lower-cased stop or building name to Chinese name, filled by loadChineseNames; every lookup
     * falls back to the original name when no entry exists.
     */
    HashMap chineseNames = new HashMap();
    /**
     * Set to the URL of the latest downloadPaged call, before any request is made.
     */
    public String lastUrl = "";

    /**
     * Empty by default, which keeps the Chinese labels in buildArrivalText; any value containing
     * "en" in any letter case switches them to English.
     */
    public String language = "";
    private static final String userAgent = "Mozilla/5.0";
    /**
     * Static, so shared by all instances: stop location id to the time of the last live arrival
     * fetch, paired with responseCache for the five-second reuse in buildArrivalText.
     */
    static HashMap lastFetchTimes = new HashMap();
    /**
     * Raw arrival reply per stop location id, stored even when the fetch returned null.
     */
    static HashMap responseCache = new HashMap();
    public static final String byteOrderMark = "\uFEFF";
    /**
     * Number of records a paged endpoint returns per page; downloadPaged advances $skip by this
     * and treats a shorter page as the last one.
     */
    public static int pageSize = 500;
    /**
     * False picks a random key for each request; true cycles through accountKeys in order using
     * accountKeyIndex.
     */
    public static boolean rotateAccountKeys = false;
    public static int accountKeyIndex = 0;
    /**
     * Replaced wholesale by setAccountKeys; nextAccountKey indexes into it, so it must hold at
     * least one entry.
     */
    public static String[] accountKeys = new String[] {
        "YOUR_ACCOUNT_KEY"
    };
    /**
     * Every endpoint path in this class is appended to this base; it starts with http, so
     * fetchWithRetry handles it with HttpURLConnection rather than the https branch.
     */
    public static String baseUrl = "http://datamall2.mytransport.sg";

    /**
     * The class-level lock keeps the shared rotation counter consistent across threads. With three
     * keys and rotation on, successive calls return keys 0, 1, 2, 0, and so on, because the
     * counter wraps to 0 on reaching the length. With rotation off, Math.random() lies in [0,1),
     * so three keys give an index of 0 to 2; the >= count check only guards the upper edge.
     */
    public static String nextAccountKey()
    {
        synchronized (BusDataPreparer2.class)
        {
            int count = accountKeys.length;
            // This local shadows the static counter of the same name; the static one is reached
            // through the class name below.
            int accountKeyIndex = (int) (count * Math.random());
            accountKeyIndex = accountKeyIndex >= count ? 0 : accountKeyIndex;
            if (rotateAccountKeys)
            {
                accountKeyIndex = BusDataPreparer2.accountKeyIndex;
                BusDataPreparer2.accountKeyIndex++;
                if (BusDataPreparer2.accountKeyIndex == count)
                {
                    BusDataPreparer2.accountKeyIndex = 0;
                }
            }
            return (accountKeys[accountKeyIndex]);
        }
    }

    /**
     * Builds one CSV line per parking site, "code,description,lat,lng,rackcount,racktype", joined
     * by newlines. Commas are stripped from the free-text fields so each line keeps six columns.
     * distanceKM is sent as Dist only when non-null. Any failure ends parsing silently and returns
     * the lines built so far, possibly empty.
     */
    public static String fetchBicycleParking(double lat, double lng,
                                             Double distanceKM)
    {
        String result = null;
        String jsonUrl = baseUrl + "/ltaodataservice/BicycleParkingv2?Lat=" + lat + "&Long=" + lng;
        if (distanceKM != null)
        {
            jsonUrl = jsonUrl + "&Dist=" + distanceKM;
        }
        StringBuilder buffer = new StringBuilder();
        try
        {
            // Up to three attempts; a null result makes the JSONObject constructor throw, which
            // lands in the empty catch and yields an empty string.
            result = fetchWithRetry(jsonUrl, 3);
            JSONObject obj = new JSONObject(result);
            JSONArray features = obj.getJSONArray("value");
            System.out.println("Sg Bike No: " + features.length());
            for (int i = 0; i < features.length(); i++)
            {
                JSONObject f = features.getJSONObject(i);
                // Codes follow position in the reply (sin1, sin2, ...), so the same site can get
                // another code after a new download.
                String code = "sin" + (i + 1);
                lat = f.getDouble("Latitude");
                lng = f.getDouble("Longitude");
                String address = f.getString("Description");
                String racktype = f.getString("RackType");
                String rackcount = "" + f.get("RackCount").toString();
                String name = code + "," + address.replace(",", "") + "," + lat + "," + lng + "," + rackcount + "," + racktype.replace(",", "");
                if (!buffer.toString().isEmpty())
                {
                    buffer.append("\n");
                }
                buffer.append(name);
            }
        }
        catch (Exception e)
        {
        }
        return (buffer.toString());
    }

    /**
     * Fetches every incident, keeps those whose GPSDistance.GetDistance from (lat, lng) is below
     * disKM, and joins their messages with seven spaces. Returns an empty string when nothing is
     * near or when any step fails.
     */
    public String getTrafficIncidents(double lat, double lng, double disKM)
    {
        String result = null;
        StringBuilder buffer = new StringBuilder();
        String jsonUrl = baseUrl + "/ltaodataservice/TrafficIncidents";
        try
        {
            result = fetchWithRetry(jsonUrl, 3);
            JSONObject obj = new JSONObject(result);
            JSONArray features = obj.getJSONArray("value");
            for (int i = 0; i < features.length(); i++)
            {
                JSONObject f = features.getJSONObject(i);
                double latitude = f.getDouble("Latitude");
                double longitude = f.getDouble("Longitude");
                String message = f.getString("Message");
                // Drops a leading counter such as (12/3) so only the message text remains.
                message = message.replaceAll("^\\(\\d+\\/\\d+\\)", "");
                double dis = GPSDistance.GetDistance(lat, lng, latitude, longitude);
                if (dis < disKM)
                {
                    if (!buffer.toString().isEmpty())
                    {
                        buffer.append("       ");
                    }
                    buffer.append(message);
                }
            }
        }
        catch (Exception e)
        {

        }
        return (buffer.toString());
    }

    /**
     * Steps run in sequence. The Chinese-name download is optional, but a failed stop, route or
     * service download returns false before any conversion happens. The converted stop, route and
     * service arrays are written into the three JSONObjects under "result".
     */
    public boolean downloadAndConvertAll(String dir, JSONObject stops,
                                         JSONObject services, JSONObject routes)
    {
        // Turns on the static debug logging, which affects every instance.
        BusDataPreparer2.debug = true;
        String BusStops = dir + "/Stop" + stopPrefix + ".json";
        // The variable names cross the endpoints: BusRoutes (file RouteService...) receives the
        // BusServices endpoint and BusServices (file Route...) receives the BusRoutes endpoint,
        // which matches the fields that convertBusRoutes and convertBusServices read.
        String BusRoutes = dir + "/RouteService" + stopPrefix + ".json";
        String BusServices = dir + "/Route" + stopPrefix + ".json";
        String ChineseNames = dir + "/ChineseName" + stopPrefix + ".json";
        // Cleared first, so a failed name download leaves stops with their English names instead
        // of entries from an earlier run.
        chineseNames.clear();
        // No token, so the reply is saved as one unpaged document; loadChineseNames expects
        // result.records inside it.
        downloadInBackground("https://data.gov.sg/api/action/datastore_search?resource_id=e597c192-92a4-4436-b4c0-6c4b2980db59&limit=30000", ChineseNames, null);
        // The name table is loaded only when the flag is set after this download; otherwise every
        // stop keeps its English name.
        if (fetchSucceeded)
        {
            loadChineseNames(ChineseNames);
        }
        downloadInBackground(baseUrl + "/ltaodataservice/BusStops", BusStops, "value");
        if (!fetchSucceeded)
        {
            return (false);
        }

        downloadInBackground(baseUrl + "/ltaodataservice/BusRoutes", BusServices, "value");
        if (!fetchSucceeded)
        {
            return (false);
        }

        downloadInBackground(baseUrl + "/ltaodataservice/BusServices", BusRoutes, "value");
        if (!fetchSucceeded)
        {
            return (false);
        }

        // convertBusStops must run first: it fills stopNames, latitudes and longitudes, which both
        // later conversions look up.
        convertBusStops(BusStops, stops);
        convertBusRoutes(BusRoutes, routes);
        convertBusServices(BusServices, services);
        return (true);
    }

    /**
     * Makes up to count GET attempts, each with a fresh key from nextAccountKey, and returns the
     * body of the first 200 reply. Lines are joined without separators because readLine drops line
     * ends, which leaves JSON readable. Non-200 replies and exceptions both count as failed
     * attempts; after count failures, or when count is 0, the result is null.
     */
    public static String fetchHttpsWithRetry(String url, int count)
    {
        HttpsURLConnection connection;
        String result = null;
        for (int i = 0; i < count; i++)
        {
            try
            {
                if (debug)
                {
                    System.out.println("[BUS] Downloading ...." + url);
                }
                URL realUrl = new URL(url);
                connection = (HttpsURLConnection) realUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("accept", "application/json");
                connection.setRequestProperty("AccountKey", nextAccountKey());
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200)
                {
                    InputStream inputStream = connection.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(
                        inputStream);
                    BufferedReader reader = new BufferedReader(isReader);
                    StringBuilder sb = new StringBuilder();
                    String str;
                    while ((str = reader.readLine()) != null)
                    {
                        sb.append(str);
                    }
                    reader.close();
                    isReader.close();
                    inputStream.close();
                    result = sb.toString();
                }
                connection.disconnect();
            }
            catch (Exception e)
            {

            }
            if (result != null)
            {
                break;
            }
            if (debug)
            {
                System.out.println("Retry: " + (i + 1));
            }
        }
        return (result);
    }

    /**
     * Same attempt loop as fetchHttpsWithRetry over plain HTTP; a URL starting with https in any
     * letter case is handed to that method at once.
     */
    public static String fetchWithRetry(String url, int count)
    {
        HttpURLConnection connection;
        String result = null;
        if (url.toLowerCase().startsWith("https"))
        {
            return (fetchHttpsWithRetry(url, count));
        }
        for (int i = 0; i < count; i++)
        {
            try
            {
                if (debug)
                {
                    System.out.println("[BUS] Downloading ...." + url);
                }
                URL realUrl = new URL(url);
                connection = (HttpURLConnection) realUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("accept", "application/json");
                connection.setRequestProperty("AccountKey", nextAccountKey());
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200)
                {
                    InputStream inputStream = connection.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(
                        inputStream);
                    BufferedReader reader = new BufferedReader(isReader);
                    StringBuilder sb = new StringBuilder();
                    String str;
                    while ((str = reader.readLine()) != null)
                    {
                        sb.append(str);
                    }
                    reader.close();
                    isReader.close();
                    inputStream.close();
                    result = sb.toString();
                }
                connection.disconnect();
            }
            catch (Exception e)
            {

            }
            if (result != null)
            {
                break;
            }
            if (debug)
            {
                System.out.println("Retry: " + (i + 1));
            }
        }
        return (result);
    }

    /**
     * Starts a ThreeArgFetchThread with this instance and waits for it with join, so the call
     * blocks until the thread ends. The return value is always false; the callers in this class
     * read fetchSucceeded instead.
     */
    public boolean downloadInBackground(String url, String save, String token)
    {
        ThreeArgFetchThread thread = new ThreeArgFetchThread(this, url, save, token);
        thread.start();
        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return (false);
    }

    /**
     * With a token, pages are requested through $skip, the items under that key are collected into
     * one JSONArray, and the file is written only after the last page. Example with 1200 records:
     * skips 0 and 500 bring 500 items each, skip 1000 brings 200, which is under pageSize, so 1200
     * items are written. A total that is an exact multiple of pageSize ends with an empty page.
     * Without a token the first 200 body is written as is. Returns true on completion, false on
     * any URL, I/O or JSON error.
     */
    public boolean downloadPaged(String url, String save, String token)
    {
        this.lastUrl = url;
        boolean success = true;
        try
        {
            int skip = 0;
            JSONArray all = new JSONArray();
            // non-200 replies are retried until a page arrives
            do
            {
                String jsonUrl = url;
                if (token != null)
                {
                    // Uses & when the URL already has a query string, else starts one with ?.
                    if (url.contains("?"))
                    {
                        jsonUrl = url + "&$skip=" + skip;
                    }
                    else
                    {
                        jsonUrl = url + "?$skip=" + skip;
                    }
                }
                if (debug)
                {
                    System.out.println("[BUS] Downloading ...." + jsonUrl);
                }
                URL realUrl = new URL(jsonUrl);
                HttpURLConnection connection = (HttpURLConnection) realUrl
                    .openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("accept", "application/json");
                connection.setRequestProperty("AccountKey", nextAccountKey());
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200)
                {
                    InputStream inputStream = connection.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(
                        inputStream);
                    BufferedReader reader = new BufferedReader(isReader);
                    StringBuilder sb = new StringBuilder();
                    String str;
                    while ((str = reader.readLine()) != null)
                    {
                        sb.append(str);
                    }
                    reader.close();
                    isReader.close();
                    inputStream.close();
                    boolean lastPage = true;
                    if (token != null)
                    {
                        JSONObject obj = new JSONObject(sb.toString());
                        JSONArray features = obj.getJSONArray(token);
                        // A page with fewer items than pageSize ends paging.
                        lastPage = features.length() < pageSize;
                        for (int i = 0; i < features.length(); i++)
                        {
                            all.put(features.get(i));
                        }
                    }
                    else
                    {
                        FileUtil.writeFile(save, sb.toString());
                    }
                    if (debug)
                    {
                        System.out.println("File downloaded to " + save);
                    }
                    // Advanced before the last-page check, so the value is simply unused after the
                    // final page.
                    skip += pageSize;
                    connection.disconnect();
                    if (lastPage)
                    {
                        if (token != null)
                        {
                            FileUtil.writeFile(save, all.toString());
                        }
                        return (success);
                    }
                    continue;
                }
                if (debug)
                {
                    System.err
                        .println("No file to download. Server replied HTTP code: "
                                 + responseCode);
                }
                connection.disconnect();
            }
            while (true);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (false);
    }

    public static boolean debug = false;

    /**
     * Appends "index*HH:MM*stopCode" to the list under ScheduleId, creating the list on first use.
     * Example: index 3, time "0615", stop "80009" adds "3*06:15*80009". Times that are not exactly
     * four characters, including the empty ones left by missing fields, are skipped.
     */
    public void addScheduleEntry(HashMap goesBack, String ScheduleId, int index,
                                 String time, String firstStopCode)
    {
        if (time.length() != 4)
        {
            return;
        }
        String now = formatTime(time);
        String timeType = index + "*" + now + "*" + firstStopCode;
        ArrayList list = (ArrayList) goesBack.get(ScheduleId);
        if (list == null)
        {
            list = new ArrayList();
            list.add(timeType);
            goesBack.put(ScheduleId, list);
        }
        else
        {
            list.add(timeType);
        }
    }

    /**
     * Downloads the route and service files under path, with the same crossed file naming as
     * downloadAndConvertAll, and builds schedules from them; returns null if either download
     * leaves fetchSucceeded false.
     */
    public HashMap loadBusRouteSchedules(String path)
    {
        String BusStops = path + "/RouteService" + stopPrefix + ".json";
        String BusServices = path + "/Route" + stopPrefix + ".json";
        downloadInBackground(baseUrl + "/ltaodataservice/BusRoutes", BusServices, "value");
        if (!fetchSucceeded)
        {
            return (null);
        }
        downloadInBackground(baseUrl + "/ltaodataservice/BusServices", BusStops, "value");
        if (!fetchSucceeded)
        {
            return (null);
        }
        return (loadBusSchedules(BusStops, BusServices));

    }

    /**
     * file1 must hold service records with frequency fields and file2 route records with stop
     * sequence and first/last bus times. One map receives two kinds of entries:
     * "SCHSTART@no@dir@days" to per-stop first-bus lists, and "no@dir@days" to frequency slots
     * from buildScheduleSlots, where days is "12345" for weekdays, "6" for Saturday and "0" for
     * Sunday. An I/O or JSON error stops reading and returns what was built so far.
     */
    public HashMap loadBusSchedules(String file1, String file2)
    {
        HashMap schedules = new HashMap();
        // Service and direction, such as "10@0", mapped to "amPeak@amOffpeak@pmPeak@pmOffpeak",
        // the four frequency ranges buildScheduleSlots splits back apart.
        HashMap cycles = new HashMap();
        try
        {
            String jsonText = FileUtil.read(file1, "UTF-8");
            JSONArray list = new JSONArray(jsonText);
            HashSet services = new HashSet();
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                String no = obj.getString("ServiceNo");
                services.add(no);
                // Direction 1 becomes "0" and direction 2 becomes "1".
                String goBack = obj.getInt("Direction") - 1 + "";
                String amPeak = obj.getString("AM_Peak_Freq");
                String amOffpeak = obj.getString("AM_Offpeak_Freq");
                // When only one of peak and off-peak is given, it fills the other, so that period
                // is not dropped for lack of a frequency; two empty values stay empty.
                if (amPeak.isEmpty() && !amOffpeak.isEmpty())
                {
                    amPeak = amOffpeak;
                }
                else if (!amPeak.isEmpty() && amOffpeak.isEmpty())
                {
                    amOffpeak = amPeak;
                }

                String pmPeak = obj.getString("PM_Peak_Freq");
                String pmOffpeak = obj.getString("PM_Offpeak_Freq");
                if (pmPeak.isEmpty() && !pmOffpeak.isEmpty())
                {
                    pmPeak = pmOffpeak;
                }
                else if (!pmPeak.isEmpty() && pmOffpeak.isEmpty())
                {
                    pmOffpeak = pmPeak;
                }
                String weekday = amPeak + "@" + amOffpeak + "@" + pmPeak + "@" + pmOffpeak;
                cycles.put(no + "@" + goBack, weekday);
            }
            jsonText = FileUtil.read(file2, "UTF-8");
            list = new JSONArray(jsonText);
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                String no = obj.getString("ServiceNo");
                String goBack = obj.getInt("Direction") - 1 + "";
                int order = obj.getInt("StopSequence");
                String wdFirstTime = "";
                try
                {
                    wdFirstTime = obj.getString("WD_FirstBus");
                }
                catch (Exception e)
                {
                }
                String wdLastTime = "";
                try
                {
                    wdLastTime = obj.getString("WD_LastBus");
                }
                catch (Exception e)
                {
                }
                // A last bus earlier than the first means service runs past midnight;
                // normalizeHour lifts it past 24, e.g. first 0530 and last 0030 gives 2430, so the
                // slot range still ends after it starts. String comparison works because both
                // values are zero-padded HHMM.
                if (wdLastTime.compareTo(wdFirstTime) < 0)
                {
                    wdLastTime = normalizeHour(wdLastTime);
                }

                String satFirstTime = "";
                try
                {
                    satFirstTime = obj.getString("SAT_FirstBus");
                }
                catch (Exception e)
                {
                }
                String satLastTime = "";
                try
                {
                    satLastTime = obj.getString("SAT_LastBus");
                }
                catch (Exception e)
                {
                }
                if (satLastTime.compareTo(satFirstTime) < 0)
                {
                    satLastTime = normalizeHour(satLastTime);
                }
                String sunFirstTime = "";
                try
                {
                    sunFirstTime = obj.getString("SUN_FirstBus");
                }
                catch (Exception e)
                {
                }
                String sunLastTime = "";
                try
                {
                    sunLastTime = obj.getString("SUN_LastBus");
                }
                catch (Exception e)
                {
                }
                if (sunLastTime.compareTo(sunFirstTime) < 0)
                {
                    sunLastTime = normalizeHour(sunLastTime);
                }
                // Every stop of a route adds first-bus entries for all three day types; missing
                // times are dropped inside addScheduleEntry.
                String firstStopCode = obj.getString("BusStopCode");
                String goBackString = no + "@" + goBack;
                addScheduleEntry(schedules, "SCHSTART@" + no + "@" + goBack + "@" + "12345", order, wdFirstTime, firstStopCode);
                addScheduleEntry(schedules, "SCHSTART@" + no + "@" + goBack + "@" + "0", order, sunFirstTime, firstStopCode);
                addScheduleEntry(schedules, "SCHSTART@" + no + "@" + goBack + "@" + "6", order, satFirstTime, firstStopCode);
                // Frequency slots come only from the StopSequence 1 record, whose first and last
                // times bound the day for that direction.
                if (order == 1)
                {
                    String cycleInfo = (String) cycles.get(goBackString);
                    if (cycleInfo != null)
                    {
                        ArrayList list2 = buildScheduleSlots(wdFirstTime, wdLastTime, cycleInfo);
                        // A null list (a missing time) or an empty one (no overlap with the four
                        // periods) leaves the key absent.
                        if (list2 != null && list2.size() > 0)
                        {
                            schedules.put(goBackString + "@" + "12345", list2);
                        }
                        list2 = buildScheduleSlots(satFirstTime, satLastTime, cycleInfo);
                        if (list2 != null && list2.size() > 0)
                        {
                            schedules.put(goBackString + "@" + "6", list2);
                        }
                        list2 = buildScheduleSlots(sunFirstTime, sunLastTime, cycleInfo);
                        if (list2 != null && list2.size() > 0)
                        {
                            schedules.put(goBackString + "@" + "0", list2);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (schedules);

    }

    /**
     * Turns HHMM into HH:MM, e.g. 0615 into 06:15 and 2430 into 24:30; any other length, including
     * empty, is returned unchanged.
     */
    public String formatTime(String time)
    {
        if (time.length() != 4)
        {
            return (time);
        }
        return (time.substring(0, 2) + ":" + time.substring(2, 4));
    }

    /**
     * Cuts the service day from..to into the four fixed periods and pairs each with its frequency
     * range as "start@end@min@max". i is the period containing from, j the last period starting at
     * or before to. Example: from 0900, to 2330, time "8-12@10-15@8-12@12-20": i settles on 1 and
     * j on 3, giving 09:00@16:59@10@15, 17:00@19:00@8@12 and 19:01@23:30@12@20. Returns null when
     * either time is empty.
     */
    public ArrayList buildScheduleSlots(String from, String to, String time)
    {
        String dayFrom = formatTime(from);
        String dayTo = formatTime(to);
        String[] SCHEDULESTART = new String[] { "06:30", "08:31", "17:00", "19:01" };
        String[] SCHEDULEEND = new String[] { "08:30", "16:59", "19:00", "24:00" };
        if (dayFrom.isEmpty() || dayTo.isEmpty())
        {
            return (null);
        }
        // Limit -1 keeps trailing empty fields, so all four indexes exist even when the last
        // frequency is blank.
        String[] frequences = time.split("@", -1);
        ArrayList slots = new ArrayList();
        int i = 0;
        for (; i < 4; i++)
        {
            if (dayFrom.compareTo(SCHEDULESTART[i]) <= 0)
            {
                break;
            }
        }
        // Steps back when from falls inside the previous period, e.g. 09:00 first stops at i = 2
        // and becomes 1, or after the last start, e.g. 20:00 runs to 4 and becomes 3. A from equal
        // to a period start stays on that period, and one before 06:30 stays on period 0 with from
        // as its start.
        if (i > 0 && (i == 4 || dayFrom.compareTo(SCHEDULESTART[i]) < 0))
        {
            i--;
        }
        // If to is before 06:30 the loop ends with j = -1, the slot loop never runs and an empty
        // list is returned.
        int j = 3;
        for (; j >= 0; j--)
        {
            if (dayTo.compareTo(SCHEDULESTART[j]) >= 0)
            {
                break;
            }
        }

        for (int k = i; k <= j; k++)
        {
            String st = SCHEDULESTART[k];
            if (k == i)
            {
                st = dayFrom; // overwrite
            }
            String end = SCHEDULEEND[k];
            if (k == j)
            {
                end = dayTo; // overwrite
            }
            String span = frequences[k];
            // A range such as "08-12" gives min 8 and max 12, a single number is used for both,
            // and a blank value leaves -1 so the slot is dropped.
            String[] ss = span.split("-");

            int freq = -1;
            int freq2 = -1;
            if (ss.length > 0 && !ss[0].trim().isEmpty())
            {
                if (ss.length > 1)
                {
                    freq = Integer.parseInt(ss[0].trim());
                    freq2 = Integer.parseInt(ss[1].trim());
                }
                else
                {
                    freq = Integer.parseInt(ss[0].trim());
                    freq2 = Integer.parseInt(ss[0].trim());

                }
            }
            if (freq != -1 && freq2 != -1 && !st.isEmpty() && !end.isEmpty())
            {
                String timeSpan = st + "@" + end + "@" + freq + "@" + freq2;
                slots.add(timeSpan);
            }
        }
        return (slots);
    }

    /**
     * Fetches the availability list once, with up to three attempts, and parses it; any failure in
     * fetching or parsing gives null.
     */
    public NearbyQueryInfo getCarParks()
    {
        String jsonUrl = baseUrl + "/ltaodataservice/CarParkAvailabilityv2";
        String result = null;
        NearbyQueryInfo info = null;
        try
        {
            result = fetchWithRetry(jsonUrl, 3);
            info = parseCarParks(result);
        }
        catch (Exception e)
        {

        }
        return (info);
    }

    /**
     * Same fetch-then-parse pattern as getCarParks; returns null when either step fails.
     */
    public NearbyQueryInfo getTaxiStands()
    {
        String jsonUrl = baseUrl + "/ltaodataservice/TaxiStands";
        String result = null;
        NearbyQueryInfo info = null;
        try
        {
            result = fetchWithRetry(jsonUrl, 3);
            info = parseTaxiStands(result);
        }
        catch (Exception e)
        {

        }
        return (info);
    }

    /**
     * Same fetch-then-parse pattern as getCarParks, for the camera image list.
     */
    public NearbyQueryInfo getTrafficCameras()
    {
        String jsonUrl = baseUrl + "/ltaodataservice/Traffic-Imagesv2";
        String result = null;
        NearbyQueryInfo info = null;
        try
        {
            result = fetchWithRetry(jsonUrl, 3);
            info = parseTrafficImages(result);
        }
        catch (Exception e)
        {

        }
        return (info);
    }

    /**
     * Maps each camera to a NearbyInfo named "Camera" plus its id, tagged trafficcamera:id,
     * carrying the image link and a time read from fixed positions of the image file name.
     * Characters 10 to 21 are joined in the pattern xxxx/xx/xx xx:xx; names of 26 characters or
     * fewer get an empty time. Malformed JSON gives null.
     */
    public NearbyQueryInfo parseTrafficImages(String text)
    {
        ArrayList list = new ArrayList();
        NearbyQueryInfo info = null;
        try
        {
            JSONObject obj = new JSONObject(text);
            JSONArray features = obj.getJSONArray("value");
            for (int i = 0; i < features.length(); i++)
            {
                JSONObject f = features.getJSONObject(i);
                String cameraId = f.getString("CameraID");
                String name = "Camera" + cameraId;
                double lat = f.getDouble("Latitude");
                double lng = f.getDouble("Longitude");
                String tag = "trafficcamera:" + cameraId;
                String imageLink = f.getString("ImageLink");
                String imageTime = "";
                String[] ss = imageLink.split("/");
                if (ss.length > 1)
                {
                    String imageName = ss[ss.length - 1];
                    // the image file name carries the capture time
                    if (imageName.length() > 26)
                    {
                        imageTime = imageName.substring(10, 14) + "/" + imageName.substring(14, 16) + "/" + imageName.substring(16, 18) + " " + imageName.substring(18, 20) + ":" + imageName.substring(20, 22);
                    }
                }
                list.add(new NearbyInfo(lat, lng, name, imageLink, tag, 0.0, imageTime));
            }
            return (new NearbyQueryInfo(null, list));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (info);
    }

    /**
     * One NearbyInfo per stand, tagged TAXISTAND:code, with empty link and detail; TaxiCode is
     * read as any JSON type and turned into text. Malformed JSON gives null.
     */
    public NearbyQueryInfo parseTaxiStands(String text)
    {
        ArrayList list = new ArrayList();
        NearbyQueryInfo info = null;
        try
        {
            JSONObject obj = new JSONObject(text);
            JSONArray features = obj.getJSONArray("value");
            for (int i = 0; i < features.length(); i++)
            {
                JSONObject f = features.getJSONObject(i);
                String taxiCode = f.get("TaxiCode").toString();
                String name = f.getString("Name");
                double lat = f.getDouble("Latitude");
                double lng = f.getDouble("Longitude");
                String tag = "TAXISTAND:" + taxiCode;
                list.add(new NearbyInfo(lat, lng, name, "", tag, 0.0, ""));
            }
            return (new NearbyQueryInfo(null, list));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (info);
    }

    /**
     * Location holds latitude and longitude separated by a space; records with fewer than two
     * parts are skipped. The detail text is "Lots: " plus AvailableLots, which is read as any JSON
     * type. Malformed JSON gives null.
     */
    public NearbyQueryInfo parseCarParks(String text)
    {
        ArrayList list = new ArrayList();
        NearbyQueryInfo info = null;
        try
        {
            JSONObject obj = new JSONObject(text);
            JSONArray features = obj.getJSONArray("value");
            for (int i = 0; i < features.length(); i++)
            {
                JSONObject f = features.getJSONObject(i);
                String carParkId = f.get("CarParkID").toString();
                String name = f.getString("Area") + " - " + f.getString("Development");
                String[] ss = f.getString("Location").split(" ");
                if (ss.length >= 2)
                {
                    double lat = Double.parseDouble(ss[0]);
                    double lng = Double.parseDouble(ss[1]);
                    String tag = "parkinglot:" + carParkId;
                    String lots = "Lots: " + f.get("AvailableLots").toString();
                    list.add(new NearbyInfo(lat, lng, name, "", tag, 0.0, lots));
                }
            }
            return (new NearbyQueryInfo(null, list));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (info);
    }

    /**
     * Reads a KML file whole, finds each Placemark with its id, then pulls NAME,
     * ADDRESSSTREETNAME, LATITUDE and LONGITUDE from the table cells inside it. The detail pattern
     * needs those fields and DESCRIPTION in that order; a placemark that does not match is left
     * out. Returns null if the file cannot be read.
     */
    public NearbyQueryInfo parseSpeedCameras(String fileName)
    {
        ArrayList list = new ArrayList();
        NearbyQueryInfo info = null;
        try
        {
            FileInputStream stream = new FileInputStream(fileName);
            InputStreamReader isReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(isReader);
            StringBuilder sb = new StringBuilder();
            String str;
            while ((str = reader.readLine()) != null)
            {
                sb.append(str);
            }
            reader.close();
            isReader.close();
            stream.close();
            // Non-greedy groups stop at the first closing tag, so each match covers exactly one
            // placemark.
            Pattern placemarkPattern = Pattern.compile("<Placemark id=\"(.*?)\">(.*?)<\\/Placemark>");
            Pattern detailPattern = Pattern.compile("<td>NAME<\\/td><td>(.*?)<\\/td>.*?<td>ADDRESSSTREETNAME<\\/td><td>(.*?)<\\/td>.*?<td>LATITUDE<\\/td><td>(.*?)<\\/td>.*?<td>LONGITUDE<\\/td><td>(.*?)<\\/td>.*?<td>DESCRIPTION<\\/td><td>(.*?)<\\/td>");
            Matcher matcher = placemarkPattern.matcher(sb.toString().replace("\n", ""));
            while (matcher.find())
            {
                String tag = "speedcamera:" + matcher.group(1);
                String placemark = matcher.group(2);
                if (debug)
                {
                    System.out.println(placemark);
                }
                Matcher detail = detailPattern.matcher(placemark);
                if (detail.find())
                {
                    double lat = Double.parseDouble(detail.group(3));
                    double lng = Double.parseDouble(detail.group(4));
                    String name = detail.group(1);
                    String street = detail.group(2);
                    list.add(new NearbyInfo(lat, lng, name, "", tag, 0.0, street));
                }
            }
            return (new NearbyQueryInfo(null, list));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return (info);
    }

    /**
     * Downloads the archive into currentDir, unzips it into currentDir/camera and parses the fixed
     * KML file name inside. A failed download or unzip returns null, and any exception gives null
     * unless parsing had already finished.
     */
    public NearbyQueryInfo downloadSpeedCameras(String currentDir)
    {
        NearbyQueryInfo info = null;
        try
        {
            File file = new File(currentDir);
            if (!file.exists())
            {
                file.mkdirs();
            }
            String zipFile = currentDir + "/camera.zip";
            if (!FileDownloader.download("https://geo.data.gov.sg/spf-dtrls/2016/12/30/kml/spf-dtrls.zip", zipFile))
            {
                return (null);
            }
            String cameraDir = currentDir + "/camera";
            if (!FileDownloader.unzip(zipFile, cameraDir))
            {
                return (null);
            }
            String kmlFile = cameraDir + "/SPF_DTRLS.kml";
            info = parseSpeedCameras(kmlFile);
            file = new File(currentDir);
            if (file.exists())
            {
                file.delete();
            }
        }
        catch (Exception e)
        {

        }
        return (info);
    }

    /**
     * cacheId must be "routeId&stopLocationId&stopId", e.g. sin11&sin80009&sin80009_0_1; any other
     * shape returns null. The first three characters of routeId go to buildArrivalText as
     * stopCode, which puts them before the service number when storing the timeline. After
     * building, the pendingCache entry for cacheId is set to 1 if it exists.
     */
    public String getArrivalInfo(String cacheId, HashMap pendingCache,
                                 Object lock)
    {
        this.pendingCache = pendingCache;
        this.lock = lock;
        String[] ss = cacheId.split("&");
        if (ss.length != 3)
        {
            return (null);
        }
        String stationid = ss[0];
        String stopLocationId = ss[1];
        String schId = ss[2];
        String key = stationid.substring(0, 3);
        String stopId = stationid.substring(3);
        String result = buildArrivalText(cacheId, key, schId);
        if (this.pendingCache != null && this.lock != null)
        {
            markRequested(cacheId);
        }
        return (result);
    }

    public void setLanguage(String lan)
    {
        this.language = lan;
    }

    /**
     * Keeps the first 19 characters of an ISO timestamp, drops any offset and reads the rest as
     * Singapore local time. A time 150 s ahead returns 150 and a past time returns 0; text of 19
     * characters or fewer, or text that fails to parse, returns -1.
     */
    public int secondsUntil(String d1)
    {
        if (d1.length() <= 19)
        {
            return (-1);
        }
        int result = -1;
        // The literal Z in the pattern only matches the appended Z; the zone comes from
        // setTimeZone, not from the string.
        d1 = d1.substring(0, 19) + "Z";
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Singapore");
        fmt.setTimeZone(timeZone);
        try
        {
            Date dt1 = fmt.parse(d1);
            Date dt2 = new Date();
            long diff = dt1.getTime() - dt2.getTime();
            long diffSeconds = diff / 1000;
            if (diff < 0)
            {
                diffSeconds = 0; // arrived
            }
            result = (int) diffSeconds;
        }
        catch (Exception e)
        {

        }
        return (result);
    }

    /**
     * Takes the hour from characters 11-12 and the minute from 14-15 of an ISO timestamp, so
     * ...T07:05:30+08:00 gives 07:05; hours of 24 or more wrap by subtracting 24. Empty input
     * gives empty output.
     */
    public String formatArrivalTime(String time)
    {
        if (time.isEmpty())
        {
            return ("");
        }
        int hour = Integer.parseInt(time.substring(11, 13));
        if (hour >= 24)
        {
            hour = hour - 24;
        }
        int minute = Integer.parseInt(time.substring(14, 16));
        return (String.format("%02d", hour) + ":" + String.format("%02d", minute));
    }

    /**
     * Only updates keys already in pendingCache; an absent key is not added. Runs under lock so
     * that other code holding the same lock sees a consistent map.
     */
    public void markRequested(String key)
    {
        synchronized (lock)
        {
            Integer reqs = (Integer) pendingCache.get(key);
            if (reqs != null)
            {
                pendingCache.put(key, 1);
            }
        }
    }

    /**
     * Adds 24 to the hour of an HHMM string: 0030 becomes 2430 and 0115 becomes 2515. Any other
     * length is returned unchanged.
     */
    public String normalizeHour(String hour)
    {
        if (hour.length() != 4)
        {
            return (hour);
        }
        int intHour = Integer.parseInt(hour.substring(0, 2));
        return (String.format("%02d",
                              intHour + 24) + hour.substring(2));
    }

    /**
     * Looks up live arrivals for one stop, picks the service whose number equals the route part of
     * cacheId, and keeps up to three buses whose VisitNumber matches the stop's visit. The first
     * bus gives the heading, the main line and the plate text; later buses add lines and compact
     * slots. Returns HTML text, empty when nothing matches, or null when no reply was obtained.
     */
    public String buildArrivalText(String cacheId, String stopCode, String schId)
    {
        JSONArray features = null;
        String result = "";
        this.fetchSucceeded = false;
        try
        {
            String visitNo = "1";
            String route = "";
            String stopLocationId = "";
            String[] ss = cacheId.split("&");
            if (ss.length == 3)
            {
                String routeId = ss[0];
                stopLocationId = ss[1];
                String stopId = ss[2];

                // route: sin11
                route = routeId.substring(3);
                // stopId:  sin80009_0_1
                ss = stopId.split("_");
                if (ss.length == 3)
                {
                    // visitNo stays "1" when stopId has no third part.
                    visitNo = ss[2];
                }
                // Called with nulls and -1 before any fetch; the call carrying the timeline comes
                // only after the reply has been parsed.
                EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
            }
            // The stop id keeps its three-character prefix here because it keys both static
            // caches; the prefix is cut off only in the request URL.
            String busStopCode = stopLocationId;
            String jsonArrivalInfo = null;
            boolean cacheHit = false;
            Date lastFetchTime = (Date) lastFetchTimes.get(busStopCode);
            if (lastFetchTime != null)
            {
                Date nowTime = new Date();
                long interval = nowTime.getTime() - lastFetchTime.getTime();
                // answers younger than five seconds are reused
                if (interval < 5 * 1000)
                {
                    ReadBusInfoDB.log("Use Cache: " + busStopCode);
                    // A cached null reply also counts as a hit, and the method then returns null
                    // without making a new request.
                    jsonArrivalInfo = (String) responseCache.get(busStopCode);
                    if (debug)
                    {
                        System.out.println("***UseCache");
                    }
                    cacheHit = true;
                }
            }
            if (!cacheHit)
            {
                // BusDataImporter.getVersion() is inserted between the endpoint name and the query
                // string.
                String jsonUrl = baseUrl + "/ltaodataservice/BusArrivalv2" + BusDataImporter.getVersion() + "?BusStopCode=" + busStopCode.substring(3);
                jsonArrivalInfo = fetchWithRetry(jsonUrl, 3);
                // Stamped after the fetch whether or not it succeeded.
                lastFetchTimes.put(busStopCode, new Date());
                responseCache.put(busStopCode, jsonArrivalInfo);
            }
            if (debug)
            {
                System.out.println(jsonArrivalInfo);
            }

            if (jsonArrivalInfo == null)
            {
                return (null);
            }
            JSONObject obj = new JSONObject(jsonArrivalInfo);

            features = obj.getJSONArray("Services");
            // Each service whose number matches the route writes its own estimate entry.
            for (int i = 0; i < features.length(); i++)
            {
                JSONObject f = features.getJSONObject(i);
                String code = f.getString("ServiceNo");
                if (code.equals(route))
                {
                    int cnt = 0;
                    int seconds = -1;
                    JSONArray all = new JSONArray();
                    JSONObject next = null;
                    // NextBus, NextBus2 and NextBus3 are each added only when present as an
                    // object; a missing key throws inside getJSONObject and is treated as absent.
                    boolean one = true;
                    try
                    {
                        next = f.getJSONObject("NextBus");
                    }
                    catch (Exception e)
                    {
                        one = false;
                    }
                    if (!one)
                    {
                        next = null;
                    }
                    if (next != null)
                    {
                        all.put(next);
                    }

                    boolean two = true;
                    try
                    {
                        next = f.getJSONObject("NextBus2");
                    }
                    catch (Exception e)
                    {
                        two = false;
                    }

                    if (!two)
                    {
                        next = null;
                    }
                    if (next != null)
                    {
                        all.put(next);
                    }
                    try
                    {
                        next = f.getJSONObject("NextBus3");
                    }
                    catch (Exception e)
                    {
                        next = null;
                    }
                    if (next != null)
                    {
                        all.put(next);
                    }
                    String callTime = "";
                    String timelineAll = "";
                    String timelineSlots = "";

                    for (int j = 0; j < all.length(); j++)
                    {
                        JSONObject bus = all.getJSONObject(j);
                        // Type defaults to SD and is read only when both coordinates parse; zero
                        // coordinates leave dis empty.
                        String typeString = "SD";
                        String dis = "";
                        try
                        {
                            double latitude = Double.parseDouble(bus.get("Latitude").toString());
                            double longitude = Double.parseDouble(bus.get("Longitude").toString());
                            if (latitude != 0 && longitude != 0)
                            {
                                dis = "" + latitude + "," + longitude;
                            }
                            try
                            {
                                typeString = bus.getString("Type");
                            }
                            catch (Exception e)
                            {

                            }
                        }
                        catch (Exception e)
                        {
                            dis = "";
                        }
                        String no = bus.get("VisitNumber").toString();
                        // Skips buses on another visit of a looping route, e.g. visit 2 when
                        // stopId ends in _1; skipped buses do not count toward the three.
                        if (!no.equals(visitNo))
                        {
                            continue;
                        }
                        String time = bus.getString("EstimatedArrival");
                        int secondsOne = secondsUntil(time);
                        String arrivalTime = formatArrivalTime(time);
                        String loadString = "";
                        String featureString = "";
                        int seat = 0;
                        int wab = 0;
                        String dest = "";
                        String plate = null;
                        try
                        {
                            loadString = bus.getString("Load");
                            // Load SDA gives seat 1, LSD gives seat 2 and anything else 0, which
                            // picks the dot colour below. plate packs seat, type and the
                            // wheelchair flag, e.g. LSD, DD and WAB give 2DD1.
                            if (loadString.equals("SDA"))
                            {
                                seat = 1;
                            }
                            else if (loadString.equals("LSD"))
                            {
                                seat = 2;
                            }

                            featureString = bus.getString("Feature");
                            wab = featureString.equals("WAB") ? 1 : 0;
                            plate = seat + typeString + wab;
                            try
                            {
                                String destinationCode = bus.getString("DestinationCode");
                                // Destination codes get the sin prefix to match the keys of
                                // ReadBusInfoDB.stopLocationIdMap; an unknown code leaves the
                                // heading out.
                                StopLocation stopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get("sin" + destinationCode);
                                if (stopLocation != null)
                                {
                                    dest = stopLocation.name;
                                }
                                else
                                {
                                    dest = "";
                                }
                            }
                            catch (Exception e)
                            {
                                dest = "";
                            }
                        }
                        catch (Exception e)
                        {

                        }

                        String toStr = "往";
                        String minutesStr = "分";
                        String mobility = "";
                        if (wab == 1)
                        {
                            mobility = "&#9855;";
                        }
                        String busTypeStr = "";
                        if (!typeString.isEmpty())
                        {
                            busTypeStr = "<font color=\"#4C9AFB\">(" + typeString + ")</font>";
                        }
                        if (language.toLowerCase().contains("en"))
                        {
                            toStr = "To";
                            minutesStr = "min";
                        }
                        // The first matched bus supplies the heading, the first line and the
                        // values stored as the timeline head: the plate with "@lat,lng" when the
                        // location is known, its arrival time and its seconds.
                        if (cnt == 0)
                        {
                            if (!dis.isEmpty())
                            {
                                plate = plate + "@" + dis;
                            }
                            String color = "#99ff99";
                            if (seat == 1)
                            {
                                color = "#ffc200";
                            }
                            else if (seat == 2)
                            {
                                color = "#dc1000";
                            }
                            if (!dest.isEmpty())
                            {
                                result = result + toStr + " <b>" + dest + "</b><br>";
                            }
                            if (secondsOne >= 0)
                            {
                                // Minutes are rounded here: 150 s gives Math.round(2.5) = 3.
                                result = result + "<font color=\"" + color + "\">●</font> <font color=\"#0000ff\"><b>" + Math.round(secondsOne / 60.0) + "</b> " + minutesStr + "</font>" + mobility + busTypeStr;
                            }
                            seconds = secondsOne;
                            timelineAll = plate;
                            callTime = arrivalTime;
                        }
                        else
                        {
                            // Later buses are shown only when both Load and Feature were read.
                            try
                            {
                                if (!loadString.isEmpty() && !featureString.isEmpty())
                                {
                                    String color = "#99ff99";
                                    if (seat == 1)
                                    {
                                        color = "#ffc200";
                                    }
                                    else if (seat == 2)
                                    {
                                        color = "#dc1000";
                                    }
                                    if (secondsOne >= 0)
                                    {
                                        if (!result.isEmpty())
                                        {
                                            result = result + "<br>";
                                        }
                                        result = result + "<font color=\"" + color + "\">●</font> <font color=\"#0000ff\"><b>" + Math.round(secondsOne / 60.0)
                                                 + "</b> " + minutesStr + "</font>" + mobility + busTypeStr;
                                    }
                                    if (!timelineSlots.isEmpty())
                                    {
                                        timelineSlots += "@@";
                                    }
                                    // Slot minutes use integer division before rounding, so 150 s
                                    // gives 2 here rather than 3. Slots are joined with @@, e.g.
                                    // SG10@4@@SG00@12.
                                    timelineSlots += "SG" + seat + "" + wab + "@" + Math.round(secondsOne / 60);
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        cnt++;
                        if (cnt >= 3)
                        {
                            break;
                        }
                    }

                    if (!timelineSlots.isEmpty())
                    {
                        timelineAll += "<>" + timelineSlots;
                    }

                    // Stored under stopCode plus the service number, e.g. sin plus 11, with schId
                    // and the first bus's arrival time and seconds; seconds stays -1 and the time
                    // empty when no bus matched.
                    EstimateTimeInfo.insertSingaporeEstimateTime(stopCode + code, schId, timelineAll, callTime, callTime, seconds, "");
                }
            }
            fetchSucceeded = true;
        }
        catch (Exception e)
        {
        }

        return (result);
    }

    /**
     * Turns the stop file into {id, lon, lat, name, english} objects under "result". name is the
     * Chinese name found by the lower-cased description, falling back to the description; english
     * is the description with commas removed. The same pass fills the stop maps the later
     * conversions read. On an I/O or JSON error, result may be left without "result".
     */
    public void convertBusStops(String fileName, JSONObject result)
    {
        try
        {
            this.stopNames.clear();
            this.latitudes.clear();
            this.longitudes.clear();
            String jsonText = FileUtil.read(fileName, "UTF-8");
            JSONArray list = new JSONArray(jsonText);
            JSONArray features = new JSONArray();
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                String name = obj.getString("Description").replace(",", "");
                String englishName = "";
                try
                {
                    englishName = obj.getString("RoadName");
                }
                catch (Exception e)
                {
                }
                englishName = englishName.replace(",", "");
                double lat = obj.getDouble("Latitude");
                double lng = obj.getDouble("Longitude");
                String stopCode = obj.getString("BusStopCode");
                String chineseName = (String) chineseNames.get(name.toLowerCase());
                if (chineseName == null)
                {
                    chineseName = name;
                }
                String displayName = chineseName.replace(",", "");
                JSONObject dst = new JSONObject();
                dst.put("id", stopCode);
                dst.put("lon", BusDataBuilder.formatDouble(lng));
                dst.put("lat", BusDataBuilder.formatDouble(lat));
                dst.put("name", displayName);
                dst.put("english", name);
                this.stopNames.put(stopCode, name);
                if (!englishName.isEmpty())
                {
                    this.roadNames.put(stopCode, englishName);
                }
                this.latitudes.put(stopCode, lat);
                this.longitudes.put(stopCode, lng);
                features.put(dst);
            }
            result.put("result", features);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * One line per stop that has a road name, "sin<code>,<road>", sorted by NameOrderComparator
     * built with this instance. The text is empty until convertBusStops has run.
     */
    public String getRoadNameList()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            ArrayList nameList = new ArrayList();
            nameList.addAll(this.roadNames.keySet());
            Collections.sort(nameList, new NameOrderComparator(this));

            for (String id : (ArrayList<String>) nameList)
            {
                String type = (String) this.roadNames.get(id);

                if (!sb.toString().isEmpty())
                {
                    sb.append("\n");
                }

                sb.append(stopPrefix + id + "," + type);

            }
        }
        catch (Exception e)
        {

        }
        return (sb.toString());
    }

    /**
     * Keeps only the first record for each ServiceNo and turns it into a route object whose
     * english field holds the service number plus "##operator" when an operator is given. Origin
     * and destination names come from stopNames; if either is unknown both become empty strings
     * and the route is still emitted.
     */
    public void convertBusRoutes(String fileName, JSONObject result)
    {
        try
        {
            String jsonText = FileUtil.read(fileName, "UTF-8");
            JSONArray list = new JSONArray(jsonText);
            JSONArray features = new JSONArray();
            HashSet ids = new HashSet();
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                String code = obj.getString("ServiceNo");
                if (ids.contains(code))
                {
                    continue;
                }
                ids.add(code);
                String op = "";
                try
                {
                    op = obj.getString("Operator");
                }
                catch (Exception e)
                {
                }
                if (!op.isEmpty())
                {
                    op = "##" + op;
                }
                String dest = (String) stopNames.get(obj.getString("DestinationCode"));
                String orgin = (String) stopNames.get(obj.getString("OriginCode"));
                if (dest == null || orgin == null)
                {
                    System.out.println("Invalid route destination or departure" + code);
                    dest = orgin = "";
                }
                JSONObject dst = new JSONObject();
                dst.put("routeId", code);
                dst.put("name", code);
                dst.put("departure", orgin);
                dst.put("destination", dest);
                dst.put("english", code + op);
                dst.put("departureen", orgin);
                dst.put("destinationen", dest);
                features.put(dst);
            }
            result.put("result", features);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns each route-stop record into a station object, skipping stops absent from stopNames or
     * without coordinates. The count in stationId numbers repeat visits of one stop in one route
     * and direction: a loop that passes 80009 twice in direction 0 gets 80009_0_1 and 80009_0_2,
     * the visit part buildArrivalText reads back.
     */
    public void convertBusServices(String fileName, JSONObject result)
    {
        try
        {
            String jsonText = FileUtil.read(fileName, "UTF-8");
            JSONArray list = new JSONArray(jsonText);
            HashMap stationCounts = new HashMap();
            JSONArray features = new JSONArray();
            HashMap maxSeqCache = new HashMap();
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                String code = obj.getString("ServiceNo");
                String stopCode = obj.getString("BusStopCode");
                String name = (String) stopNames.get(stopCode);
                if (name == null)
                {
                    System.out.println("Invlaue stop :" + code + " " + stopCode);
                    continue;
                }

                String chineseName = (String) chineseNames.get(name.toLowerCase());
                if (chineseName == null)
                {
                    chineseName = name;
                }
                int seq = obj.getInt("StopSequence");
                int goBack = obj.getInt("Direction") - 1;
                Double latObj = (Double) latitudes.get(stopCode);
                Double lonObj = (Double) longitudes.get(stopCode);
                if (latObj == null || lonObj == null)
                {
                    System.out.println("Invlaue lat/log :" + code + " " + stopCode);
                    continue;
                }

                double lat = latObj;
                double lng = lonObj;
                JSONObject dst = new JSONObject();
                dst.put("goBack", goBack);
                dst.put("seqNo", seq);
                dst.put("routeId", code);
                dst.put("stationNameZh", chineseName);
                // Key is service, stop and direction concatenated without separators.
                Integer count = (Integer) stationCounts.get(code + stopCode + goBack);
                if (count == null)
                {
                    count = 0;
                }
                count++;
                stationCounts.put(code + stopCode + goBack, count);
                dst.put("stationId", stopCode + "_" + goBack + "_" + count);
                dst.put("longitude", BusDataBuilder.formatDouble(lng));
                dst.put("latitude", BusDataBuilder.formatDouble(lat));
                dst.put("stopLocationId", stopCode);
                dst.put("stationEn", name);
                features.put(dst);
                // Holds the highest StopSequence per service across both directions; skipped stops
                // do not count.
                Integer maxSeq = (Integer) maxSeqCache.get(code);
                if (maxSeq == null)
                {
                    maxSeq = seq;
                    maxSeqCache.put(code, maxSeq);
                }
                else if (seq > maxSeq)
                {
                    maxSeqCache.put(code, seq);
                }
            }
            // stops of the return direction are numbered after the outbound ones
            for (int i = 0; i < features.length(); i++)
            {
                JSONObject obj = features.getJSONObject(i);
                int goBack = obj.getInt("goBack");
                int seq = obj.getInt("seqNo");
                String code = obj.getString("routeId");
                Integer maxSeq = (Integer) maxSeqCache.get(code);
                // Example: if the highest sequence seen for a service is 40, a direction-1 stop
                // with sequence 3 becomes 43, while direction 0 is left as is.
                if (maxSeq != null && goBack != 0)
                {
                    obj.put("seqNo", seq + maxSeq);
                }
            }
            result.put("result", features);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads result.records and maps each lower-cased bldg_name to building_chinese_name; later
     * duplicates overwrite earlier ones, and entries are added to the existing map rather than
     * replacing it.
     */
    public void loadChineseNames(String fileName)
    {
        try
        {
            String jsonText = FileUtil.read(fileName, "UTF-8");
            JSONArray records = new JSONObject(jsonText).getJSONObject("result").getJSONArray("records");
            for (int i = 0; i < records.length(); i++)
            {
                JSONObject obj = records.getJSONObject(i);
                String buildingName = obj.getString("bldg_name");
                String chineseName = obj.getString("building_chinese_name");
                chineseNames.put(buildingName.toLowerCase(), chineseName);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Splits comma-separated text into a new key array; String.split yields at least one element,
     * so text without commas becomes a single key. Spaces around commas stay part of the keys.
     */
    public static void setAccountKeys(String text)
    {
        try
        {
            String ss[] = text.split(",");
            if (ss.length > 0)
            {
                accountKeys = new String[ss.length];
                for (int i = 0; i < ss.length; i++)
                {
                    accountKeys[i] = ss[i];
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Manual check: loads the local database, requests arrivals for every stop of sin10, prints
     * the estimates and the plates found, then makes 300 further calls printing their results, and
     * finally fetches the traffic cameras.
     */
    public static void main(String[] args)
    {
        ReadBusInfoDB.initialize("citydb/bussingapore", "Zh_tw");
        HashSet set = ReadBusInfoDB.allRouteIdList;

        BusDataPreparer2 be = new BusDataPreparer2();
        be.debug = true;
        String routeName1 = "sin10";

        ArrayList<StopInfo> results = ReadStopInfo.getStopInfoByRouteId(routeName1);
        for (StopInfo result : results)
        {
            be.getArrivalInfo(result.routeId + "&" + result.stopLocationId + "&" + result.stopId, new HashMap(), new Object());
        }
        EstimateTimeInfo.printEstimateTime();
        HashMap map = getPlatesByStop(routeName1);
        System.out.println(map);
        for (int k = 0; k < 300; k++)
        {
            String txt = be.getArrivalInfo("sin10", new HashMap(), new Object());
            System.out.println(txt);
            EstimateTimeInfo.printEstimateTime();
            if (txt == null)
            {
                System.err.println("Error");
            }
        }
        be = new BusDataPreparer2();
        be.debug = true;
        NearbyQueryInfo info1 = be.getTrafficCameras();
    }

    /**
     * Creates a tmp directory, then for every route id in the database requests arrivals for each
     * stop with a fresh instance, printing the estimates after each request and clearing estimates
     * once per route.
     */
    public static void printRouteStops()
    {
        File file = new File("tmp");
        if (!file.exists())
        {
            file.mkdirs();
        }
        ArrayList paths = new ArrayList();
        paths.add("citydb/bussingapore");
        ReadBusInfoDB.initialize(paths, "Zh_tw");
        ArrayList failedRoutes = new ArrayList();
        for (String name : (HashSet<String>) ReadBusInfoDB.allRouteIdList)
        {
            RouteInfo info = ReadBusInfoDB.getRouteInfo(name);
            System.out.println(info.name + " " + name);
            ArrayList<StopInfo> results = ReadStopInfo.getStopInfoByRouteId(name);
            for (StopInfo result : results)
            {
                BusDataPreparer2 be2 = new BusDataPreparer2();
                be2.debug = true;
                name = info.routeId + "&" + result.stopLocationId + "&" + result.stopId;
                be2.getArrivalInfo(name, new HashMap(), new Object());
                EstimateTimeInfo.printEstimateTime();
            }
            EstimateTimeInfo.clear(name);
        }

        System.out.println("Falied Route: " + failedRoutes);
    }

    /**
     * Turns rotation on, so successive requests take keys in order, and makes one arrival request
     * per key for the same stop, printing an error line whenever a request yields null.
     */
    public static void testAccountKeys()
    {
        BusDataPreparer2 be = new BusDataPreparer2();
        be.debug = true;
        be.rotateAccountKeys = true;
        for (int i = 0; i < accountKeys.length; i++)
        {
            System.out.println("Try " + i + " : " + accountKeys[i]);
            String sID = "sin11&sin80009&sin80009_0_1";
            String txt = be.getArrivalInfo(sID, new HashMap(), new Object());
            if (txt == null)
            {
                System.err.println("Error: " + i + " " + accountKeys[i]);
            }
        }
    }

    /**
     * Prints every time-zone id sorted by StringComparator2, then the zone offsets of a fixed
     * sample time parsed as Singapore time and of the current time.
     */
    public static void printTimeZones()
    {
        ArrayList<String> availableZones = new ArrayList<String>();
        String[] timeZones = TimeZone.getAvailableIDs();
        for (int i = 0; i < timeZones.length; i++)
        {
            availableZones.add(timeZones[i]);
        }
        Collections.sort(availableZones, new StringComparator2());
        System.out.println(availableZones);

        String d1 = "2016-04-05T10:41:03" + "Z";
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Singapore");
        fmt.setTimeZone(timeZone);
        try
        {
            Date dt1 = fmt.parse(d1);
            Date dt2 = new Date();
            System.out.println("D1TimeZoneOffset:" + dt1.getTimezoneOffset() + ", d2=" + dt2.getTimezoneOffset());

            long diff = (dt1.getTime() - dt2.getTime()) / 1000;
            int diffOffset = (diff < 0) ? -1 : ((diff == 0) ? 0 : 1);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Each direction is skipped entirely if any of its stops has estimateTime -99; otherwise its
     * stops are walked in GoBackOrderComparator order. A stop whose plate head contains @ is
     * recorded, as a set holding the part before @, when its non-negative estimate is below that
     * of the previous stop with a non-negative estimate. Example: estimates 5, 2, 8, 3 record the
     * stops with 5 (below the start value 100000), 2 and 3.
     */
    public static HashMap getPlatesByStop(String mTripId)
    {
        HashMap map = new HashMap();

        try
        {
            ArrayList results = ReadStopInfo.getStopInfoByRouteId(mTripId);
            Collections.sort(results, new GoBackOrderComparator());

            String gotBacks[] = new String[] { "0", "1" };
            for (int p = 0; p < 2; p++)
            {
                String targetBackGo = gotBacks[p];

                boolean hasCurrentBus = true;
                for (int i = 0; i < results.size(); i++)
                {
                    if (((StopInfo) results.get(i)).goBack.equals(targetBackGo) && ((StopInfo) results.get(i)).estimateTime == -99)
                    {
                        hasCurrentBus = false;
                        break;
                    }
                }
                if (!hasCurrentBus)
                {
                    continue;
                }
                int estimeTime = 100000;
                for (int i = 0; i < results.size(); i++)
                {
                    StopInfo row = (StopInfo) results.get(i);
                    if (!row.goBack.equals(targetBackGo))
                    {
                        continue;
                    }
                    if (row.estimateTime >= 0)
                    {
                        String plate = row.plateNum;
                        if (plate != null && !plate.isEmpty())
                        {
                            String platex[] = plate.split("<>");
                            // The part before <> has the form plate@lat,lng; only a plate that
                            // carries a location passes the ss.length > 1 test.
                            String ss[] = platex[0].split("@");
                            if (ss.length > 1)
                            {
                                if (row.estimateTime < estimeTime)
                                {
                                    HashSet plates = new HashSet();
                                    plates.add(ss[0]);
                                    map.put(row.stopId, plates);
                                }
                            }
                        }
                        estimeTime = row.estimateTime;
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
        return (map);

    }

    /**
     * Fetches parking within 2.0 of a fixed point and writes the CSV text to fileName.
     * fetchBicycleParking reports failure only by returning fewer lines, so true means the file
     * write completed, even with empty content.
     */
    public static boolean saveBicycleParking(String fileName)
    {
        try
        {
            String content=fetchBicycleParking(1.3613050646154738, 103.76454955418998,2.0);
            FileUtil.writeFile(fileName,content);
            return (true);
        }
        catch (Exception e)
        {
        }
        return(false);
    }
}
