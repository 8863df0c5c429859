/*
 * Loads rail and air reference data (stations, train classes, nation groupings) into shared static
 * maps, and fetches fares, timetables, delays, seat status and train positions over HTTP.
 * TrailType picks which system's endpoints and cache file names are used. The version strings set
 * through setBasicInfoVersion decide whether loadBasicTrainInfo reuses the on-disk cache or
 * downloads fresh data and rewrites the cache. The retrying downloaders reset the shared
 * badDownload flag on entry and set it when every attempt fails; several callers read it right
 * after a download and latch their own bad* flag, after which that feature returns empty results
 * without touching the network. TrailType, the version strings and the country map should be set
 * before basic info is loaded, because loading reads them and every lookup method reads the maps
 * it leaves behind.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.BusDataImporter;
import com.calretro.busquery.prepareData.BusDataFetcher6;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.ServerPool;
import com.calretro.busquery.prepareData.StringComparator;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.TdxRequestSigner;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTRAInfo {

    public static final String UTF8_BOM = "\uFEFF";
    /**
     * Browser-style User-Agent header value, set on every request made by downloadText,
     * downloadJsonArrayWithRetry, downloadHttpsJsonObject and downloadJsonObject.
     */
    private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
    /**
     * Station display names in load order, in the language loadStations keys by. loadStations also
     * checks it to spot repeated English names, so it must be cleared before each load, as
     * loadStations does.
     */
    public static ArrayList allStation = new ArrayList();
    public static HashMap stationIdNameMap = new HashMap(); //all station id -> name map
    /**
     * Filled only for stations whose data carries a reservation code. getAvailableTRASeat returns
     * an empty map unless both of its stations appear here.
     */
    public static HashMap stationIdReservationCodeMap = new HashMap();
    public static HashMap ReservationCodeStationIdMap = new HashMap();
    public static HashMap stationTranslation = new HashMap(); //station chinese name -> english name
    /**
     * Maps a class code, and any alias or ICAO code, to a display name. Each class loader clears
     * it first, so only the last load's classes remain.
     */
    public static HashMap trainClassInfo = new HashMap();
    public static ArrayList trainClassName = new ArrayList(Arrays.asList("莒光", "自強", "復興", "區間", "電車", "電聯", "太魯閣", "普快", "普通", "普悠瑪"));
    /**
     * Maps a station display name to its TrainStationInfo. The key is the Chinese name when the
     * locale is exactly "Zh_tw", otherwise the English name. The lookup getters below that take a
     * "stationId" argument also index this map by display name.
     */
    public static HashMap trainStationInfo = new HashMap();
    public static String SystemSqlDBFile = "tradb";
    public static String tmpFolder = "tmp/";
    /**
     * Selects the data set: "TRA", "THSR", any value containing "AIR", or "IND". It drives
     * endpoint paths, cache file names, the class-file format (CSV for AIR) and the IND-only CSV
     * station loader.
     */
    public static String TrailType = "TRA";
    public static boolean DEBUG = false;
    public static boolean bHttpDownloadOk = false;
    public static String cityCode = "tra";
    /**
     * Latched by either seat fetcher when a download fails. While it is set, both fetchers return
     * an empty map at once, and nothing in this class clears it again.
     */
    public static boolean badSeatStatus = false;
    /**
     * Latched by downloadDelayInfo. After that, delay requests return an empty array without any
     * network call; nothing in this class resets it.
     */
    public static boolean badDelayStatus = false;
    public static String traVersion = ""; //fail to load TRA version will force to reload station and class information
    public static String thsrVersion = ""; //fail to load THSR version will force to reload station and class information
    public static String airVersion = ""; //fail to load AIR version will force to reload station and class information
    public static HashMap countryCodeMap = new HashMap();  // country code -> chinese name@English name pair
    public static HashMap countryNameMap = new HashMap(); // country chinese name or English name to country code
    public static SynonymProcess airportNation = null; //numbered nation name -> airport station names
    /**
     * Set when a position download fails or its reply has no TrainLiveBoards array. While set,
     * fetchTrainPosition returns null at once.
     */
    public static boolean badTrainPosition = false;
    /**
     * Reset to false at the start of each retrying download and set to true only when all its
     * attempts produced nothing. A later download overwrites it, so callers must read it
     * immediately after their own call.
     */
    public static boolean badDownload = false;
    public static boolean bDownloadDelayEnable = true; 
    public static boolean bDownloadSeatInfoEnable = true;
    /**
     * When this is "csv", loadBasicTrainInfo adds format=csv to the server basic-info request; any
     * other value leaves the parameter out.
     */
    private static String trainInfoFormat = "csv";
    /**
     * "0810" sends seat lookups to fetchThsrSeatStatus, which reads single-letter status codes.
     * Any other value uses the date-based list endpoint, which reads status words.
     */
    private static String seatStatusVersion = "0810";
    /**
     * The two lists are parallel: a status's position (0, 1 or 2) is the number stored in seat
     * maps, so both must keep the same order.
     */
    private static ArrayList seatStatusLabels = new ArrayList<>(Arrays.asList("Available", "Limited", "Full"));
    private static ArrayList seatStatusSymbols = new ArrayList<>(Arrays.asList("O", "L", "X"));

    private static String buildHttpUrl(String path) {
        String protocol = "ht" + "tp";
        String fullUrl = protocol + "://" + path;
        return fullUrl
                .replace("xx*", ".")
                .replace("yy*", "/")   
                .replace("aa+", ".")
                .replace("bb-", ".")
                .replace("zz*", "/");
    }

    /**
     * Returns the fare list for an origin/destination pair; any type containing "AIR" always gets
     * an empty array. In server mode the request goes to the pool server's getTwoStationFare with
     * the lower-cased type. Otherwise it goes to the direct ODFare API. An empty reply, or a first
     * element without a "Fares" array, also yields an empty array.
     */
    private static JSONArray fetchFares(String trainType, String origin, String destination) {
        JSONArray allFareOptions = new JSONArray();
        if (trainType.contains("AIR")) {
            return allFareOptions;
        }
        String requestUrl;
        if (DownloadEstimateTime.downloadSourceTypeTrain == 1) {
            StringBuilder urlBuilder = new StringBuilder(buildHttpUrl(ServerPool.current()));
            urlBuilder.append(BusDataFetcher6.getHostPrefix());
            urlBuilder.append("/getTwoStationFare").append(BusDataFetcher6.getPathSuffix());
            urlBuilder.append("?fromstation=").append(origin);
            urlBuilder.append("&tostation=").append(destination);
            urlBuilder.append("&type=").append(trainType.toLowerCase());
            urlBuilder.append(TrainApi.versionParam(trainType));
            requestUrl = urlBuilder.toString();
        } else {
            StringBuilder urlBuilder;
            // Only the exact string "TRA" takes the TRA path; every other non-AIR type, not just
            // "THSR", is sent to the THSR fare endpoint.
            if (trainType.equals("TRA")) {
                urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(trainType));
                urlBuilder.append("/Rail/TRA/ODFare/");
            } else {
                urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(trainType));
                urlBuilder.append("/Rail/THSR/ODFare/");
            }
            urlBuilder.append(origin).append("/to/").append(destination);
            urlBuilder.append("?$top=30&$format=JSON");
            requestUrl = urlBuilder.toString();
        }
        JSONArray response = downloadJsonArray(requestUrl);
        // Only the first result's Fares array is used; any further elements in the reply are
        // ignored.
        if (response != null && response.length() > 0) {
            try {
                JSONObject firstResult = response.getJSONObject(0);
                allFareOptions = firstResult.getJSONArray("Fares");
            } catch (Exception ignored) {
            }
        }
        return allFareOptions;
    }

    /**
     * Makes a single-attempt request to the pool server for the station nearest to the
     * coordinates. It returns null only if building or sending the request throws; otherwise it
     * returns what downloadObjectAsync gives, which is an empty object when the task fails.
     */
    private static JSONObject fetchNearestStation(double latitude, double longitude) {
        JSONObject nearestStation = null;
        try {
            StringBuilder urlBuilder = new StringBuilder(buildHttpUrl(ServerPool.current()));
            urlBuilder.append(BusDataFetcher6.getHostPrefix());
            urlBuilder.append("/getnearesttrainstation").append(BusDataFetcher6.getPathSuffix());
            urlBuilder.append("?lat=").append(latitude);
            urlBuilder.append("&lon=").append(longitude);
            nearestStation = downloadObjectAsync(urlBuilder.toString(), 1);
        } catch (Exception ignored) {
        }
        return nearestStation;
    }

    /**
     * Prints one "lineId,sequence,stationId" line per station of every line to standard output.
     * Any failure, including a reply without StationOfLines, ends the output silently, possibly
     * partway through.
     */
    private static void printLineStations() {
        try {
            StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
            urlBuilder.append("/Rail/").append(TrailType);
            urlBuilder.append("/StationOfLine?$top=10000&$format=JSON");
            JSONObject rootObject = downloadObjectAsync(urlBuilder.toString(), 1);
            JSONArray stationOfLines = rootObject.getJSONArray("StationOfLines");
            for (int i = 0; i < stationOfLines.length(); i++) {
                JSONObject lineObj = stationOfLines.getJSONObject(i);
                String lineId = lineObj.getString("LineID");
                JSONArray stations = lineObj.getJSONArray("Stations");
                for (int j = 0; j < stations.length(); j++) {
                    JSONObject stationObj = stations.getJSONObject(j);
                    int sequence = stationObj.getInt("Sequence");
                    String stationId = stationObj.getString("StationID");
                    System.out.println(new StringBuilder(lineId).append(",").append(sequence).append(",").append(stationId).toString());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the version, station and class cache as three sibling files named base_TYPE plus the
     * locale code plus .version, .station or .class. Nothing is written unless the current
     * TrailType has a non-empty version string, so a missing version also keeps needsVersionUpdate
     * from ever accepting the cache. A null base path turns caching off.
     */
    private static void saveBasicInfoCache(String basePath, JSONArray stationInfo, String classInfo) {
        if (basePath == null) {
            return;
        }
        try {
            String versionFile = new StringBuilder(basePath).append("_").append(TrailType).append(TrainApi.localeCode(TrailType)).append(".version").toString();
            String stationFile = new StringBuilder(basePath).append("_").append(TrailType).append(TrainApi.localeCode(TrailType)).append(".station").toString();
            String classFile = new StringBuilder(basePath).append("_").append(TrailType).append(TrainApi.localeCode(TrailType)).append(".class").toString();
            boolean shouldWrite = false;
            if (TrailType.equals("TRA") && !traVersion.isEmpty()) {
                shouldWrite = true;
                FileUtil.writeFile(versionFile, traVersion);
            }
            if (TrailType.equals("THSR") && !thsrVersion.isEmpty()) {
                shouldWrite = true;
                FileUtil.writeFile(versionFile, thsrVersion);
            }
            if (TrailType.contains("AIR") && !airVersion.isEmpty()) {
                shouldWrite = true;
                FileUtil.writeFile(versionFile, airVersion);
            }
            // The station and class files are written only after a version file, which keeps all
            // three describing the same data set.
            if (shouldWrite) {
                FileUtil.writeFile(stationFile, stationInfo.toString());
                FileUtil.writeFile(classFile, classInfo);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses class CSV text: the first line is a header, and each later row is code, alias,
     * Chinese name, English name. A locale of "en" in any case picks the fourth column. The map is
     * cleared first, so a row with too few columns stops the loop, leaves the rows read so far,
     * and returns false.
     */
    private static boolean loadTrainClassCsv(String locale, String csvContent) {
        boolean loaded = false;
        try {
            trainClassInfo.clear();
            String[] lines = csvContent.split("\n");
            String classCode;
            String aliasCode;
            String className;
            for (int i = 1; i < lines.length; i++) {
                String[] columns = lines[i].split(",");
                classCode = columns[0];
                aliasCode = columns[1];
                className = locale.toLowerCase().equals("en") ? columns[3] : columns[2];
                trainClassInfo.put(classCode, className);
                // An empty alias is skipped so that "" never becomes a key.
                if (!aliasCode.isEmpty()) {
                    trainClassInfo.put(aliasCode, className);
                }
            }
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }

    /**
     * Fills trainClassInfo from API class objects, keyed by TrainTypeID and also by the ICAO code
     * when present. The English name is used only when TrailType contains "AIR" and the locale is
     * "en"; rail classes always use the Zh_tw name. Any entry missing TrainTypeID or TrainTypeName
     * aborts the loop, leaving a partial map, and returns false.
     */
    private static boolean loadTrainClassJson(String locale, JSONArray classArray) {
        boolean loaded = false;
        try {
            trainClassInfo.clear();
            JSONArray trainTypesArray = new JSONArray();
            for (int i = 0; i < classArray.length(); i++) {
                JSONObject classObj = classArray.getJSONObject(i);
                String trainTypeId = classObj.getString("TrainTypeID");
                String icaoCode = "";
                if (classObj.has("ICAO")) {
                    try {
                        icaoCode = classObj.getString("ICAO");
                    } catch (Exception ignored) {
                    }
                }
                String className;
                if (TrailType.contains("AIR")) {
                    if (locale.toLowerCase().equals("en")) {
                        className = classObj.getJSONObject("TrainTypeName").getString("En");
                    } else {
                        className = classObj.getJSONObject("TrainTypeName").getString("Zh_tw");
                    }
                } else {
                    className = classObj.getJSONObject("TrainTypeName").getString("Zh_tw");
                }
                className = className.replace(",", "");
                trainClassInfo.put(trainTypeId, className);
                if (!icaoCode.isEmpty()) {
                    trainClassInfo.put(icaoCode, className);
                }
            }
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }

    /**
     * Rebuilds all station maps from an array in either the full API shape (nested StationName and
     * StationPosition) or the short shape with keys S, R, SN, SE, PL, PN and f, which is what
     * parseCsvToJsonArray produces. It also groups stations by nation from their facility entries
     * and replaces airportNation when any nation is found. It returns false only when an error
     * escapes a station's processing, which leaves the maps partly filled.
     */
    private static boolean loadStations(JSONArray stationArray, String locale) {
        trainStationInfo.clear();
        allStation.clear();
        stationTranslation.clear();
        stationIdNameMap.clear();
        stationIdReservationCodeMap.clear();
        ReservationCodeStationIdMap.clear();
        boolean success = true;
        // Maps a nation display name to the names of its stations, in the chosen locale; it is
        // numbered and wrapped after the loop.
        HashMap countryStationsMap = new HashMap();
        try {
            // One counter is shared by all repeats, so the first repeated English name gets suffix
            // 0 and the next repeat of any name gets 1. For example, a second "Taipei" becomes
            // "Taipei0". allStation holds English names only when the locale is not "Zh_tw", so
            // with Zh_tw this check compares against Chinese names.
            int duplicateCounter = 0;
            String keyId = "StationID";
            String keyReservationCode = "ReservationCode";
            String keyName = "StationName";
            String keyNameEn = "StationNameEn";
            String keyLat = "PositionLat";
            String keyLon = "PositionLon";
            String keyFacility = "facility";
            for (int i = 0; i < stationArray.length(); i++) {
                JSONObject stationObj = stationArray.getJSONObject(i);
                // The key variables live outside the loop, so once a short-format entry is seen,
                // every later entry is read with the short keys. An array must therefore use a
                // single shape throughout, or a later full-format entry throws and ends the load.
                boolean isShortFormat = false;
                if (stationObj.has("S")) {
                    isShortFormat = true;
                    keyId = "S";
                    keyReservationCode = "R";
                    keyName = "SN";
                    keyNameEn = "SE";
                    keyLat = "PL";
                    keyLon = "PN";
                    keyFacility = "f";
                }
                String stationId = stationObj.getString(keyId);
                String reservationCode = null;
                // A reservation code is optional. A value that is not a string leaves it null, and
                // that station then gets no entry in either reservation map.
                if (stationObj.has(keyReservationCode)) {
                    try {
                        reservationCode = stationObj.getString(keyReservationCode);
                    } catch (Exception ignored) {
                    }
                    if (reservationCode != null) {
                        stationIdReservationCodeMap.put(stationId, reservationCode);
                        ReservationCodeStationIdMap.put(reservationCode, stationId);
                    }
                }
                String stationNameZh;
                if (isShortFormat) {
                    stationNameZh = stationObj.getString(keyName);
                } else {
                    stationNameZh = stationObj.getJSONObject(keyName).getString("Zh_tw");
                }
                // Commas in the Chinese name become spaces and commas in the English name are
                // dropped, so neither name can carry a comma.
                stationNameZh = stationNameZh.replace(",", " ");
                String stationNameEn = "";
                if (isShortFormat) {
                    try {
                        stationNameEn = stationObj.getString(keyNameEn);
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        stationNameEn = stationObj.getJSONObject(keyName).getString("En");
                    } catch (Exception ignored) {
                    }
                }
                if (!stationNameEn.isEmpty()) {
                    stationNameEn = stationNameEn.replace(",", "");
                    // This spelling of a station name is normalised before the duplicate check and
                    // the translation entry use it.
                    if (stationNameEn.equals("Banciao")) {
                        stationNameEn = "Banqiao";
                    }
                    if (allStation.contains(stationNameEn)) {
                        stationNameEn = stationNameEn + duplicateCounter;
                        duplicateCounter++;
                    }
                    stationTranslation.put(stationNameZh, stationNameEn);
                }
                // Coordinates default to 0.0 when missing or not numeric; the station is still
                // loaded.
                double latitude = 0.0;
                double longitude = 0.0;
                try {
                    if (isShortFormat) {
                        latitude = stationObj.getDouble(keyLat);
                        longitude = stationObj.getDouble(keyLon);
                    } else {
                        latitude = stationObj.getJSONObject("StationPosition").getDouble(keyLat);
                        longitude = stationObj.getJSONObject("StationPosition").getDouble(keyLon);
                    }
                } catch (Exception ignored) {
                }
                ArrayList facilityList = new ArrayList();
                // Numbers unnamed facilities within one station, so two unnamed entries become
                // "StationFacility 1" and "StationFacility 2". The English label is chosen when
                // the locale merely contains "en", unlike the exact checks used elsewhere.
                int customStationCounter = 1;
                String countryName = "";
                String countryCode = "";
                boolean facilitiesLoaded = false;
                // a broken facility entry keeps the station but skips the nation grouping
                try {
                    if (stationObj.has(keyFacility)) {
                        JSONArray facilityArray = stationObj.getJSONArray(keyFacility);
                        for (int j = 0; j < facilityArray.length(); j++) {
                            JSONObject facilityObj = facilityArray.getJSONObject(j);
                            if (facilityObj.has("name")) {
                                String facilityName = facilityObj.getString("name");
                                if (facilityName.isEmpty()) {
                                    if (locale.toLowerCase().contains("en")) {
                                        facilityName = "StationFacility " + customStationCounter++;
                                    } else {
                                        facilityName = "車站設施 " + customStationCounter++;
                                    }
                                }
                                // A named facility must also carry "url". If it is missing, the
                                // catch below is reached, which drops later facilities and the
                                // nation grouping but keeps the station.
                                String facilityUrl = facilityObj.getString("url");
                                facilityList.add(new Facility(facilityName, facilityUrl));
                            }
                            // A nation code is stored as a pseudo-facility named "na" whose url
                            // field holds the code. The nation value in countryCodeMap is
                            // "Chinese@English"; anything not splitting into exactly two parts
                            // falls back to the raw code.
                            if (facilityObj.has("na")) {
                                countryCode = facilityObj.getString("na");
                                String resolvedCountry = (String) countryCodeMap.get(countryCode);
                                if (resolvedCountry != null) {
                                    String[] parts = resolvedCountry.split("@");
                                    countryName = parts.length == 2 ? (locale.toLowerCase().equals("en") ? parts[1] : parts[0]) : countryCode;
                                } else {
                                    countryName = countryCode;
                                }
                                facilityList.add(new Facility("na", countryCode));
                            }
                        }
                    }
                    facilitiesLoaded = true;
                } catch (Exception ignored) {
                }
                // Only stations whose facilities parsed fully and named a nation join a group. The
                // name added is the Chinese one only when the locale equals "Zh_tw" exactly.
                if (facilitiesLoaded && !countryName.isEmpty()) {
                    ArrayList countryStationList = (ArrayList) countryStationsMap.get(countryName);
                    if (countryStationList == null) {
                        countryStationList = new ArrayList();
                        countryStationsMap.put(countryName, countryStationList);
                    }
                    countryStationList.add(locale.equals("Zh_tw") ? stationNameZh : stationNameEn);
                }
                TrainStationInfo stationInfo = new TrainStationInfo(stationNameZh, stationNameEn, stationId, latitude, longitude, facilityList);
                // The station's countryCode is set only when a nation entry was seen.
                if (!countryCode.isEmpty()) {
                    stationInfo.countryCode = countryCode;
                }
                // With a non-Zh_tw locale, a station without an English name is left out of every
                // lookup map, though its reservation code was already recorded.
                if (locale.equals("Zh_tw")) {
                    trainStationInfo.put(stationNameZh, stationInfo);
                    allStation.add(stationNameZh);
                    stationIdNameMap.put(stationId, stationNameZh);
                } else if (!stationNameEn.isEmpty()) {
                    trainStationInfo.put(stationNameEn, stationInfo);
                    allStation.add(stationNameEn);
                    stationIdNameMap.put(stationId, stationNameEn);
                }
            }
            // Group names are sorted with StringComparator and prefixed with a two-digit, 1-based
            // position, so sorted groups "A" and "B" become "01A" and "02B". If no nation was
            // found, airportNation keeps whatever the previous load set.
            try {
                if (countryStationsMap.size() > 0) {
                    HashMap ordered = new HashMap();
                    ArrayList keys = new ArrayList();
                    Iterator iterator = countryStationsMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        keys.add(iterator.next());
                    }
                    Collections.sort(keys, new StringComparator());
                    Iterator sorted = keys.iterator();
                    int idx = 1;
                    while (sorted.hasNext()) {
                        String key = (String) sorted.next();
                        ArrayList val = (ArrayList) countryStationsMap.get(key);
                        String ordString = String.format("%02d", idx);
                        ordered.put(ordString + key, val);
                        idx++;
                    }
                    airportNation = new SynonymProcess(ordered);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Converts station CSV into short-format objects, skipping the header line, blank lines and
     * rows with fewer than six columns. The sixth column holds JSON for the facility list, with
     * its commas written as "@". For example, the cell [{"name":"x"@"url":"y"}] becomes an array
     * with one facility. Fields are pasted into JSON text as they are, so names must not contain
     * quotes and coordinates must be plain numbers; the first row that fails to parse ends
     * conversion, and the rows converted so far are returned.
     */
    private static JSONArray parseCsvToJsonArray(String csvContent) {
        JSONArray result = new JSONArray();
        try {
            String[] lines = csvContent.split("\n");
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (!line.isEmpty()) {
                    String[] columns = line.split(",");
                    if (columns.length >= 6) {
                        columns[5] = columns[5].replace("@", ",");
                        String jsonStr = "{\"S\":\"" + columns[0] +
                            "\",\"SN\":\"" + columns[1] +
                            "\",\"SE\":\"" + columns[2] +
                            "\",\"PL\":" + columns[3] +
                            ",\"PN\":" + columns[4] +
                            ",\"f\":" + columns[5] + "}";
                        JSONObject obj = new JSONObject(jsonStr);
                        result.put(obj);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Prints one "fromLine toLine stationId" line per line-transfer record to standard output;
     * failures end the output silently.
     */
    private static void printLineTransfers() {
        try {
            StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
            urlBuilder.append("/Rail/").append(TrailType);
            urlBuilder.append("/LineTransfer?$top=10000&$format=JSON");
            JSONObject rootObj = downloadObjectAsync(urlBuilder.toString(), 1);
            JSONArray lineTransfers = rootObj.getJSONArray("LineTransfers");
            for (int i = 0; i < lineTransfers.length(); i++) {
                JSONObject transferObj = lineTransfers.getJSONObject(i);
                String fromLine = transferObj.getString("FromLineID");
                String toLine = transferObj.getString("ToLineID");
                String stationId = transferObj.getString("ToStationID");
                System.out.println(new StringBuilder(fromLine).append(" ").append(toLine).append(" ").append(stationId).toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads stations and classes from cache when it is current, and otherwise downloads them and
     * refreshes the cache. A cache path containing "FILE" names a directory of bundled files (once
     * "FILE" is removed) and is always treated as current. Return values of the cached loaders are
     * ignored, so an empty cache file simply leaves maps empty and returns true. Only an exception
     * while reading or parsing the cache falls through to the download path.
     */
    private static boolean loadBasicTrainInfo(String locale, String cacheFile) {
        boolean success = true;
        // A null cache path skips the cache entirely, because needsVersionUpdate returns true for
        // null; saveBasicInfoCache then writes nothing either.
        boolean needUpdate = cacheFile != null && cacheFile.contains("FILE") ? false : needsVersionUpdate(cacheFile);
        if (!needUpdate) {
            boolean cachedLoadFailed = false;
            try {
                String stationCacheFile = cacheFile + "_" + TrailType + TrainApi.localeCode(TrailType) + ".station";
                // For example, "FILEdata" gives the base path "data" and the station file
                // "data/TRAstation.json". replace removes every "FILE" in the string, not just a
                // leading one.
                if (cacheFile.contains("FILE")) {
                    String basePath = cacheFile.replace("FILE", "");
                    stationCacheFile = basePath + "/" + TrailType + "station.json";
                }
                String stationData = FileUtil.read(stationCacheFile, "UTF-8");
                if (stationData != null && !stationData.isEmpty()) {
                    loadStations(new JSONArray(stationData), locale);
                }
                String classCacheFile = cacheFile + "_" + TrailType + TrainApi.localeCode(TrailType) + ".class";
                if (cacheFile.contains("FILE")) {
                    String basePath = cacheFile.replace("FILE", "");
                    classCacheFile = basePath + "/trainClassification" + TrainApi.localeCode(TrailType) + ".json";
                }
                String classData = FileUtil.read(classCacheFile, "UTF-8");
                if (classData != null && !classData.isEmpty()) {
                    if (TrailType.contains("AIR")) {
                        loadTrainClassCsv(locale, classData);
                    } else {
                        parseTrainClassJSONToHashMap(locale, new JSONArray(classData));
                    }
                }
            } catch (Exception e) {
                cachedLoadFailed = true;
            }
            if (!cachedLoadFailed) {
                return success;
            }
        }
        // cache is outdated or unreadable: download again
        if (TrailType.equals("IND")) {
            // The IND type loads stations only through loadStationsCsv; it loads no classes,
            // writes no cache, and always returns true.
            loadStationsCsv(locale);
            return true;
        }
        StringBuilder stationUrlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
        stationUrlBuilder.append("/Rail/").append(TrailType);
        stationUrlBuilder.append("/Station?$top=10000&$format=JSON");
        String stationApiUrl = stationUrlBuilder.toString();
        String requestUrl;
        // In server mode, stations come from the pool server's gettrainbasicinfo, in CSV when
        // trainInfoFormat is "csv"; otherwise they come from the direct Station API.
        if (DownloadEstimateTime.downloadSourceTypeTrain == 1) {
            StringBuilder urlBuilder = new StringBuilder(buildHttpUrl(ServerPool.current()));
            urlBuilder.append(BusDataFetcher6.getHostPrefix());
            urlBuilder.append("/gettrainbasicinfo").append(BusDataFetcher6.getPathSuffix());
            urlBuilder.append("?type=").append(TrailType.toLowerCase());
            if (trainInfoFormat.equals("csv")) {
                urlBuilder.append("&format=csv");
            }
            requestUrl = urlBuilder.toString();
        } else {
            requestUrl = stationApiUrl;
        }
        JSONArray stations = downloadJsonArray(requestUrl);
        // loadStations runs even when the download is empty, so the previous station maps are
        // cleared and success is false.
        success = stations != null && stations.length() != 0;
        loadStations(stations, locale);
        StringBuilder classUrlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
        classUrlBuilder.append("/Rail/").append(TrailType);
        classUrlBuilder.append("/TrainType?$top=10000&$format=JSON");
        String classApiUrl = classUrlBuilder.toString();
        requestUrl = classApiUrl;
        // In server mode, classes come from a static file on the pool server: a CSV for AIR, and
        // for other types a per-locale JSON file. Both non-AIR branches build the same prefix.
        if (DownloadEstimateTime.downloadSourceTypeTrain == 1) {
            if (TrailType.contains("AIR")) {
                StringBuilder urlBuilder = new StringBuilder(buildHttpUrl(ServerPool.current()));
                urlBuilder.append("train/airline_air.csv");
                requestUrl = urlBuilder.toString();
            } else {
                StringBuilder urlBuilder;
                if (TrailType.equals("TRA")) {
                    urlBuilder = new StringBuilder(buildHttpUrl(ServerPool.current()));
                } else {
                    urlBuilder = new StringBuilder(buildHttpUrl(ServerPool.current()));
                }
                urlBuilder.append("train/trainClassification");
                urlBuilder.append(TrainApi.localeCode(TrailType));
                urlBuilder.append(".json");
                requestUrl = urlBuilder.toString();
            }
        }
        String classData = null;
        // AIR class data is fetched as plain text and parsed as CSV; other types are fetched as a
        // JSON array.
        if (TrailType.contains("AIR")) {
            classData = downloadText(requestUrl, 1);
            loadTrainClassCsv(locale, classData);
        } else {
            JSONArray classArray = downloadJsonArray(requestUrl);
            // success turns false when either the station or the class download came back empty.
            success = classArray != null && classArray.length() != 0 ? success : false;
            classData = classArray.toString();
            parseTrainClassJSONToHashMap(locale, classArray);
        }
        // The cache is written only when both parts are non-empty, and saveBasicInfoCache writes
        // it only if a version is also known.
        if (stations != null && stations.length() > 0 && classData != null && !classData.isEmpty()) {
            saveBasicInfoCache(cacheFile, stations, classData);
        }
        return success;
    }

    /**
     * Fetches a URL as UTF-8 text with up to maxRetries unsigned attempts (zero or less means 4).
     * A non-200 status or an I/O error uses up one attempt. When every attempt fails, it sets
     * badDownload and returns "" rather than null; a body that is genuinely empty also counts as
     * success.
     */
    private static String downloadText(String urlStr, int maxRetries) {
        badDownload = false;
        if (maxRetries <= 0) {
            maxRetries = 4;
        }
        String responseText = null;
        while (maxRetries > 0) {
            try {
                if (DEBUG) {
                    System.out.println("[BUS] Downloading ...." + urlStr);
                }
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", userAgent);
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    byte[] data = outputStream.toByteArray();
                    responseText = new String(data, "UTF-8");
                    outputStream.close();
                    inputStream.close();
                } else if (DEBUG) {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
            }
            if (responseText != null) {
                break;
            }
            maxRetries--;
            if (DEBUG) {
                System.err.println("Retry downloading http, nTry=" + maxRetries);
            }
        }
        if (responseText == null) {
            badDownload = true;
            responseText = "";
        }
        return responseText;
    }

    /**
     * Downloads today's per-leg seat status for every train and keeps the stop matching stationId.
     * It returns trainNo mapped to "standard@business", where each part is the index in
     * seatStatusSymbols, or -1 if that status is missing. For example, standard "O" with no
     * business status gives "0@-1". Trains with neither status known are left out.
     */
    private static HashMap fetchThsrSeatStatus(String stationId, String date) {
        HashMap seatStatusMap = new HashMap();
        if (badSeatStatus) {
            return seatStatusMap;
        }
        if (!bDownloadSeatInfoEnable) {
            return seatStatusMap;
        }
        StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl("THSR"));
        urlBuilder.append("/Rail/THSR/AvailableSeatStatus/Train/Leg/Today?$top=10000&$format=JSON");
        JSONObject rootObject = null;
        try {
            rootObject = downloadObjectAsync(urlBuilder.toString(), 1);
        } catch (Exception ignored) {
        }
        if (rootObject == null) {
            seatStatusMap = new HashMap();
            badSeatStatus = true;
            return seatStatusMap;
        }
        // badDownload is checked too, because downloadObjectAsync returns an empty object rather
        // than null when its task fails.
        if (badDownload) {
            seatStatusMap = new HashMap();
            badSeatStatus = true;
            return seatStatusMap;
        }
        try {
            JSONArray availableSeats = rootObject.getJSONArray("AvailableSeats");
            for (int i = 0; i < availableSeats.length(); i++) {
                JSONObject seatObj = availableSeats.getJSONObject(i);
                String trainNo = seatObj.getString("TrainNo");
                JSONArray stopStations = seatObj.getJSONArray("StopStations");
                String standardSeatStatus = "";
                String businessSeatStatus = "";
                int j = 0;
                // Scans the stop stations until the first matching id. The break ends the loop
                // after a match or once the list runs out, so only the first match is read.
                while (true) {
                    if (j < stopStations.length()) {
                        JSONObject stationObj = stopStations.getJSONObject(j);
                        String currentStationId = stationObj.getString("StationID");
                        if (!currentStationId.equals(stationId)) {
                            j++;
                            continue;
                        }
                        try {
                            standardSeatStatus = stationObj.getString("StandardSeatStatus");
                        } catch (Exception ignored) {
                        }
                        try {
                            businessSeatStatus = stationObj.getString("BusinessSeatStatus");
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                }
                // A status string missing from the list, including the default "", gives -1.
                int standardIndex = seatStatusSymbols.indexOf(standardSeatStatus);
                int businessIndex = seatStatusSymbols.indexOf(businessSeatStatus);
                if (standardIndex != -1 || businessIndex != -1) {
                    String statusValue = new StringBuilder(standardIndex + "").append("@").append(businessIndex).toString();
                    seatStatusMap.put(trainNo, statusValue);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return seatStatusMap;
    }

    private static JSONArray downloadJsonArray(String urlStr) {
        return downloadArrayAsync(urlStr, 0);
    }

    /**
     * Always returns false, whatever the arguments.
     */
    public static boolean checkDateDataExist(String key, String dateStr, boolean forceDownload) {
        return false;
    }

    /**
     * Returns seat status per train in the same "standard@business" index form as
     * fetchThsrSeatStatus, but for the non-"0810" version it indexes seatStatusLabels, which hold
     * whole words. Under "0810" both arguments are passed unchanged to fetchThsrSeatStatus.
     */
    private static HashMap fetchSeatStatusByStation(String stationId, String date) {
        HashMap seatStatusMap = new HashMap();
        if (badSeatStatus) {
            return seatStatusMap;
        }
        if (!bDownloadSeatInfoEnable) {
            return seatStatusMap;
        }
        if (seatStatusVersion.equals("0810")) {
            return fetchThsrSeatStatus(stationId, date);
        }
        // On this path the first argument becomes the date segment of the URL and the second is
        // the station id matched against each stop.
        String dateStr = stationId;
        String seatStationId = date;
        StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl("THSR"));
        urlBuilder.append("/Rail/THSR/AvailableSeatStatusList/").append(dateStr);
        urlBuilder.append("?$top=10000&$format=JSON");
        JSONObject rootObject = null;
        try {
            rootObject = downloadObjectAsync(urlBuilder.toString(), 1);
        } catch (Exception ignored) {
        }
        if (rootObject == null) {
            seatStatusMap = new HashMap();
            badSeatStatus = true;
            return seatStatusMap;
        }
        if (badDownload) {
            seatStatusMap = new HashMap();
            badSeatStatus = true;
            return seatStatusMap;
        }
        try {
            JSONArray availableSeats = rootObject.getJSONArray("AvailableSeats");
            for (int i = 0; i < availableSeats.length(); i++) {
                JSONObject seatObj = availableSeats.getJSONObject(i);
                String trainNo = seatObj.getString("TrainNo");
                JSONArray stopStations = seatObj.getJSONArray("StopStations");
                String standardSeatStatus = "";
                String businessSeatStatus = "";
                int j = 0;
                while (true) {
                    if (j < stopStations.length()) {
                        JSONObject stationObj = stopStations.getJSONObject(j);
                        String currentStationId = stationObj.getString("StationID");
                        if (!currentStationId.equals(seatStationId)) {
                            j++;
                            continue;
                        }
                        try {
                            standardSeatStatus = stationObj.getString("StandardSeatStatus");
                        } catch (Exception ignored) {
                        }
                        try {
                            businessSeatStatus = stationObj.getString("BusinessSeatStatus");
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                }
                int standardIndex = seatStatusLabels.indexOf(standardSeatStatus);
                int businessIndex = seatStatusLabels.indexOf(businessSeatStatus);
                if (standardIndex != -1 || businessIndex != -1) {
                    String statusValue = new StringBuilder(standardIndex + "").append("@").append(businessIndex).toString();
                    seatStatusMap.put(trainNo, statusValue);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return seatStatusMap;
    }

    /**
     * Downloads a JSON array, or CSV turned into one, with up to maxRetries attempts (zero or less
     * means 4). Requests are signed through TdxRequestSigner. A 429 reply first retries with the
     * fallback token and then retries unsigned. Those two switches use continue, so they consume
     * no attempt. For example, with one attempt, the sequence 429, 429, 500 ends with badDownload
     * set and an empty array returned. The result is never null.
     */
    static JSONArray downloadJsonArrayWithRetry(String urlStr, int maxRetries) {
        badDownload = false;
        if (maxRetries <= 0) {
            maxRetries = 4;
        }

        JSONArray resultArray = null;
        boolean useSigner = true;
        boolean useFallbackToken = false;
        // CSV mode is detected only by the substring "format=csv" in the URL.
        boolean isCsvFormat = urlStr.contains("format=csv");

        while (maxRetries > 0) {
            try {
                if (DEBUG) {
                    System.out.println("[BUS] Downloading ...." + urlStr);
                }
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", userAgent);

                if (useSigner) {
                    TdxRequestSigner.signPtxRequest(urlStr, conn, useFallbackToken);
                }

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader reader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(reader);

                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    // readLine strips line ends, so they are put back only for CSV, which
                    // parseCsvToJsonArray splits on newlines; JSON text is joined without
                    // separators.
                    while ((line = bufferedReader.readLine()) != null) {
                        responseBuilder.append(line);
                        if (isCsvFormat) {
                            responseBuilder.append("\n");
                        }
                    }

                    bufferedReader.close();
                    reader.close();
                    inputStream.close();

                    if (isCsvFormat) {
                        String csvContent = responseBuilder.toString();
                        resultArray = parseCsvToJsonArray(csvContent);
                    } else {
                        resultArray = new JSONArray(responseBuilder.toString());
                    }
                } else {
                    if (DEBUG) {
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    }
                    // After signing is switched off, a 429 is treated like any other failure and
                    // uses up an attempt.
                    if (responseCode == 429 && useSigner) {
                        if (!useFallbackToken) {
                            useFallbackToken = true;
                        } else {
                            useSigner = false;
                        }
                        continue;
                    }
                }
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // An unparsable body gives an empty array and ends the loop without retrying and
                // without setting badDownload.
                resultArray = new JSONArray();
            }

            if (resultArray != null) {
                break;
            }

            maxRetries--;
            if (DEBUG) {
                System.err.println("Retry downloading http, nTry=" + maxRetries);
            }
        }

        if (resultArray == null) {
            badDownload = true;
            resultArray = new JSONArray();
        }

        return resultArray;
    }

    /**
     * Splits its argument as lines of "id,name", with no header, and adds a station for each line
     * using the same name in both languages, zero coordinates and no facilities. The reservation
     * maps are not cleared. The first line without a second column stops the load silently.
     */
    private static void loadStationsCsv(String locale) {
        try {
            trainStationInfo.clear();
            allStation.clear();
            stationTranslation.clear();
            stationIdNameMap.clear();
            String[] lines = locale.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] columns = lines[i].split(",");
                String stationName = columns[1];
                String stationId = columns[0];
                TrainStationInfo stationInfo = new TrainStationInfo(stationName, stationName, stationId, 0.0, 0.0, new ArrayList());
                trainStationInfo.put(stationName, stationInfo);
                allStation.add(stationName);
                stationIdNameMap.put(stationId, stationName);
                stationTranslation.put(stationName, stationName);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds an OData filter matching TrainNo against the first argument and StationID against the
     * second; a null argument is left out, and if both are null there is no filter. For example,
     * ("123", null) gives "&$filter=TrainNo+eq+%27123%27". Empty arrays are returned for AIR
     * types, after a latched failure, or when delay download is turned off.
     */
    public static JSONArray downloadDelayInfo(String trainId, String trainDate) {
        JSONArray delayInfo;
        if (TrailType.contains("AIR")) {
            return new JSONArray();
        }
        if (badDelayStatus) {
            return new JSONArray();
        }
        if (!bDownloadDelayEnable) {
            return new JSONArray();
        }

        String filterCondition = "";
        String trainCondition = "TrainNo eq '" + trainId + "'";
        String dateCondition = "StationID eq '" + trainDate + "'";

        if (trainId != null) {
            filterCondition += trainCondition;
        }
        if (trainDate != null) {
            if (!filterCondition.isEmpty()) {
                filterCondition += " and ";
            }
            filterCondition += dateCondition;
        }

        String encodedFilter = URLEncoder.encode(filterCondition);
        if (!encodedFilter.isEmpty()) {
            encodedFilter = "&$filter=" + encodedFilter;
        }

        delayInfo = new JSONArray();
        // The "v3" signer version reads the TrainLiveBoards array from a live-board object; the
        // other version downloads a delay array directly.
        if (TdxRequestSigner.defaultVersion.equals("v3")) {
            try {
                StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
                urlBuilder.append("/Rail/").append(TrailType);
                urlBuilder.append("/TrainLiveBoard/?$top=10000&$format=JSON");
                urlBuilder.append(encodedFilter);
                JSONObject rootObject = downloadObjectAsync(urlBuilder.toString(), 1);
                if (rootObject != null) {
                    try {
                        delayInfo = rootObject.getJSONArray("TrainLiveBoards");
                    } catch (Exception ignored) {
                    }
                }
                if (delayInfo == null) {
                    delayInfo = new JSONArray();
                }
                // A failed live-board download latches badDelayStatus, so later calls return empty
                // at once.
                if (badDownload) {
                    badDelayStatus = true;
                }
            } catch (Exception ignored) {
            }
        } else {
            StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
            urlBuilder.append("/Rail/").append(TrailType);
            urlBuilder.append("/LiveTrainDelay/?$filter=").append(encodedFilter);
            urlBuilder.append("&$top=10000&$format=JSON");
            delayInfo = downloadArrayAsync(urlBuilder.toString(), 1);
        }

        if (delayInfo == null) {
            badDelayStatus = true;
        }
        return delayInfo;
    }

    /**
     * Requests the direct-API daily timetable of one station for one date.
     */
    public static JSONArray downloadStationDateTraInfo(String stationId, String dateStr) {
        StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
        urlBuilder.append("/Rail/").append(TrailType);
        urlBuilder.append("/DailyTimetable/Station/").append(stationId);
        urlBuilder.append("/").append(dateStr);
        urlBuilder.append("?$top=10000&$format=JSON");
        return downloadJsonArray(urlBuilder.toString());
    }

    /**
     * Outside server mode, this tries the direct API first and falls back to TrainApi when the
     * reply is null or empty. In server mode it always goes to TrainApi.
     */
    public static JSONArray downloadStationDateTraInfo(String stationId, String dateStr, String additionalInfo, String keyData, String sourceTypeStr, boolean option) {
        JSONArray scheduleInfo = new JSONArray();
        if (DownloadEstimateTime.downloadSourceTypeTrain != 1) {
            if (scheduleInfo.length() != 0) {
                return scheduleInfo;
            }
            scheduleInfo = downloadStationDateTraInfo(stationId, dateStr);
            if (scheduleInfo != null && scheduleInfo.length() != 0) {
                return scheduleInfo;
            }
        }
        return new TrainApi().fetchStationSchedule(stationId, dateStr, TrailType);
    }

    /**
     * Kept as a public entry point; the fare lookup itself is in fetchFares.
     */
    public static JSONArray downloadTicketInfo(String trainType, String fromStation, String toStation) {
        return fetchFares(trainType, fromStation, toStation);
    }

    /**
     * Requests the direct-API daily timetable for one date, filtered to one train number with an
     * encoded OData filter.
     */
    public static JSONArray downloadTrainIdDateTraInfo(String trainId, String dateStr) {
        String trainFilter = "TrainNo eq '" + trainId + "'";
        String encodedFilter = URLEncoder.encode(trainFilter);
        StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
        urlBuilder.append("/Rail/").append(TrailType);
        urlBuilder.append("/DailyTimetable/TrainDate/").append(dateStr);
        urlBuilder.append("?$filter=").append(encodedFilter);
        urlBuilder.append("&$top=10000&$format=JSON");
        return downloadJsonArray(urlBuilder.toString());
    }

    /**
     * Uses the same fallback order as the station timetable: the direct API first outside server
     * mode, then TrainApi.
     */
    public static JSONArray downloadTrainIdDateTraInfo(String trainId, String dateStr, String additionalInfo, String keyData, String sourceTypeStr, boolean option) {
        JSONArray scheduleInfo = new JSONArray();
        if (DownloadEstimateTime.downloadSourceTypeTrain != 1) {
            if (scheduleInfo.length() != 0) {
                return scheduleInfo;
            }
            scheduleInfo = downloadTrainIdDateTraInfo(trainId, dateStr);
            if (scheduleInfo != null && scheduleInfo.length() != 0) {
                return scheduleInfo;
            }
        }
        return new TrainApi().fetchTrainSchedule(trainId, dateStr, TrailType);
    }

    /**
     * Requests the direct-API timetable between two stations for one date.
     * BusDataImporter.getVersion() is inserted right after "DailyTimetable" in the path.
     */
    public static JSONArray downloadTwoStationDateTraInfo(String fromStation, String toStation, String dateStr) {
        StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
        urlBuilder.append("/Rail/").append(TrailType).append("/DailyTimetable");
        urlBuilder.append(BusDataImporter.getVersion());
        urlBuilder.append("/OD/").append(fromStation).append("/to/").append(toStation);
        urlBuilder.append("/").append(dateStr).append("?$top=10000&$format=JSON");
        return downloadJsonArray(urlBuilder.toString());
    }

    /**
     * Uses the same fallback order as the other timetable overloads, ending with
     * TrainApi.fetchTwoStationSchedule.
     */
    public static JSONArray downloadTwoStationDateTraInfo(String fromStation, String toStation, String dateStr, String additionalInfo, String keyData, String sourceTypeStr, boolean option) {
        JSONArray scheduleInfo = new JSONArray();
        if (DownloadEstimateTime.downloadSourceTypeTrain != 1) {
            if (scheduleInfo.length() != 0) {
                return scheduleInfo;
            }
            scheduleInfo = downloadTwoStationDateTraInfo(fromStation, toStation, dateStr);
            if (scheduleInfo != null && scheduleInfo.length() != 0) {
                return scheduleInfo;
            }
        }
        return new TrainApi().fetchTwoStationSchedule(fromStation, toStation, dateStr, TrailType);
    }

    /**
     * Returns the first live-board entry for a train number, or null. Only TRA (any case) is
     * served. A failed download latches badTrainPosition but the reply is still read. A reply
     * without TrainLiveBoards throws, is caught, and also latches the flag.
     */
    private static JSONObject fetchTrainPosition(String trainId) {
        JSONObject positionObj = null;
        try {
            if (!TrailType.toLowerCase().equals("tra")) {
                return null;
            }
            if (badTrainPosition) {
                return null;
            }
            StringBuilder urlBuilder = new StringBuilder(TdxRequestSigner.buildUrl(TrailType));
            urlBuilder.append("/Rail/").append(TrailType);
            urlBuilder.append("/TrainLiveBoard/TrainNo/").append(trainId);
            urlBuilder.append("?$top=10000&$format=JSON");
            JSONObject rootObject = downloadObjectAsync(urlBuilder.toString(), 1);
            if (badDownload) {
                badTrainPosition = true;
            }
            JSONArray trainLiveBoardsArray = rootObject.getJSONArray("TrainLiveBoards");
            if (trainLiveBoardsArray != null && trainLiveBoardsArray.length() > 0) {
                JSONObject boardObj = trainLiveBoardsArray.getJSONObject(0);
                positionObj = boardObj;
            }
        } catch (Exception e) {
            badTrainPosition = true;
        }
        return positionObj;
    }

    /**
     * Works like downloadJsonArrayWithRetry but returns one JSON object over HTTPS with 3-second
     * timeouts. It uses the same signer fallback on 429, and an unparsable body gives an empty
     * object without retrying. It returns an empty object rather than null, setting badDownload
     * when every attempt failed.
     */
    private static JSONObject downloadHttpsJsonObject(String urlStr, int maxRetries) {
        badDownload = false;
        if (maxRetries <= 0) {
            maxRetries = 4;
        }

        JSONObject resultObject = null;
        boolean useSigner = true;
        boolean useFallbackToken = false;

        while (maxRetries > 0) {
            try {
                if (DEBUG) {
                    System.out.println("[BUS] Downloading ...." + urlStr);
                }
                URL url = new URL(urlStr);
                // The cast needs an https URL; downloadJsonObject only routes URLs beginning with
                // "https" here.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("User-Agent", userAgent);

                if (useSigner) {
                    TdxRequestSigner.signPtxRequest(urlStr, conn, useFallbackToken);
                }

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader reader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(reader);

                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        responseBuilder.append(line);
                    }

                    bufferedReader.close();
                    reader.close();
                    inputStream.close();

                    resultObject = new JSONObject(responseBuilder.toString());
                } else {
                    if (DEBUG) {
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    }
                    if (responseCode == 429 && useSigner) {
                        if (!useFallbackToken) {
                            useFallbackToken = true;
                        } else {
                            useSigner = false;
                        }
                        continue;
                    }
                }
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                resultObject = new JSONObject();
            }

            if (resultObject != null) {
                break;
            }

            maxRetries--;
            if (DEBUG) {
                System.err.println("Retry downloading http, nTry=" + maxRetries);
            }
        }

        if (resultObject == null) {
            resultObject = new JSONObject();
            badDownload = true;
        }

        return resultObject;
    }

    /**
     * Downloads a JSON object. URLs beginning with "https" (case-sensitive) are passed to
     * downloadHttpsJsonObject; others go through the same signed HTTP retry loop with 3-second
     * timeouts. It never returns null.
     */
    static JSONObject downloadJsonObject(String urlStr, int maxRetries) {
        badDownload = false;
        if (urlStr.startsWith("https")) {
            return downloadHttpsJsonObject(urlStr, maxRetries);
        }

        if (maxRetries <= 0) {
            maxRetries = 4;
        }

        JSONObject resultObject = null;
        boolean useSigner = true;
        boolean useFallbackToken = false;

        while (maxRetries > 0) {
            try {
                if (DEBUG) {
                    System.out.println("[BUS] Downloading ...." + urlStr);
                }
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("User-Agent", userAgent);

                if (useSigner) {
                    TdxRequestSigner.signPtxRequest(urlStr, conn, useFallbackToken);
                }

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader reader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(reader);

                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        responseBuilder.append(line);
                    }

                    bufferedReader.close();
                    reader.close();
                    inputStream.close();

                    resultObject = new JSONObject(responseBuilder.toString());
                } else {
                    if (DEBUG) {
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    }
                    if (responseCode == 429 && useSigner) {
                        if (!useFallbackToken) {
                            useFallbackToken = true;
                        } else {
                            useSigner = false;
                        }
                        continue;
                    }
                }
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                resultObject = new JSONObject();
            }

            if (resultObject != null) {
                break;
            }

            maxRetries--;
            if (DEBUG) {
                System.err.println("Retry downloading http, nTry=" + maxRetries);
            }
        }

        if (resultObject == null) {
            resultObject = new JSONObject();
            badDownload = true;
        }

        return resultObject;
    }

    /**
     * The cache counts as current only when the first line of the version file equals the
     * non-empty version held for the current TrailType. An empty version string, a missing or
     * unreadable file, or a null path all mean an update is needed.
     */
    private static boolean needsVersionUpdate(String cacheFile) {
        boolean needUpdate = true;
        if (cacheFile == null) {
            return true;
        }
        try {
            String versionFile = cacheFile + "_" + TrailType + TrainApi.localeCode(TrailType) + ".version";
            String[] versionLines = FileUtil.readLine(versionFile);
            if (versionLines != null && versionLines.length >= 1) {
                String cachedVersion = versionLines[0];
                if (TrailType.equals("TRA") && !traVersion.isEmpty() && cachedVersion.equals(traVersion)) {
                    needUpdate = false;
                }
                if (TrailType.equals("THSR") && !thsrVersion.isEmpty() && cachedVersion.equals(thsrVersion)) {
                    needUpdate = false;
                }
                if (TrailType.contains("AIR") && !airVersion.isEmpty() && cachedVersion.equals(airVersion)) {
                    needUpdate = false;
                }
            }
        } catch (Exception ignored) {
        }
        return needUpdate;
    }

    /**
     * Runs a ScheduleTask on a fresh single-thread pool and blocks on its result, so the call is
     * synchronous for the caller. If the task throws or the wait is interrupted, the empty array
     * created here is returned. The pool is shut down after each call.
     */
    private static JSONArray downloadArrayAsync(String urlStr, int maxRetries) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future future = executor.submit(new ScheduleTask(urlStr, maxRetries));
        JSONArray result = new JSONArray();
        try {
            result = (JSONArray) future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        return result;
    }

    /**
     * Looks up trainStationInfo, which is keyed by display name. It returns the nation code only
     * when the station's first facility is the "na" entry, and null otherwise or when the station
     * is unknown.
     */
    public static String getAirporCountryCode(String stationId) {
        try {
            TrainStationInfo stationInfo = (TrainStationInfo) trainStationInfo.get(stationId);
            if (stationInfo == null) {
                return null;
            }
            if (stationInfo.facility != null && stationInfo.facility.size() > 0) {
                Facility firstFacility = (Facility) stationInfo.facility.get(0);
                if (firstFacility.name.equals("na")) {
                    return firstFacility.url;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Resolves the first-facility nation code through countryCodeMap to the English part for "en"
     * (any case) or the Chinese part otherwise. It returns "" for "other" in any case or its
     * Chinese counterpart, and for unknown stations, codes or values without "@".
     */
    public static String getAirportCountry(String locale, String stationId) {
        try {
            TrainStationInfo stationInfo = (TrainStationInfo) trainStationInfo.get(stationId);
            if (stationInfo == null) {
                return "";
            }
            if (stationInfo.facility != null && stationInfo.facility.size() > 0) {
                Facility firstFacility = (Facility) stationInfo.facility.get(0);
                if (firstFacility.name.equals("na")) {
                    String countryKey = firstFacility.url;
                    String countryData = (String) countryCodeMap.get(countryKey);
                    if (countryData != null) {
                        String[] parts = countryData.split("@");
                        String countryName;
                        if (locale.toLowerCase().equals("en")) {
                            countryName = parts[1];
                        } else {
                            countryName = parts[0];
                        }
                        if (countryName.toLowerCase().equals("other")
                                || countryName.equals("其它")) {
                            countryName = "";
                        }
                        return countryName;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns null until a loadStations run finds at least one nation.
     */
    public static SynonymProcess getAirportNationSynonym() {
        return airportNation;
    }

    /**
     * Returns the live list itself, so callers see it cleared and refilled by the next station
     * load.
     */
    public static ArrayList getAllTrainStation() {
        return allStation;
    }

    /**
     * Turns both station ids into reservation codes and asks TrainApi for seat data between them.
     * It returns trainNo, taken from "l", mapped to the string form of "s". An unknown station or
     * a null reply gives an empty map, and a malformed entry is skipped on its own.
     */
    public static HashMap getAvailableTRASeat(String dateStr, String fromStationId, String toStationId) {
        HashMap seatMap = new HashMap();
        try {
            JSONArray seatArray = new JSONArray();
            TrainApi trainApi = new TrainApi();
            String fromStationCode = (String) stationIdReservationCodeMap.get(fromStationId);
            if (fromStationCode == null) {
                return seatMap;
            }

            String toStationCode = (String) stationIdReservationCodeMap.get(toStationId);
            if (toStationCode == null) {
                return seatMap;
            }

            seatArray = trainApi.fetchSeatInfo(dateStr, fromStationCode, toStationCode);
            if (seatArray == null) {
                return seatMap;
            }

            for (int i = 0; i < seatArray.length(); i++) {
                try {
                    JSONObject seatObj = seatArray.getJSONObject(i);
                    String trainNo = seatObj.getString("l");
                    Object seatStatus = seatArray.getJSONObject(i).get("s");
                    seatMap.put(trainNo, seatStatus.toString());
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return seatMap;
    }

    /**
     * Loads with the Zh_tw locale and discards the success flag.
     */
    public static void getBasicTrainInfo(String cacheFile) {
        loadBasicTrainInfo("Zh_tw", cacheFile);
    }

    public static boolean getBasicTrainInfo(String locale, String cacheFile) {
        return loadBasicTrainInfo(locale, cacheFile);
    }

    /**
     * Matches the exact Chinese or English name as stored after Util.toCap, and returns null when
     * it is unknown.
     */
    public static String getCountryCodeFromName(String countryName) {
        if (countryNameMap != null) {
            return (String) countryNameMap.get(countryName);
        }
        return null;
    }

    public static void getLineStation() {
        printLineStations();
    }

    public static void getLineTransfer() {
        printLineTransfers();
    }

    public static JSONObject getNearestStation(double lat, double lon) {
        return fetchNearestStation(lat, lon);
    }

    /**
     * The date goes in as the first argument and the train id as the second, which
     * fetchSeatStatusByStation then uses according to seatStatusVersion.
     */
    public static HashMap getSeatStatus(String dateStr, String trainId) {
        return fetchSeatStatusByStation(dateStr, trainId);
    }

    /**
     * Returns "" for an unknown station name; for a known one it returns whatever countryCode the
     * station object holds.
     */
    public static String getStationCountryCode(String stationId) {
        TrainStationInfo stationInfo = (TrainStationInfo) trainStationInfo.get(stationId);
        if (stationInfo == null) {
            return "";
        }
        return stationInfo.countryCode;
    }

    /**
     * Returns "" rather than null for an unknown id.
     */
    public static String getStationIdName(String stationId) {
        String stationName = (String) stationIdNameMap.get(stationId);
        if (stationName == null) {
            stationName = "";
        }
        return stationName;
    }

    /**
     * An unknown name comes back unchanged; for example, a name with no English entry returns
     * itself.
     */
    public static String getStationTranslation(String stationName) {
        String translatedName = (String) stationTranslation.get(stationName);
        if (translatedName == null) {
            return stationName;
        }
        return translatedName;
    }

    /**
     * Returns null for a code that no class loader has registered.
     */
    public static String getTrainClassName(String classCode) {
        return (String) trainClassInfo.get(classCode);
    }

    public static JSONObject getTrainPosition(String trainId) {
        return fetchTrainPosition(trainId);
    }

    /**
     * Maps a display name to its station id, or null.
     */
    public static String getTrainStationId(String stationName) {
        TrainStationInfo stationInfo = (TrainStationInfo) trainStationInfo.get(stationName);
        if (stationInfo == null) {
            return null;
        }
        return stationInfo.stationId;
    }

    public static TrainStationInfo getTrainStationInfo(String stationName) {
        return (TrainStationInfo) trainStationInfo.get(stationName);
    }

    /**
     * Asks the pool server's gettrainbasicinfo for a single station and returns the first element
     * of the reply, or null when the reply is empty or any step fails.
     */
    public static JSONObject getTrainStationInfo(String trainType, String stationId) {
        try {
            String requestUrl;
            StringBuilder urlBuilder = new StringBuilder(buildHttpUrl(ServerPool.current()));
            urlBuilder.append(BusDataFetcher6.getHostPrefix());
            urlBuilder.append("/gettrainbasicinfo").append(BusDataFetcher6.getPathSuffix());
            urlBuilder.append("?type=").append(trainType.toLowerCase());
            urlBuilder.append("&stationid=").append(stationId);
            requestUrl = urlBuilder.toString();

            JSONArray stationInfoArray = downloadJsonArray(requestUrl);
            if (stationInfoArray != null && stationInfoArray.length() > 0) {
                JSONObject stationInfoObj = stationInfoArray.getJSONObject(0);
                return stationInfoObj;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The object counterpart of downloadArrayAsync: it runs a StationInfoTask, blocks for its
     * result, and returns an empty object when the task fails.
     */
    private static JSONObject downloadObjectAsync(String urlStr, int maxRetries) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future future = executor.submit(new StationInfoTask(urlStr, maxRetries));
        JSONObject result = new JSONObject();
        try {
            result = (JSONObject) future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        return result;
    }

    public static void main(String[] args) {
    }

    /**
     * Kept as a public entry point; the parsing itself is in loadTrainClassJson.
     */
    public static boolean parseTrainClassJSONToHashMap(String locale, JSONArray classArray) {
        return loadTrainClassJson(locale, classArray);
    }

    /**
     * Stores the data version for "tra" or "thsr", compared in lower case. For AIR types the
     * version is a comma list of "type:version" pairs, and the pair whose type equals trainType
     * exactly is taken. For example, trainType "AIR1" with "AIR1:5,AIR2:7" sets airVersion to "5".
     * Without a match airVersion keeps its old value.
     */
    public static void setBasicInfoVersion(String trainType, String version) {
        if (trainType.toLowerCase().equals("tra")) {
            GetTRAInfo.traVersion = version;
        } else if (trainType.toLowerCase().equals("thsr")) {
            thsrVersion = version;
        } else if (trainType.toLowerCase().contains("air")) {
            String[] airVersions = version.split(",");
            for (int i = 0; i < airVersions.length; i++) {
                String[] versionParts = airVersions[i].split(":");
                if (versionParts.length > 1 && versionParts[0].equals(trainType)) {
                    airVersion = versionParts[1];
                }
            }
        }
    }

    /**
     * Each line is "code,English,Chinese". Both names go through Util.toCap, the forward map
     * stores "Chinese@English", and the reverse map gets both names. Only the forward map is
     * cleared, so old names stay in countryNameMap. The first line with fewer than three columns
     * stops the rest silently.
     */
    public static void setCountryCodeMap(String[] countryCodeLines) {
        try {
            countryCodeMap.clear();
            for (int i = 0; i < countryCodeLines.length; i++) {
                String[] parts = countryCodeLines[i].split(",");
                String twoCharCode = parts[0];
                String englishName = parts[1];
                String chineseName = parts[2];
                englishName = Util.toCap(englishName);
                chineseName = Util.toCap(chineseName);
                countryCodeMap.put(twoCharCode, chineseName + "@" + englishName);
                countryNameMap.put(chineseName, twoCharCode);
                countryNameMap.put(englishName, twoCharCode);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any value other than "0810" switches seat lookups to the list endpoint with status words.
     */
    public static void setSeatStatusVersion(String version) {
        GetTRAInfo.seatStatusVersion = version;
    }

    public static void setTrainBasicInfoFormat(String format) {
        GetTRAInfo.trainInfoFormat = format;
    }

    /**
     * The format choice is passed on to TrainApi.setFormats.
     */
    public static void setUseCsv(String useCsvStr) {
        TrainApi.setFormats(useCsvStr);
    }
}
