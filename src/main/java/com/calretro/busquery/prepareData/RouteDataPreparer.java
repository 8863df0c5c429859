/*
 * Builds three JSON result sets for metro lines (stops per direction, stations, and route
 * summaries) by scraping saved HTML pages and querying a travel-time API. prepareRouteData
 * downloads the roadmap page. parseRouteGroups turns that page's select box into a map from
 * "label@@color" to option maps of station id to name. buildRouteJson walks that map in sorted
 * order, downloading each station page for coordinates and fetching travel times from both ends of
 * the line. Every download goes through downloadInBackground, which starts a DownloadThread3 and
 * joins it, so a file is written, or has failed, before the next parse step reads it. Each reader
 * decodes UTF-8, strips a leading BOM from each line and joins the lines without separators, so
 * the regexes can match across the page's original line breaks.
 */
package com.calretro.busquery.prepareData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteDataPreparer {

    /**
     * Sent as the User-Agent header on every downloadFile request.
     */
    private final static String USER_AGENT = "Mozilla/5.0";
    public static final String BOM_MARK = "\uFEFF";
    public String workDir = "tmp";
    public boolean verbose = false;
    /**
     * Overwritten by each DownloadThread3, so it reflects only the most recent download.
     */
    public boolean downloadOk = false;

    /**
     * The filled JSON objects are discarded here; nothing is printed except the verbose progress
     * output.
     */
    public static void main(String[] args) {
        RouteDataPreparer dp = new RouteDataPreparer();
        dp.verbose = true;
        dp.prepareRouteData("tmp", new JSONObject(), new JSONObject(), new JSONObject());
    }

    /**
     * Maps each option's single-quoted value attribute to its text, for example "<option
     * value='A-1'>X</option>" gives A-1 → X. A repeated value keeps the last text, and input with
     * no options gives an empty map.
     */
    public HashMap parseStationOptions(String data) {
        HashMap option = new HashMap();

        // get station options list
        String regex = "<option.*?value='(.*?)'.*?>(.*?)<\\/option>";
        Pattern pt = Pattern.compile(regex);
        Matcher m = pt.matcher(data);
        while (m.find()) {
            option.put(m.group(1), m.group(2));
        }
        return option;
    }
    /**
     * Returns a map from station name to the last matched column for rows of the table whose
     * summary starts with the given text. Because exceptions are only printed, a read failure
     * yields a partial or empty map.
     */
    public HashMap loadRouteTable(String routeName, String filePath) {
        HashMap route = new HashMap();

        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            String str = null;
            StringBuilder src = new StringBuilder();
            while ((str = br.readLine()) != null) {
                // cut off the BOM mark in UTF-8 format files which read by Java
                if (str.startsWith(RouteDataPreparer.BOM_MARK)) {
                    str = str.substring(1);
                }
                src.append(str);
            }
            br.close();
            isr.close();
            fis.close();

            // extract only related data
            String table = src.toString().replaceAll(".*?<table border=\"1\" summary=\"這個表格是顯示單一車站.*?>(.*?)</table.*?", "$1");

            // parse table
            String regex = "<tr>(.*?)<\\/tr>";
            Pattern pt = Pattern.compile(regex);
            Matcher m = pt.matcher(table);
            while (m.find()) {
                String row = m.group(1);
                // This is a cheap substring prefilter; parseRouteRow applies the positional
                // pattern.
                if (row.contains(routeName)) {
                    parseRouteRow(routeName, route, row);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return route;
    }
    /**
     * Within one row, the second font element must begin with routeName and becomes the key, and
     * the sixth font, the one closing a cell, becomes the value. routeName is inserted into the
     * regex unquoted, so characters such as '(' or '.' in it act as pattern syntax.
     */
    public void parseRouteRow(String routeName, HashMap routeTable, String row) {

        String regex = "<font.*?>(.*?)<\\/font>.*?<font.*?>("+routeName+".*?)<\\/font>.*?<font.*?>.*?<\\/font>.*?<font.*?>.*?<\\/font>.*?<font.*?>.*?<\\/font>.*?<font.*?>(.*?)<\\/font><\\/td>";
        Pattern pt = Pattern.compile(regex);
        Matcher m = pt.matcher(row);
        while (m.find()) {
            m.group(1);
            String stationName = m.group(2);
            // keep only stations on the requested route
            if (stationName.startsWith(routeName)) {
                // A repeated station name overwrites the earlier value.
                routeTable.put(stationName, m.group(3));
            }
        }
    }

    /**
     * The three JSON objects are outputs that each receive a "result" array. If workDir does not
     * exist, the download fails and parseRouteGroups cannot open the file. The map is then empty,
     * and each output gets an empty array.
     */
    public void prepareRouteData(String workDir, JSONObject routeData, JSONObject stationData, JSONObject routeInfoData) {

        // This path holds HTML despite its name, and buildRouteJson reuses it as the base for
        // station pages, for example StopTPEMRT.json0.
        String routeJsonFile = workDir + "/StopTPEMRT.json";

        // download route information page
        downloadInBackground("https://m.metro.taipei/roadmap.asp", routeJsonFile, "GET");

        // parse station options list in selection box
        HashMap routeList = parseRouteGroups(routeJsonFile);

        // generate route data
        buildRouteJson(routeList, "https://m.metro.taipei/roadmap.asp", routeJsonFile, "GET", routeData, stationData, routeInfoData);
    }
    /**
     * Produces, for each route, two stop records per station (goBack 0 and 1), one station record
     * per station, and one route-info record. The outputs are assigned only after the loop, so any
     * exception leaves all three without "result".
     */
    public void buildRouteJson(HashMap routeList, String url, String fileName, String method, JSONObject routeData, JSONObject stationData, JSONObject routeInfoData) {

        JSONArray metroDataList = new JSONArray();
        JSONArray stationDataList = new JSONArray();
        JSONArray routeInfoDataList = new JSONArray();
        try {
            // get key list in sorted order
            ArrayList keys = new ArrayList();
            keys.addAll(routeList.keySet());
            // Keys are in "label@@color" form, so routes are ordered by label first.
            Collections.sort(keys, new RouteNameComparator());

            for (String routeName : (ArrayList<String>) keys) {
                HashMap stationList = (HashMap) routeList.get(routeName);

                ArrayList<String> stationIds = new ArrayList();
                stationIds.addAll(stationList.keySet());
                // The sort is lexicographic, so "X-10" sorts before "X-9". Outbound seqNo, the
                // travel-time origins and the end stations all follow this order.
                Collections.sort(stationIds, new StationIdComparator());

                // fetch min. travel time, assume station id order
                String line = routeName.split(" ")[0];
                String routeId = routeName.replace(" ", "").replaceAll("@@.*", "");
                // A route with no stations throws here, and the outer catch then abandons every
                // route.
                HashMap stationTravelTimes = fetchTravelTimes(line, stationIds.get(0));
                if (verbose) System.out.println(stationTravelTimes);
                // The last station in sorted order is the origin for the return direction's times.
                HashMap returnStationTravelTimes = fetchTravelTimes(line, stationIds.get(stationIds.size()-1));
                if (verbose) System.out.println(returnStationTravelTimes);

                String endStation = "";
                String departureStation = "";

                // build route json data
                for (int i = 0; i < stationIds.size(); i++) {
                    String stationId = stationIds.get(i);
                    String unsorted_url = "https://m.metro.taipei/station.asp?id=" + stationId;
                    // i restarts at 0 for each route, so later routes overwrite earlier routes'
                    // station files.
                    String unsorted_fileName = fileName + i;
                    downloadInBackground(unsorted_url, unsorted_fileName, "GET");
                    String latlong = parseCoordinates(unsorted_fileName);
                    String latitude = "0", longitude = "0";
                    // The page gives longitude first, and parseCoordinates returns "lon&lat".
                    // Without a match, both values stay "0".
                    if (!latlong.isEmpty()) {
                        longitude = latlong.split("&")[0];
                        latitude = latlong.split("&")[1];
                    }

                    String name = (String) stationList.get(stationId);
                    // The first sorted station is stored as endStation and the last as
                    // departureStation; routeInfo writes them to "departure" and "destination"
                    // respectively.
                    if (i == 0) {
                        endStation = name;
                    }
                    if (i == stationIds.size()-1) {
                        departureStation = name;
                    }

                    JSONObject goograpJson = new JSONObject();
                    goograpJson.put("routeId", routeId);
                    goograpJson.put("goBack", 0);
                    goograpJson.put("stationNameZh", name);
                    // fetchTravelTimes keys its entries as "EndStationLabel EndStationName", so a
                    // lookup succeeds only when the option text has exactly that form.
                    String minTravelTime = (String) stationTravelTimes.get(name);
                    goograpJson.put("stationEn", name);
                    goograpJson.put("seqNo", i);
                    goograpJson.put("latitude", latitude);
                    goograpJson.put("longitude", longitude);
                    goograpJson.put("stationId", stationId+"_0");
                    // The time is packed after "@@" in stopLocationId: a time of "5" for A-1 gives
                    // "A-1@@300", and a missing time gives "A-1@@0". parseInt throws on a
                    // non-integer time, which aborts the whole build.
                    if (minTravelTime != null) {
                        // travel time is given in minutes, store it in seconds
                        goograpJson.put("stopLocationId", stationId + "@@" + (Integer.parseInt(minTravelTime)*60));
                    } else {
                        goograpJson.put("stopLocationId", stationId + "@@" + 0);
                    }
                    metroDataList.put(goograpJson);

                    // for return route
                    goograpJson = new JSONObject();
                    goograpJson.put("routeId", routeId);
                    goograpJson.put("goBack", 1);
                    goograpJson.put("stationNameZh", name);
                    goograpJson.put("stationEn", name);
                    // The return seqNo continues after the outbound stops: with 3 stations, i = 0,
                    // 1, 2 gives 5, 4, 3, so return stops run from the last station back to the
                    // first.
                    goograpJson.put("seqNo", stationIds.size()*2-i-1);
                    goograpJson.put("latitude", latitude);
                    goograpJson.put("longitude", longitude);
                    minTravelTime = (String) returnStationTravelTimes.get(name);
                    goograpJson.put("stationEn", name);
                    // The _0 and _1 suffixes keep the two direction records of one station apart.
                    goograpJson.put("stationId", stationId+"_1");
                    if (minTravelTime != null) {
                        // travel time from the last station, in seconds
                        goograpJson.put("stopLocationId", stationId + "@@" + (Integer.parseInt(minTravelTime)*60));
                    } else {
                        goograpJson.put("stopLocationId", stationId + "@@" + 0);
                    }
                    metroDataList.put(goograpJson);

                    // store station data
                    goograpJson = new JSONObject();
                    goograpJson.put("id", stationId);
                    goograpJson.put("english", name);
                    goograpJson.put("name", name);
                    goograpJson.put("lon", longitude);
                    goograpJson.put("lat", latitude);
                    stationDataList.put(goograpJson);

                }

                // generate route info
                JSONObject routeInfo = new JSONObject();
                routeInfo.put("routeId", routeId);
                routeInfo.put("name", routeName);
                routeInfo.put("departure", endStation);
                routeInfo.put("destination", departureStation);
                routeInfo.put("english", routeName);
                routeInfo.put("departureen", endStation);
                routeInfo.put("destinationen", departureStation);
                routeInfoDataList.put(routeInfo);

            }

            routeData.put("result", metroDataList);
            stationData.put("result", stationDataList);
            routeInfoData.put("result", routeInfoDataList);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the response body to fileName only on HTTP 200 and then returns true. Any other code
     * leaves the file untouched and returns false, and an I/O error is printed and also returns
     * false.
     */
    public boolean downloadFile(String url, String fileName, String method) {

        boolean downloadFlag = false;

        try {

            if (verbose) System.out.println("[BUS] Downloading ...." + url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // add request header
            conn.setRequestProperty("User-Agent", USER_AGENT);
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                InputStream is = conn.getInputStream();
                // Creates or truncates the file; its parent directory must already exist.
                FileOutputStream os = new FileOutputStream(fileName);

                int c = 0;
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, so the loop stops there.
                while ((c = is.read(buffer)) > 0) {
                    os.write(buffer, 0, c);
                }

                os.close();
                is.close();

                downloadFlag = true;

                if (verbose) System.out.println("File downloaded to " + fileName);

            } else {
                if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            conn.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return downloadFlag;
    }
    public HashMap parseRouteGroups(String fileName) {

        HashMap links = new HashMap();

        try {
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            ArrayList links_new = new ArrayList();

            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String str = null;
            StringBuilder src = new StringBuilder();
            while ((str = br.readLine()) != null) {
                // cut off the BOM mark in UTF-8 format files which read by Java
                if (str.startsWith(RouteDataPreparer.BOM_MARK)) {
                    str = str.substring(1);
                }
                src.append(str);
            }
            br.close();
            isr.close();
            fis.close();

            // extract only related data
            String src_r = src.toString().replaceAll(".*?<select.*?>(.*?)<\\/select>.*", "$1") + "</optgroup>";
            // parse Metro line groups with their colors
            String regex = "<optgroup.*?background-color:\\s*(.*?);.*?label='(.*?)'.*?>(.*?)<\\/optgroup>";
            Pattern pt = Pattern.compile(regex);
            Matcher m = pt.matcher(src_r);
            while (m.find()) {

                String color = m.group(1);
                String line = m.group(2) + "@@" + color;
                HashMap stationOptions = parseStationOptions(m.group(3));

                // A repeated label and color pair keeps the last group's options.
                links.put(line, stationOptions);
                if (verbose) System.out.println(line + "\n" + stationOptions);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return links;
    }
    /**
     * Receives a station id from buildRouteJson and sends the text after its first '-' as
     * StartSID. It keeps only the entries whose EndLine equals routeId. Any failure (no '-', a
     * request error, bad JSON or a missing field) silently returns the entries gathered so far,
     * possibly none.
     */
    public HashMap fetchTravelTimes(String routeId, String stationName) {
        HashMap stList = new HashMap();

        try {
            String url = "https://web.metro.taipei/apis/metrostationapi/ticketroutetimesinglestationinfo";
            // The id "A-1" produces {"StartSID":"1","Lang":"tw"}.
            String arg = "{\"StartSID\":\"" + stationName.split("-")[1] + "\",\"Lang\":\"tw\"}";
            //http post request
            String jsonData = ApiClient.postJson(url, arg, 1);

            JSONArray array1 = new JSONArray(jsonData);
            for (int j = 0; j < array1.length(); j++) {
                JSONObject sitData = array1.getJSONObject(j);
                String stationNameStart = sitData.getString("StartStationName");
                String stationNameEnd = sitData.getString("EndStationName");
                String routeIdEnd = sitData.getString("EndLine");
                String stationIdEnd = sitData.getString("EndStationLabel");
                // Converting with toString accepts TravelTime whether the JSON holds a number or a
                // string.
                String minTime = sitData.get("TravelTime").toString();
                if (routeIdEnd.equals(routeId)) {
                    stList.put(stationIdEnd + " " + stationNameEnd, minTime);

                }
            }
        } catch (Exception e) {

        }

        return stList;
    }
    /**
     * The download runs on a new thread, but the immediate join makes this call block until it
     * finishes. The outcome is recorded in downloadOk by the thread.
     */
    public boolean downloadInBackground(String url, String fileName, String method) {

        boolean downloadFlag = false;

        DownloadThread3 downloadThread = new DownloadThread3(this, url, fileName, method);
        downloadThread.start();

        try {
            // If interrupted, the wait ends early and the method returns while the download may
            // still be running.
            downloadThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return downloadFlag;
    }
    /**
     * Returns "lon&lat" from the first match, for example "Longitude=1.5&Latitude=2.5'" gives
     * "1.5&2.5". It returns "" when nothing matches or the file cannot be read.
     */
    public String parseCoordinates(String fileName) {

        try {
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            ArrayList links_new = new ArrayList();

            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String str = null;
            StringBuilder src = new StringBuilder();
            while ((str = br.readLine()) != null) {
                // cut off the BOM mark in UTF-8 format files which read by Java
                if (str.startsWith(RouteDataPreparer.BOM_MARK)) {
                    str = str.substring(1);
                }
                src.append(str);
            }
            br.close();
            isr.close();
            fis.close();

            //Longitude=121.456036&Latitude=25.151911'
            String regex = "Longitude=(.*?)&Latitude=(.*?)'";
            Pattern pt = Pattern.compile(regex);
            Matcher m = pt.matcher(src.toString());
            // The return inside the loop means only the first match is used.
            while (m.find()) {

                String longitude = m.group(1);
                String latitude = m.group(2);
                return longitude + "&" + latitude;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

}
