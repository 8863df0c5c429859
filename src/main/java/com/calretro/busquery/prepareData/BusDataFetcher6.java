/*
 * Builds HTTP requests to a remote bus-information server and turns its replies into app data:
 * stop timetables as HTML, real-time arrival estimates from GPS records, fares, car positions,
 * download parameters, and city database archives. Most URLs are assembled as ServerPool.current()
 * plus getHostPrefix(), an endpoint name and getPathSuffix(), with placeholder tokens turned into
 * "." or "/" by buildUrl or HttpHelper.resolveHost. Plain downloads run through downloadUrl, often
 * on a one-thread executor so the caller blocks until the worker finishes. Static flags shared by
 * all calls change requests: testDb adds a test-database parameter, reportEnabled filters reports,
 * cityDbName picks the archive directory, and threadTimes holds per-slot timings for the parallel
 * server race. Most methods catch every exception and return an empty string, empty collection,
 * null or false instead of throwing.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileDownloader;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher6 {
	/**
	 * Read by fetchFromFastestServer as the timing of each query slot; it is replaced by a new
	 * array of nServerPerLoop entries at the start of every round, and the index given to each
	 * BusInfoQueryTask is its slot in this array.
	 */
	static int[] threadTimes;
	public static boolean debug = false;
	/**
	 * When false, reportAsync drops only report types below 10; types 10 and above are still sent.
	 */
	public static boolean reportEnabled = true;
	/**
	 * Directory segment used by fetchCityZip for full city archives; switchCityDb replaces it,
	 * while fetchDiffZip uses its own fixed directory.
	 */
	private static String cityDbName = "citydb5";
	/**
	 * When true, getStopSchedule and getBusSchedules append "&testdb=1" to their request.
	 */
	public static boolean testDb = false;
	/**
	 * Sent as the User-Agent header on every request made by downloadUrl.
	 */
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	public static final String byteOrderMark = "\uFEFF";
	/**
	 * Encoded path pieces; mapSegment turns the first into the host prefix and the second into the
	 * path suffix used by most endpoints.
	 */
	private static String encodedSegmentA = "cgxabcboy";
	private static String encodedSegmentB = "qthr";

	
	/**
	 * Whole minutes from date2 to date1, truncated toward zero by integer division: 90 seconds
	 * gives 1, and a date1 earlier than date2 gives a negative count.
	 */
	private static int minutesBetween(Date date1, Date date2) {
		return (int) ((date1.getTime() - date2.getTime()) / 60000);
	}
	
	/**
	 * Inserted between the server address and the endpoint name in most request URLs.
	 */
	public static String getHostPrefix() {
		return mapSegment(encodedSegmentA);
	}
	
	public static String toFullUrl(String address) {
		return buildUrl(address);
	}
	
	/**
	 * Logs the address and both timeouts through ReadBusInfoDB.log before the download and a
	 * completion line after it; the result is null when the download fails.
	 */
	public static String downloadWithLog(String address, int connectTimeoutMs, int readTimeoutMs) {
		ReadBusInfoDB.log("downloadHostmonster: " + connectTimeoutMs + " " + readTimeoutMs + " " + address);
		String result = downloadWithThreadTimeout(address, connectTimeoutMs, readTimeoutMs);
		ReadBusInfoDB.log("downloadHostmonster: complete!");
		return result;
	}

    /**
     * Fetches the timetable of one stop and renders it with buildTimetableHtml; returns "" when
     * the request gives null or the body is not a JSON array. Only routeId and stopId are
     * URL-encoded, so direction and proj must already be URL-safe.
     */
    public static String getStopSchedule(String routeId, String direction, String stopId, int stopSeq, int minD1Seq, int tryCount, String proj, int colNum, String arrivalTime) {
		String routeIdWithQuotes = URLEncoder.encode(routeId);
		String stopIdWithQuotes = URLEncoder.encode(stopId);
		
		String dbType = "";
		if (testDb) {
			dbType = "&testdb=1";
		}
		// Only the base address goes through HttpHelper.resolveHost; the query string is appended
		// afterwards.
		String urlString = HttpHelper.resolveHost(ServerPool.current() + getHostPrefix() + "zz*getBusStopSchedule" + getPathSuffix()) + 
				"?routeid=" + routeIdWithQuotes + "&stopid=" + stopIdWithQuotes + "&direction=" + direction + "&stopseq=" + stopSeq + "&mind1seq=" + minD1Seq + "&pname=" + proj + dbType;
		
		String sScheduleJson = HttpHelper.request(urlString, tryCount);
		
		if (sScheduleJson == null)
			return "";
		
		JSONArray jsonSchedule = null;
		// A body that is not a JSON array leaves jsonSchedule null, which the next check turns
		// into "".
		try {
			jsonSchedule = new JSONArray(sScheduleJson);
		} catch (Exception ex) {
		}
		
		if (jsonSchedule == null)
			return "";

		return buildTimetableHtml(jsonSchedule, colNum, arrivalTime);
    }
    
    /**
     * Sends one feedback entry and returns the server's reply text, or "" if building the request
     * throws. Only the message is URL-encoded; a null message or type omits that parameter, while
     * a null serial is sent as an empty value.
     */
    public static String sendFeedback(String cityCode, String feedbackType, String feedbackMsg, String pname, String serialNum, int feedbackSeq, String appVersion) {
    	String output = "";
    	try {
    		String feedbackUrl = "";
			String msgParam = "";
			String srlParam = "";
			String typParam = "";
			String ttParam = "";
			String seqParam = "";
			String vsParam = "";
    		
			if (feedbackMsg != null)
				msgParam = "&comment=" + URLEncoder.encode(feedbackMsg);
			
			if (feedbackType != null)
				typParam = "&id=" + feedbackType;
			
			if (serialNum == null)
				serialNum = "";
			
			srlParam = "&serial=" + serialNum;
			
			Date now = new Date();
			// Local time of day as zero-padded HH:mm, for example 7:05 in the morning becomes
			// "07:05".
			ttParam = "&tt=" + String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
			
			seqParam = "&feedbackseq=" + feedbackSeq;
			
			vsParam = "&version=" + appVersion;
    		
    		feedbackUrl = HttpHelper.resolveHost(ServerPool.current() + getHostPrefix() + "zz*getFeedback" + getPathSuffix()) + "?citycode=" + cityCode + "&pname=" + pname + msgParam + typParam + ttParam + srlParam + seqParam + vsParam;
    		output = downloadText(feedbackUrl);
    	} catch (Exception ex) {
    		
    	}
    	
    	return output;
    }

	/**
	 * Returns the id of the first stop in list order whose direction string and sequence both
	 * match, or null when none does.
	 */
	private static String findStopIdBySequence(ArrayList stopList, String direction, int sequence) {
		for (StopInfo si : (ArrayList<StopInfo>) stopList) {
			if (si.goBack.equals(direction) && si.sequenceNo == sequence) {
				return si.stopId;
			}
		}

		return null;
	}

	private static String findStopIdByPrefix(ArrayList stopList, String direction, String prefix) {
		// The trailing underscore makes prefix "abc" match "abc_1" but not "abcd_1".
		prefix = prefix + "_";

		for (StopInfo si : (ArrayList<StopInfo>) stopList) {
			if (si.goBack.equals(direction)) {
				if (si.stopId.startsWith(prefix)) {
					return si.stopId;
				}
			}
		}

		return null;
	}

	// Estimates the time at the target sequence from the recorded (sequence -> time) points,
	// interpolating between neighbours; an "E" suffix marks a time taken from the nearest point.
	public static String estimateArrival(HashMap stopTimeSchedule, int targetSequence) {
		String targetTime = "";

		try {
			if (debug) {
				System.out.println("New Schedule");
				for (Object obj : stopTimeSchedule.keySet()) {
					int seq = (Integer) obj;
					System.out.println(seq + " " + (String) stopTimeSchedule.get(seq));
				}
			}

			// An exact entry for the target sequence wins over any estimate.
			targetTime = (String) stopTimeSchedule.get(targetSequence);
			if (targetTime != null)
				return targetTime;

            Set<Integer> keySet = stopTimeSchedule.keySet();
            ArrayList<Integer> orderedKeySet = new ArrayList<Integer>(keySet);
            // The code below treats the first sorted entry as the smallest sequence and walks the
            // list upward.
            Collections.sort(orderedKeySet, new IntegerComparator());

            // A single-pass loop, so each break skips the remaining fallback checks and goes
            // straight to the return.
            do {
            	int lastSeq = -1;
                String lastTime = "";
                for(int seq: orderedKeySet){
                    String time = (String) stopTimeSchedule.get(seq);
                    
                    // Only the first recorded sequence above the target is acted on; every branch
                    // under this test returns or breaks.
                    if (seq > targetSequence) {
                    	if (lastTime.isEmpty() == false) {
                    		// A gap of more than 5 sequences between the surrounding points is
                    		// considered too wide to interpolate, so the nearest-point fallback is
                    		// used.
                    		if (seq - lastSeq > 5) {
                    			break;
                    		}
                    		
                    		String deltaTime = time;
    						int timeDiff = BusDataImporter.timeDifference(lastTime, time);
    						// Integer division gives whole minutes per stop: with point 3 at
    						// 08:00, point 6 at 08:09, a 9-minute difference and target 5, the
    						// step is 9 / 3 = 3 and the offset 2 * 3 = 6, giving 08:06.
    						timeDiff = (targetSequence - lastSeq) * (timeDiff / (seq - lastSeq));
    						deltaTime = BusDataImporter.addMinutes(lastTime, timeDiff);
    						return deltaTime;
                    	}

                    	// With no point below the target, a first point more than 4 sequences
                    	// ahead is too far to count back from.
                    	if (seq - targetSequence > 4) {
                			break;
                		}
                    	
                    	// The difference is negative, so the time goes back one minute per stop:
                    	// target 5 with the first point 7 at 08:10 adds -2 minutes to 08:10.
                    	int diff = targetSequence - seq;
						String deltaTime = BusDataImporter.addMinutes(time, diff);
						return deltaTime;
                    }
                    
                    lastSeq = seq;
                    lastTime = time;
                }
                
                // Reached only when nothing was returned above; an empty schedule leaves the
                // result null.
                if (targetTime == null && orderedKeySet.size() > 0) {
                	if (targetSequence < orderedKeySet.get(0)) {
                		// Target before every recorded point, for example target 2 with points
                		// starting at 4: the first point's time is used with the "E" mark.
                		targetTime = (String) stopTimeSchedule.get(orderedKeySet.get(0)) + "E";
                		break;
                	}
                	
                	// Target past the last point, for example target 30 with points ending at 25:
                	// no entry exceeds the target, so the loop ended without returning and the
                	// last time is used.
                	if (targetSequence > orderedKeySet.get(orderedKeySet.size() - 1)) {
                		targetTime = (String) stopTimeSchedule.get(orderedKeySet.get(orderedKeySet.size() - 1)) + "E";
                		break;
                	}
                	
                	// Otherwise the gap rule broke the loop, and the time of the closest recorded
                	// point below the target is used.
                	for (int k = orderedKeySet.size() - 1; k >= 0; k--) {
                		int seq = orderedKeySet.get(k);
                		if (targetSequence > seq) {
                    		targetTime = (String) stopTimeSchedule.get(seq) + "E";
                    		break;
                		}
                	}
                }
            } while (false);
            
            return targetTime;
        } catch (Exception ex) {
            return targetTime;
        }
	}

	/**
	 * Renders schedule times as HTML, colNum per row. With no arrivalTime, times before now are
	 * grey, the first time not before now is red and the rest teal; with an arrivalTime only the
	 * exactly equal time is red. Any exception discards the partial markup and returns "".
	 */
	public static String buildTimetableHtml(JSONArray jsonSchedule, int colNum, String arrivalTime) {
		String timetableHtmlStr = "";

		try {
			Date now = new Date();
			boolean bFindNextScheduleTime = true;
		    // Schedule entries are compared as strings, which orders zero-padded HH:mm times
		    // correctly.
		    String nowTime = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
		    
			StringBuilder sb = new StringBuilder();
			sb.append("<font color=#ff0000><u><b>Timetables</b></u></font><br>");

			int n = 0;
			for (int i = 0; i < jsonSchedule.length(); i++) {

				// Adds a wide space before every entry except the first of a row.
				if (n > 0) {
					sb.append("&emsp;");
				}

				String schTime = jsonSchedule.getString(i);

				String htmlSchTime = "";
				if (arrivalTime == null) {
					if (schTime.compareTo(nowTime) < 0) {
						htmlSchTime = "<font color=#888888>" + schTime + "</font>";
					} else {
						// The flag makes only the first upcoming time red, since every later time
						// also compares as not before now.
						if (bFindNextScheduleTime) {
							htmlSchTime = "<font color=#ff0000><b>" + schTime + "</b></font>";
							bFindNextScheduleTime = false;
						} else {
							htmlSchTime = "<font color=#55aabb><b>" + schTime + "</b></font>";	
						}
					}
				} else {
					if (arrivalTime.equals(schTime)) {
						htmlSchTime = "<font color=#ff0000><b>" + schTime + "</b></font>";
					} else {
						htmlSchTime = "<font color=#55aabb><b>" + schTime + "</b></font>";
					}
				}

				sb.append(htmlSchTime);

				// Closes a row after colNum entries: colNum 3 with five times gives "t1 t2
				// t3<br>t4 t5". A colNum of 0 or less never matches, so all times stay on one
				// line.
				if (++n == colNum) {
					sb.append("<br>");
					n = 0;
				}
			}

			timetableHtmlStr = sb.toString();

		} catch (Exception ex) {

		}

		return timetableHtmlStr;
	}
	
	public static String getMessage(JSONObject jsonObj, int transportType, String language) {
		return extractMessage(jsonObj, transportType, language);
	}
	
	/**
	 * Estimates today's arrival times at one stop from the GPS records of cars on the route, then
	 * sorts them. Records are split into runs per car trip and each run is passed to
	 * estimateArrival. An unknown stop or a failed step ends with whatever times were gathered,
	 * possibly none and unsorted.
	 */
	public static ArrayList getArrivalTimes(String routeId, String stopId, String currentDate, String proj) {
		ArrayList<String> arrivalTimes = new ArrayList<String>();

		try {
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);

			StopInfo stopInfo = EstimateTimeInfo.findStopInfoByStopId(stopInfoList, stopId);

			// minSequence becomes the lowest sequence of direction "1", and goBackLen counts the
			// stops in the target stop's direction.
			int minSequence = 100000;
			int goBackLen = 0;
			for (StopInfo stt : stopInfoList) {
				if (stt.goBack.equals("1") && stt.sequenceNo < minSequence) {
					minSequence = stt.sequenceNo;
				}

				if (stt.goBack.equals(stopInfo.goBack)) {
					goBackLen++;
				}
			}

			int targetSequence = stopInfo.sequenceNo;
			// Direction "1" sequences are renumbered to start at 1: stops numbered 21 to 40 put
			// stop 25 at 25 - 21 + 1 = 5.
			if (stopInfo.goBack.equals("1")) {
				targetSequence -= minSequence;
				targetSequence++;
			}

			if (debug)
				System.out.println("Find: " + targetSequence + " " + stopInfo.stopId + " " + stopInfo.name());

			// Rows are ordered by plate and then GPS time, which lets the loop detect trip
			// boundaries by comparing each row with the one before it.
			String currSchedule = "<s> platenum,direction,seq,gpstime from carinforealtime where routeid='" + routeId + "' and gpsdate='" + currentDate + "' and direction=" + stopInfo.goBack + " order by platenum,gpstime";
			String urlPrefix = getTimeParam() + "&pname=" + proj;
			int lastSequence = -1;
			String platnum = "";
			String direction = ""; 

			JSONObject jsonData = querySqlWithSuffix(currSchedule, -1, urlPrefix);
			if (jsonData != null) {
			
				JSONArray jsonArray = jsonData.getJSONArray("result");
				HashMap<Integer, String> stopTimeSchedule = new HashMap<Integer, String>();
				
				// Starts at index 1, so the first entry of the result array is never read as a
				// record.
				for (int i = 1; i < jsonArray.length(); i++) {
					JSONObject jsonRecord = jsonArray.getJSONObject(i);
					JSONArray jsonR = jsonRecord.getJSONArray("data");

					String thisPlatnum = jsonR.getString(0);
					String thisDirection = jsonR.getString(1);
					int thisSequence = Integer.parseInt(jsonR.getString(2));
					String thisTime = jsonR.getString(3);
					
					// Times before 04:00 come back as null and are skipped; other strings are kept
					// in HH:mm form.
					thisTime = parseTimeString(thisTime);
					
					if (thisTime == null)
						continue;

					// A new trip starts when the sequence goes backwards or the plate or direction
					// changes. The finished trip is estimated only if it has more than 3 points,
					// or more than 1 when the direction has fewer than 4 stops.
					if (thisSequence < lastSequence || !thisPlatnum.equals(platnum) || !thisDirection.equals(direction)) {
						int len = 3;
						if (goBackLen < 4) {
							len = 1;
						}
						if (stopTimeSchedule.size() > len) {
							String arrivalTime = estimateArrival(stopTimeSchedule, targetSequence);

							if (arrivalTime != null) {
								arrivalTimes.add(arrivalTime);
							}

							if (debug)
								System.out.println("Got arrivaltime: " + targetSequence + " -> " + arrivalTime);
						}
						stopTimeSchedule.clear();
					}

					// Repeated rows for the same stop keep the first time, except at sequence 1,
					// where each later row overwrites it so the latest departure from the first
					// stop is used.
					if (lastSequence != thisSequence || thisSequence == 1) {
						stopTimeSchedule.put(thisSequence, thisTime);
					}
					lastSequence = thisSequence;

					platnum = thisPlatnum;
					direction = thisDirection;

					if (debug)
						System.out.println(thisPlatnum + " " + thisDirection + " " + thisSequence + " " + thisTime);
				}
				
				// The last trip is flushed here with a looser rule: any non-empty schedule is
				// estimated.
				if (stopTimeSchedule.size() > 0) {
					String arrivalTime = estimateArrival(stopTimeSchedule, targetSequence);

					if (arrivalTime != null) {
						arrivalTimes.add(arrivalTime);
					}

					if (debug)
						System.out.println("Got arrivaltime: " + targetSequence + " -> " + arrivalTime);
					
					stopTimeSchedule.clear();
				}
			}

			Collections.sort(arrivalTimes, new StringAscComparator2());
		} catch (Exception ex) {
		}

		return arrivalTimes;
	}
	
	/**
	 * Delegates to getMrtFares; see there for the map layout.
	 */
	public static HashMap loadMrtFares(String citycode, String src, String dstRouteId) {
		return getMrtFares(citycode, src, dstRouteId);
	}

	public static HashMap getStopStatus(String routeId, ArrayList stopInfoList, JSONArray arrivalTimeInfoArray, int firstStopSequence, HashMap updatedTmHashMap) {
		return buildStopStatus(routeId, stopInfoList, arrivalTimeInfoArray, firstStopSequence, updatedTmHashMap);
	}
	
	/**
	 * Fetches schedules for the given routes with the current HH:mm as the ts parameter and no
	 * other filters.
	 */
	public static JSONArray getSchedules(String[] routeIds) {
		return getBusSchedules(routeIds, null, null, null, null, getCurrentTimeHHmm());
	}
	
	public static JSONArray fetchBusSchedules(String[] routeIds, String arrivalTime, String weekday, String date, String sn, String ts) {
		return getBusSchedules(routeIds, arrivalTime, weekday, date, sn, ts);
	}

	/**
	 * Runs a query through the server's database endpoint and returns the parsed JSON object, or
	 * null when the request or the parse throws. A reportMode other than -1 picks that ServerPool
	 * server instead of the current one.
	 */
	public static JSONObject querySql(String sql, int reportMode) {
		JSONObject jsonData = null;

		try {
			String url = "";
			if (reportMode != -1) {
				url = HttpHelper.resolveHost(ServerPool.serverAt(reportMode) + getHostPrefix() + "zz*getdb" + getPathSuffix()) + "?sql=" + URLEncoder.encode(sql);
			} else {
				url = HttpHelper.resolveHost(ServerPool.current() + getHostPrefix() + "zz*getdb" + getPathSuffix()) + "?sql=" + URLEncoder.encode(sql);
			}

			String jsonString = HttpHelper.request(url, 1, 16000);

			jsonData = new JSONObject(jsonString);
		} catch (Exception ex) {
		}

		return jsonData;
	}
	
	/**
	 * Same as querySql, but params is appended after the encoded query untouched, so it must start
	 * with "&" and already be URL-safe.
	 */
	public static JSONObject querySqlWithSuffix(String sql, int reportMode, String params) {
		JSONObject jsonData = null;

		try {
			String url = "";
			if (reportMode != -1) {
				url = HttpHelper.resolveHost(ServerPool.serverAt(reportMode) + getHostPrefix() + "zz*getdb" + getPathSuffix()) + "?sql=" + URLEncoder.encode(sql) + params;
			} else {
				url = HttpHelper.resolveHost(ServerPool.current() + getHostPrefix() + "zz*getdb" + getPathSuffix()) + "?sql=" + URLEncoder.encode(sql) + params;
			}

			String jsonString = HttpHelper.request(url, 1, 16000);

			jsonData = new JSONObject(jsonString);
		} catch (Exception ex) {
		}

		return jsonData;
	}
	
	public static JSONObject fetchCarInfo(String routeId, String platNum, int day, String proj, String stopId) {
		return fetchCarInfo(routeId, platNum, day, proj, stopId, null);
	}
	
	/**
	 * Requests car information for a route. A non-zero day is sent negated, so day 2 becomes
	 * "&date=-2". Returns null when the request gives null or anything throws.
	 */
	public static JSONObject fetchCarInfo(String routeId, String platNum, int day, String proj, String stopId, CarInfo info) {
		try {
			String urlString = "";
			String platNumParam = "";

			if (platNum != null)
				platNumParam = "&platenum=" + platNum;
			
			String dayParam = "";
			if (day != 0) {
				int dayBefore = -day;
				dayParam = "&date=" + dayBefore;
			}
			
			String stopIdParam = "";
			if (stopId != null) {
				stopIdParam = "&stopid=" + stopId;
			}
			
			String directionParam = "";
			if (info != null) {
				try {
					int seq = Integer.parseInt(info.seq);
					// For direction "1" the car's sequence is shifted down by the highest
					// direction "0" sequence: with a maximum of 20, seq 27 is sent as 7.
					if (info.direction.equals("1")) {
						ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
						if (stopInfoList != null) {
							int maxSeq = 0;
							for (int i=0; i<stopInfoList.size(); i++) {
								if (stopInfoList.get(i).goBack.equals("0")) {
									if (stopInfoList.get(i).sequenceNo > maxSeq) {
										maxSeq = stopInfoList.get(i).sequenceNo;
									}
								}
							}
							
							seq -= maxSeq;
						}
					}
					// If info.seq is not a number, the catch below leaves directionParam empty and
					// the request goes out without direction, seq and neartime.
					directionParam = "&direction=" + info.direction + "&seq=" + seq + "&neartime=" + info.arrivalName;
				} catch (Exception ex) {
					
				}
			}
			
			urlString = HttpHelper.resolveHost(ServerPool.current() + getHostPrefix() + "zz*getCarInfo" + getPathSuffix()) + "?routeid=" + routeId + platNumParam + dayParam + stopIdParam + "&pname=" + proj + directionParam;
			
			String jsonStr = HttpHelper.request(urlString, 1);
			
			if (jsonStr == null)
				return null;
			
			JSONObject carInfo = new JSONObject(jsonStr);
			
			return carInfo;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Queries only the current server, unlike getBusInfo, which races several servers.
	 */
	public static JSONObject fetchDownloadParameters(String citycode, String version, String serial, int deviceType, ArrayList<String> citylist, String sn, String pname, boolean bRequestLog, String fontType, String rl, String rt) {
		return getBusInfoFull(ServerPool.current(), citycode, version, serial, deviceType, citylist, sn, pname, bRequestLog, fontType, rl, rt);
	}

	/**
	 * Starts a RouteLogTask and returns without waiting for it; usr_lat and usr_lng are not passed
	 * on. Failures are swallowed.
	 */
	public static void reportAsync(int reportType, String content, String lang, String deviceId, String ver, double usr_lat, double usr_lng) {
		try {
			if (reportEnabled == false && reportType < 10)
				return;
			
			RouteLogTask taskReportRouteLog = new RouteLogTask(reportType, content, lang, deviceId, ver);
			taskReportRouteLog.start();
		} catch (Exception e2) {
		}
	}

	public static void setReportEnabled(boolean reportEnabled) {
		BusDataFetcher6.reportEnabled = reportEnabled;
	}
	
	public static boolean fetchCityArchive(String citycode, String localDirPath) {
		return fetchCityZip(citycode, localDirPath);
	}
	
	public static boolean downloadFile(String url, String localDirPath, boolean unzipDownloadFiles) {
		return fetchAndExtract(url, localDirPath, unzipDownloadFiles);
	}

	/**
	 * True when any entry has s equal to 1 and t equal to "lastbus". An entry missing either key
	 * throws, which ends the scan and returns false even if a later entry would match.
	 */
	private static boolean hasLastBus(JSONArray arr) {
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				
				if (obj.getInt("s") == 1) {
					if (obj.getString("t").equals("lastbus")) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			
		}
		
		return false;
	}
    
	public static String getPathSuffix() {
		return mapSegment(encodedSegmentB);
	}
	
	/**
	 * Downloads on a worker thread with 8-second connect and read timeouts; null when the download
	 * fails.
	 */
	public static String downloadText(String address) {
		return downloadWithThreadTimeout(address, 8000, 8000);
	}
	
	/**
	 * Runs on the calling thread with the same value for both timeouts.
	 */
	private static String downloadWithTimeout(String address, int timeoutMs) {
		return downloadUrl(address, timeoutMs, timeoutMs);
	}
	
	public static String getPlaceReview(String cityCode, String placeId, String serial) {
		return fetchPlaceReview(cityCode, placeId, serial);
	}
	
	/**
	 * Picks the bus message keys when transportType is 0 and the train keys otherwise. The Taiwan
	 * key is the default, and the English key replaces it when language is "en" in any case and
	 * that key exists. Newlines are removed and the text trimmed; a missing key gives "".
	 */
	private static String extractMessage(JSONObject jsonObj, int transportType, String language) {
		String message = "";

		try {
			if (transportType == 0) {
				if (jsonObj.has("msgbustw"))
					message = jsonObj.getString("msgbustw");
				else
					message = "";

				if (language.toLowerCase().equals("en") && jsonObj.has("msgbusen")) {
					message = jsonObj.getString("msgbusen");
				}
			} else {
				if (jsonObj.has("msgtraintw"))
					message = jsonObj.getString("msgtraintw");
				else
					message = "";

				if (language.toLowerCase().equals("en") && jsonObj.has("msgtrainen")) {
					message = jsonObj.getString("msgtrainen");
				}
			}

			if (message != null) {
				message = message.replace("\n", "");
				message = message.trim();
			}
		} catch (Exception ex) {
		}

		return message;
	}
	
	/**
	 * Same trip splitting and estimation as getArrivalTimes, but the caller supplies the direction
	 * and an already numbered target sequence, so no renumbering is done; results are sorted with
	 * StringOrderComparator3.
	 */
	public static ArrayList getArrivalTimesByDirection(String routeId, String direction, int targetSequence, String currentDate, String proj) {
		int lastSequence = -1;
		ArrayList<String> arrivalTimes = new ArrayList<String>();

		try {
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);

			int minSequence = 100000;
			int goBackLen = 0;
			for (StopInfo stt : stopInfoList) {
				if (stt.goBack.equals("1") && stt.sequenceNo < minSequence) {
					minSequence = stt.sequenceNo;
				}

				if (stt.goBack.equals(direction)) {
					goBackLen++;
				}
			}

			String currSchedule = "<s> platenum,direction,seq,gpstime from carinforealtime where routeid='" + routeId + "' and gpsdate='" + currentDate + "' and direction=" + direction + " order by platenum,gpstime";
			String urlPrefix = getTimeParam() + "&pname=" + proj;
			
			String platnum = "";
			String direction2 = "";

			JSONObject jsonData = querySqlWithSuffix(currSchedule, -1, urlPrefix);
			if (jsonData != null) {
			
				JSONArray jsonArray = jsonData.getJSONArray("result");
				HashMap<Integer, String> stopTimeSchedule = new HashMap<Integer, String>();
				
				for (int i = 1; i < jsonArray.length(); i++) {
					JSONObject jsonRecord = jsonArray.getJSONObject(i);
					JSONArray jsonR = jsonRecord.getJSONArray("data");

					String thisPlatnum = jsonR.getString(0);
					String thisDirection = jsonR.getString(1);
					int thisSequence = Integer.parseInt(jsonR.getString(2));
					String thisTime = jsonR.getString(3);
					
					thisTime = parseTimeString(thisTime);
					
					if (thisTime == null)
						continue;

					// direction2 holds the previous row's direction, separate from the direction
					// argument used in the query.
					if (thisSequence < lastSequence || !thisPlatnum.equals(platnum) || !thisDirection.equals(direction2)) {
						int len = 3;
						if (goBackLen < 4) {
							len = 1;
						}
						
						if (stopTimeSchedule.size() > len) {
							String arrivalTime = estimateArrival(stopTimeSchedule, targetSequence);

							if (arrivalTime != null) {
								arrivalTimes.add(arrivalTime);

								if (debug)
									System.out.println("Got arrivaltime: " + targetSequence + " -> " + arrivalTime);
							}
						}
						stopTimeSchedule.clear();
					}

					// Same rule as in getArrivalTimes: the first time per stop, except the latest
					// time at sequence 1.
					if (lastSequence != thisSequence || thisSequence == 1) {
						stopTimeSchedule.put(thisSequence, thisTime);
					}
					lastSequence = thisSequence;

					platnum = thisPlatnum;
					direction2 = thisDirection;

					if (debug)
						System.out.println(thisPlatnum + " " + thisDirection + " " + thisSequence + " " + thisTime);
				}
				
				if (stopTimeSchedule.size() > 0) {
					String arrivalTime = estimateArrival(stopTimeSchedule, targetSequence);

					if (arrivalTime != null) {
						arrivalTimes.add(arrivalTime);
					}

					if (debug)
						System.out.println("Got arrivaltime: " + targetSequence + " -> " + arrivalTime);
					
					stopTimeSchedule.clear();
				}
			}
			Collections.sort(arrivalTimes, new StringOrderComparator3());
		} catch (Exception ex) {
		}

		return arrivalTimes;
	}

	/**
	 * Maps stop ids to status text from the schedule entries of one route. Each entry with r equal
	 * to routeId has a direction d and a stop array s. When a stop id is reached more than once,
	 * the first text found is kept.
	 */
	private static HashMap buildStopStatus(String routeId, ArrayList stopList, JSONArray arrivalTimes, int firstStopSequence, HashMap updatedTmHashMap) {
		HashMap<String, String> timeHashMap = new HashMap<String, String>();

		try {
			Date now = new Date();
			String yy = String.format("%04d", now.getYear() + 1900);
			String MM = String.format("%02d", now.getMonth() + 1);
			String dd = String.format("%02d", now.getDate());

			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

			for (int i = 0; i < arrivalTimes.length(); i++) {
				JSONObject obj = arrivalTimes.getJSONObject(i);
				String rid = obj.getString("r");
				if (!rid.equals(routeId))
					continue;
				int tmpday = obj.getInt("d");
				String day = "" + tmpday;
				JSONArray stopArray = obj.getJSONArray("s");
				
				// When the direction has a last-bus marker, its day key is set to 1 in
				// updatedTmHashMap and every stop of that entry gets the fixed last-bus text.
				boolean bLastBus = hasLastBus(stopArray);
				if (bLastBus) {
					updatedTmHashMap.put(day, 1);
				}
				
				HashSet usedPrefixes = new HashSet();

				for (int j = 0; j < stopArray.length(); j++) {
					JSONObject stopObj = stopArray.getJSONObject(j);
					int sq = stopObj.getInt("s");
					// Direction "1" sequences are shifted into the stop list's numbering: with
					// firstStopSequence 10, s 3 becomes 12.
					if (day.equals("1")) {
						sq += firstStopSequence - 1;
					}
					String tm = stopObj.getString("t");
					if (bLastBus)
						tm = "末班已過";
					
					String prefix = "";
					if (stopObj.has("i")) {
						prefix = stopObj.getString("i");
					}
					String stopId = "";
					// The first stop carrying a given prefix is found by route city code plus
					// prefix; later stops in the same entry with that prefix fall back to a
					// sequence lookup.
					if (prefix != null && prefix.isEmpty() == false) {
						if (usedPrefixes.contains(prefix)) {
							stopId = findStopIdBySequence(stopList, day, sq);
						} else {
							usedPrefixes.add(prefix);
							// The first three characters of routeId serve as the city part of stop
							// ids, so routeId must have at least three characters.
							String rid2 = routeId.substring(0, 3);
							stopId = findStopIdByPrefix(stopList, day, rid2 + prefix);
						}
					} else {
						stopId = findStopIdBySequence(stopList, day, sq);
					}

					if (stopId == null)
						continue;

					if (timeHashMap.get(stopId) == null) {
						timeHashMap.put(stopId, tm);
					}
				}
			}
		} catch (Exception ex) {
		}

		return timeHashMap;
	}
	
	/**
	 * Requests schedules for several routes in one call and returns the JSON array, or an empty
	 * array on any failure. Route ids are joined with commas and the whole list is URL-encoded;
	 * null or empty optional values omit their parameter.
	 */
	private static JSONArray getBusSchedules(String[] routeIds, String arrivalTime, String weekday, String date, String sn, String ts) {
		JSONArray jsonSchedules = new JSONArray();
		
		try {
			StringBuilder sbRouteIds = new StringBuilder();

			for (String routeId : routeIds) {
				if (sbRouteIds.toString().isEmpty() == false)
					sbRouteIds.append(",");

				sbRouteIds.append(routeId);
			}

			String arriveTimeParam = "";
			if (arrivalTime != null)
				arriveTimeParam = "&arrivaltime=" + arrivalTime;
			
			String weekdayParam = "";
			if (weekday != null)
				weekdayParam = "&weekday=" + weekday;

			String snParam = "";
			if (sn != null)
				snParam = "&sn=" + URLEncoder.encode(sn);

			String tsParam = "";
			if (ts != null && !ts.isEmpty())
				tsParam = "&ts=" + ts;

			String dbType = "";
			if (testDb) {
				dbType = "&testdb=1";
			}

			String dateParam = "";
			if (date != null) {
				dateParam = "&date=" + date;
			}

			String scheduleUrl = toFullUrl(ServerPool.current() + getHostPrefix() + "zz*getBusSchedule2" + getPathSuffix() + "?routeid=" + URLEncoder.encode(sbRouteIds.toString()) + arriveTimeParam + weekdayParam + dateParam + snParam + tsParam + dbType);
			String jsonScheduleStr = downloadText(scheduleUrl);

			jsonSchedules = new JSONArray(jsonScheduleStr);
		} catch (Exception ex) {
		}

		return jsonSchedules;
	}

	public static JSONObject getBusInfo(String citycode, String version, String serial, int deviceType, ArrayList<String> citylist, String sn, String pname, boolean bRequestLog, String fontType, String rl, String rt) {
		return fetchFromFastestServer(citycode, version, serial, deviceType, citylist, sn, pname, bRequestLog, fontType, rl, rt);
	}
	
	/**
	 * Fetches the download parameters from one given host with 500 ms connect and 2500 ms read
	 * timeouts. ReadBusInfoDB.clear() runs before and after the request unless pname starts with
	 * the decoded prefix or with "service" in any case. Returns an empty object when the reply is
	 * empty or anything throws.
	 */
	static JSONObject getBusInfoFull(String host, String citycode, String version, String serial, int deviceType, ArrayList<String> citylist, String sn, String pname, boolean bRequestLog, String fontType, String rl, String rt) {
		JSONObject jsonBusInfo = new JSONObject();

		try {
			if (!pname.startsWith(decodeAddress("comxx*goderaa+bus")) && !pname.toLowerCase().startsWith("service")) {
				ReadBusInfoDB.clear();
			}
			
			StringBuilder sbCityList = new StringBuilder();
			if (citylist != null)
				for (String cid : citylist) {
					if (sbCityList.toString().isEmpty() == false)
						sbCityList.append(",");

					sbCityList.append(cid);
				}

			String fonttype = "";
			try {
				fonttype = fontType;
				// A null fontType is still sent, as the text "null".
				fonttype = "&fonttype=" + fontType;
			} catch (Exception ex) {
			}
			
			String rlParam = "&rl=" + rl;

			String rtParam = "&rt=" + rt;

			// This endpoint uses its own fixed suffix instead of getPathSuffix.
			String oldUrl = toFullUrl(host + getHostPrefix() + "yy*getDownloadParameter" + "aa+pl");
			String url = oldUrl + "?citycode=" + citycode + "&version=" + version + "&serial=" + serial + "&type=" + deviceType + "&noenc=1" + "&server=" + host + "&citylist=" + sbCityList + "&sn=" + URLEncoder.encode(sn) + "&pname=" + URLEncoder.encode(pname) + "" + fonttype + rlParam + rtParam;
			
			String jsonStr = downloadWithLog(url, 500, 2500);

			if (jsonStr != null && !jsonStr.isEmpty())
				jsonBusInfo = new JSONObject(jsonStr);

			if (!pname.startsWith(decodeAddress("comxx*goderbb-bus")) && !pname.toLowerCase().startsWith("service")) {
				ReadBusInfoDB.clear();
			}
			
		} catch (Exception ex) {
		}

		return jsonBusInfo;
	}
	
	/**
	 * Prints the fare map of one fixed route; args is not read.
	 */
	public static void printHkMap(String[] args) {
		HashMap shMap = getFareMap("hkb1529");
		System.out.println(shMap);
	}
	
	public static boolean downloadCityDiff(String citycode, String localDirPath) {
		return fetchDiffZip(citycode, localDirPath);
	}

	/**
	 * Downloads a server-relative file into outDir, naming it after the last path segment, and
	 * when the third flag is set unzips it and deletes the archive. A null result from
	 * runDownloadTask throws when unboxed and is reported as false by the catch.
	 */
	private static boolean fetchAndExtract(String deleteZipUrl, String outDir, boolean isDelete){
		try{
			// The address is expanded only to split off its file name, for example
			// "DownloadBusDatazz*maskdata.zip" gives "maskdata.zip" because "zz*" becomes "/".
			String[] sp = toFullUrl(deleteZipUrl).split("/");
			String filename = sp[sp.length -1];
			filename = outDir + "/" + filename;
			String fullUrl = toFullUrl(ServerPool.current() + deleteZipUrl);
			boolean isDownload = runDownloadTask(fullUrl, filename);
			if(isDownload == false){
				return false;
			}
			if(isDelete ){
				isDownload = FileDownloader.unzip(filename, outDir);
				if(isDownload == false){
					return false;
				}
				File f = new File(filename);
				if(f.exists()){
					f.delete();
				}
			}else if(isDownload == false){
				return false;
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}

	/**
	 * Local 24-hour time as zero-padded HH:mm, for example "07:05".
	 */
	public static String getCurrentTimeHHmm() {
    	String sCurrTime = "";
    	
    	try {
    		Date now = new Date();
			int hrs = now.getHours();
			int min = now.getMinutes();
			
			sCurrTime = String.format("%02d", hrs) + ":" + String.format("%02d", min);
    	} catch (Exception ex) {
    		
    	}
    	
    	return sCurrTime;
    }
	
	/**
	 * Downloads a server-relative path on the calling thread with 1,000,000 ms timeouts; "" on an
	 * exception, null when the download itself fails.
	 */
	public static String downloadResource(String address) {
		String content = "";
		
		try {
			String fullUrl = toFullUrl(ServerPool.current() + address);
			content = downloadWithTimeout(fullUrl, 1000000);
		} catch (Exception ex) {
			
		}
		
		return content;
	}
	
	/**
	 * Makes a single GET attempt and returns the UTF-8 body of a 200 response. Any other status or
	 * any exception gives null.
	 */
	static String downloadUrl(String address, int connectTimeoutMs, int readTimeoutMs) {
		String finalOutput = null;

		int ntry = 1;

		// ntry starts at 1, so the loop runs once; a higher start value would retry until a body
		// arrives or the count runs out.
		while (ntry > 0) {
			try {
				if (debug) {
					System.out.println("[BUS] Downloading ...." + address);
				}

				URL url = new URL(address);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("GET");
				conn.setConnectTimeout(connectTimeoutMs);
				conn.setReadTimeout(readTimeoutMs);
				conn.setRequestProperty("User-Agent", userAgent);

				int responseCode = conn.getResponseCode();

				if (responseCode == 200) {
					InputStream inputStream = conn.getInputStream();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

					int read = 0;
					byte[] bytes = new byte[8192];
					// Reads in 8 KB chunks until read returns 0 or -1.
					while ((read = inputStream.read(bytes)) > 0) {
						outputStream.write(bytes, 0, read);
					}

					byte[] downloadBytes = outputStream.toByteArray();
					String output = new String(downloadBytes, "UTF-8");

					finalOutput = output;

					outputStream.close();
					inputStream.close();

					if (debug) {
						System.out.println("File downloaded ok");
					}
				} else {
					if (debug) {
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
				}
				conn.disconnect();
			} catch (Exception ex) {
			}

			if (finalOutput != null) {
				break;
			} else {
				ntry--;

				if (debug) {
					System.err.println("Retry downloading http, nTry=" + ntry);
				}
			}
		}

		return finalOutput;
	}

	public static String getPopularTypes(String cityCode, String lang) {
		return loadPopularTypes(cityCode, lang);
	}

	/**
	 * routeId, type and routeName are appended unencoded. A failed download returns null; only an
	 * exception returns "".
	 */
	public static String getRouteMap(String routeId, String routeName, String type) {
		String jsonText = "";
		try {
			String fullUrl = toFullUrl(ServerPool.current() + getHostPrefix() + "yy*getRouteMapOrScheduleUrl" + getPathSuffix() + "?routeid=");
			jsonText = downloadWithLog(fullUrl + routeId + "&type=" + type + "&routename=" + routeName, 500, 2500);

		} catch (Exception e) {
			jsonText = "";
		}
		return jsonText;
	}

	// Queries the server mirrors in parallel, five per round, and keeps the quickest non-empty answer.
	private static JSONObject fetchFromFastestServer(String citycode, String version, String serial, int deviceType, ArrayList<String> citylist, String sn, String pname, boolean bRequestLog, String fontType, String rl, String rt) {
		// Two rounds of five servers: round 0 uses indices 0 to 4 and round 1 uses 5 to 9.
		int nServerLoop = 2;
		int nServerPerLoop = 5;
		int minServer = 0;
		int minTime = 9999999;
		JSONObject jsonBusInfo = null;
		
		for (int loop = 0; loop < nServerLoop; loop++) {
			try {
				long startTm = System.currentTimeMillis();

				// Five threads, so all five queries of a round run at once.
				ExecutorService executor = Executors.newFixedThreadPool(5);

				ArrayList<Future<JSONObject>> resultArray = new ArrayList<Future<JSONObject>>();

				threadTimes = new int[nServerPerLoop];

				int startId = loop * nServerPerLoop;
				for (int i = loop * nServerPerLoop; i < (loop + 1) * nServerPerLoop; i++) {
					// Index 0 gets no number after the base name and every other index i gets i +
					// 1, so indices 1 to 9 produce 2 to 10.
					String host = "calretro" + (i == 0 ? "" : i + 1) + "xx*techyy*";
					// The last argument is the slot 0 to 4 inside this round, which matches the
					// threadTimes index read below.
					Future<JSONObject> future = executor.submit(new BusInfoQueryTask(host, citycode, version, serial, deviceType, citylist, sn, pname, bRequestLog, fontType, rl, rt, i - startId));
					resultArray.add(future);
				}

				for (int i = 0; i < nServerPerLoop; i++) {
					Future<JSONObject> future = resultArray.get(i);
					try {
						// Blocks until this query finishes, so a round lasts as long as its
						// slowest server.
						JSONObject obj = future.get();

						if (debug)
							System.out.println("Thread " + i + " : " + threadTimes[i] + " ms");

						if (obj != null) {
							if (obj.toString().equals("{}") == false) {
								// Strict less-than keeps the earlier slot on a tie; an empty
								// object "{}" or null never wins.
								if (threadTimes[i] < minTime) {
									if (debug)
										System.out.println("Correct Server !!! " + i);

									minServer = i;
									minTime = threadTimes[i];
									jsonBusInfo = obj;
								}
							}
						}
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					} catch (ExecutionException e2) {
						e2.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

				if (jsonBusInfo != null) {
					if (debug) {
						System.out.println("minServer: " + minServer + " minTime: " + minTime);
						System.out.println("MinObj: " + jsonBusInfo);
					}
				}

				executor.shutdown();

				long endTm = System.currentTimeMillis();

				if (debug)
					System.out.println("MultiThread download takes " + (endTm - startTm) + " ms");

				// A later round runs only when no server in the earlier round gave a usable
				// answer; an exception also ends the rounds.
				if (jsonBusInfo != null) {
					break;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
				break;
			}
		}

		// Callers get an empty object rather than null when every server failed.
		if (jsonBusInfo == null) {
			jsonBusInfo = new JSONObject();
		}
		
		return jsonBusInfo;
	}

	public static String getMaskLocation() {
		return readMaskLocation();
	}
	
	public static String fetchTrimmedText(String path) {
		return downloadTrimmed(path);
	}

	// Runs the download on a worker thread and waits for its result.
	private static String downloadWithThreadTimeout(String address, int connectTimeoutMs, int readTimeoutMs) {
		// A new one-thread pool per call; get() has no timeout of its own, so the wait is bounded
		// only by the connect and read timeouts inside the task.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Future result = executor.submit(new DownloadHostTask(address, connectTimeoutMs, readTimeoutMs));

		String output = null;
		try {
			output = (String) result.get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		executor.shutdown();

		return output;
	}
	
	/**
	 * Maps each plate to a map from direction to GPS times. A time is recorded only on the first
	 * row of each run of consecutive rows with the same plate and direction.
	 */
	public static HashMap getRouteCarPositions(String routeId, String currentDate) {
		HashMap<String, HashMap> allCars = new HashMap<String, HashMap>();

		try {
			HashMap<String, ArrayList> carTimeList = null;
			String currSchedule = "<s> platenum,direction,gpstime from carinforealtime where routeid='" + routeId + "' and gpsdate='" + currentDate + "' order by platenum,gpstime";
			JSONObject jsonData = querySql(currSchedule, -1);
			if (jsonData != null) {
			
				JSONArray jsonArray = jsonData.getJSONArray("result");

				String platnum = "";
				String direction = "";

				for (int i = 1; i < jsonArray.length(); i++) {

					JSONObject jsonRecord = jsonArray.getJSONObject(i);
					JSONArray jsonR = jsonRecord.getJSONArray("data");

					String thisPlatnum = jsonR.getString(0);
					String thisDirection = jsonR.getString(1);
					String thisTime = jsonR.getString(2);

					ArrayList<String> gpsTimes = null;

					// For plate A with rows direction 0 at 08:00 and 08:05, direction 1 at 08:30,
					// then direction 0 at 09:00, the result is A: {0: [08:00, 09:00], 1: [08:30]}.
					if (!thisPlatnum.equals(platnum) || !thisDirection.equals(direction)) {
						carTimeList = allCars.get(thisPlatnum);
						
						if (carTimeList == null) {
							carTimeList = new HashMap<String, ArrayList>();
							gpsTimes = new ArrayList<String>();
							gpsTimes.add(thisTime);
							carTimeList.put(thisDirection, gpsTimes);
							
							allCars.put(thisPlatnum, carTimeList);
						} else {
							gpsTimes = carTimeList.get(thisDirection);
							if (gpsTimes == null) {
								gpsTimes = new ArrayList<String>();
								gpsTimes.add(thisTime);
								carTimeList.put(thisDirection, gpsTimes);
							} else {
								gpsTimes.add(thisTime);
							}
						}
					}

					platnum = thisPlatnum;
					direction = thisDirection;
				}
			}
		} catch (Exception ex) {
		}

		return allCars;
	}
	
	/**
	 * Builds a map from stop id to distinct "f1_f2_f3_travel" strings, plus optional "srclist" and
	 * "header" lists. On an exception, entries already added stay in the returned map.
	 */
	private static HashMap getMrtFares(String citycode, String src, String dstRouteId) {
		HashMap fareHash = new HashMap();

		try {
			String urlString2 = toFullUrl(ServerPool.current() + getHostPrefix() + "zz*getMRTFare" + getPathSuffix() + "?citycode=" + citycode + "&src=" + URLEncoder.encode(src) + "&dstrouteid=" + dstRouteId + "&version=2.0");

			String jsonStr = downloadText(urlString2);

			if (jsonStr == null)
				return fareHash;
			
			JSONObject jsonObj = new JSONObject(jsonStr);

			JSONArray fareArray = jsonObj.getJSONArray("fare");

			for (int i = 0; i < fareArray.length(); i++) {
				JSONObject fareObj = fareArray.getJSONObject(i);
				String stopId = fareObj.getString("stopid");
				// Underscores inside values become spaces so "_" stays a clean separator; f1 12,
				// f2 10, f3 6 and empty travel give "12_10_6_@".
				String price1 = fareObj.get("f1") + "";
				price1 = price1.replace("_", " ");

				String price2 = fareObj.get("f2") + "";
				price2 = price2.replace("_", " ");

				String price3 = fareObj.get("f3") + "";
				price3 = price3.replace("_", " ");

				String travel = fareObj.get("travel") + "";
				travel = travel.replace("_", " ");
				
				if (travel.isEmpty()) {
					travel = "@";
				}
				
				String fareStr = price1 + "_" + price2 + "_" + price3 + "_" + travel;
				ArrayList<String> fareList = (ArrayList<String>) fareHash.get(stopId);
				if (fareList == null) {
					fareList = new ArrayList<String>();
					fareList.add(fareStr);
					fareHash.put(stopId, fareList);
				} else {
					if (!fareList.contains(fareStr))
						fareList.add(fareStr);
				}
			}

			// A missing srclist is tolerated by this inner catch; a missing header throws to the
			// outer catch after the fares are already stored.
			try {
				JSONArray disclaimerArray = jsonObj.getJSONArray("srclist");
				ArrayList desList = new ArrayList();
				for (int i = 0; i < disclaimerArray.length(); i++) {
					desList.add(disclaimerArray.getString(i));
				}
				if (desList.size() > 0)
					fareHash.put("srclist", desList);
			} catch (Exception ex) {
			}
			
			JSONArray headerArray = jsonObj.getJSONArray("header");
			ArrayList headerList = new ArrayList();
			for (int i = 0; i < headerArray.length(); i++) {
				headerList.add(headerArray.getString(i));
			}
			if (headerList.size() > 0)
				fareHash.put("header", headerList);

		} catch (Exception ex2) {
		}

		return fareHash;
	}
	
	/**
	 * Current time as "&ts=HHmm" without a colon, for example "&ts=0705".
	 */
	public static String getTimeParam() {
		try {
			Date now = new Date();
			int hrs = now.getHours();
			int min = now.getMinutes();

			String ttParam = "&ts=" + String.format("%02d", hrs) + String.format("%02d", min);
			return ttParam;
		} catch (Exception e) {
			return "";
		}
	}
	
	public static HashMap getFareMap(String routeId) {
		return buildFareMap(routeId);
	}

	/**
	 * Returns the address of a picture without downloading it: null for a null filename or an
	 * exception, and the English folder when lang contains "en" in any case.
	 */
	public static String getPicUrl(String filename, String lang) {
		String url = "";
		
		if (filename == null)
			return null;
		
		try {
			String langStr = "";
			if (lang.toLowerCase().contains("en")) {
				langStr = "en";
			}
			
			String picUrl = toFullUrl(ServerPool.current() + "yy*pic" + langStr + "yy*");
			url = picUrl + filename;
		} catch (Exception ex) {
			url = null;
		}
		
		return url;
	}
	
	/**
	 * Only placeId is URL-encoded; null when the download fails or anything throws.
	 */
	private static String fetchPlaceReview(String cityCode, String placeId, String serial) {
		String output = null;

		try {
			String dataUrl = toFullUrl(ServerPool.current() + getHostPrefix() + "zz*getPlaceReview2" + getPathSuffix() + "?placeid=" + URLEncoder.encode(placeId) + "&citycode=" + cityCode + "&serial=" + serial);
			output = downloadText(dataUrl);
		} catch (Exception ex) {
		}

		return output;
	}
	
	/**
	 * Uses 5-second connect and read timeouts; returns null when the download fails or anything
	 * throws.
	 */
	public static String getRouteShape(String routeId, String direction) {
		try {
			String directionParam = "";
			if (direction != null) {
				directionParam = "&direction=" + direction;
			}
			
			String urlString = toFullUrl(ServerPool.current() + getHostPrefix() + "/getrouteshape" + getPathSuffix());
			urlString = urlString + "?routeid=" + routeId + directionParam;

			String jsonString = downloadWithLog(urlString, 5000, 5000);
			
			return jsonString;
		} catch (Exception e) {
			
		}
		
		return null;
	}

	public static void refreshEstimateTimes(String routeId) {
		computeEstimateTimes(routeId);
	}
	
	/**
	 * Runs DiffTask on a one-thread pool and waits for its Boolean; an exception gives null.
	 */
	private static Boolean runDownloadTask(String url, String filePath) {
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Future result = executor.submit(new DiffTask(url, filePath));

		Boolean obj = null;
		try {
			obj = (Boolean) result.get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		executor.shutdown();

		return obj;
	}

    private static String readMaskLocation() {
		String maskLocationCsv = "";
		
		try {
			String maskLocationUrl = toFullUrl(ServerPool.current() + "buszz*masklocation.csv");
			maskLocationCsv = downloadText(maskLocationUrl);
		} catch (Exception ex) {
			
		}
		
		return maskLocationCsv;
	}
	
	/**
	 * Makes sure the directory exists, downloads and unzips the archive, then reads
	 * masklocation.csv from it as UTF-8; "" when the download fails or anything throws.
	 */
	public static String loadMaskLocationCsv(String path) {
		String filename = "";

		try {
			File fdir = new File(path);
			if (!fdir.exists()) {
				fdir.mkdirs();
			}
			
			boolean bGood = downloadFile("DownloadBusDatazz*masklocation0319.zip", path, true);
			
			if (bGood) {
				filename = path + "/masklocation.csv";
				String maskData = FileUtil.read(filename, "UTF-8");
				
				return maskData;
			}
		} catch (Exception ex) {

		}

		return "";
	}

	/**
	 * Same steps as loadMaskLocationCsv for a different archive, reading maskdata.csv.
	 */
	public static String loadMaskData(String path) {
		String filename = "";

		try {
			File fdir = new File(path);
			if (!fdir.exists()) {
				fdir.mkdirs();
			}
			
			boolean bGood = downloadFile("DownloadBusDatazz*maskdata.zip", path, true);
			
			if (bGood) {
				filename = path + "/maskdata.csv";
				String maskData = FileUtil.read(filename, "UTF-8");
				
				return maskData;
			}
		} catch (Exception ex) {

		}

		return "";
	}
	
	/**
	 * Initializes ReadBusInfoDB with a fixed city directory before any stop lookup, then prints
	 * the schedules and stop statuses of one route.
	 */
	private static void printTestSchedule() {
		String cityDir = "citydb/bustaoyuandb";
		String lang = "Zh_tw";
		ReadBusInfoDB.initialize(cityDir, lang);
		
		JSONArray arrivalTimes;

		String[] routeIds = new String[] { "tao5086" };

		arrivalTimes = fetchBusSchedules(routeIds, null, null, null, null, null);
		System.out.println(arrivalTimes);
		
		int firstStopSequence = 10;
		
		for (int i = 0; i < routeIds.length; i++) {
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeIds[i]);
			
			HashMap updatedTmHashMap = new HashMap();

			HashMap<String, String> stopId2Status = getStopStatus(routeIds[i], stopInfoList, arrivalTimes, firstStopSequence, updatedTmHashMap);
			
			System.out.println(stopId2Status);
		}
	}

	/**
	 * Downloads the city archive into outDir as code.zip, unzips it there and deletes it; returns
	 * false at the first failed step, leaving the zip in place when unzipping fails.
	 */
	private static boolean fetchCityZip(String cityCode, String outDir){
		try{
			String filename = outDir+"/"+cityCode+".zip";
			String localFilename = outDir+"/"+cityCode+".zip";
			String zipName = toFullUrl(ServerPool.current() + cityDbName + "yy*" + cityCode + ".zip");
			boolean bRet = runDownloadTask(zipName, localFilename);
			if(bRet == false){
				return false;
			}

			bRet = FileDownloader.unzip(filename, outDir);
			if(bRet == false){
				return false;
			}
			
			File f = new File(localFilename);
			if(f.exists()){
				f.delete();
			}
		}catch(Exception e){
			return false;
		}

		return true;
	}

	public static void switchCityDb(String dbname) {
		setCityDbName(dbname);
	}

	/**
	 * Same steps as fetchCityZip but always from the fixed diff directory, whatever cityDbName
	 * holds.
	 */
	private static boolean fetchDiffZip(String cityCode, String outDir){
		try {
			String filename = outDir + "/" + cityCode + ".zip";
			String localFilename = outDir + "/" + cityCode + ".zip";
			String zipName = toFullUrl(ServerPool.current() + "citydb5_diff" + "yy*" + cityCode + ".zip");
			boolean bRet = runDownloadTask(zipName, localFilename);
			if(bRet == false){
				return false;
			}

			bRet = FileDownloader.unzip(filename, outDir);
			if(bRet == false){
				return false;
			}
			
			File f = new File(localFilename);
			if(f.exists()){
				f.delete();
			}
		} catch(Exception e){
			return false;
		}

		return true;
	}
	
	/**
	 * Only five-character strings are parsed; characters 0-1 are read as hours and 3-4 as minutes.
	 * Hours below 4 return null, so callers drop times between midnight and 04:00. "04:00" stays
	 * "04:00", the four-character "8:05" is returned unchanged, and unparsable digits return the
	 * input as it is.
	 */
	public static String parseTimeString(String inputTime) {
		String outTime = inputTime;
		
		try {
			if (inputTime.length() != 5)
				return outTime;
			
			String backTimeHrsStr = inputTime.substring(0, 2);
			String backTimeMinStr = inputTime.substring(3, 5);
			
			int nHours = Integer.parseInt(backTimeHrsStr);
			int nMinutes = Integer.parseInt(backTimeMinStr);
			
			if (nHours >= 4) {
				outTime = String.format("%02d", nHours) + ":" + String.format("%02d", nMinutes);
			} else {
				return null;
			}
		} catch (Exception ex) {
			
		}
		
		return outTime;
	}
	
	/**
	 * Returns null when the download fails; the "[]" default survives only when an exception is
	 * thrown.
	 */
	private static String loadPopularTypes(String citycode, String lang) {
		String jsonTypes = "[]";
		
		try {
			String url = "";
			url = toFullUrl(ServerPool.current() + "nearbyinfozz*populartype.json");
			jsonTypes = downloadText(url);
		} catch (Exception ex) {
		}
		
		return jsonTypes;
	}
	
	/**
	 * The same variable holds the request address and then the downloaded text.
	 */
	public static String getPopularRoutes(String cityCode) {
		String serialList = "";
		try {
			serialList = toFullUrl(ServerPool.current() + "wordcloud/getPopularRoute" + getPathSuffix() + "?citycode=" + cityCode);
			serialList = downloadText(serialList);
		} catch (Exception ex) {
			
		}

		return serialList;
	}

	/**
	 * Builds the policy address without downloading it; projectName is appended unencoded.
	 */
	public static String getPrivacyPolicyUrl(String projectName) {
	    try {
            String policyUrlPrefix = ServerPool.current() + "policyyy*getPersonalPrivacyaa+pl";
		    String url = toFullUrl(policyUrlPrefix) + "?appname=" + projectName;
		    return url;
        } catch (Exception ex) {

        }
	        
	    return "";
    }
    
    // Turns an encoded address into an http URL by replacing the placeholder tokens.
    private static String buildUrl(String addressEncoded) {
		String protocol = "ht" + "tp";
		String url = protocol + "://";
		String urlClear = url + addressEncoded;
		urlClear = urlClear.replace("xx*", ".");
		urlClear = urlClear.replace("yy*", "/");
		urlClear = urlClear.replace("aa+", ".");
		urlClear = urlClear.replace("bb-", ".");
		urlClear = urlClear.replace("zz*", "/");
		return urlClear;
    }
    
    /**
     * Same token replacement as buildUrl, without adding a scheme.
     */
    private static String decodeAddress(String addressEncoded) {
    	String urlClear = "" + addressEncoded;
    	urlClear = urlClear.replace("xx*", ".");
		urlClear = urlClear.replace("yy*", "/");
		urlClear = urlClear.replace("aa+", ".");
		urlClear = urlClear.replace("bb-", ".");
		urlClear = urlClear.replace("zz*", "/");
		return urlClear;
    }
    
    /**
     * Each replacement runs on the output of the ones before it, so changing the order can change
     * the result.
     */
    private static String mapSegment(String segment) {
    	segment = "" + segment;
    	segment = segment.replace("th", "p");
    	segment = segment.replace("r", "l");
    	segment = segment.replace("q", ".");
    	segment = segment.replace("sji", "*");
    	segment = segment.replace("x", "i");
    	segment = segment.replace("abc", "-");
    	segment = segment.replace("o", "i");
    	segment = segment.replace("y", "n");
    	return segment;
    }
	
	/**
	 * Runs on the calling thread with 8-second timeouts.
	 */
	static String downloadUrlDefault(String address) {
    	return downloadUrl(address, 8000, 8000);
    }
	
	/**
	 * A failed download makes the replace call throw, so the method returns null.
	 */
	private static String downloadTrimmed(String path) {
		String result = null;
		
		try {
        	String fullUrl = toFullUrl(ServerPool.current() + path);
			result = downloadUrlDefault(fullUrl);
			result = result.replace("\n", "");
			result = result.trim();
		} catch (Exception ex) {
			
		}

		return result;
	}
	
	/**
	 * Builds a map from direction to a map of seq1 to fare, with underscores in fares turned into
	 * spaces. The city code is the first three characters of routeId. A later fare with the same
	 * seq1 overwrites the earlier one.
	 */
	private static HashMap buildFareMap(String routeId) {
		HashMap fareHash = new HashMap();

		try {
			String citycode = routeId.substring(0, 3);

			String urlString2 = toFullUrl(ServerPool.current() + getHostPrefix() + "zz*getMRTFare" + getPathSuffix() + "?citycode=" + citycode + "&src=" + "" + "&faresection=1" + "&dstrouteid=" + routeId + "&version=2.0");

			String jsonStr = downloadText(urlString2);

			if (jsonStr == null)
				return fareHash;
			
			JSONArray fareArray = new JSONArray(jsonStr);
			
			for (int i = 0; i < fareArray.length(); i++) {
				JSONObject directFare = fareArray.getJSONObject(i);

				String direction = directFare.get("direction") + "";
				
				HashMap<Integer, String> seqFareHash = new HashMap<Integer, String>();
				
				JSONArray stopFares = directFare.getJSONArray("fare");
				int len = stopFares.length();
				
				for (int j = 0; j < len; j++) {
					JSONObject fareObj = stopFares.getJSONObject(j);
					String stopid = fareObj.getString("stopid");
					String fare = fareObj.get("f1") + "";
					fare = fare.replace("_", " ");
					int seq1 = fareObj.getInt("seq1");
					int seq2 = fareObj.getInt("seq2");
					
					seqFareHash.put(seq1, fare);
				}

				fareHash.put(direction, seqFareHash);
			}
		} catch (Exception ex) {
		}

		return fareHash;
	}

	// Fills the route's estimate times from the travel times measured from the first stop of each direction.
	private static void computeEstimateTimes(String routeId) {
		try {
			// Returns at once when EstimateTimeInfo already holds times for this route.
			if (EstimateTimeInfo.isExistRouteArrivalTime(routeId))
				return;

			String citycode = routeId.substring(0, 3);
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap<String, String> firstStopNames = new HashMap<String, String>();
			int minSeqGo = 100000;
			int minSeqBack = 100000;
			for (StopInfo si : stopInfoList) {
				// && binds tighter than ||: outside city "smr" every stop counts; inside it, stops
				// whose source name contains "STC" or "PTC" are never chosen as a first stop.
				if (!citycode.equals("smr") || !si.nameSrc().contains("STC") && !si.nameSrc().contains("PTC")) {
					if (si.goBack.equals("0") && si.sequenceNo < minSeqGo) {
						minSeqGo = si.sequenceNo;
						firstStopNames.put("0", si.nameSrc());
					}

					if (si.goBack.equals("1") && si.sequenceNo < minSeqBack) {
						minSeqBack = si.sequenceNo;
						firstStopNames.put("1", si.nameSrc());
					}
				}
			}

			String srcList = "";
			for (String key : firstStopNames.keySet()) {
				String firstStopName = firstStopNames.get(key);
				if (!srcList.isEmpty())
					srcList = srcList + ",";
				srcList = srcList + firstStopName;
			}

			// One request covers both directions, with first-stop names joined by commas and
			// URL-encoded.
			String jsonStr = downloadText(toFullUrl(ServerPool.current() + getHostPrefix() + "zz*getMRTFare" + getPathSuffix() + "?citycode=" + citycode + "&src=" + URLEncoder.encode(srcList) + "&dstrouteid=" + routeId + "&traveltime=1&returntype=array"));

			if (jsonStr == null || jsonStr.isEmpty())
				return;

			JSONArray fareArray = new JSONArray(jsonStr);
			// Existing times are cleared only after a non-empty reply parses as an array; a later
			// exception leaves only the rows inserted so far.
			EstimateTimeInfo.clear(routeId);

			for (String direction : firstStopNames.keySet()) {
				String firstStopName = firstStopNames.get(direction);
				HashMap<String, Integer> travelTimes = new HashMap<String, Integer>();
				HashMap<String, String> stopFares = new HashMap<String, String>();

				JSONObject srcFare = null;
				for (int i = 0; i < fareArray.length(); i++) {
					JSONObject obj = fareArray.getJSONObject(i);
					if (obj.getString("src").equals(firstStopName)) {
						srcFare = obj;
						break;
					}
				}

				if (srcFare == null)
					continue;

				JSONArray fareList = srcFare.getJSONArray("fare");
				for (int i = 0; i < fareList.length(); i++) {
					JSONObject fareObj = fareList.getJSONObject(i);
					String stopName = fareObj.getString("stopname");
					// Stop ids are compared by the part before the first underscore, both here and
					// in the stop list below.
					String stopId = fareObj.getString("stopid").split("_")[0];

					String fare = "";
					if (fareObj.has("f1"))
						fare = fareObj.get("f1").toString();
					if (!fare.isEmpty())
						stopFares.put(stopId, fare);

					String travel;
					try {
						travel = fareObj.getString("travel");
					} catch (Exception ex) {
						travel = null;
					}

					if (travel != null && !travel.isEmpty()) {
						int travelMin;
						try {
							travelMin = Integer.parseInt(travel);
						} catch (Exception ex) {
							travelMin = 0;
						}

						// The source stop always gets 0 minutes; an unparsable travel value also
						// becomes 0.
						if (firstStopName.equals(stopName))
							travelMin = 0;

						travelTimes.put(stopId, travelMin);
					}
				}

				for (StopInfo si : stopInfoList) {
					if (!si.goBack.equals(direction))
						continue;

					String stopId = si.stopId.split("_")[0];
					Integer travelMin = travelTimes.get(stopId);
					int estimateTime = si.estimateTime;

					String fare = "";
					// Fares are stored only for routes whose id starts with "hk"; other routes get
					// an empty fare.
					if (routeId.startsWith("hk")) {
						String hkFare = stopFares.get(stopId);
						if (hkFare != null)
							fare = hkFare;
					}

					// A known travel time of 12 minutes becomes 720 seconds; a stop missing from
					// the reply keeps its own estimateTime.
					int seconds = travelMin != null ? travelMin * 60 : estimateTime;
					EstimateTimeInfo.insertEstimateTime(routeId, si.stopId, "", "", "", seconds, fare);
				}
			}
		} catch (Exception ex) {
		}
	}

	private static void setCityDbName(String cityDbName) {
		BusDataFetcher6.cityDbName = cityDbName;
	}
}
