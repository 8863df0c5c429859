/*
 * Builds and extends an "idmap" file that pairs stop ids from a local bus database with stop ids
 * served by the government real-time transport API at rt.data.gov.hk. generateIdMap fetches each
 * company's routes and route-stop lists and resolves their stops with five-thread pools. It
 * matches each local route direction to a remote one by stop count and concatenated names, then
 * pairs single stops by name or, failing that, by GPS distance. buildMissingIdMap, used by main
 * and rebuildIdMap, takes only local stop location ids that lack an entry in
 * ReadBusInfoDB.londonLaptIdStopId and runs matchStopsByRoute on each in the pool.
 * matchStopsByRoute tries progressively looser name tests and writes each new pair into
 * ReadBusInfoDB's static maps. The pool tasks share routeStopCache, stopDetailCache and
 * logBuilder, and logBuilder is later written to a diagnostic text file.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the caches, match tables and log buffer that a single mapping run fills, so one instance
 * serves one run of generateIdMap or buildMissingIdMap.
 */
public class IdMapBuilder {

    public boolean ready = false;
    /**
     * generateIdMap requests a route list for each code in this order, and each code also names a
     * file route_<code>.txt; a code of "nlb" would take the POST branches instead.
     */
    public String[] companyCodes = { "ctb", "nwfb" };
    /**
     * Base for the POST endpoints route.php and stop.php that are used only when the company code
     * is "nlb".
     */
    String nlbApiUrl = "https://rt.data.gov.hk/v1/transport/nlb";
    /**
     * Filled by mapStopsByPosition with local stop id -> remote stop id, and by generateIdMap with
     * company_key -> location id for "nlb" routes; generateIdMap writes its sorted, name-checked
     * entries to idmap.
     */
    HashMap matchedStopIds = new HashMap();
    /**
     * Positional local -> remote pairs recorded only when a route direction matched exactly with
     * equal stop counts; generateIdMap copies these over matchedStopIds after all routes, so they
     * take precedence.
     */
    HashMap stopIdRemap = new HashMap();
    /**
     * Read by generateIdMap as remote stop id -> stop name when it decides which matched pairs to
     * write out.
     */
    HashMap stopIdLookup = new HashMap();
    /**
     * Static, so it turns on progress prints for every instance and for the static postJson; main
     * sets it to true.
     */
    public static boolean verbose = false;
    public static final String byteOrderMark = "\uFEFF";
    /**
     * Base for the GET endpoints route/<code>, route-stop/<code>/<route>/<direction> and
     * stop/<id>.
     */
    static String   ctbNwfbApiUrl = "https://rt.data.gov.hk/v1/transport/citybus-nwfb";
    /**
     * Sent as the User-Agent header on every GET and POST request made here.
     */
    private final static String userAgent = "Mozilla/5.0";

    /**
     * Incremented by matchStop each time a whole route direction matches by exact concatenated
     * names; generateIdMap resets it before matching and reports it in idmapwithName.txt.
     */
    int sameNameCount = 0;
    /**
     * Keyed by the full route-stop URL, so the same route, company and direction is downloaded at
     * most once per run; values are the JSONArray under "data".
     */
    HashMap routeStopCache = new HashMap();//route -> route-stop
    /**
     * Keyed by the full stop URL and holding the JSONObject under "data"; matchStopsByRoute hits
     * the same stop many times across passes and entries, and this avoids a download each time.
     */
    HashMap stopDetailCache = new HashMap();//stopid -> stop
    /**
     * Diagnostic lines appended by the matching code; generateIdMap writes it to ctbnwfb.txt, and
     * buildMissingIdMap replaces it and writes it to idmapSecondPhase.txt.
     */
    StringBuilder logBuilder = new StringBuilder();

    /**
     * Levenshtein distance by dynamic programming over a (len1+1) x (len2+1) table, where
     * costs[i][j] is the edit count between the first i characters of s1 and the first j of s2;
     * for example "abc" vs "abd" gives 1, and an empty s1 gives s2.length().
     */
    public static int editDistance(String s1, String s2) {
        int[][] costs = new int[s1.length() + 1][s2.length() + 1];
        // Turning a prefix of length i into the empty string costs i deletions, which seeds the
        // first column.
        for (int i = 0; i <= s1.length(); i++)
            costs[i][0] = i;
        for (int j = 0; j <= s2.length(); j++)
            costs[0][j] = j;
        for (int i = 1; i <= s1.length(); i++) {
            for (int j = 1; j <= s2.length(); j++) {
                // Substituting a character costs 0 when the characters already agree and 1
                // otherwise.
                int sameOrNot = (s1.charAt(i - 1) == s2.charAt(j - 1)) ? 0 : 1;
                // The cheapest of deleting from s1, inserting from s2 or substituting; for "ab" vs
                // "b" the final cell is min(costs[1][1]+1, costs[2][0]+1, costs[1][0]+0) = min(2,
                // 3, 1) = 1.
                costs[i][j] = Math.min(costs[i - 1][j] + 1, Math.min(costs[i][j - 1] + 1, costs[i - 1][j - 1] + sameOrNot));
            }
        }
        return costs[s1.length()][s2.length()];
    }

    /**
     * Passing 0 for both timeouts makes fetchUrlWithTimeout skip the setters, so the connection
     * keeps its default timeouts.
     */
    private String fetchUrl(String url, int nTry)
    {
        return this.fetchUrlWithTimeout(url, nTry, 0, 0);
    }

    /**
     * Makes up to nTry GET attempts with no pause between them and returns the first HTTP 200 body
     * decoded as UTF-8. It returns null when every attempt fails, and at once when nTry is 0 or
     * less. An exception or a non-200 status counts as one failed attempt, so nTry=10 means at
     * most ten requests.
     */
    String fetchUrlWithTimeout(String url, int nTry, int connTimeOut, int readTimeout)
    {
        String result = null;
        String newUrl = url;

        while (nTry > 0) {
            try {
                if (verbose)
                    System.out.println("[BUS] Downloading ...." + newUrl);

                URL u = new URL(newUrl);
                installDefaultSsl();
                // The cast to HttpsURLConnection means only https URLs work; a plain http URL
                // throws ClassCastException, which the last catch turns into a failed attempt.
                HttpsURLConnection urlcon = (HttpsURLConnection) u.openConnection();
                urlcon.setRequestMethod("GET");

                // A zero argument leaves the timeout unset; the callers here pass 1000 ms to
                // connect and 5000 or 20000 ms to read.
                if (connTimeOut != 0)
                    urlcon.setConnectTimeout(connTimeOut);
                if (readTimeout != 0)
                    urlcon.setReadTimeout(readTimeout);
                urlcon.setRequestProperty("User-Agent", userAgent);

                int status = urlcon.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlcon.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int n = 0;
                    byte[] buffer = new byte[8192];
                    // Copies the stream in 8 KB chunks until read reports end of stream, so bodies
                    // of any size are fully buffered before decoding.
                    while ((n = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, n);
                    }
                    byte[] allBytes = baos.toByteArray();
                    // Decodes the body as UTF-8 whatever charset the server declares.
                    result = new String(allBytes, "UTF-8");
                    baos.close();
                    is.close();
                    if (verbose)
                        System.out.println("File downloaded to " + newUrl);
                } else {
                    if (verbose)
                        System.out.println("No file to download. Server replied HTTP code: " + status);
                }
                urlcon.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any non-null body ends the retries, including an empty string from a 200 reply with
            // no content.
            if (result != null)
                break;
            nTry--;
            if (verbose)
                System.err.println("Retry downloading http, nTry=" + nTry);
        }

        return result;
    }

    /**
     * Uses the same retry loop as fetchUrlWithTimeout but sends jsonBody as a POST with JSON
     * headers and sets no timeouts; static, so it needs no instance state apart from verbose.
     */
    public static String postJson(String url, String jsonBody, int nTry)
    {
        String result = null;
        String newUrl = url;

        while (nTry > 0) {
            try {
                if (verbose)
                    System.out.println("[BUS] Downloading ...." + newUrl);

                URL u = new URL(newUrl);
                installDefaultSsl();
                HttpsURLConnection urlcon = (HttpsURLConnection) u.openConnection();
                urlcon.setRequestMethod("POST");
                urlcon.setRequestProperty("accept", "application/json");
                urlcon.setRequestProperty("Content-Type", "application/json");
                urlcon.setRequestProperty("charset", "utf-8");
                // Content-Length must count bytes, not chars: a body holding one two-byte UTF-8
                // character has length 1 but sends 2 bytes.
                byte[] jsonBytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                urlcon.setRequestProperty("Content-Length", "" + jsonBytes.length);
                urlcon.setRequestProperty("User-Agent", userAgent);

                // Output must be enabled before getOutputStream, or the connection refuses to send
                // a request body.
                urlcon.setDoOutput(true);
                OutputStream os = urlcon.getOutputStream();
                os.write(jsonBytes);

                // Asking for the status code completes the request, so the body written above is
                // sent before the reply is read.
                int status = urlcon.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlcon.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int n = 0;
                    byte[] buffer = new byte[8192];
                    while ((n = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, n);
                    }
                    byte[] allBytes = baos.toByteArray();
                    result = new String(allBytes, StandardCharsets.UTF_8);
                    baos.close();
                    is.close();
                } else {
                    if (verbose)
                        System.out.println("No file to download. Server replied HTTP code: " + status);
                }
                urlcon.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result != null)
                break;
            nTry--;
            if (verbose)
                System.err.println("Retry downloading http, nTry=" + nTry);
        }

        return result;
    }

    /**
     * Runs only the second phase on a fixed data path with appendOrNot false, so idmap is left
     * untouched and only the logs and downloaded stop files are written.
     */
    public static void main(String[] args) {
        IdMapBuilder imb = new IdMapBuilder();

        verbose = true;
        String srcPath = "citydb3/bushongkongbus";
        imb.buildMissingIdMap(srcPath, false);
    }

    /**
     * Sets the JVM-wide default socket factory used by every later HttpsURLConnection; both
     * request helpers call it before each connection, and a failure is only printed.
     */
    private static void installDefaultSsl()
    {
        // Install the platform's default SSL context for HTTPS connections
        SSLContext sc;
        try {
            sc = SSLContext.getDefault();
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks the remote route direction that best fits a local one. It looks up the keys routeId_0
     * to routeId_5 in stopIdByRouteDir, whose values attachStopNames has turned into
     * "seq&names&route&tail". Only candidates with exactly stopCnt stops are considered. The first
     * candidate whose concatenated names equal stopName wins outright; otherwise the one with the
     * smallest edit distance wins, and on a tie the earlier one is kept. The result is
     * "sequence#tail#1" for an exact hit, "sequence#tail#0" otherwise, or null when no candidate
     * has a matching count.
     */
    public String matchStop(int stopCnt, String stopName, String routeId, HashMap stopIdByRouteDir)
    {
        String[] stopSeqs = {"0", "1", "2", "3", "4", "5"};
        int minDistance = 999999999;
        String matchSeq = null;
        String matchStopLocationId = "";
        boolean exactMatch = false;

        for (int i=0; i < stopSeqs.length; i++) {
            String seq = stopSeqs[i];
            String sequ = (String) stopIdByRouteDir.get(routeId +"_"+ seq);

            if (sequ == null)
                continue;

            String[] seqs = sequ.split("&");
            // The stop count must agree exactly: a 12-stop local direction never matches an 11- or
            // 13-stop remote one, however close the names are.
            if (seqs[0].split("@").length != stopCnt)
                continue;

            // An exact name match stops the search at once, so a later candidate with equal names
            // is never looked at.
            if (stopName.equals(seqs[1])) {
                matchSeq = seqs[0];
                matchStopLocationId = seqs[3];
                exactMatch = true;
                sameNameCount++;
                break;
            }

            // Example: with stopCnt=12, if key _0 has 12 stops at distance 3 and key _1 has 12
            // stops at distance 5, key _0 is chosen and flagged "0".
            int distance = IdMapBuilder.editDistance(stopName, seqs[1]);
            if (distance < minDistance) {
                matchSeq = seqs[0];
                matchStopLocationId = seqs[3];
                minDistance = distance;
            }
        }

        // "#" separates the result fields because the sequence itself uses "@" and ":" and the
        // stored value uses "&".
        if (matchSeq != null)
            return matchSeq + "#"+matchStopLocationId+"#"+(exactMatch ? "1" : "0");
        else
            return null;
    }

    /**
     * Encodes to UTF-8 and decodes back; a well-formed string comes back equal, while an unpaired
     * surrogate is turned into the encoder's replacement byte.
     */
    public String normalizeUtf8(String input) {
        byte[] bytes= input.getBytes(StandardCharsets.UTF_8);
        String utf8String = new String(bytes, StandardCharsets.UTF_8);
        return utf8String;
    }

    // stopIdByRouteDir entries: routeName@routeId@company@goBack@seq@stopName@stopId@directionStopCount
    public String matchStopsByRoute(String laptStopId, ArrayList stopIdByRouteDir) {
        // Tries to find the remote stop id for one local location id, scanning every entry
        // (routeName@routeId@company@goBack@seq@stopName@stopId@directionStopCount) in up to six
        // passes that each loosen the test. Pass 1 needs the stop at the same sequence with an
        // equal name. Passes 2 and 3 need the same sequence, equal direction stop counts and name
        // containment. Pass 4 ignores the sequence but applies fixed name rewrites. Pass 5 allows
        // a remote stop to be shared, and pass 6 only logs. It returns "laptStopId,stop" or null,
        // and any exception during fetching or parsing also ends in null.
        try {
            for (String routeInfo : (ArrayList<String>) stopIdByRouteDir) {
                String[] seqStops = routeInfo.split("@");
                String route = seqStops[1];
                String routeNo = seqStops[0].replaceAll("\\(.*?\\)",""); //39X(39) <-major(variant)
                String company = seqStops[2];
                String[] dirs;
                // Tries the direction that goBack names first, then the other one, since the local
                // direction flag may not agree with the remote one.
                if (seqStops[3].equals("0"))
                    dirs = new String[]{"outbound", "inbound"};
                else
                    dirs = new String[]{"inbound", "outbound"};

                String selectSeq = seqStops[4];
                String stopNameT = seqStops[5].toLowerCase();
                int laptStopCnt = Integer.parseInt(seqStops[7]);

                for (String direction : dirs) {
                    String regionUrl = ctbNwfbApiUrl + "/route-stop/" + company + "/" + routeNo + "/" + direction;
                    JSONArray dat = (JSONArray) routeStopCache.get(regionUrl);
                    // On a cache miss the route-stop list is downloaded with up to 10 tries, a 1 s
                    // connect and a 20 s read timeout; a failed download leaves null for the JSON
                    // parser, which throws and ends the method.
                    if (dat == null) {
                        String rst = fetchUrlWithTimeout(regionUrl, 10, 1000, 20000);
                        JSONObject json = new JSONObject(rst);
                        dat = json.getJSONArray("data");
                        routeStopCache.put(regionUrl, dat);
                    }

                    int totalStopNum = dat.length();
                    for (int k = 0; k < dat.length(); k++) {
                        JSONObject stope = dat.getJSONObject(k);
                        String seq = stope.get("seq").toString();
                        String stop = stope.getString("stop");
                        // Both sides must still be free: once laptStopId gets a mapping, or the
                        // remote stop is already taken by another local id, the stop is skipped;
                        // these static maps are shared by every task in the pool.
                        if (ReadBusInfoDB.londonLaptIdStopId.get(laptStopId) == null && ReadBusInfoDB.londonStopIdLaptId.get(stop) == null) {
                            // Only the remote stop whose seq, as text, equals the local sequence
                            // number is compared, so "3" must be written the same way on both
                            // sides.
                            if (seq.equals(selectSeq))  {
                                String dataUrl = ctbNwfbApiUrl + "/stop/" + stop;
                                JSONObject stopPoint = (JSONObject) stopDetailCache.get(dataUrl);
                                if (stopPoint == null) {
                                    String txt = fetchUrlWithTimeout(dataUrl, 10, 1000, 20000);
                                    JSONObject json = new JSONObject(txt);
                                    stopPoint = json.getJSONObject("data");
                                    stopDetailCache.put(dataUrl, stopPoint);
                                }

                                // Removes commas and spaces and swaps one fixed character so the
                                // remote name has the same form as the local name, which
                                // downloadStopLocations also stripped of commas and spaces.
                                String name_tc = stopPoint.getString("name_tc").replace(",", "").replace(" ", "").trim();
                                name_tc = name_tc.replace("\u6046", "\u6052");

                                // Matches by case-insensitive equality; the pair is written to
                                // both directions of the static maps, so later passes and tasks
                                // see the stop as taken.
                                if (name_tc.toLowerCase().equals(stopNameT)) {
                                    logBuilder.append("Got new mapping : " + laptStopId + " -> " + stop+" : "+name_tc + " <-> "+stopNameT+"\n");
                                    ReadBusInfoDB.londonLaptIdStopId.put(laptStopId, stop);
                                    ReadBusInfoDB.londonStopIdLaptId.put(stop, laptStopId);
                                    return laptStopId+","+stop;
                                }
                                // After the stop at the selected sequence has been checked, the
                                // rest of this direction is skipped, so each direction costs at
                                // most one stop lookup in this pass.
                                break;
                            }
                        }
                    }
                }
            }

            //if sequence doesn't match, but stop count match, consider && name contains text
            for (String routeInfo : (ArrayList<String>) stopIdByRouteDir) {
                String[] seqStops = routeInfo.split("@");
                String route = seqStops[1];
                String routeNo = seqStops[0].replaceAll("\\(.*?\\)",""); //39X(39) <-major(variant)
                String company = seqStops[2];
                String[] dirs;
                if (seqStops[3].equals("0"))
                    dirs = new String[]{"outbound", "inbound"};
                else
                    dirs = new String[]{"inbound", "outbound"};

                String selectSeq = seqStops[4];
                String stopNameT = seqStops[5].toLowerCase();
                int laptStopCnt = Integer.parseInt(seqStops[7]);

                for (String direction : dirs) {
                    String regionUrl = ctbNwfbApiUrl + "/route-stop/" + company + "/" + routeNo + "/" + direction;
                    JSONArray dat = (JSONArray) routeStopCache.get(regionUrl);
                    if (dat == null) {
                        String rst = fetchUrlWithTimeout(regionUrl, 10, 1000, 20000);
                        JSONObject json = new JSONObject(rst);
                        dat = json.getJSONArray("data");
                        routeStopCache.put(regionUrl, dat);
                    }

                    //receive count must match
                    boolean countCheckOk =(laptStopCnt == dat.length()) ;
                    for (int k = 0; k < dat.length(); k++) {
                        JSONObject stope = dat.getJSONObject(k);
                        String seq = stope.get("seq").toString();
                        String stop = stope.getString("stop");
                        if (ReadBusInfoDB.londonLaptIdStopId.get(laptStopId) == null && ReadBusInfoDB.londonStopIdLaptId.get(stop) == null) {
                            if (seq.equals(selectSeq)) {
                                String dataUrl = ctbNwfbApiUrl + "/stop/" + stop;
                                JSONObject stopPoint = (JSONObject) stopDetailCache.get(dataUrl);
                                if (stopPoint == null) {
                                    String txt = fetchUrlWithTimeout(dataUrl, 10, 1000, 20000);
                                    JSONObject json = new JSONObject(txt);
                                    stopPoint = json.getJSONObject("data");
                                    stopDetailCache.put(dataUrl, stopPoint);
                                }

                                // Spaces are kept here, unlike pass 1, so pass 3 can still split
                                // the remote name into its space-separated parts.
                                String name_tc = stopPoint.getString("name_tc").replace(",", "").replace("\u6046", "\u6052");

                                // Containment in either direction accepts a remote name that is
                                // the local name plus extra words, or the reverse.
                                if (countCheckOk && ((name_tc.contains(stopNameT) || stopNameT.contains(name_tc))  )) {
                                    logBuilder.append("Possible " + laptStopId + " -> " + stop + " : " + name_tc + " <-> " + stopNameT + "\n");
                                    ReadBusInfoDB.londonLaptIdStopId.put(laptStopId, stop);
                                    ReadBusInfoDB.londonStopIdLaptId.put(stop, laptStopId);
                                    return laptStopId + "," + stop;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            for (String routeInfo : (ArrayList<String>) stopIdByRouteDir) {
                String[] seqStops = routeInfo.split("@");
                String route = seqStops[1];
                String routeNo = seqStops[0].replaceAll("\\(.*?\\)", ""); //39X(39) <-major(variant)
                String company = seqStops[2];
                String[] dirs;
                if (seqStops[3].equals("0"))
                    dirs = new String[]{"outbound", "inbound"};
                else
                    dirs = new String[]{"inbound", "outbound"};

                String selectSeq = seqStops[4];
                String stopNameT = seqStops[5].toLowerCase();
                int laptStopCnt = Integer.parseInt(seqStops[7]);

                for (String direction : dirs) {
                    String regionUrl = ctbNwfbApiUrl + "/route-stop/" + company + "/" + routeNo + "/" + direction;
                    JSONArray dat = (JSONArray) routeStopCache.get(regionUrl);
                    if (dat == null) {
                        String rst = fetchUrlWithTimeout(regionUrl, 10, 1000, 20000);
                        JSONObject json = new JSONObject(rst);
                        dat = json.getJSONArray("data");
                        routeStopCache.put(regionUrl, dat);
                    }

                    //receive count must match
                    boolean countCheckOk = (laptStopCnt == dat.length());
                    for (int k = 0; k < dat.length(); k++) {
                        JSONObject stope = dat.getJSONObject(k);
                        String seq = stope.get("seq").toString();
                        String stop = stope.getString("stop");
                        if (ReadBusInfoDB.londonLaptIdStopId.get(laptStopId) == null && ReadBusInfoDB.londonStopIdLaptId.get(stop) == null) {
                            if (seq.equals(selectSeq)) {
                                String dataUrl = ctbNwfbApiUrl + "/stop/" + stop;
                                JSONObject stopPoint = (JSONObject) stopDetailCache.get(dataUrl);
                                if (stopPoint == null) {
                                    String txt = fetchUrlWithTimeout(dataUrl, 10, 1000, 20000);
                                    JSONObject json = new JSONObject(txt);
                                    stopPoint = json.getJSONObject("data");
                                    stopDetailCache.put(dataUrl, stopPoint);
                                }

                                String name_tc = stopPoint.getString("name_tc").replace(",", "").replace("\u6046", "\u6052");
                                // Each space-separated part of the remote name is tested on its
                                // own, so a part that equals or contains the local name is enough
                                // when the counts agree.
                                String[] terms = name_tc.split(" ");
                                for (int ti=0; ti < terms.length; ti++) {
                                    if (!countCheckOk || !(terms[ti].contains(stopNameT) || stopNameT.contains(terms[ti])))
                                        continue;

                                    logBuilder.append("Possible2 " + laptStopId + " -> " + stop + " : " + name_tc + " <-> " + stopNameT + "\n");
                                    ReadBusInfoDB.londonLaptIdStopId.put(laptStopId, stop);
                                    ReadBusInfoDB.londonStopIdLaptId.put(stop, laptStopId);
                                    return laptStopId + "," + stop;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // match by normalized name, ignoring the sequence
            for (String routeInfo : (ArrayList<String>) stopIdByRouteDir) {
                String[] seqStops = routeInfo.split("@");
                String route = seqStops[1];
                String routeNo = seqStops[0].replaceAll("\\(.*?\\)", ""); //39X(39) <-major(variant)
                String company = seqStops[2];
                String[] dirs;
                if (seqStops[3].equals("0"))
                    dirs = new String[]{"outbound", "inbound"};
                else
                    dirs = new String[]{"inbound", "outbound"};

                String selectSeq = seqStops[4];
                String stopNameT = seqStops[5].toLowerCase();
                int laptStopCnt = Integer.parseInt(seqStops[7]);

                for (String direction : dirs) {
                    String regionUrl = ctbNwfbApiUrl + "/route-stop/" + company + "/" + routeNo + "/" + direction;
                    JSONArray dat = (JSONArray) routeStopCache.get(regionUrl);
                    if (dat == null) {
                        String rst = fetchUrlWithTimeout(regionUrl, 10, 1000, 20000);
                        JSONObject json = new JSONObject(rst);
                        dat = json.getJSONArray("data");
                        routeStopCache.put(regionUrl, dat);
                    }

                    for (int k = 0; k < dat.length(); k++) {
                        JSONObject stope = dat.getJSONObject(k);
                        String seq = stope.get("seq").toString();
                        String stop = stope.getString("stop");
                        if (ReadBusInfoDB.londonLaptIdStopId.get(laptStopId) == null && ReadBusInfoDB.londonStopIdLaptId.get(stop) == null) {
                            String dataUrl = ctbNwfbApiUrl + "/stop/" + stop;
                            JSONObject stopPoint = (JSONObject) stopDetailCache.get(dataUrl);
                            if (stopPoint == null) {
                                String txt = fetchUrlWithTimeout(dataUrl, 10, 1000, 20000);
                                JSONObject json = new JSONObject(txt);
                                stopPoint = json.getJSONObject("data");
                                stopDetailCache.put(dataUrl, stopPoint);
                            }

                            String name_tc = stopPoint.getString("name_tc").replace(",", "").replace(" ", "").trim();
                            name_tc = name_tc.replace("\u6046", "\u6052");
                            // Fixed rewrites, applied on every route, turn particular remote names
                            // into the form used by the local data; each replace does nothing when
                            // its text is absent.
                            name_tc = name_tc.replace("\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78\u8475\u76db\u570d", "\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78");
                            name_tc = name_tc.replace("\u8056\u58eb\u63d0\u53cd\u66f8\u9662\u9644\u5c6c\u5c0f\u5b78\u9ec3\u9ebb\u89d2\u9053", "\u9999\u6e2f\u8056\u58eb\u63d0\u53cd\u66f8\u9662\u9644\u5c6c\u5c0f\u5b78\u9ec3\u9ebb\u89d2\u9053");
                            name_tc = name_tc.replace("\u5929\u9038\u90a8\u9038\u6d0b\u6a13\u5929\u79c0\u8def", "\u9038\u6d0b\u6a13\u5929\u79c0\u8def");
                            name_tc = name_tc.replace("\u8475\u76db\u90a8\u76db\u5b89\u6a13\u8475\u76db\u570d", "\u8475\u76db\u90a8\u76db\u5b89\u6a13");
                            name_tc = name_tc.replace("\u8475\u8449\u8857\u8475\u76db\u570d", "\u8475\u76db\u8475\u8449\u8857");
                            name_tc = name_tc.replace("\u8475\u76db\u90a8\u76db\u8c50\u6a13\u8475\u76db\u570d", "\u8475\u76db\u90a8\u76db\u8c50\u6a13");
                            name_tc = name_tc.replace("\u674e\u4e00\u8ae4\u7d00\u5ff5\u5b78\u6821\u8475\u76db\u570d", "\u674e\u4e00\u8ae4\u7d00\u5ff5\u5b78\u6821");
                            name_tc = name_tc.replace("\u5927\u5751\u897f\u65b0\u90a8\u6c11\u6a02\u6a13\u7aa9\u4ed4\u8857", "\u6c11\u6a02\u6a13\u7aa9\u4ed4\u8857");
                            name_tc = name_tc.replace("\u65b0\u7fe0\u90a8\u65b0\u660e\u6a13\u8eca\u516c\u5edf\u8def", "\u65b0\u7fe0\u90a8\u8eca\u516c\u5edf\u8def");
                            name_tc = name_tc.replace("\u6f01\u6689\u82d1\u666f\u6689\u95a3\u6f01\u5149\u9053", "\u666f\u6689\u95a3\u6f01\u5149\u9053");
                            name_tc = name_tc.replace("\u9999\u6e2f\u9752\u5e74\u5354\u6703\u674e\u5146\u57fa\u66f8\u9662\u5929\u8475\u8def", "\u9999\u6e2f\u9752\uf98e\u5354\u6703\uf9e1\u5146\u57fa\u66f8\u9662");

                            // Route-specific rewrites apply only when the route number, after its
                            // bracketed variant is removed, equals the number shown.
                            if (routeNo.equals("107"))
                                name_tc = name_tc.replace("\u8b66\u6821\u9053", "\u8b66\u5bdf\u5b78\u9662\u8b66\u6821\u9053");

                            if (routeNo.equals("97A"))
                                name_tc = name_tc.replace("\u9999\u6e2f\u91ab\u5b78\u5c08\u79d1\u5b78\u9662\u6d77\u6d0b\u516c\u5712\u9053", "\u6d77\u6d0b\u516c\u5712\u9053");

                            if (routeNo.equals("930"))
                                name_tc = name_tc.replace("\u9ad8\u76db\u81fa\u8475\u76db\u570d", "\u9ad8\u76db\u81fa").replace("\u8475\u806f\u90a8\u8475\u806f\u8def", "\u8475\u806f\u90a8");

                            if (routeNo.equals("930"))
                                name_tc = name_tc.replace("\u8475\u76db\u897f\u90a8\u8475\u806f\u8def", "\u8475\u76db\u897f\u90a8").replace("\u8475\u76db(\u6771)", "\u8475\u76db\u6771\u5df4\u58eb\u7e3d\u7ad9");

                            if (routeNo.equals("969C"))
                                name_tc = name_tc.replace("\u5929\u745e\u90a8", "\u5929\u745e\u7e3d\u7ad9");

                            if (routeNo.equals("702"))
                                name_tc = name_tc.replace("\u6df1\u6c34\u57d7(\u6b3d\u5dde\u8857)", "\u6df1\u6c34\u57d7\u8b66\u7f72\u6b3d\u5dde\u8857");

                            if (routeNo.equals("104") || routeNo.equals("101"))
                                name_tc = name_tc.replace("\u7239\u6838\u58eb\u8857\u5409\u5e2d\u8857", "\u58eb\u7f8e\u975e\u8def\u5409\u5e2d\u8857");

                            if (routeNo.equals("973") || routeNo.equals("65"))
                                name_tc = name_tc.replace("\u6dfa\u6c34\u7063\u9053102\u865f\u6dfa\u6c34\u7063\u9053", "\u6dfa\u6c34\u7063\u9053110\u865f\u6dfa\u6c34\u7063\u9053");

                            if (routeNo.equals("E23"))
                                name_tc = name_tc.replace("\u6148\u6a02\u90a8\u6a02\u6eff\u6a13\u6bd3\u83ef\u8857", "\u6148\u6a02\u90a8\u6bd3\u83ef\u8857");

                            if (routeNo.equals("111P"))
                                name_tc = name_tc.replace("\u5f69\u5fb7\u90a8\u5f69\u8ce2\u6a13\u5f69\u69ae\u8def", "\u5f69\u5fb7\u90a8\u5f69\u4ec1\u6a13\u5f69\u69ae\u8def");

                            if (routeNo.equals("43M"))
                                name_tc = name_tc.replace("\u57df\u591a\u5229\u9053\u4f11\u61a9\u8655\u57df\u591a\u5229\u9053", "\u6578\u78bc\u6e2f\u9053\u57df\u591a\u5229\u9053");

                            if (routeNo.equals("47P"))
                                name_tc = name_tc.replace("\u9999\u6e2f\u91ab\u5b78\u5c08\u79d1\u5b78\u9662\u6d77\u6d0b\u516c\u5712\u9053", "\u9ec3\u7af9\u5751\u9053\u6d77\u6d0b\u516c\u5712\u9053");

                            // After all rewrites, equality with the local name is still required;
                            // the first stop found in direction order wins.
                            if (!name_tc.toLowerCase().equals(stopNameT))
                                continue;

                            logBuilder.append("Got new mapping without Seq: " + laptStopId + " -> " + stop + " : " + name_tc + " <-> " + stopNameT + "\n");
                            ReadBusInfoDB.londonLaptIdStopId.put(laptStopId, stop);
                            ReadBusInfoDB.londonStopIdLaptId.put(stop, laptStopId);
                            return laptStopId+","+ stop;
                        }
                    }
                }
            }

            //many to one mapping
            for (String routeInfo : (ArrayList<String>) stopIdByRouteDir) {
                String[] seqStops = routeInfo.split("@");
                String route = seqStops[1];
                String routeNo = seqStops[0].replaceAll("\\(.*?\\)", ""); //39X(39) <-major(variant)
                String company = seqStops[2];
                String[] dirs;
                if (seqStops[3].equals("0"))
                    dirs = new String[]{"outbound", "inbound"};
                else
                    dirs = new String[]{"inbound", "outbound"};

                String selectSeq = seqStops[4];
                String stopNameT = seqStops[5].toLowerCase();
                int laptStopCnt = Integer.parseInt(seqStops[7]);

                for (String direction : dirs) {
                    String regionUrl = ctbNwfbApiUrl + "/route-stop/" + company + "/" + routeNo + "/" + direction;
                    JSONArray dat = (JSONArray) routeStopCache.get(regionUrl);
                    if (dat == null) {
                        String rst = fetchUrlWithTimeout(regionUrl, 10, 1000, 20000);
                        JSONObject json = new JSONObject(rst);
                        dat = json.getJSONArray("data");
                        routeStopCache.put(regionUrl, dat);
                    }

                    for (int k = 0; k < dat.length(); k++) {
                        JSONObject stope = dat.getJSONObject(k);
                        String seq = stope.get("seq").toString();
                        String stop = stope.getString("stop");
                        if (ReadBusInfoDB.londonLaptIdStopId.get(laptStopId) == null) {
                            String dataUrl = ctbNwfbApiUrl + "/stop/" + stop;
                            JSONObject stopPoint = (JSONObject) stopDetailCache.get(dataUrl);
                            if (stopPoint == null) {
                                String txt = fetchUrlWithTimeout(dataUrl, 10, 1000, 20000);
                                JSONObject json = new JSONObject(txt);
                                stopPoint = json.getJSONObject("data");
                                stopDetailCache.put(dataUrl, stopPoint);
                            }

                            String name_tc = stopPoint.getString("name_tc").replace(",", "").replace(" ", "").trim();
                            name_tc = name_tc.replace("\u6046", "\u6052");


                            if (routeNo.equals("107"))
                                name_tc = name_tc.replace("\u8b66\u6821\u9053", "\u8b66\u5bdf\u5b78\u9662\u8b66\u6821\u9053");

                            if (routeNo.equals("97A"))
                                name_tc = name_tc.replace("\u9999\u6e2f\u91ab\u5b78\u5c08\u79d1\u5b78\u9662\u6d77\u6d0b\u516c\u5712\u9053", "\u6d77\u6d0b\u516c\u5712\u9053");

                            if (routeNo.equals("930"))
                                name_tc = name_tc.replace("\u9ad8\u76db\u81fa\u8475\u76db\u570d", "\u9ad8\u76db\u81fa").replace("\u8475\u806f\u90a8\u8475\u806f\u8def", "\u8475\u806f\u90a8");

                            if (routeNo.equals("930"))
                                name_tc = name_tc.replace("\u8475\u76db\u897f\u90a8\u8475\u806f\u8def", "\u8475\u76db\u897f\u90a8").replace("\u8475\u76db(\u6771)", "\u8475\u76db\u6771\u5df4\u58eb\u7e3d\u7ad9");

                            if (routeNo.equals("969C"))
                                name_tc = name_tc.replace("\u5929\u745e\u90a8", "\u5929\u745e\u7e3d\u7ad9");

                            if (routeNo.equals("702"))
                                name_tc = name_tc.replace("\u6df1\u6c34\u57d7(\u6b3d\u5dde\u8857)", "\u6df1\u6c34\u57d7\u8b66\u7f72\u6b3d\u5dde\u8857");

                            if (routeNo.equals("104") || routeNo.equals("101"))
                                name_tc = name_tc.replace("\u7239\u6838\u58eb\u8857\u5409\u5e2d\u8857", "\u58eb\u7f8e\u975e\u8def\u5409\u5e2d\u8857");

                            if (routeNo.equals("973") || routeNo.equals("65"))
                                name_tc = name_tc.replace("\u6dfa\u6c34\u7063\u9053102\u865f\u6dfa\u6c34\u7063\u9053", "\u6dfa\u6c34\u7063\u9053110\u865f\u6dfa\u6c34\u7063\u9053");


                            if (routeNo.equals("E23"))
                                name_tc = name_tc.replace("\u6148\u6a02\u90a8\u6a02\u6eff\u6a13\u6bd3\u83ef\u8857", "\u6148\u6a02\u90a8\u6bd3\u83ef\u8857");

                            if (routeNo.equals("111P"))
                                name_tc = name_tc.replace("\u5f69\u5fb7\u90a8\u5f69\u8ce2\u6a13\u5f69\u69ae\u8def", "\u5f69\u5fb7\u90a8\u5f69\u4ec1\u6a13\u5f69\u69ae\u8def");

                            if (routeNo.equals("43M"))
                                name_tc = name_tc.replace("\u57df\u591a\u5229\u9053\u4f11\u61a9\u8655\u57df\u591a\u5229\u9053", "\u6578\u78bc\u6e2f\u9053\u57df\u591a\u5229\u9053");

                            if (routeNo.equals("47P"))
                                name_tc = name_tc.replace("\u9999\u6e2f\u91ab\u5b78\u5c08\u79d1\u5b78\u9662\u6d77\u6d0b\u516c\u5712\u9053", "\u9ec3\u7af9\u5751\u9053\u6d77\u6d0b\u516c\u5712\u9053");


                            // For route 104 the local name is rewritten as well; because stopNameT
                            // is reassigned, the rewrite stays for the rest of this entry, which
                            // is harmless since repeating the replace changes nothing.
                            if (routeNo.equals("104")) {
                                stopNameT = stopNameT.replace("\u9ec3\u68e3\u73ca\u7d00\u5ff5\u4e2d\u5b78\u5357\u660c\u8857", "\u77f3\u7864\u5c3e\u90a8\u7f8e\u6620\u6a13\u5357\u660c\u8857");
                                stopNameT = stopNameT.replace("\u5f3c\u8857\u5f4c\u6566\u9053", "\u78a7\u8857\u5f4c\u6566\u9053");
                            }


                            if (!name_tc.toLowerCase().equals(stopNameT))
                                continue;

                            logBuilder.append("Got new mapping with many-to-one mapping : " + laptStopId + " -> " + stop + " : " + name_tc + " <-> " + stopNameT + "\n");
                            ReadBusInfoDB.londonLaptIdStopId.put(laptStopId, stop);
                            return laptStopId + "," + stop;
                        }
                    }
                }
            }

            // Last pass maps nothing: it logs every remaining candidate with its entry so that
            // unmatched stops can be looked at in the log file.
            for (String routeInfo : (ArrayList<String>) stopIdByRouteDir) {
                String[] seqStops = routeInfo.split("@");
                String route = seqStops[1];
                String routeNo = seqStops[0].replaceAll("\\(.*?\\)", ""); //39X(39) <-major(variant)
                String company = seqStops[2];
                String[] dirs;
                if (seqStops[3].equals("0"))
                    dirs = new String[]{"outbound", "inbound"};
                else
                    dirs = new String[]{"inbound", "outbound"};

                String selectSeq = seqStops[4];
                String stopNameT = seqStops[5].toLowerCase();
                int laptStopCnt = Integer.parseInt(seqStops[7]);

                for (String direction : dirs) {
                    String regionUrl = ctbNwfbApiUrl + "/route-stop/" + company + "/" + routeNo + "/" + direction;
                    JSONArray dat = (JSONArray) routeStopCache.get(regionUrl);
                    if (dat == null) {
                        String rst = fetchUrlWithTimeout(regionUrl, 10, 1000, 20000);
                        JSONObject json = new JSONObject(rst);
                        dat = json.getJSONArray("data");
                        routeStopCache.put(regionUrl, dat);
                    }

                    for (int k = 0; k < dat.length(); k++) {
                        JSONObject stope = dat.getJSONObject(k);
                        String seq = stope.get("seq").toString();
                        String stop = stope.getString("stop");
                        if (ReadBusInfoDB.londonLaptIdStopId.get(laptStopId) == null) {
                            String dataUrl = ctbNwfbApiUrl + "/stop/" + stop;
                            JSONObject stopPoint = (JSONObject) stopDetailCache.get(dataUrl);
                            if (stopPoint == null) {
                                String txt = fetchUrlWithTimeout(dataUrl, 10, 1000, 20000);
                                JSONObject json = new JSONObject(txt);
                                stopPoint = json.getJSONObject("data");
                                stopDetailCache.put(dataUrl, stopPoint);
                            }

                            String name_tc = stopPoint.getString("name_tc").replace(",", "").replace(" ", "").trim();
                            name_tc = name_tc.replace("\u6046", "\u6052");
                            name_tc = name_tc.replace("\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78\u8475\u76db\u570d", "\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78");
                            logBuilder.append("Not matched " + laptStopId + " -> " + stop + " : " + name_tc + " <-> " + stopNameT + " " + routeInfo + "\n");
                        }
                    }
                }
            }

            return null;
        }

        catch (Exception ex) {
        }
        return null;
    }

    /**
     * Joins, with no separator, the names of the ids in a "pos:id@pos:id" sequence, taking the
     * text before the first comma of each stopsMap value; for example ids A -> "X,22.3,114.1" and
     * B -> "Y,22.2,114.2" give "XY". Ids missing from stopsMap are left out, and this string is
     * what matchStop compares.
     */
    public String buildStopSequence(String seqData, HashMap stopsMap) {
        String[] stopIdSeq = seqData.split("@");
        StringBuilder builder = new StringBuilder();
        for (int i=0; i < stopIdSeq.length; i++) {//index:id
            String s = stopIdSeq[i];
            // Every element must contain ":", because the id is read from index 1.
            String[] d = s.split(":");
            String stopName = (String) stopsMap.get(d[1]);
            if (stopName != null)
                builder.append(stopName.split(",")[0]);
        }

        return builder.toString();
    }

    /**
     * Downloads the public stops CSV and returns "hkb"+id -> "name,lat,lon" for stops served by
     * the ctb or nwfb codes, writing id,name,lat,lon lines to stops.txt; it returns null when the
     * download fails.
     */
    public HashMap downloadStopLocations() {
        String data = fetchUrlWithTimeout("https://static.data.gov.hk/td/pt-headway-tc/stops.txt", 10, 1000, 5000);
        if (data == null)
            return null;

        HashMap m = new HashMap();
        data = data.replace("\r\n", "\n");
        String[] lines = data.split("\n");
        StringBuilder dataBuilder = new StringBuilder();
        for (int i=1; i < lines.length; i++) {
            String[] items = BusDataImporter.splitCsvLine(lines[i]);
            String[] platforms = items[1].split("\\|");
            String name = null;
            boolean add = false;
            for (int j=0; j < platforms.length; j++) {
                // Each "|"-separated label is expected to read "[CODES] names", with "+" between
                // codes and "/" between names, so the name at the code's position can be picked.
                Pattern busCompanies = Pattern.compile("\\[(.*?)\\] (.*)");
                Matcher m1 = busCompanies.matcher(platforms[j]);
                if (m1.find()) {
                    String[] companies = m1.group(1).split("\\+");
                    String[] names = m1.group(2).split("/");

                    for (int k=0; k < companies.length; k++) {
                        if (companies[k].toLowerCase().equals("ctb") || companies[k].toLowerCase().equals("nwfb")) {
                            // The name is taken by the position of the matching code, falling back
                            // to the first name: "[A+CTB] N1/N2" gives N2, while "[A+CTB] N1"
                            // gives N1.
                            name = names.length < (k+1) ? names[0] : names[k];
                            name = name.replace("<BR>", "");
                            add = true;
                            break;
                        }
                    }
                }

                // Only the first platform label that lists a matching code supplies the name.
                if (add)
                    break;
            }

            if (add) {
                // Commas are removed so the stored "name,lat,lon" splits cleanly, and spaces are
                // removed to match the normalised remote names.
                name = name.replace(",", "").replace(" ", "");
                String location = name+","+items[2]+","+items[3];
                m.put("hkb"+items[0], location);

                dataBuilder.append(items[0]+","+location + "\n");
            }
        }

        FileUtil.writeFile("stops.txt", dataBuilder.toString());
        return m;
    }

    /**
     * Submits one RouteBuildTask per location id with its entry list to a five-thread pool, then
     * waits for the futures in submission order. Each non-null result must look like "a,b" and
     * becomes a -> b. An exception from any get ends the loop, so results after it are not
     * collected, and the pool is shut down once waiting ends.
     */
    public HashMap matchUnmappedStops(HashMap stopIdsByRouteDir) {
        HashMap matchMap = new HashMap();
        ExecutorService executor = Executors.newFixedThreadPool(5);

        List<Future> submitted = new ArrayList();
        Set keySet = stopIdsByRouteDir.keySet();
        ArrayList keys = new ArrayList();
        keys.addAll(keySet);

        for (int i=0; i < keys.size(); i++) {
            RouteBuildTask task  = new RouteBuildTask(this, (String) keys.get(i), (ArrayList)stopIdsByRouteDir.get(keys.get(i)));
            Future f = executor.submit(task);
            submitted.add(f);
        }


        try {
            for (int i=0; i < submitted.size(); i++) {
                Future f = submitted.get(i);
                String pair = (String) f.get();
                if (pair != null) {
                    String[] d = pair.split(",");
                    matchMap.put(d[0], d[1]);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();

        return matchMap;
    }

    /**
     * Submits one StopFetchTask per stop id to a five-thread pool and collects each non-null
     * "id@detail" result as id -> detail. Later code reads each detail as "name,lat,lon". The
     * progress count uses the submission index, so skipped null results leave gaps.
     */
    public HashMap resolveStopIds(HashSet stopIds) {
        HashMap stopIdsDetails = new HashMap();
        ExecutorService executor = Executors.newFixedThreadPool(5);

        List<Future> submitted = new ArrayList();
        ArrayList stopIdList = new ArrayList();
        stopIdList.addAll(stopIds);

        for (int i=0; i < stopIdList.size(); i++) {
            StopFetchTask task  = new StopFetchTask(this, (String) stopIdList.get(i));
            Future f = executor.submit(task);
            submitted.add(f);
        }


        try {
            for (int i=0; i < submitted.size(); i++) {
                Future f = submitted.get(i);
                String pair = (String) f.get();
                if (pair != null) {
                    String[] d = pair.split("@");
                    stopIdsDetails.put(d[0], d[1]);
                    System.out.println("Process ok : "+(i+1)+"/"+submitted.size());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();

        return stopIdsDetails;
    }

    /**
     * Records the stop sequence of one route in each comma-separated direction into
     * stopIdByRouteDir, with keys route_company_goBack (outbound 0, anything else 1). Each value
     * is "seq:stop@seq:stop..." followed by "#route". Stops from the GET path are added to stopIds
     * for resolveStopIds to fetch later. Stops from the "nlb" path carry their own name and
     * position, so they go straight into stopsMap.
     */
    public void collectRouteStops(String route, String company, String routeNo, String dirs, HashSet stopIds, HashMap stopIdByRouteDir, HashMap stopsMap, HashMap hkbRoutes)
    {
        for (String dir : dirs.split(",")) {
            int goBack = dir.equals("outbound") ? 0 : 1;
            String routeDir = route+"_"+company+"_"+goBack;

            JSONArray dat = null;
            String dataUrl;
            String txt = null;
            if (company.equals("nlb")) {
                // "nlb" route ids that share a route number are told apart by a running index kept
                // in hkbRoutes: the first id for number 11 gets key 11_nlb_0, the next 11_nlb_1,
                // which matches the _0 to _5 suffixes that matchStop tries.
                Integer nText = (Integer) hkbRoutes.get(routeNo);
                if (nText == null)
                    nText = 0;
                else
                    nText++;

                hkbRoutes.put(routeNo, nText);
                routeDir = routeNo+"_"+company+"_"+nText;
                dataUrl = nlbApiUrl + "/stop.php?action=list";
                // The "nlb" stop list is requested with a single try, so one failed POST leaves
                // this route unrecorded.
                txt = postJson(dataUrl, "{\"routeId\":\"" + route + "\"}", 1);
            }
            else {
                dataUrl = ctbNwfbApiUrl + "/route-stop/" + company + "/" + route + "/" + dir;
                dat = (JSONArray) routeStopCache.get(dataUrl);
                if (dat == null) {
                    txt = fetchUrlWithTimeout(dataUrl, 10, 1000, 20000);
                    JSONObject json = new JSONObject(txt);
                    dat = json.getJSONArray("data");
                }
            }

            if (txt != null) {
                if (company.equals("nlb")) {
                    JSONObject json = new JSONObject(txt);
                    dat = json.getJSONArray("stops");
                }
                System.out.println(dat);
                logBuilder.append("--ROUTE-- " +dat.length()+" "+ routeDir+"\n");

                // "nlb" stops carry no usable seq here, so they are numbered 1, 2, 3... in the
                // order the API lists them.
                int id = 1;
                for (int k=0; k < dat.length(); k++) {
                    JSONObject stope = dat.getJSONObject(k);
                    String seq;
                    if (company.equals("nlb")) {
                        String stop = stope.getString("stopId");
                        String name_c = normalizeUtf8(stope.getString("stopName_c"));
                        String latitude = stope.getString("latitude");
                        String longitude = stope.getString("longitude");
                        stopsMap.put(stop, name_c+","+latitude+","+longitude);

                        seq = id + ":" + stop;
                        id++;
                    }
                    else {
                        String stop = stope.getString("stop");

                        stopIds.add(stop);
                        String myseq = stope.get("seq").toString();
                        seq = myseq + ":" + stop;
                    }

                    // Appends to any sequence already stored under this key, with "@" between
                    // entries.
                    String seqExists = (String) stopIdByRouteDir.get(routeDir);
                    if (seqExists == null)
                        stopIdByRouteDir.put(routeDir, seq);
                    else {
                        String seq2 = seqExists + "@" + seq;
                        stopIdByRouteDir.put(routeDir, seq2);
                    }
                    logBuilder.append(seq+"\n");
                }

                // The "#route" tail is what attachStopNames later splits off and keeps as the last
                // "&" field.
                String seqExists = (String) stopIdByRouteDir.get(routeDir);
                if (seqExists != null)
                    stopIdByRouteDir.put(routeDir, seqExists + "#" + route);
            }
        }
    }

    /**
     * Rewrites each value in place from "seq#tail" to "seq&names&route&tail", with names built by
     * buildStopSequence from hkbStops. With noRev the route number comes from hkbRoutes, whose
     * values read "number##company". Keys that are missing there, or whose company matches none of
     * ctb, nwfb or nlb, keep their old value. Putting new values for existing keys during the key
     * iteration is allowed because it does not change the map's structure.
     */
    public void attachStopNames(HashMap stopSequence, HashMap hkbRoutes, HashMap hkbStops, boolean noRev)
    {
        Set seqResultSet = stopSequence.keySet();
        Iterator seqIter = seqResultSet.iterator();
        while (seqIter.hasNext()) {
            String key = (String) seqIter.next();
            String[] d = key.split("_");
            String route = d[0];
            String[] routeInfo = null;

            // resolve the route number and company through hkbRoutes
            if (noRev) {
                route = (String) hkbRoutes.get(route);
                if (route == null)
                    continue;
                routeInfo = route.split("##");
                route = routeInfo[0];
                String comp = routeInfo[1];
                // Skipped keys keep a value with no "&", which is how generateIdMap later tells
                // them apart (d.length != 4).
                if (!comp.toLowerCase().contains("nwfb") && !comp.toLowerCase().contains("ctb") && !comp.toLowerCase().contains("nlb"))
                    continue;
            }

            
            String stopSeq = (String) stopSequence.get(key);
            // Every value must contain "#": loadStopSequences adds "#ROUTEID" and
            // collectRouteStops adds "#route".
            String[] ss = stopSeq.split("#");
            String stopSeq1 = ss[0];
            String stopNames = buildStopSequence(stopSeq1, hkbStops);

            stopSequence.put(key, stopSeq1 + "&" + stopNames + "&" + route+"&"+ss[1]);
        }
    }

    /**
     * Reads the local stop rows, grouping "NNN:stopId" entries under key item[2]_item[0], sorting
     * each group with ColonPrefixComparator and adding the "#ROUTEID" placeholder.
     */
    public HashMap loadStopSequences(String filePath)
    {
        HashMap map = new HashMap();
        String[] stopRev = FileUtil.readLine(filePath);

        for (int i=0; i < stopRev.length; i++) {
            String line = stopRev[i];
            String[] item = line.split(",");
            // The position must be an integer, so a header or malformed row throws
            // NumberFormatException and the load fails.
            int sId = Integer.parseInt(item[1]);
            // Zero-padding to three digits makes the positions compare as text in numeric order up
            // to 999, for example 7 -> "007" sorting before 12 -> "012".
            String sequence = String.format("%03d", sId) + ":" + item[4];
            String key = item[2]+"_"+item[0];
            String value = (String) map.get(key);
            if (value != null) {
                sequence = value + "@" + sequence;
            }

            map.put(key, sequence);
        }

        Set sets = map.keySet();
        Iterator it = sets.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String d =  (String) map.get(key);
            // Copied into an ArrayList because the list from Arrays.asList is backed by the array.
            ArrayList<String> list = new ArrayList(Arrays.asList(d.split("@")));
            Collections.sort(list, new ColonPrefixComparator(this));

            String ordered = "";
            for (String s: list) {
                if (!ordered.isEmpty())
                    ordered += "@";
                ordered += s;
            }

            ordered += "#ROUTEID";
            map.put(key, ordered);
        }

        return map;
    }

    /**
     * Maps column 0 to "col2 without spaces,col3,col1"; returns null when the file cannot be read.
     */
    public HashMap loadStopLocations(String filePath)
    {
        String[] stops = null;
        stops = FileUtil.readLine(filePath);
        if (stops == null)
            return null;

        HashMap location = new HashMap();
        for (int i=0; i < stops.length; i++) {
            String line = stops[i];
            String[] items = line.split(",");
            items[2] = items[2].replace(" ", "");
            String stop = items[2] + "," + items[3] + "," + items[1];

            location.put(items[0], stop);
        }

        return location;
    }

    /**
     * Maps column 3 to column 4, and a later row with the same key replaces an earlier one;
     * generateIdMap expects each value to be "number##company".
     */
    public HashMap loadRouteNames(String filePath)
    {
        HashMap routeNames = new HashMap();
        String[] routeRow = FileUtil.readLine(filePath);

        int i=0;
        for (i=0; i < routeRow.length; i++) {
            String line = routeRow[i];
            String[] items = line.split(",");
            routeNames.put(items[3], items[4]);
        }

        return routeNames;
    }

    /**
     * Full build. Each matched local direction is paired stop by stop via mapStopsByPosition. Only
     * pairs whose two names agree are written to srcPath/idmap, with logs and a name report
     * written beside it. attachStopNames must run on both sides before matchStop, since matchStop
     * reads the "&" fields it creates.
     */
    public void generateIdMap(String srcPath)
    {
        HashMap hkbStops = downloadStopLocations();
        HashMap revStops = loadStopSequences(srcPath+"/stop");
        HashMap hkbRoutes = loadRouteNames(srcPath+"/route");

        attachStopNames(revStops, hkbRoutes, hkbStops, true);
        // GET companies ask for both directions of every route, while "nlb" routes are recorded
        // once as "inbound".
        String[] dirs = new String[]{"inbound","outbound"};
        HashSet stopIds = new HashSet();
        HashMap stopIdByRouteDir = new HashMap();
        HashMap stopsMap = new HashMap();

        for (String company : companyCodes) {
            String txt = null;
            if (company.equals("nlb")) {
                txt = postJson(nlbApiUrl + "/route.php?action=list", "", 1);
            }
            else {
                String dataUrl = ctbNwfbApiUrl + "/route/" + company;
                txt = fetchUrlWithTimeout(dataUrl, 10, 1000, 20000);
            }

            if (txt != null) {
                JSONObject json = new JSONObject(txt);
                JSONArray routes = json.getJSONArray(company.equals("nlb") ? "routes" : "data");
                // A fresh counter map for each company, so the "nlb" route-number indexes start
                // again from 0.
                HashMap hkbRoutes1 = new HashMap();
                ArrayList routeDirs = new ArrayList();
                for (int j=0; j < routes.length(); j++) {
                    JSONObject route = routes.getJSONObject(j);
                    String routeId;
                    String dirs1;
                    String routeNo1 = "";
                    if (company.equals("nlb")) {
                        routeId = route.getString("routeId");
                        routeNo1 = route.getString("routeNo");
                        dirs1 = "inbound";
                    }
                    else {
                        routeId = route.getString("route");
                        dirs1 = String.join(",", dirs);
                    }

                    // An empty route number becomes "-" so each entry always keeps four "@"
                    // fields.
                    if (routeNo1.isEmpty())
                        routeNo1 = "-";

                    routeDirs.add(routeId+"@"+company+"@"+routeNo1+"@"+dirs1);
                }

                Collections.sort(routeDirs, new IndexComparator(this));
                // The list's toString "[a, b]" is turned into one entry per line for the file.
                FileUtil.writeFile("route_" + company + ".txt", routeDirs.toString().replace(", ", "\n").replace("[","").replace("]","").trim());
                processRoutesConcurrently(routeDirs, stopIds, stopIdByRouteDir, stopsMap, hkbRoutes1);
            }
        }

        logBuilder.append("--STOP--\n");
        HashMap stopIdsDetails = resolveStopIds(stopIds);
        attachStopNames(stopIdByRouteDir, null, stopIdsDetails, false);
        logBuilder.append("-- MAPPING --\n");

        sameNameCount = 0;
        Set checkKeys = revStops.keySet();
        Iterator it = checkKeys.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) revStops.get(key);
            String[] d = value.split("&");
            // Only values that attachStopNames rewrote have four "&" fields; routes it skipped are
            // left out here.
            if (d.length != 4)
                continue;

            logBuilder.append(key+" "+d[0] + " " + d[1]+" "+d[2] +" "+d[3]+"\n");
            // Safe to look up because only keys found in hkbRoutes got four fields above.
            String[] routeInfo = ((String) hkbRoutes.get(key.split("_")[0])).split("##");
            // ctb is tested first, so a company name containing both codes is treated as ctb.
            String company = routeInfo[1].toLowerCase();
            if (company.contains("ctb"))
                company = "ctb";
            else if (company.contains("nwfb"))
                company = "nwfb";
            else if (company.contains("nlb"))
                company = "nlb";
            // Passes the local stop count and concatenated names with key number_company;
            // matchStop adds the _0 to _5 suffixes itself.
            String matchStopIdDetail = matchStop(d[0].split("@").length, d[1], d[2]+"_"+company, stopIdByRouteDir);
            if (matchStopIdDetail == null)
                continue;

            String[] temp = matchStopIdDetail.split("#");
            String matchStopId = temp[0];
            String myMatchStopLocId = temp[1];
            boolean exactMatch = temp[2].equals("1");

            // The exact-match flag lets mapStopsByPosition also record index-for-index pairs in
            // stopIdRemap.
            mapStopsByPosition(d[0], hkbStops, matchStopId, stopIdsDetails, exactMatch);
 
            // keep the NLB stop location id
            if (company.equals("nlb")) {
            	matchedStopIds.put(company+"_"+key, myMatchStopLocId);
            }
        }

        // Applied after every route has been mapped, so positional pairs overwrite any name or
        // distance pair stored under the same local id.
        Iterator iter = stopIdRemap.keySet().iterator();
        while (iter.hasNext()) {
            String k = (String) iter.next();
            String v = (String) stopIdRemap.get(k);
            matchedStopIds.put(k, v);
        }

        StringBuilder resultBuilder = new StringBuilder();
        Set checking = matchedStopIds.keySet();
        ArrayList<String> sortedList = new ArrayList();
        sortedList.addAll(checking);

        Collections.sort(sortedList, new KeyComparator(this));
        for (String s : sortedList) {
            String value = (String) matchedStopIds.get(s);
            String nameFromStopId = (String) stopIdLookup.get(value);
            String nameName1 = (String) hkbStops.get(s);
            // A pair is written only when the local stop's name, from hkbStops, equals the name
            // looked up for the remote id.
            if (!nameName1.split(",")[0].equals(nameFromStopId))
                continue;

            if (!resultBuilder.toString().isEmpty())
                resultBuilder.append("\n");
            resultBuilder.append(s+","+value);
        }


        // idmap is rewritten in full, not appended.
        FileUtil.writeFile(srcPath+"/idmap", resultBuilder.toString());
        FileUtil.writeFile("ctbnwfb.txt", logBuilder.toString());

        StringBuilder builder = new StringBuilder();
        StringBuilder n2pp = new StringBuilder();

        // Repeats the name check to split the pairs into agreeing ones and a second list of
        // differing names for the report file.
        for (String s : sortedList) {
            String value = (String) hkbStops.get(s);
            String nameName1 = value.split(",")[0];
            String value1 = (String) matchedStopIds.get(s);
            String nameFromStopId = (String) stopIdLookup.get(value1);
            if (!nameName1.equals(nameFromStopId)) {
                n2pp.append(s + " "+value+" -> "+value1+nameFromStopId+"\n");
                continue;
            }
            if (!builder.toString().isEmpty())
                builder.append("\n");
            builder.append(s + " "+value+" -> "+value1+nameFromStopId);
        }

        builder.append("Same Route-Stop name list: " + sameNameCount);
        FileUtil.writeFile("idmapwithName.txt", builder.toString()+"\n\n\n-------------------NOT SAME STOPANME--->\n"+n2pp.toString());
    }

    /**
     * Runs the second phase and appends any new pairs to cres/idmap.
     */
    public void rebuildIdMap(String cres) {
        buildMissingIdMap(cres, true);

    }

    /**
     * Second phase. It clears both caches and the log, loads the database and downloads stop
     * locations. Local stops are grouped by location id, skipping "hkbK"/"hkbD" ids, companies
     * other than the two codes, and ids absent from the download. Ids that already have a mapping
     * are dropped. The rest go to matchUnmappedStops, and new pairs are sorted and, when
     * appendOrNot is true, appended to cres/idmap.
     */
    public void buildMissingIdMap(String cres, boolean appendOrNot) {
        System.err.printf("Prepare to append non existing stoplocationId to idmap(CTB/NWFB)");

        routeStopCache.clear();
        stopDetailCache.clear();

        logBuilder = new StringBuilder();
        ReadBusInfoDB.initialize(cres, "Zh_tw");
        HashSet routes = ReadBusInfoDB.allRouteIdList;
        HashMap combinedStopId = new HashMap();
        // Keys carry the "hkb" prefix, so stop.stopLocationId must use the same form to be found.
        HashMap laptIdLocation = downloadStopLocations();

        Iterator itr = routes.iterator();
        int entryCount = 0;
        while (itr.hasNext()) {
            String routeId = (String) itr.next();
            RouteInfo m = ReadBusInfoDB.getRouteInfo(routeId);
            ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);

            // Direction counts are needed before any entry is built, because each entry records
            // the stop count of its own direction.
            int countGoback0 = 0;//outbound
            int countGoback1 = 0;//inbound
            for (int i=0; i < stops.size(); i++) {
                StopInfo stop = (StopInfo) stops.get(i);
                String goBack = stop.goBack;
                // Any goBack other than "0" is counted as inbound.
                if (goBack.equals("0"))
                    ++countGoback0;
                else // 1
                    ++countGoback1;

                entryCount = 0;
            }

            for (int i=0; i < stops.size(); i++) {
                StopInfo stop = (StopInfo) stops.get(i);
                if (stop.stopLocationId.startsWith("hkbK") || stop.stopLocationId.startsWith("hkbD"))
                    continue;

                if (!((m.companyNameEn.toLowerCase().contains("nwfb") || m.companyNameEn.toLowerCase().contains("ctb"))))
                    continue;

                // Example: a route with 18 outbound and 17 inbound stops gives 18 to each outbound
                // entry and 17 to each inbound one, the number passes 2 and 3 compare with the
                // remote list length.
                int directStopCount = stop.goBack.equals("0") ? countGoback0 : countGoback1; //outbound/inbound count
                if (laptIdLocation.get(stop.stopLocationId) == null) {
                    System.err.println("Cant find stoplocationid: " + stop.stopLocationId);
                    continue;
                }

                // Only the name part of the downloaded "name,lat,lon" goes into the entry.
                String laptName = ((String) laptIdLocation.get(stop.stopLocationId)).split(",")[0];
                // The field order must match the indexes read by matchStopsByRoute.
                String localStop = m.name+"@"+m.routeId+"@"+m.companyNameEn+"@"+stop.goBack+"@"+stop.sequenceNo+"@"+laptName+"@"+stop.stopId+"@"+directStopCount;
                ArrayList s = (ArrayList) combinedStopId.get(stop.stopLocationId);
                if (s == null) {
                    s = new ArrayList();
                    s.add(localStop);
                    combinedStopId.put(stop.stopLocationId, s);
                }
                else {
                    s.add(localStop);
                }

                entryCount = 0;
            }
        }

        HashMap missingStopId = new HashMap();
        Set missingStopIdSet = combinedStopId.keySet();
        Iterator i1 = missingStopIdSet.iterator();
        int mappedCount = 0;
        while (i1.hasNext()) {
            String laptStopId = (String) i1.next();
            String stopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(laptStopId);
            if (stopId == null) {
                System.out.println("Can't find mapping: "+laptStopId+" "+combinedStopId.get(laptStopId));
                // Counts location ids that still lack a mapping; printed later as count/total.
                mappedCount++;
                missingStopId.put(laptStopId, (ArrayList)combinedStopId.get(laptStopId));
            }
        }

        HashMap extraMap = matchUnmappedStops(missingStopId);
        System.out.println("New Mapping: "+extraMap.size());
        Set keySetx = extraMap.keySet();
        ArrayList list = new ArrayList();
        list.addAll(keySetx);

        Collections.sort(list, new NameComparator(this));
        StringBuilder extraBuilder = new StringBuilder();
        for (int i=0; i < list.size(); i++) {
            String pair = (list.get(i)+","+extraMap.get(list.get(i)));
            if (!extraBuilder.toString().isEmpty())
                extraBuilder.append("\n");
            extraBuilder.append(pair);
        }

        try {
            // Appends only when asked and when something new was found, joining with a newline
            // after the existing contents.
            if (appendOrNot && !extraBuilder.toString().isEmpty()) {
                String str = FileUtil.read(cres + "/idmap", "UTF-8");

                FileUtil.writeFile(cres + "/idmap", str+"\n"+extraBuilder.toString());
            }
            System.out.println("" + mappedCount + "/" + combinedStopId.size());
            System.out.println("Got new mapping:" + extraMap.size());
            FileUtil.writeFile("idmapSecondPhase.txt", logBuilder.toString());
        }
        catch (Exception e) {
        }
    }

    /**
     * Runs one LineProcessTask per route entry in a five-thread pool, every task sharing the same
     * stopIds, stopIdByRouteDir, stopsMap and hkbRoutes. It waits for each future in order before
     * shutting the pool down. An exception from any get ends the wait loop early.
     */
    public void processRoutesConcurrently(ArrayList routeDirs, HashSet stopIds, HashMap stopIdByRouteDir, HashMap stopsMap, HashMap hkbRoutes)
    {
        ExecutorService executor = Executors.newFixedThreadPool(5);

        List<Future> submitted = new ArrayList();
        for (int i=0; i < routeDirs.size(); i++) {
            LineProcessTask task  = new LineProcessTask(this, (String) routeDirs.get(i), stopIds, stopIdByRouteDir, stopsMap, hkbRoutes);
            Future f = executor.submit(task);
            submitted.add(f);
        }
        try {
            for (int i=0; i < submitted.size(); i++) {
                Future f = submitted.get(i);
                f.get();
                System.out.println("Process ok : "+(i+1)+"/"+submitted.size());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
    }

    /**
     * Pairs the stops of one local sequence (stopIdSequ2, named through seqAndName2) with one
     * remote sequence (stopIdSeq1, named through stopResult), where both lookup maps hold
     * "name,lat,lon". Local stops whose name appears on the remote side take that remote stop. The
     * rest take the nearest remote stop not yet claimed in this call. Example: local A,B,C against
     * remote r1 "A", r2 "X", r3 "C" gives A->r1 and C->r3 by name, and B->r2, the only unclaimed
     * stop.
     */
    public void mapStopsByPosition(String stopIdSequ2, HashMap seqAndName2, String stopIdSeq1, HashMap stopResult, boolean exactCount)
    {
        String[] stopIds = null;
        String[] name2Stops = null;
        if (exactCount) {
            stopIds = stopIdSeq1.split("@");
            name2Stops = stopIdSequ2.split("@");
            // Positional pairing needs equal lengths, so the j-th local stop pairs with the j-th
            // remote stop.
            if (stopIds.length == name2Stops.length) {
                for (int j=0; j < stopIds.length; j++) {//map stopid 1 -> stopid2 directly
                    String stopId = stopIds[j];
                    String[] posStopId = stopId.split(":");

                    String stopId1 = posStopId[1];
                    String[] posStopId2 = name2Stops[j].split(":");

                    String stopId2 = posStopId2[1];
                    // Keyed by the local id with the remote id as value, the same direction as
                    // matchedStopIds.
                    stopIdRemap.put(stopId2, stopId1);
                }
            }
        }

        stopIds = stopIdSeq1.split("@");
        HashMap nameToStopId = new HashMap();
        HashMap nameToStopLoc = new HashMap();

        for (int j=0; j < stopIds.length; j++) {//build name to stopId/location mapping related for the routestop certain direction
            String[] posStopId = stopIds[j].split(":");//index:stopid
            String stop = posStopId[1];
            String stopDetail = (String) stopResult.get(stop);
            if (stopDetail == null)
                continue;

            String[] temp = stopDetail.split(",");
            // When two remote stops share a name, the later one replaces the earlier in the name
            // index.
            nameToStopId.put(temp[0], stop);
            nameToStopLoc.put(stop, (temp[1]+","+temp[2]));
        }

        name2Stops = stopIdSequ2.split("@");
        boolean[] mapped = new boolean[name2Stops.length];
        HashMap stopIdReversed = new HashMap();

        for (int k=0; k < mapped.length; k++)
            mapped[k] = false;

        for (int j=0; j < name2Stops.length; j++) {
            String posStopId = name2Stops[j];
            String[] d = posStopId.split(":");
            String stopId = d[1];
            if (stopId == null)
                continue;

            String stopDetail = (String) seqAndName2.get(stopId);
            if (stopDetail == null)
                continue;

            String myDetail = (String) nameToStopId.get(stopDetail.split(",")[0]);
            if (myDetail == null)
                continue;

            // The first local stop with a given name claims the remote stop. A later local stop
            // with the same name is still marked as mapped, so it gets neither a name pair nor a
            // distance pair in this call.
            if (stopIdReversed.get(myDetail) == null) {
                matchedStopIds.put(stopId, myDetail);
                stopIdReversed.put(myDetail, stopId);
            }
            mapped[j] = true;
        }

        for (int j=0; j < name2Stops.length; j++) {//for the mapped stop
            String stopId = name2Stops[j].split(":")[1];
            // Local stops with no location detail are skipped completely, not even logged.
            if (!(seqAndName2.get(stopId) != null))
                continue;

            String[] posStopId = ((String) seqAndName2.get(stopId)).split(",");

            logBuilder.append(name2Stops[j] + " " + posStopId[0] + " " + posStopId[1] + " " + posStopId[2] + " ");
            if (mapped[j]) {
                logBuilder.append(matchedStopIds.get(stopId) + "\n");
                continue;
            }

            //not mapped, find by position distance
            double latitude = Double.parseDouble(posStopId[1]);
            double longitude = Double.parseDouble(posStopId[2]);
            // Only remote stops with a known location are candidates, and any already claimed in
            // this call are passed over.
            Set posStops = nameToStopLoc.keySet();

            Iterator it = posStops.iterator();
            // A start value above any real distance, so the first candidate always becomes the
            // nearest.
            double smallDistance = 1E30;
            String stopCloseId = null;
            while (it.hasNext()) {
                String myStop = (String) it.next();
                if (stopIdReversed.get(myStop) != null)
                    continue;

                String myPosition = (String) nameToStopLoc.get(myStop);
                double distance = GPSDistance.GetDistance(latitude, longitude, Double.parseDouble(myPosition.split(",")[0]), Double.parseDouble(myPosition.split(",")[1]));
                if (distance < smallDistance) {
                    smallDistance = distance;
                    stopCloseId = myStop;
                }
            }

            // Null when every located remote stop is already claimed, for example when the local
            // sequence has more stops than the remote one.
            if (stopCloseId != null) {
                matchedStopIds.put(stopId, stopCloseId);
                stopIdReversed.put(stopCloseId, stopId);
                mapped[j] = true;

                String valDetail = (String) stopResult.get(stopCloseId);
                logBuilder.append(stopCloseId + "-----------POSMAPPING :" + posStopId[0] + " -> " + valDetail + "\n");
            } else {
                logBuilder.append("--- NOT FOUND\n");
            }
        }
    }
}
