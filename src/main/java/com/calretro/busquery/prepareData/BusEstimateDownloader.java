/*
 * Downloads live bus and metro arrival estimates from a web API, matches each record to stored
 * stops and timetables, and writes per-stop entries into EstimateTimeInfo. downloadEstimates
 * builds a RouteID filter from an '@'-joined route list, fetches the estimate array through
 * downloadWithRedirect, and passes it to updateRouteEstimates once per route. That method maps
 * records to StopInfo objects, merges repeated stops through putEstimateEntry, fills gaps from New
 * Taipei open data or timetables via applyScheduleTimes, and hands the result to storeEstimates.
 * downloadMetroEstimates follows the same retry flow but parses a live board through
 * updateDestinationEstimates. Instance fields carry state between calls: the current filter and
 * route ids, a timetable array loaded once per download, and the caller's pendingRoutes map
 * guarded by lock.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.TdxRequestSigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusEstimateDownloader {

    /**
     * User-Agent header value sent by both downloadSecure and downloadWithRedirect on every
     * attempt.
     */
    private static final String userAgent = "Mozilla/5.0";
    /**
     * When true, progress goes to standard output and the two download entry points keep the last
     * request URL and response body in lastUrl and lastResponse.
     */
    public boolean debug = false;
    public String lastMessage = "";
    /**
     * Replaced by the caller's map in downloadMetroEstimates and in non-validating
     * downloadEstimates calls. markRouteDownloaded only changes keys that already hold a value, so
     * the caller must seed one key per route id it wants reported.
     */
    public HashMap pendingRoutes = new HashMap() ;
    /**
     * Monitor for pendingRoutes; it is swapped for the caller's object together with the map, so
     * the caller and this downloader synchronize on the same object.
     */
    public Object lock = new Object();
    /**
     * Written only while debug is set, right after a successful download, together with
     * lastResponse.
     */
    public String lastUrl = "";
    public String lastResponse = "";


    public static final String byteOrderMark = "\ufeff";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so 0 is Sunday and 6 is Saturday. The same names
     * serve as property keys in the ServiceDays and ServiceDay timetable objects and inside the
     * schedule filter clause built by fetchSchedule.
     */
    public static String[] weekdayNames = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    /**
     * Reset to false by each download call and set true after the first timetable fetch, so all
     * routes of one '@' list share one scheduleArray instead of downloading it per route.
     */
    private boolean scheduleLoaded = false;
    private JSONArray scheduleArray = new JSONArray();
    /**
     * The '@'-split route ids of the current download, handed to BusDataFetcher6.getSchedules when
     * that schedule source is selected.
     */
    private String[] routeIds;
    /**
     * The OR-joined filter of the current download, reused by fetchSchedule so the timetable
     * request covers the same routes as the estimate request.
     */
    private StringBuilder routeFilter;

    /**
     * Convenience overload that always writes results, i.e. runs with validateOnly set to false.
     */
    private int updateRouteEstimates(String str, String routeId, JSONArray jsonArrEstimate, JSONArray jsonArrStop, String filter, HashMap ntpEstimates) {
        return updateRouteEstimates(str, routeId, jsonArrEstimate, jsonArrStop, filter, ntpEstimates, false);
    }

    /**
     * Returns 1 on success, 0 when findNewestUpdateTime rejects the batch as stale or older than
     * what is stored, and -1 on any parse failure, which the caller treats as a reason to retry.
     * With validateOnly set, records are still parsed and checked, but no entries are built,
     * stored or cleared; only EstimateFetcher.saveEstimates still runs.
     */
    private int updateRouteEstimates(String str, String routeId, JSONArray jsonArrEstimate, JSONArray jsonArrStop, String filter, HashMap ntpEstimates, boolean validateOnly) {
        try {
            // minSeq and firstStopId track the lowest sequence in direction "0", and minSeq2 and
            // firstStopId2 do the same for direction "1". The value 99999 marks a direction with
            // no stops, which leaves its id empty. minSeq2 is later used to rebase direction-1
            // sequences in findNearestStop and to drive the schedule helpers.
            int minSeq = 99999;
            int minSeq2 = 99999;
            String firstStopId = "";
            String firstStopId2 = "";
            ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
            Iterator it = stopInfoList.iterator();
            while(it.hasNext()) {
                StopInfo stopInfo = (StopInfo)it.next();
                if (stopInfo.sequenceNo<minSeq && stopInfo.goBack.equals("0")) {
                    minSeq = stopInfo.sequenceNo;
                    firstStopId = stopInfo.stopId;
                }
                if (stopInfo.sequenceNo<minSeq2 && stopInfo.goBack.equals("1")) {
                    minSeq2 = stopInfo.sequenceNo;
                    firstStopId2 = stopInfo.stopId;
                }
            }
            // plateNumMap maps a stop id (with "_visit" when the visit is non-zero) to a plate.
            // estimateMap maps a city-prefixed stop id to the combined value built for records
            // that carry an Estimates array. estimates holds one EstimateEntry per output key.
            HashMap plateNumMap = new HashMap();
            HashMap estimateMap = new HashMap();
            HashMap estimates = new HashMap();
            // Set as soon as any record carries a NextBusTime. When set, the timetable fill
            // further down is skipped for the whole route.
            boolean fIsRouteDepartureSoonly = false;
            ReadBusInfoDB.log(routeId);
            // substring(3) strips the three-letter city prefix, e.g. "tpe11156" becomes "11156". A
            // null result means the batch is too old or not newer than the stored one, so the
            // method returns 0 and the caller stops without retrying.
            String newestUpdateTime = findNewestUpdateTime(str, routeId.substring(3), jsonArrEstimate);
            if (newestUpdateTime == null)
                return 0;
            String routeIDpah = routeId.substring(3);
            // Counts repeated records for the same stop so that later copies get distinct keys
            // instead of overwriting each other in estimates.
            HashMap estimateCountMap = new HashMap();

            for(int x=0;x<jsonArrEstimate.length();x++) {
                try {
                    JSONObject jsonObject = jsonArrEstimate.getJSONObject(x);
                    // A result of -1 means records are matched on RouteID. Otherwise SubRouteID is
                    // cut to that length before comparing; for a length of 5, "111560" becomes
                    // "11156" and matches route "11156".
                    int subRouteLen = SubRouteIdLength.forCity(str);
                    if (subRouteLen != -1) {
                        String subRouteID = jsonObject.getString("SubRouteID");
                        if (subRouteID.length() > subRouteLen) {
                            subRouteID = subRouteID.substring(0, subRouteLen);
                        }
                        if (!subRouteID.equals(routeIDpah)) {
                            continue;
                        }
                    } else {
                        String routeIDPah2 = jsonObject.getString("RouteID");
                        if (!routeIDPah2.equals(routeIDpah)) {
                            continue;
                        }
                    }
                    // Direction is read through toString, so both numeric and string JSON values
                    // work. StopSequence stays -1 when it is absent or unreadable, which makes
                    // findNearestStop return the first stop with that id.
                    String szStopID = jsonObject.getString("StopID");
                    String szDirection = jsonObject.get("Direction").toString();
                    int nSequence = -1;
                    try {
                        nSequence = jsonObject.getInt("StopSequence");
                    } catch (Exception ex) {
                    }

                    // The city prefix is added so the API stop id matches the stored StopInfo ids.
                    // Records whose stop cannot be found on this route are skipped, not counted as
                    // errors.
                    StopInfo stopInfo2 = findNearestStop(stopInfoList, str + szStopID, szDirection, minSeq2, nSequence);
                    if (stopInfo2 == null)
                        continue;
                    // Drops the city prefix from the matched stop id; str is added back whenever a
                    // key is formed, so keys take the form city plus stop id.
                    String stopId_rtVersion = stopInfo2.stopId.substring(3);
                    String szEstimateTime = null;
                    try {
                        szEstimateTime = jsonObject.get("EstimateTime").toString();
                    } catch (Exception ex) {
                    }
                    // With no EstimateTime, the status is negated into a special estimate.
                    // Statuses 1 to 4 become -1 to -4, and any other status, or none, becomes -1.
                    // For example, StopStatus 3 gives -3, while 0 gives 0, which fails the range
                    // test and becomes -1. A non-numeric status throws and ends the route with -1.
                    if (szEstimateTime==null || szEstimateTime.isEmpty()) {
                        String stopStatus = "";
                        try {
                            stopStatus = jsonObject.get("StopStatus").toString();
                        }catch (Exception ex) {
                        }
                        if (stopStatus.isEmpty()) {
                            szEstimateTime = "-1";
                        } else {
                            int ss = Integer.parseInt(stopStatus);
                            ss = ss * -1;
                            if (ss>-1||ss<-4) {
                                szEstimateTime = "-1";
                            } else {
                                szEstimateTime = "" + ss;
                            }
                        }
                    }
                    // UpdateTime, NextBusTime and PlateNumb are optional and default to empty
                    // strings, which later mean no time, no next trip and no plate.
                    String szUpdateTime = "";
                    try {
                        szUpdateTime = jsonObject.getString("UpdateTime");
                    }catch (Exception ex) {
                    }
                    String szNextBusTime = "";
                    try {
                        szNextBusTime = jsonObject.getString("NextBusTime");
                    }catch (Exception ex) {
                    }
                    String szPlateNumb = "";
                    try {
                        szPlateNumb = jsonObject.getString("PlateNumb");
                    }catch (Exception ex) {
                    }

                    // For city "tao" with estimate source type 4 or 5, the plate is dropped, so
                    // these records never register a bus plate.
                    if (str.equals("tao")) {
                        if (DownloadEstimateTime.downloadSourceTypeTao==4 || DownloadEstimateTime.downloadSourceTypeTao==5) {
                            szPlateNumb = "";
                        }
                    }
                    // Both values are cut down to "HH:mm" by extractTimeOfDay. Because every
                    // update time has the same shape, putEstimateEntry can later order records by
                    // plain string comparison.
                    String updateTimeOnly = extractTimeOfDay(szUpdateTime);
                    String szNextTripTime = extractTimeOfDay(szNextBusTime);

                    if (szNextTripTime!=null && !szNextTripTime.isEmpty())
                        fIsRouteDepartureSoonly = true;
                    int nSeq = stopInfo2.sequenceNo;

                    String estimateValue = null;
                    try {
                        // Records with an Estimates array get a combined value from
                        // EstimateFetcher, keyed by stop id plus "_visit" when visit is non-zero.
                        // A null result becomes "" and is left out of estimateMap. Without that
                        // array, a real plate (not empty and not "-1") is recorded in plateNumMap
                        // under the same stop and visit key.
                        if (jsonObject.has("Estimates")) {
                            String stopIdVisitStr = stopInfo2.stopId;
                            if (stopInfo2.visit!=0) {
                                stopIdVisitStr += "_" + stopInfo2.visit;
                            }
                            estimateValue = EstimateFetcher.buildEstimateValue(stopIdVisitStr, plateNumMap, jsonObject, "", szNextTripTime, szPlateNumb, szEstimateTime,"Estimates","PlateNumb","EstimateTime",true);
                            if (estimateValue==null) {
                                estimateValue = "";
                            } else {
                                estimateMap.put(str + stopId_rtVersion, estimateValue);
                            }
                        } else {
                            try {
                                Integer.parseInt(szEstimateTime);
                            } catch (Exception e) {
                            }
                            String stopIdVisitStr = stopInfo2.stopId;
                            if (szPlateNumb!=null && !szPlateNumb.isEmpty() && !szPlateNumb.equals("-1")) {
                                if (stopInfo2.visit!=0) {
                                    stopIdVisitStr += "_" + stopInfo2.visit;
                                }
                                plateNumMap.put(stopIdVisitStr, szPlateNumb);
                            }
                            estimateValue = "";
                        }

                    }
                    catch (Exception e) {
                        // A failure while building the value only blanks estimateValue for this
                        // record; the record is still stored below.
                        if (estimateValue == null) {
                            estimateValue = "";
                        }
                    }
                    // The first record for a stop is counted as 0 and keeps the plain key. The
                    // second finds 0, stores 1 and uses key "X_1"; the third finds 1, stores 2 and
                    // uses "X_2".
                    Integer nEstimateCount = (Integer)estimateCountMap.get(stopId_rtVersion);
                    if (nEstimateCount!=null) {
                        estimateCountMap.put(stopId_rtVersion, nEstimateCount.intValue() + 1);
                        stopId_rtVersion = stopId_rtVersion + "_" + (nEstimateCount.intValue() + 1);
                    } else {
                        estimateCountMap.put(stopId_rtVersion, 0);
                    }
                    // Both Integer.parseInt calls throw on non-numeric estimate or direction
                    // values, and the catch below turns that into -1 for the whole route.
                    if (!validateOnly) {
                        putEstimateEntry(estimates, str + stopId_rtVersion, szPlateNumb, updateTimeOnly, szNextTripTime, Integer.parseInt(szEstimateTime), null, nSeq, Integer.parseInt(szDirection), estimateValue);
                    }
                }
                catch (Exception e) {
                    // One bad record aborts the whole route with -1, so downloadEstimates can
                    // count the attempt as failed.
                    e.printStackTrace();
                    return -1; // parse error
                }
            }

            // For "ntp", each stop in either direction that got no live entry is filled. The first
            // gap triggers one fetchNewTaipeiEstimates call into the shared ntpEstimates map,
            // which is reused across the routes of one download. The lookup key is the route id
            // plus the full stop id cut at "_"; because that stop id still carries the city
            // prefix, this matches the RouteID + city + StopID keys that fetchNewTaipeiEstimates
            // writes.
            if (str.equals("ntp")) {
                boolean fIsReadNTPOpenData = false;
                String[] directions = {"0", "1"};
                // fill in the stops that the live data left out
                for (String direction : directions) {
                    Iterator it11 =  stopInfoList.iterator();
                    while(it11.hasNext()) {
                        StopInfo stopInfo = (StopInfo)it11.next();
                        if (!stopInfo.goBack.equals(direction) || estimates.get(stopInfo.stopId) != null) {
                            continue;
                        }
                        try {
                            // A thrown fetch only skips this stop. A failed fetch that leaves the
                            // map empty still sets the flag, so later gaps fall back to
                            // EstimateTimeInfo.getArrivalTime instead of downloading again.
                            if (ntpEstimates.size()==0 && !fIsReadNTPOpenData) {
                                fetchNewTaipeiEstimates(str, filter, ntpEstimates);
                                fIsReadNTPOpenData = true;
                            }
                        } catch (Exception ex) {
                            continue;
                        }
                        try {
                            String time;
                            if (ntpEstimates!=null && ntpEstimates.size()>0) {
                                String[] st = stopInfo.stopId.split("_");
                                time = (String)ntpEstimates.get(routeIDpah + st[0]);
                            } else {
                                time = EstimateTimeInfo.getArrivalTime(stopInfo.routeId, stopInfo.stopId);
                            }
                            if (time == null) {
                                continue;
                            }
                            // A time that cannot be parsed still produces an entry, with the
                            // default estimate of -1.
                            Integer estimate = -1;
                            try {
                                estimate = Integer.parseInt(time);
                            } catch (Exception ex) {

                            }
                            ReadBusInfoDB.log("adding " + stopInfo.stopId + " " + stopInfo.name() + " " + estimate);
                            if (debug)
                                System.out.println("adding " + stopInfo.stopId + " " + stopInfo.name() + " " + estimate);
                            // Filled entries have no plate, no update time and no schedule text;
                            // their sequence and direction come from the stored stop.
                            putEstimateEntry(estimates, stopInfo.stopId,"", "","",estimate.intValue(),null,stopInfo.sequenceNo,Integer.parseInt(stopInfo.goBack),"");
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // Receives "0" and/or "1" from the schedule helpers when that direction's last trip of
            // the day has already left; storeEstimates reads these flags to mark stops as
            // finished.
            HashMap nextEstimates = new HashMap();
            // The timetable fill runs only when no record announced a next trip and the city is
            // not tpe, ntp, kee or len.
            if (!fIsRouteDepartureSoonly && !str.equals("tpe") && !str.equals("ntp") && !str.equals("kee") && !str.equals("len")) {
                // The timetable is loaded once per download call. Source type 0 uses fetchSchedule
                // with the shared routeFilter, and other types use BusDataFetcher6 with routeIds.
                // For "tch", only source type 1 loads a schedule here. A null result becomes an
                // empty array, so the flag still blocks any refetch for the remaining routes.
                if (!scheduleLoaded) {
                    if (debug)
                        System.out.println("Download Schedule: " + routeFilter);
                    if (!str.equals("tch") && !str.equals("tpe") && !str.equals("ntp") && !str.equals("kee") && !str.equals("len")) {
                        if (DownloadEstimateTime.downloadSourceTypeSchedule == 0) {
                            scheduleArray = fetchSchedule(str, routeFilter.toString());
                        } else {
                            scheduleArray = BusDataFetcher6.getSchedules(routeIds);
                        }
                    }
                    if (str.equals("tch") && DownloadEstimateTime.downloadSourceTypeSchedule == 1) {
                        scheduleArray = BusDataFetcher6.getSchedules(routeIds);
                    }
                    if (scheduleArray == null) {
                        scheduleArray = new JSONArray();
                    }
                    scheduleLoaded = true;
                }
                // Stops still at -1 that have a timetable time get -98 and that time inside
                // applyScheduleTimes.
                applyScheduleTimes(str + routeIDpah, estimates, nextEstimates, firstStopId, firstStopId2, scheduleArray, stopInfoList, minSeq2);
            }

            // Stored values for the route are cleared only when this batch produced entries, so an
            // empty batch leaves the previous estimates in place.
            if (estimates.size() > 0) {
                if (!validateOnly) {
                    EstimateTimeInfo.clear(str + routeIDpah);
                }
            }

            if (!validateOnly) {
                storeEstimates(str + routeIDpah, estimates, nextEstimates, true);
            }

            // For "tpe", the route's stored plate numbers are cleared right after the new
            // estimates are written.
            if (str.equals("tpe")) {
                if (!validateOnly) {
                    EstimateTimeInfo.clearPlateNum(str + routeIDpah);
                }
            }

            // Runs in validateOnly mode as well, using the Estimates values collected above.
            EstimateFetcher.saveEstimates(str + routeIDpah, estimateMap);
            if (!validateOnly) {
                // The plate map is replaced only when at least one plate was collected, so a batch
                // without plates keeps the earlier plates.
                if (plateNumMap.size()>0) {
                    EstimateTimeInfo.clearEstimatePlateNum(str + routeIDpah);
                    EstimateTimeInfo.setEstimatePlateNum(str + routeIDpah, plateNumMap);
                }
            }

            return 1;

        }
        catch (Exception e) {
            e.printStackTrace();
            return -1; // parse error
        }
    }

    /**
     * Reads metro live-board records for one line. A record counts as direction "1" when its
     * destination id starts with the first direction-0 stop's id, with the city prefix removed and
     * cut at "_"; for firstStopId "abcS01_0" that prefix is "S01". The stop is looked up as city +
     * StationID + "_" + direction. EstimateTime is scaled by 60 into estimateSeconds, and a
     * missing value stores -1. The line's old entries are cleared just before the first matched
     * record, so a board with no matches keeps the old data. The method returns 1, or -1 on any
     * exception.
     */
    private int updateDestinationEstimates(String szCablePastInfoId, String routeId, JSONArray jsonArrayEstimatedTimeOfArrivalCableCar, JSONArray jsonArrayBusStopCableCar, String busPredicate, HashMap ntpEstimates) {
        try {
            ArrayList jsonObjectCableCarStopInfoById = ReadStopInfo.getStopInfoByRouteId(routeId);
            String firstStopId = "";
            String firstStopId2 = "";
            int minSeq = 99999;
            int minSeq2 = 99999;
            Iterator iterator = jsonObjectCableCarStopInfoById.iterator();
            while (iterator.hasNext()) {
                StopInfo stopInfo = (StopInfo) iterator.next();
                if (stopInfo.sequenceNo < minSeq && stopInfo.goBack.equals("0")) {
                    minSeq = stopInfo.sequenceNo;
                    firstStopId = stopInfo.stopId;
                }
                if (stopInfo.sequenceNo >= minSeq2 || !stopInfo.goBack.equals("1")) continue;
                minSeq2 = stopInfo.sequenceNo;
                firstStopId2 = stopInfo.stopId;
            }
            ReadBusInfoDB.log(routeId);
            String lineId = routeId.substring(3);
            int firstInsert = 1;
            for (int i = 0; i < jsonArrayEstimatedTimeOfArrivalCableCar.length(); ++i) {
                JSONObject jsonObject = jsonArrayEstimatedTimeOfArrivalCableCar.getJSONObject(i);
                String entryLineId = jsonObject.getString("LineID");
                if (!entryLineId.equals(lineId)) continue;
                String stationId = jsonObject.getString("StationID");
                String goBack = "0";
                String destinationStaionID = jsonObject.getString("DestinationStaionID");
                if (destinationStaionID.startsWith(firstStopId.substring(3).split("_")[0])) {
                    goBack = "1";
                }
                StopInfo stopInfo = EstimateTimeInfo.findStopInfoByStopId(jsonObjectCableCarStopInfoById, szCablePastInfoId + stationId + "_" + goBack);
                if (stopInfo == null) continue;
                String estimateTime = null;
                try {
                    estimateTime = jsonObject.get("EstimateTime").toString();
                } catch (Exception exception) {
                }
                int estimateSeconds = -1;
                if (estimateTime != null && !estimateTime.isEmpty()) {
                    estimateSeconds = Integer.parseInt(estimateTime) * 60;
                }
                if (firstInsert != 0) {
                    EstimateTimeInfo.clear(szCablePastInfoId + lineId);
                    firstInsert = 0;
                }
                EstimateTimeInfo.insertSingaporeEstimateTime(stopInfo.routeId, stopInfo.stopId, "", "", "", estimateSeconds, "");
            }
            return 1;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns "" for empty input. Otherwise it takes characters 11 to 15 of a
     * "yyyy-MM-ddTHH:mm:ss" style timestamp, so a time part of 08:35:20 gives "08:35". Non-empty
     * input shorter than 16 characters throws.
     */
    private String extractTimeOfDay(String updateTime) {
        String timeOfDay = "";
        if (!updateTime.isEmpty()) {
            timeOfDay = updateTime.substring(11, 16);
        }
        return timeOfDay;
    }

    /**
     * Makes up to times HTTPS GET attempts with 3-second connect and read timeouts. Each response
     * is read as gzip and decoded as UTF-8, and null is returned when every attempt fails.
     * fileName is used only in a debug message.
     */
    private String downloadSecure(String urlStr1, String fileName, int times) {
        URL url;
        String ret = null;
        boolean fAuthRetry = false;
        boolean fAuthRequired = true;
        while (times>0) {
            try {
                if(debug) System.out.println("[BUS] Downloading ...." + urlStr1);
                HttpsURLConnection conn;
                final int ERROR_CODE_OK = 200;

                url = new URL(urlStr1);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("User-Agent", userAgent);
                if (fAuthRequired) {
                    // Signing is applied while fAuthRequired holds, and the signer is told whether
                    // this is the retry after a 429.
                    TdxRequestSigner.signPtxRequest(urlStr1, conn, fAuthRetry);
                }
                conn.setRequestProperty("Accept-Encoding", "gzip");

                int responseCode = conn.getResponseCode();
                if (responseCode == ERROR_CODE_OK) {
                    InputStream inputStream = conn.getInputStream();
                    // The body is always unpacked as gzip. A 200 reply that is not gzip throws an
                    // IOException, which is counted as a failed attempt.
                    GZIPInputStream gis = new GZIPInputStream(inputStream);
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int numGzipBytes;
                    byte[] gzipBuff = new byte[8192];
                    while ((numGzipBytes = gis.read(gzipBuff)) > 0) {
                        buffer.write(gzipBuff, 0, numGzipBytes);
                    }
                    byte[] res = buffer.toByteArray();
                    ret = new String(res, "UTF-8");
                    buffer.close();
                    gis.close();
                    inputStream.close();
                    if(debug) {
                        System.out.println("File downloaded to " + fileName);
                    }
                } else {
                    if(debug) System.out.println("No file to download. Server replied HTTP code: ");
                    // On a 429 while signing, the first one retries with fAuthRetry set, and the
                    // second turns signing off. Both continue before times is decremented, so the
                    // 429 path can add up to two extra attempts.
                    if (responseCode == 429 && fAuthRequired) {
                        if (!fAuthRetry) {
                            fAuthRetry = true;
                            continue;
                        }
                        fAuthRequired = false;
                        continue;
                    }
                }
                conn.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A non-null body ends the loop. Other status codes and I/O errors use up one attempt.
            if (ret != null) {
                break;
            }
            times--;
            if (debug) {
                System.err.println("Retry downloading http, nTry=" + times);
            }
        }

        return ret;
    }

    /**
     * Returns the stop in the given direction whose id, cut at "_", equals stopId. With targetSeq
     * of -1, the first match is returned. Otherwise the match closest in sequence wins, and
     * direction-1 sequences are rebased so the first direction-1 stop counts as 1: with minSeq1 of
     * 30, a stored 32 becomes 3, and a target of 3 gives offset 0. Ties keep the earlier stop.
     * Returns null when nothing matches.
     */
    public StopInfo findNearestStop(ArrayList stopInfoList, String stopId, String goBack, int minSeq1, int targetSeq) {
        Iterator iterator = stopInfoList.iterator();
        int offsetSeq = 100000;
        StopInfo nearestStop = null;
        while(iterator.hasNext()) {
            StopInfo stopInfo = (StopInfo)iterator.next();
            if (stopInfo.goBack.equals(goBack) && stopInfo.stopId.split("_")[0].equals(stopId)) {
                if (targetSeq == -1) {
                    return stopInfo;
                }
                int currentSeq = stopInfo.sequenceNo;
                if (goBack.equals("1")) {
                    currentSeq = currentSeq - minSeq1 + 1;
                }
                int newOffset = Math.abs(currentSeq - targetSeq);
                if (newOffset < offsetSeq) {
                    offsetSeq = newOffset;
                    nearestStop = stopInfo;
                }
            }
        }
        return nearestStop;
    }

    /**
     * Any URL containing "https", in any letter case, goes straight to downloadSecure. Plain HTTP
     * gets the same retry and 429 handling. A 301 or 302 with a Location header hands the new URL
     * to downloadSecure with the original attempt count.
     */
    public String downloadWithRedirect(String urlStr1, String fileName,int times) {
        String urlStr = urlStr1;
        if (urlStr1.toLowerCase().contains("https")) {
            return downloadSecure(urlStr1, fileName, times);
        }
        HttpURLConnection conn;
        URL url;
        String ret = null;
        int tryCount = times;
        boolean fAuthRetry = false;
        boolean fAuthRequired = true;
        while (tryCount>0) {
            try {
                if (debug) {
                    System.out.println("[BUS] Downloading ...." + urlStr1);
                }

                final int ERROR_CODE_OK = 200;
                url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("User-Agent", userAgent);
                if (fAuthRequired) {
                    TdxRequestSigner.signPtxRequest(urlStr1, conn, fAuthRetry);
                }
                conn.setRequestProperty("Accept-Encoding", "gzip");

                int responseCode = conn.getResponseCode();
                // A redirect without a Location header falls through to disconnect and costs one
                // attempt.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP){
                    String newPlace = conn.getHeaderField("Location");
                    if (newPlace != null) {
                        urlStr = newPlace;
                        return downloadSecure(urlStr, fileName, times);
                    }
                } else {
                    if (responseCode == ERROR_CODE_OK) {
                        InputStream inputStream = conn.getInputStream();
                        GZIPInputStream gis = new GZIPInputStream(inputStream);
                        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        int numGzipBytes;
                        byte[] gzipBuff = new byte[8192];
                        while ((numGzipBytes = gis.read(gzipBuff)) > 0) {
                            buffer.write(gzipBuff, 0, numGzipBytes);
                        }
                        byte[] res = buffer.toByteArray();
                        ret = new String(res, "UTF-8");
                        buffer.close();
                        gis.close();
                        inputStream.close();
                        if(debug) {
                            System.out.println("File downloaded to " + fileName);
                        }
                    } else {
                        if(debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                        if (responseCode == 429 && fAuthRequired) {
                            if (!fAuthRetry) {
                                fAuthRetry = true;
                                continue;
                            }
                            fAuthRequired = false;
                            continue;
                        }
                    }
                }
                conn.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
            if (ret != null) {
                break;
            }
            tryCount--;
            if (debug) {
                System.err.println("Retry downloading http, nTry=" + tryCount);
            }
        }

        return ret;
    }
    /**
     * Keeps the lexicographically greatest UpdateTime among this route's records. Because the
     * timestamps share one fixed layout, that is the latest one. A stamp more than 300 seconds
     * away from now, in either direction, gives null. Otherwise the stamp is compared with the one
     * stored under city + route: the first stamp seen and any equal or newer stamp are stored and
     * returned, and an older one gives null.
     */
    public String findNewestUpdateTime(String str,String routeiDpah,JSONArray jsonArrEstimate) {
        String newestUpdateTime = "";
        String busId = "";
        for(int x=0;x<jsonArrEstimate.length();x++) {
            try {
                JSONObject objBusStop = jsonArrEstimate.getJSONObject(x);
                String stopId = null;
                int subRouteLen = SubRouteIdLength.forCity(str);
                if (subRouteLen != -1) {
                    String subRouteID = objBusStop.getString("SubRouteID");
                    if (subRouteID.length() > subRouteLen) {
                        subRouteID = subRouteID.substring(0, subRouteLen);
                    }
                    if (!subRouteID.equals(routeiDpah)) {
                        continue;
                    }
                    // The matched route id, not a stop id, is kept here; it becomes the key under
                    // which the route's update time is stored.
                    stopId = subRouteID;
                } else {
                    String routeIDPah2 = objBusStop.getString("RouteID");
                    if (!routeIDPah2.equals(routeiDpah)) {
                        continue;
                    }
                    stopId = routeIDPah2;
                }
                String srcUpdateTime = "";
                try {
                    srcUpdateTime = objBusStop.getString("UpdateTime");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (srcUpdateTime.isEmpty())
                    continue;
                if (srcUpdateTime.compareTo(newestUpdateTime) > 0) {
                    newestUpdateTime = srcUpdateTime;
                    busId = str + stopId;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String lastUpdateTime = null;
        if (!newestUpdateTime.isEmpty()) {
            ReadBusInfoDB.log("**** newestUpdateTime: " + newestUpdateTime);
            Date now = new Date();
            String updateTime = null;
            // Only stamps of at least 19 characters are age-checked. The first 19 characters, with
            // "T" replaced by a space, are parsed in the local time zone, and any trailing offset
            // is ignored. A parse failure skips the age check and accepts the stamp.
            if (newestUpdateTime.length()>18) {
                updateTime = newestUpdateTime.substring(0, 19).replace("T", " ");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date timeStart = format.parse(updateTime);
                    int secondsBetween = (int) (timeStart.getTime() - now.getTime()) / 1000;
                    if (secondsBetween < 0) secondsBetween *= -1;
                    if (secondsBetween > 300) {
                        ReadBusInfoDB.log("**** newestUpdateTime is out-of-date from now!");
                        return null;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            lastUpdateTime = EstimateTimeInfo.getRouteUpdateTime(busId);
            if (lastUpdateTime == null) {
                EstimateTimeInfo.setRouteUpdateTime(busId, newestUpdateTime);
                return newestUpdateTime;
            }
            ReadBusInfoDB.log("**** lastUpdateTime: " + lastUpdateTime);
            // Equal stamps are accepted, so polling a route whose data has not changed still
            // returns a time and is not reported as stale.
            if (newestUpdateTime.compareTo(lastUpdateTime) >= 0) {
                EstimateTimeInfo.setRouteUpdateTime(busId, newestUpdateTime);
                return newestUpdateTime;
            }
            ReadBusInfoDB.log("**** newestUpdateTime < lastupdatetime");
            return null;
        }
        ReadBusInfoDB.log("**** newestUpdateTime is empty");
        return null;
    }



    /**
     * Puts each "HH:mm" entry on today's date and returns the earliest one that has not passed
     * yet, measured in whole minutes by minutesBetween. For example, at 08:10:30 with
     * ["08:00","08:20","09:00"], 08:00 gives -10 and is skipped, 08:20 gives 9 and 09:00 gives 49,
     * so the result is "08:20". Returns "" when every entry has passed; a parse error stops the
     * scan and returns the best time found so far.
     */
    public String nearestScheduleTime(String goTime, ArrayList timesSchedule ) {

        String nearestTime = "";

        try {
            // check now time
            Date now = new Date();

            String strCurrentDate = "" + String.format("%04d",(now.getYear()+1900)) + '/' + String.format("%02d",(now.getMonth()+1)) + '/' + String.format("%02d",now.getDate());
            SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

            int delayMin = 99999999;
            Iterator it = timesSchedule.iterator();
            while(it.hasNext()) {
                String timeShedule  = (String)it.next();
                Date timeShe = format.parse(strCurrentDate + ' ' + timeShedule + ":00");
                int delayMinu2 = minutesBetween(timeShe, now);
                if (delayMinu2 >= 0) {
                    if (delayMinu2 < delayMin) {
                        delayMin = delayMinu2;
                        nearestTime = timeShedule;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();;
        }

        return nearestTime;
    }

    /**
     * Uses the route's stored timetable lists, chosen by weekday or weekend, and returns at most
     * two entries: the next departure of each list, keyed by the first stop id of direction 0 and
     * of direction 1.
     */
    public HashMap nextScheduleTimes(RouteInfo aRoute,String strRouteId,String strRouteReId ) {
        HashMap results = new HashMap();

        try {
            // check now time
            Date now = new Date();
            String strCurrentDate = "" + String.format("%04d",(now.getYear()+1900)) + '/' + String.format("%02d",(now.getMonth()+1)) + '/' + String.format("%02d",now.getDate());
            SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

            Calendar calendar = Calendar.getInstance();
            // Calendar counts Sunday as 1, so subtracting one gives 0 for Sunday and 6 for
            // Saturday, the two days treated as weekend below.
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            weekday-=1;

            String strCurrentTime = String.format("%02d",now.getHours()) + ':' + String.format("%02d",now.getMinutes()) ;

            ArrayList schedule = aRoute.getSchedule();
            // weekday timetables at 0 and 1, weekend timetables at 2 and 3
            int weekday2 = 0;
            if (weekday==0 || weekday==6) {
                weekday2 = 2;
            }
            if (schedule!=null) {
                ArrayList timesSchedule = (ArrayList) schedule.get(weekday2);
                if (timesSchedule != null) {
                    String nearestTime = nearestScheduleTime(strCurrentTime, timesSchedule);
                    if (!nearestTime.isEmpty()) {
                        results.put(strRouteId, nearestTime);
                    }
                }

                ArrayList timesSchedule2 = (ArrayList) schedule.get(weekday2 + 1);
                if (timesSchedule2 != null) {
                    String nearestTime = nearestScheduleTime(strCurrentTime, timesSchedule2);
                    if (!nearestTime.isEmpty()) {
                        results.put(strRouteReId, nearestTime);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();;
        }

        return results;
    }

    /**
     * Removes apostrophes from the filter, URL-encodes it, and downloads the open-data estimate
     * list with 3 attempts per request. retryCount counts failed downloads and unparseable bodies
     * together, and the third failure returns null without touching busMap. Each record is stored
     * in the caller's busMap as RouteID + routeId + StopID mapped to the EstimateTime string;
     * routeId is the city code passed in by updateRouteEstimates. An error while reading records
     * returns the map as far as it was filled.
     */
    public HashMap fetchNewTaipeiEstimates(String routeId,String busPredicate,HashMap busMap) {
        int retryCount = 0;
        try {
            while (true) {
                String ret;
                while (true) {
                    String encodedBusPredicate = busPredicate.replace("'", "");
                    encodedBusPredicate = URLEncoder.encode(encodedBusPredicate);
                    String paramStr = "$filter=" + encodedBusPredicate;
                    ret = downloadWithRedirect("http://data.ntpc.gov.tw/od/data/api/245793DB-0958-4C10-8D63-E7FA0D39207C?$format=json&" + paramStr, "test", 3);
                    if (ret != null) {
                        break;
                    }
                    retryCount++;
                    if (retryCount == 3) {
                        return null;
                    }
                }

                if (debug) {
                    System.out.println(ret);
                }
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(ret);
                } catch (Exception ex) {
                }
                if (jsonArray == null) {
                    retryCount++;
                    if (retryCount == 3) {
                        return null;
                    }
                    continue;
                }
                ReadBusInfoDB.log("NTPOpenData: " + ret);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject sj = jsonArray.getJSONObject(i);
                    String szRouteID = sj.getString("RouteID");
                    String szStopID = sj.getString("StopID");
                    String szEstimateTime = sj.getString("EstimateTime");

                    busMap.put(szRouteID + routeId + szStopID, szEstimateTime);
                }
                ReadBusInfoDB.log("NTPOpenDataMap: " + busMap);
                return busMap;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return busMap;
    }

    /**
     * The first three characters of str are the city code. A null timetable or any exception
     * yields an empty map, so applyScheduleTimes can still look keys up safely.
     */
    public HashMap collectEstimates(String str,String strRoutetName,HashMap hashMap,JSONArray jsonArrSchedule) {
        HashMap estimates = new HashMap();
        if (jsonArrSchedule!=null) {
            try {
                estimates = collectScheduledArrivals(str.substring(0,3), str, jsonArrSchedule, hashMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return estimates;

    }

    /**
     * For each direction, considers only this route's trips that run today. A ServiceDays or
     * ServiceDay flag other than 1 excludes a trip, and a missing flag includes it. The trip whose
     * first stop departs soonest without having passed is chosen; if none is left, the most
     * recently departed trip is used instead. Its stop times are returned keyed by cityId + StopID
     * + "_" + direction, with "_" + sequence appended for ntp, ksn and kin.
     */
    public HashMap collectScheduledArrivals(String cityId, String routeId, JSONArray scheduleArrayLocal, HashMap estimateMap) {
        Date now = new Date();
        String strCurrentDate = "" + String.format("%04d",(now.getYear()+1900)) + '/' + String.format("%02d",(now.getMonth()+1)) + '/' + String.format("%02d",now.getDate());
        SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

        Calendar calendar = Calendar.getInstance();
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        weekday-=1;

        HashMap scheduleTimeMap = new HashMap();
        try {
            ArrayList list = new ArrayList();
            list.add("0");
            list.add("1");
            String routeiDpah = routeId.substring(3);
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                String direction = (String)iterator.next();
                int nTime = 99999999;
                int nTime2 = -99999999;
                JSONArray tripArray = null;
                JSONArray tripArray2 = null;
                // SubRouteIdLength.forCity is asked with the city code; matching then follows the
                // same RouteID or trimmed SubRouteID rule as updateRouteEstimates.
                for (int tripIndex = 0; tripIndex < scheduleArrayLocal.length(); tripIndex++) {
                    JSONObject objectScheduleArray = scheduleArrayLocal.getJSONObject(tripIndex);
                    int subRouteLen = SubRouteIdLength.forCity(cityId);
                    if (subRouteLen != -1) {
                        String subRouteID = objectScheduleArray.getString("SubRouteID");
                        if (subRouteID.length() > subRouteLen) {
                            subRouteID = subRouteID.substring(0, subRouteLen);
                        }
                        if (!subRouteID.equals(routeiDpah)) {
                            continue;
                        }
                    } else {
                        String routeIDPah2 = objectScheduleArray.getString("RouteID");
                        if (!routeIDPah2.equals(routeiDpah)) {
                            continue;
                        }
                    }
                    if (!direction.equals("" + objectScheduleArray.getInt("Direction"))) {
                        continue;
                    }

                    JSONArray timeTables = null;
                    try {
                        timeTables = objectScheduleArray.getJSONArray("Timetables");
                    }  catch (Exception e) {

                    }

                    if (timeTables!=null) {

                        for(int t=0;t<timeTables.length();t++) {
                            JSONObject aTimeTable = timeTables.getJSONObject(t);
                            Integer dayService = null;
                            try {
                                // get from ServiceDays
                                JSONObject serviceDays = aTimeTable.getJSONObject("ServiceDays");
                                dayService = serviceDays.getInt(weekdayNames[weekday]);
                            } catch (Exception e) {
                                dayService = null;
                            }
                            if (dayService==null) {
                                try {
                                    // get from ServiceDay
                                    JSONObject serviceDays = aTimeTable.getJSONObject("ServiceDay");
                                    dayService = serviceDays.getInt(weekdayNames[weekday]);
                                } catch (Exception e) {

                                }

                            }

                            if (dayService!=null && dayService!=1)
                                continue;


                            JSONArray objectScheduledTimes = aTimeTable.getJSONArray("StopTimes");
                            for(int i2=0;i2<objectScheduledTimes.length();i2++) {
                                JSONObject objectScheduledTime = objectScheduledTimes.getJSONObject(i2);
                                int stopSeq = objectScheduledTime.getInt("StopSequence");
                                // Trips are ranked only by the time at stop sequence 1, i.e. their
                                // departure from the first stop.
                                if (stopSeq != 1) continue;

                                String strScheduleTime = objectScheduledTime.getString("ArrivalTime");//排程时间
                                String dateTimeStr = strCurrentDate + " " + strScheduleTime + ":00";

                                Date scheduleTime = format.parse(dateTimeStr);
                                int nBusTime = minutesBetween(scheduleTime, now);
                                if (nBusTime >= 0 && nBusTime < nTime) { //如果该公车的时间比目前时间大，而且比目前找到最早时间还小，则记录下来
                                    nTime = nBusTime;
                                    tripArray = objectScheduledTimes;
                                }
                                // Also tracks the past departure closest to now, kept as the
                                // fallback for when every trip of the day has left.
                                if (nBusTime < 0 && nBusTime > nTime2) {
                                    nTime2 = nBusTime;
                                    tripArray2 = objectScheduledTimes;
                                }
                            }
                        }
                    }
                }

                if (tripArray == null) {
                    if (tripArray2 != null) {
                        // all schedule is finish
                        tripArray = tripArray2;
                    }
                }

                // Only the fallback trip can have a first-stop time before now, so fRouteFinish
                // marks a direction whose last trip has already departed. That direction is then
                // flagged with 1 in estimateMap.
                if(tripArray!=null) {
                    boolean fRouteFinish = false;
                    for(int i2=0;i2<tripArray.length();i2++) {
                        JSONObject objectScheduledTime = tripArray.getJSONObject(i2);
                        if (objectScheduledTime.getInt("StopSequence") == 1) {
                            String strScheduleTime = objectScheduledTime.getString("ArrivalTime");
                            Date scheduleTime = format.parse(strCurrentDate + " " + strScheduleTime + ":00");
                            if (minutesBetween(scheduleTime, now) < 0) {
                                fRouteFinish = true;
                                break;
                            }
                        }
                    }
                    if (fRouteFinish) {
                        estimateMap.put(direction, 1);
                    }

                    for(int i2=0;i2<tripArray.length();i2++) {
                        JSONObject objectScheduledTime = tripArray.getJSONObject(i2);

                        int vStopSequence = objectScheduledTime.getInt("StopSequence");

                        String stopId = objectScheduledTime.getString("StopID");

                        String strScheduleTime = "";
                        try {
                            strScheduleTime = objectScheduledTime.getString("ArrivalTime");//排程时间
                        }catch (Exception ex) {

                        }

                        String dateTimeStr = strCurrentDate + " " + strScheduleTime + ":00";

                        Date scheduleTime = format.parse(dateTimeStr);
                        int nBusTime = minutesBetween(scheduleTime, now);
                        // On a finished direction, each stop time that has passed is replaced by
                        // the fixed marker text. A stop without ArrivalTime yields an unparseable
                        // string, which throws and ends the method with the entries gathered so
                        // far.
                        if (nBusTime < 0 && fRouteFinish) {
                            strScheduleTime = "末班已過";
                        }

                        String secondaryKey = null;
                        if (cityId.equals("ntp") || cityId.equals("ksn") || cityId.equals("kin")) {
                            secondaryKey = stopId + "_" + direction + "_" + vStopSequence;
                        } else {
                            secondaryKey = stopId + "_" + direction;
                        }
                        if (!strScheduleTime.isEmpty()) {
                            scheduleTimeMap.put(cityId + secondaryKey, strScheduleTime);
                        }
                    }
                }

            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return scheduleTimeMap;
    }
    /**
     * Asks for timetables of the filtered routes that run today. For example, on a Monday the
     * filter "RouteID eq 'X'" becomes "(RouteID eq 'X') and Timetables/any(d:d/ServiceDay/Monday
     * eq '1')". For tan and kin the bare filter is sent. Inter-city ("int") and ntp requests allow
     * 100000 rows, and other cities allow 300. Only one download attempt is made, and null is
     * returned on download or parse failure.
     */
    public JSONArray fetchSchedule(String str,String filter){
        JSONArray jsonArray = null;
        String ret;
        try {
            Calendar calendar = Calendar.getInstance();
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            weekday-=1;

            String scheduleFilter = "Timetables/any(d:d/ServiceDay/" + weekdayNames[weekday] + " eq '1')";
            String cityCode = CityCodeMapper.cityCodeOf(str);
            String newFilter = "(" + filter + ") and " + scheduleFilter;
            if (str.equals("tan")||str.equals("kin"))
                newFilter = filter;

            String scheduleUrl = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/Schedule/InterCity/?$top=100000&$format=JSON";
            if (str.equals("ntp")) {
                scheduleUrl = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/Schedule/City/NewTaipei/?$top=100000&$format=JSON";
            } else if (!str.equals("int")) {
                scheduleUrl = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/Schedule/City/" + cityCode + "/?$top=300&$format=JSON";
            }
            scheduleUrl = scheduleUrl + "&$filter=" + URLEncoder.encode(newFilter);
            // Limits the reply to the four fields that collectScheduledArrivals and the route
            // matching read.
            scheduleUrl += "&$select=RouteID,SubRouteID,Direction,Timetables";
            ret = downloadWithRedirect(scheduleUrl, "", 1);

            if (ret==null) {
                return null;
            }
            jsonArray = new JSONArray(ret);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Only a key that already holds a value is set to 1. Holding lock means the caller can read
     * the map consistently when it synchronizes on the same object.
     */
    public void markRouteDownloaded(String str) {
        synchronized (lock) {
            if ((Integer) pendingRoutes.get(str) != null) {
                pendingRoutes.put(str,1);
            }
        }
    }

    /**
     * Does nothing when the route is not in the database. For "tch", BusDataFetcher6 is used under
     * source type 1, and nextScheduleTimes serves as a fallback when that gives nothing. Other
     * cities use collectEstimates under source type 0 and BusDataFetcher6 otherwise. Every entry
     * still at -1 whose key has a schedule time then becomes -98, with updateTime holding that
     * schedule text for display.
     */
    public void applyScheduleTimes(String routeId, HashMap estimates, HashMap nextEstimates, String firstStopId, String firstStopId2, JSONArray scheduleArrayLocal, ArrayList stopInfoList, int minSeq2) {
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
        if (routeInfo == null) {
            return;
        }
        HashMap scheduleTimes = null;
        if (routeId.startsWith("tch")) {
            if (DownloadEstimateTime.downloadSourceTypeSchedule == 1) {
                scheduleTimes = BusDataFetcher6.getStopStatus(routeId, stopInfoList, scheduleArrayLocal, minSeq2, nextEstimates);
            }
            if (scheduleTimes == null || scheduleTimes.size() == 0) {
                scheduleTimes = nextScheduleTimes(routeInfo, firstStopId, firstStopId2);
            }
        } else if (DownloadEstimateTime.downloadSourceTypeSchedule == 0) {
            scheduleTimes = collectEstimates(routeId, routeInfo.name, nextEstimates, scheduleArrayLocal);
        } else {
            scheduleTimes = BusDataFetcher6.getStopStatus(routeId, stopInfoList, scheduleArrayLocal, minSeq2, nextEstimates);
        }
        for (String key : (Set<String>) estimates.keySet()) {
            EstimateEntry entry = (EstimateEntry) estimates.get(key);
            if (entry.estimateTime == -1) {
                String scheduleTime = (String) scheduleTimes.get(key);
                if (scheduleTime != null) {
                    entry.estimateTime = -98;
                    entry.updateTime = scheduleTime;
                }
            }
        }
    }

    /**
     * The first record for an id creates an entry; when a schedule time is given and the estimate
     * is -1, the entry becomes -98 with updateTime set to that time. A later record replaces the
     * entry when its "HH:mm" update time is greater. At an equal time it replaces the entry only
     * if it has a real plate and the stored plate is "-1" or the new estimate is smaller. For
     * example, stored 08:10/300 s/"ABC" against new 08:10/120 s/"DEF" is replaced. A phaseSource
     * of "null" or "" is stored as null, and scheduleMessage is applied only when a replacement
     * happens.
     */
    public static void putEstimateEntry(HashMap estimateMap, String id, String busSign, String updateTime, String scheduleTime, int estimateTime, String phaseSource, int sequenceNo, int goBack, String scheduleMessage) {
        String estimateString = (String)phaseSource;
        EstimateEntry record = (EstimateEntry)estimateMap.get(id);
        if (record==null) {
            EstimateEntry newRecord = new EstimateEntry(id, estimateTime, updateTime, busSign, phaseSource, sequenceNo, goBack);
            if (!scheduleMessage.isEmpty()) {
                newRecord.scheduleMessage = scheduleMessage;
            }
            if (scheduleTime!=null && !scheduleTime.isEmpty()) {
                if (newRecord.estimateTime==-1) {
                    newRecord.estimateTime = -98;
                    newRecord.updateTime = scheduleTime;
                }
            }
            estimateMap.put(id, newRecord);
        } else {
            boolean hasMessage = false;
            if (updateTime.compareTo(record.updateTime) > 0) {
                record.updateTime = updateTime;
                record.estimateTime = estimateTime;
                if (phaseSource!=null && (phaseSource.equals("null")||phaseSource.isEmpty()))
                    record.phaseSource = null;
                else record.phaseSource = estimateString;
                record.busSign = busSign;
                record.goBack = goBack;
                hasMessage = true;
            } else if (updateTime.compareTo(record.updateTime)==0) {
                if (!busSign.equals("-1") && !busSign.isEmpty() && (record.busSign.equals("-1") || (!record.busSign.equals("-1") && estimateTime < record.estimateTime))) {
                    record.updateTime = updateTime;
                    record.estimateTime = estimateTime;
                    record.busSign = busSign;
                    if (phaseSource!=null && (phaseSource.equals("null")||phaseSource.isEmpty()))
                        record.phaseSource = null;
                    else record.phaseSource = estimateString;
                    record.goBack = goBack;
                    hasMessage = true;
                }
            }
            if (hasMessage && !scheduleMessage.isEmpty()) {
                record.scheduleMessage = scheduleMessage;
            }
        }
    }

    /**
     * Writes the route's entries in RecordComparator order. A plate is shown only on the first
     * entry carrying it; repeats, empty plates and "-1" become null. When checkFutureSchedule is
     * true and AdjustPlateNum is "1", EstimateTimeInfo.modifyStopPlateNum rewrites the plate, and
     * any scheduleMessage is appended after "<>". The update time is passed for both time fields
     * of the stored record.
     */
    private void storeEstimates(String szCablePastInfoId, HashMap hashMap, HashMap hashMapNext, boolean checkFutureSchedule) {
        String plate;
        ArrayList arrayList = new ArrayList();
        for (String szStopID : (Set<String>) hashMap.keySet()) {
            arrayList.add((EstimateEntry)hashMap.get(szStopID));
        }
        Collections.sort(arrayList, new RecordComparator(this));
        HashSet plateSet = new HashSet();
        HashSet knownRouteSet = new HashSet();
        boolean fOutBound = false;
        boolean fInBound = false;
        // A "0" or "1" flag from the schedule helpers means that direction's last trip has left;
        // it turns -1 entries into -3 until the first positive estimate in that direction, in
        // sorted order, clears the flag.
        if (hashMapNext.get("0")!=null)
            fOutBound = true;
        if (hashMapNext.get("1")!=null)
            fInBound = true;
        String duplicateRemovePlate = "";
        for(int x=0;x<arrayList.size();x++) {
            EstimateEntry entry = (EstimateEntry)arrayList.get(x);
            plate = entry.busSign;
            if (duplicateRemovePlate.equals(entry.busSign)) plate = null;
            if (plate !=null && plateSet.contains(plate)) {
                plate = null;
            }
            plateSet.add(entry.busSign);
            duplicateRemovePlate = entry.busSign;
            if (plate!=null && (plate.isEmpty()||plate.equals("-1"))) plate = null;
            try {
                if (checkFutureSchedule && DownloadEstimateTime.AdjustPlateNum!=null && DownloadEstimateTime.AdjustPlateNum.equals("1")) {
                    String note = EstimateTimeInfo.modifyStopPlateNum(plateSet, plate, entry.scheduleMessage, entry.estimateTime / 60);
                    plate = note;
                }
                if (entry.scheduleMessage!=null && !entry.scheduleMessage.isEmpty()) {
                    plate = plate + "<>" + entry.scheduleMessage;
                }

            }catch (Exception ex) {

            }

            if (entry.estimateTime==-1) {
                if (entry.goBack==0 && fOutBound) {
                    entry.estimateTime = -3; // skip
                }
                if (entry.goBack==1 && fInBound) {
                    entry.estimateTime = -3; // skip
                }
            }

            if (entry.estimateTime > 0 && entry.goBack==0) {
                fOutBound = false;
            }

            if (entry.estimateTime > 0 && entry.goBack==1) {
                fInBound = false;
            }


            EstimateTimeInfo.insertSingaporeEstimateTime(szCablePastInfoId, entry.id, plate, entry.updateTime, entry.updateTime, entry.estimateTime, entry.phaseSource);
            knownRouteSet.add(entry.sequenceNo);
        }
    }

    /**
     * Difference in whole minutes, truncated toward zero: +90 s gives 1, -90 s gives -1, and -30 s
     * gives 0. A time up to a minute in the past therefore still counts as not passed for the
     * callers that test for >= 0.
     */
    public static int minutesBetween(Date date, Date date2) {
        return (int) ((date.getTime()-date2.getTime())/60000L);
    }

    /**
     * Loads the route database with an empty file list into the tmp folder setup and prints each
     * route's name next to its id.
     */
    public static void printRouteNames() {

        File tmpFolder = new File("tmp");
        if (!tmpFolder.exists())
            tmpFolder.mkdirs();

        ArrayList dbFileList = new ArrayList();
        ReadBusInfoDB.initialize(dbFileList, "Zh_tw");
        Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
        while(it.hasNext()) {
            String cableCandidRouteId = (String)it.next();
            RouteInfo aRoute = ReadBusInfoDB.getRouteInfo(cableCandidRouteId);
            System.out.println(aRoute.name + " " + cableCandidRouteId);
            BusEstimateDownloader dt = new BusEstimateDownloader();
            dt.debug = true;
        }
    }
    /**
     * Manual driver: selects schedule source type 1, loads citydb/busdb, then downloads route
     * tpe11156 1000 times with fresh downloaders and prints the stored estimates after each run.
     */
    public static void main(String[] args) {

        File tmpFolder = new File("tmp");
        if (!tmpFolder.exists())
            tmpFolder.mkdirs();


        DownloadEstimateTime.downloadSourceTypeSchedule = 1;


        ArrayList dbFileList = new ArrayList();
        dbFileList.add("citydb/busdb");
        ReadBusInfoDB.initialize(dbFileList, "Zh_tw");

        for(int x=0;x<1000;x++) {
            System.out.println(x + " ");
            BusEstimateDownloader dt = new BusEstimateDownloader();
            dt.debug = true;
            boolean fRet = dt.downloadEstimates("tpe11156", "tmp/estimateTimelon.json",new HashMap(),new Object(),4);
            EstimateTimeInfo.printEstimateTime();

        }
    }

    /**
     * Manual driver with logging on: downloads every route in the listed database, prints its
     * estimates, then clears them so each printout shows only that route.
     */
    public static void testTaichungRoutes() {
        ReadBusInfoDB.enableLog = true;
        File tmpFolder = new File("tmp");
        if (!tmpFolder.exists())
            tmpFolder.mkdirs();

        ArrayList dbFileList = new ArrayList();
        dbFileList.add("citydb2/bustaichungdb");
        ReadBusInfoDB.initialize(dbFileList, "Zh_tw");
        Iterator it = ReadBusInfoDB.allRouteIdList.iterator();
        while(it.hasNext()) {
            String routeId = (String)it.next();
            RouteInfo aRoute = ReadBusInfoDB.getRouteInfo(routeId);
            System.out.println(aRoute.name + " " + routeId);
            BusEstimateDownloader dt = new BusEstimateDownloader();
            dt.debug = true;
            dt.downloadEstimates(routeId, "tmp/estimateTimelon.json", new HashMap(), new Object(), 4);
            EstimateTimeInfo.printEstimateTime();
            EstimateTimeInfo.clear(routeId);
        }
    }

    /**
     * Convenience overload that writes results and adopts the caller's pendingRoutes map and lock.
     */
    public boolean downloadEstimates(String replyCd,String fileName, HashMap pendingRoutes, Object locks, int times) {
        return downloadEstimates(replyCd, fileName, pendingRoutes, locks, times, false);
    }
    /**
     * replyCd holds one or more city-prefixed route ids joined by '@', all treated as the city of
     * the first one. Each id adds "RouteID eq '<version><id>'" to an OR filter, where the version
     * comes from BusDataImporter.getVersion(). When the city matches on sub-routes, the last
     * subRouteLen - 4 characters are trimmed; with 8, "12340001" becomes "1234". Returns true only
     * if the batch was parsed and every route was updated.
     */
    public boolean downloadEstimates(String replyCd,String fileName, HashMap pendingRoutes, Object locks, int times, boolean validateOnly) {

        if (!validateOnly) {
            this.pendingRoutes = pendingRoutes;
            this.lock = locks;
        }

        String strCity = replyCd.substring(0, 3);
        String strRouteId = replyCd.substring(3);

        String[] lineIdParts = replyCd.split("@");
        StringBuilder filter = new StringBuilder();
        for (String p : lineIdParts) {
            if (!filter.toString().isEmpty()) {
                filter.append(" or ");
            }
            strRouteId = p.substring(3);
            int subRouteLen = SubRouteIdLength.forCity(strCity);
            if (subRouteLen != -1) {
                int len = subRouteLen - 4;
                strRouteId = strRouteId.substring(0, strRouteId.length() - len);
            }

            filter.append("RouteID eq '" + BusDataImporter.getVersion() + strRouteId + "'");
        }

        // Clears the timetable cache and records the current ids and filter, since
        // updateRouteEstimates and fetchSchedule read them through the fields.
        scheduleLoaded = false;
        routeIds = lineIdParts;
        routeFilter = filter;

        String urlStr = "";
        String ret;
        // Starts at 1, so a parse failure or a -1 from any route ends the loop with readOk false.
        // Network retries happen only inside downloadWithRedirect through times.
        int tryCountNow = 1;
        boolean readOk = false;
        HashMap ntpEstimates = new HashMap();
        while (tryCountNow > 0) {
            String busPredicate = filter.toString();
            String encodedBusPredicate = URLEncoder.encode(busPredicate);
            String cityCode= CityCodeMapper.cityCodeOf(strCity);
            urlStr = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/EstimatedTimeOfArrival/City/" + cityCode + "?$filter=" + encodedBusPredicate + "&$top=100000&$format=JSON";
            // Inter-city routes use a path without the city segment.
            if (cityCode.equals("InterCity")) {
                urlStr = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/EstimatedTimeOfArrival/InterCity" + "?$filter=" + encodedBusPredicate + "&$top=100000&$format=JSON";
            }

            ret = downloadWithRedirect(urlStr, fileName, times);
            // A failed download returns false at once and marks no routes.
            if (ret==null) {
                return false;
            }
            if (debug) {
                lastUrl = urlStr;
                lastResponse = ret;
            }
            JSONArray jsonArrResult = null;
            try {
                jsonArrResult = new JSONArray(ret);
            } catch (Exception ex) {

            }
            if (jsonArrResult==null) {
                tryCountNow--;
                continue;
            }
            boolean readOkEst = true;
            for(int jr=0;jr<lineIdParts.length;jr++) {
                String fetchRouteId = lineIdParts[jr];
                // All routes share one ntpEstimates map, so New Taipei open data is fetched at
                // most once per call. A 0 result returns false at once, leaving only the routes
                // already handled marked.
                int nRet = updateRouteEstimates(strCity,fetchRouteId, jsonArrResult, null, busPredicate, ntpEstimates, validateOnly);
                if (nRet==-1) {
                    tryCountNow--;
                    readOkEst = false;
                    break;
                } else if (nRet==0) {
                    return false;
                }
                if (!validateOnly) {
                    markRouteDownloaded(fetchRouteId);
                }
            }
            if (readOkEst) {
                readOk = true;
                break;
            }
            ReadBusInfoDB.log("**** Try to re-download arrivaltime, routeId=" + replyCd + ", tryCount=" + tryCountNow);
        }
        // Reached on success and after a parse failure alike, so waiting callers see every route
        // of the list as done either way.
        if (!validateOnly) {
            for(int jr=0;jr<lineIdParts.length;jr++) {
                String fetchRouteId = lineIdParts[jr];
                markRouteDownloaded(fetchRouteId);
            }
        }
        return readOk;
    }

    /**
     * Same flow as downloadEstimates, but filtered by LineID against the metro live board and
     * parsed by updateDestinationEstimates. The caller's map and lock are always adopted. The
     * result reflects whether the loop finished the last line without a -1.
     */
    public boolean downloadMetroEstimates(String routeId,String outputFile, HashMap callerRef, Object lockObj, int retryTimes) {
        pendingRoutes = callerRef;
        lock = lockObj;

        String cityId = routeId.substring(0, 3);
        String lineId = routeId.substring(3);

        String[] lineIdArray = routeId.split("@");
        StringBuilder filterBuilder = new StringBuilder();
        for (String aLineIdStr : lineIdArray) {
            if (!filterBuilder.toString().isEmpty()) {
                filterBuilder.append(" or ");
            }
            lineId = aLineIdStr.substring(3);
            filterBuilder.append("LineID eq '" + BusDataImporter.getVersion() + lineId + "'");
        }

        scheduleLoaded = false;
        routeIds = lineIdArray;
        routeFilter = filterBuilder;

        String requestUrl = "";

        int retryCount = 1;
        boolean isIterationCompleteSuccessfully = false;

        String cityCode = CityCodeMapper.cityCodeOf(cityId);
        HashMap arrivalTimeCache = new HashMap();

        while (retryCount > 0) {
            // 1. Encode the filter
            String encodedFilter = URLEncoder.encode(filterBuilder.toString());

            // 2. Build the full URL
            requestUrl = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Rail/Metro/LiveBoard/"
                    + cityCode + "?$filter=" + encodedFilter + "&$top=100000&$format=JSON"
                    + "";
            // A null response returns false at once, and no line is marked as downloaded.
            String responseStr = downloadWithRedirect(requestUrl, outputFile, retryTimes);
            if (responseStr == null) {
                return false;
            }

            if (this.debug) {
                lastUrl = requestUrl;
                lastResponse = responseStr;
            }

            // 3. Parse the live board
            JSONArray liveBoardJson = null;
            try {
                liveBoardJson = new JSONArray(responseStr);
            } catch (Exception ex) {
                // Ignore parse error
            }

            if (liveBoardJson == null) {
                retryCount--;
                continue;
            }


            // Each line is marked as soon as it parses, so lines before a failing one are already
            // reported when the loop breaks.
            for (String savedLineIdStr : lineIdArray) {
                int estimateParseResult = updateDestinationEstimates(cityId, savedLineIdStr, liveBoardJson, null, filterBuilder.toString(), arrivalTimeCache);

                if (estimateParseResult == -1) {
                    retryCount--;
                    isIterationCompleteSuccessfully = false;
                    break;
                } else if (estimateParseResult == 0) {
                    return false;
                }

                isIterationCompleteSuccessfully = true;
                markRouteDownloaded(savedLineIdStr);
            }

            if (isIterationCompleteSuccessfully) {
                break;
            }

            ReadBusInfoDB.log("**** Try to re-download arrivaltime, routeId=" + routeId + ", tryCount=" + retryCount);
        }


        // Mark all routes as complete after the parse loop finishes
        for (String completedLineIdStr : lineIdArray) {
            // Runs after a parse failure too, so every line of the list ends up marked for the
            // caller.
            markRouteDownloaded(completedLineIdStr);
        }

        return isIterationCompleteSuccessfully;
    }
}
