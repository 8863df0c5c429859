/*
 * Fetches live arrival estimates for transit routes in many cities and tracks which requested
 * routes or stops have been refreshed. Callers queue keys through addRouteIdToQueue or
 * addStopLocationIdToQueue, which record them as pending (0) in downloadQueue and start a
 * DownloadThread5 over them. downloadRouteGroups batches routes and submits each batch as a
 * DownloadArrivalTimeTask on a five-thread pool. downloadArrivalTimeKernel picks a fetcher by the
 * route ID's three-letter prefix and the static source selectors, falling back through
 * alternatives; otherwise it builds a query, downloads it with downloadHttp and parses the JSON
 * into EstimateTimeInfo after a freshness check. Fetchers are handed downloadQueue with syncKey,
 * syncDirKey guards the per-route direction sets, and the static syncKeyMap gives each route one
 * lock across all instances.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.MRTRoute;
import com.calretro.busquery.util.TdxRequestSigner;
import com.calretro.busquery.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields hold process-wide settings shared by every instance. Instance fields hold one
 * downloader's queue, pause flags and last URL or response, and all worker threads started by
 * downloadRouteGroups share them.
 */
public class DownloadEstimateTime {	

	/**
	 * Default source selector. getSourceType returns it for prefixes without their own field, and
	 * the kernel uses it for the InterCity branch and for the group of smaller city prefixes.
	 * Across all selectors, 0 tries BusEstimateDownloader first. Any value whose decimal text
	 * begins with "2" (2, 21, 250) goes to HttpHelper.tryDownload with the value passed on. Other
	 * values pick branch-specific EstimateFetcher methods.
	 */
	public static int downloadSourceType = 3;
	public static int downloadSourceTypeTan = 1;
	public static int downloadSourceTypeKs = 1;	 
	/**
	 * Values 12 through 15 send tpe and ntp routes to EstimateFetcher.loadTaipeiEstimates with the
	 * number passed as text, so 14 becomes "14". The values 11 and 5 select other EstimateFetcher
	 * methods.
	 */
	public static int downloadSourceTypeTpe = 14;
	public static int downloadSourceTypeNtp = 14;
	public static int downloadSourceTypeKee = 1; 
	/**
	 * A value of 0 for pen and tao means BusEstimateDownloader is tried first. groupRouteIds also
	 * batches these prefixes while the value stays 0 or 2.
	 */
	public static int downloadSourceTypePen = 0;
	public static int downloadSourceTypeTao = 0;
	public static int downloadSourceTypeKin = 1; 
    /**
     * A value of 5 makes tch routes try three EstimateFetcher methods in turn (fetchStopEstimates,
     * loadRouteEstimates, loadBusEstimates) before the BusEstimateDownloader fallback.
     */
    public static int downloadSourceTypeTch = 5;
	public static int downloadSourceTypeTrain = 1;
	public static int downloadSourceTypeSchedule = 1;
	/**
	 * For edb routes, 0 calls fetchStopTimes and 1 calls fetchStopTimesByStopId. Any other value
	 * calls neither, so the route is reported as failed.
	 */
	public static int downloadSourceTypeEdinburgh = 1;
	/**
	 * Only the value 1 matters, and only for kmr routes, which then use downloadMetroEstimates. In
	 * every other case MRT routes take the shortcut at the top of the kernel.
	 */
	public static int downloadSourceTypeMRT = 0;
	
	public static int downloadBusPosFromMOTCTpeNtp = 1;	
	
	/**
	 * When this is "1", EstimateTimeInfo.adjustPlateNum runs after the BusEstimateDownloader
	 * fallback in the kin, ksn, tch and tao chains. Any other value, or null, skips it.
	 */
	public static String AdjustPlateNum = "1";
	
	public static String SupportTimedEstimateTime = "1";
	
	/**
	 * The helpers below compare these prefix lists with the first three characters of a route ID.
	 * The NYC, CTA and OCT lists decide per-stop queueing in addRouteIdToQueue and
	 * removeFromRouteIdDownloadQueue, and LOSGroupCity is read only by isLOSGroupCity. The empty
	 * NYC list makes isNYCGroupCity false until the list is reassigned.
	 */
	public static String[] NYCGroupCity = {};
	
	public static String[] LOSGroupCity = {"los", "lat", "sfm", "act", "ttc", "sct", "sep"};

	public static String[] OCTGroupCity = {"wdc", "wdt", "nyc", "oct", "syd", "tou", "cta", "dub", "iri"};
	
	public static String[] CTAGroupCity = {"edb"};		
	
	/**
	 * When true, each source-type-0 chain returns false as soon as its first BusEstimateDownloader
	 * attempt fails, instead of trying EstimateFetcher and downloading again.
	 */
	public static boolean DontRetry = false;
	
	/**
	 * Prefixes for which the BusEstimateDownloader fallback is skipped once the preferred fetcher
	 * fails. The kernel then returns false instead.
	 */
	private static HashSet noMotcBackupCities = new HashSet();
	/**
	 * Replaces the whole set from a comma-separated list and trims each entry, so " tpe, ntp"
	 * yields {"tpe","ntp"}. The empty set is assigned before splitting, so a null argument throws
	 * inside the try and leaves the set cleared.
	 */
	public static void setNoUseMOTCBackupCity(String cities) {
		try {
			noMotcBackupCities = new HashSet();
			String[] tokens = cities.split(",");
			for( int i = 0; i < tokens.length; i++ ) {
				noMotcBackupCities.add(tokens[i].trim());
			}
		}
		catch( Exception ex ) {}
	}
	
	/**
	 * Thin pass-through to GtfsBusScheduleFetcher; the result string is returned unchanged.
	 */
	public static String getBusSchedule(String city, String routeId, String futureDate) {
		String res = GtfsBusScheduleFetcher.downloadBusSchedule(city, routeId, futureDate);
		return res;
	}
	
	public static void setUseCachedArrivalTimeTW(String base) {
		EstimateFetcher.setUseCachedArrivalTime(base);
	
	}
	

	/**
	 * Maps a route ID to a lock object. The map is static, so kernel calls for the same route from
	 * different downloaders or threads run one at a time. Entries are created on first use and
	 * never removed.
	 */
	public static HashMap syncKeyMap = new HashMap();
	/**
	 * Prefixes for which isSupportDownloadByDirectionGroup is true. setDirectionRoute swaps the
	 * whole array from a comma-separated string without trimming, so "sin, tai" stores " tai",
	 * which never equals a three-character prefix. A null argument keeps the current array.
	 */
	static String[] supportedDirectionPrefixes = { "sin", "tai", "hua", "yil", "nan", "chc", "cyc", "cyi", "yun", "mia", "hsn", "hsc", "pin", 
		"int"};
	public static void setDirectionRoute(String routes) {
		if( routes == null )
			return;
		
		try {
			supportedDirectionPrefixes = routes.split(",");			
		} catch( Exception ex) {
			
		}

	}

	public static final String UTF8_BOM = "\uFEFF";
	private static final String USER_AGENT = "Mozilla/5.0";
	
	/**
	 * Holds the last URL, or status text from the fetcher that handled the most recent route. Each
	 * kernel branch that sets it and each downloadHttp call overwrite it. mOutStr keeps the last
	 * response body where a branch copies it.
	 */
	public String mUrl = "";
	public String mOutStr = "";
	/**
	 * Set by pauseDownload, resumeDownload and terminateScheduledDownloadThread; nothing in this
	 * class reads them.
	 */
	public boolean pauseFlag = false, exitFlag = false;
	public boolean DEBUG = false;
	/**
	 * Guards downloadQueue and pauseQueue. The same object is handed to every fetcher together
	 * with downloadQueue, so their status updates use this lock. syncDirKey separately guards
	 * downloadDirectionSet.
	 */
	public Object syncKey = new Object();
	public Object syncDirKey = new Object();

	/**
	 * True only when every stop's queue key exists with a nonzero status. A missing key counts as
	 * not done, and an empty list gives true. Keys are built with downloadQueueId, so this check
	 * fits stops queued per stop, not per route.
	 */
	public boolean getDownloadStatus(ArrayList stopInfoList) {
		synchronized( syncKey ) {
			Iterator itr = stopInfoList.iterator();
			while( itr.hasNext() ) {
				StopInfo stopInfo = (StopInfo)itr.next();
				
				String qId = downloadQueueId(stopInfo);

				Integer downloadStatus = (Integer)downloadQueue.get(qId);
				if( downloadStatus == null || downloadStatus.intValue() == 0 )
					return false;
			}
		}
		
		return true;
	}	
	
	/**
	 * Same check for a single key, which may be a route ID or a downloadQueueId key.
	 */
	public boolean getDownloadStatus(String routeId) {
		synchronized( syncKey ) {
				Integer downloadStatus = (Integer)downloadQueue.get(routeId);
				if( downloadStatus == null || downloadStatus.intValue() == 0 )
					return false;
		}
		
		return true;
	}

	/**
	 * Builds the key for per-stop queueing: route "abc1", location "abcL7" and stop "abcS9" give
	 * "abc1&abcL7&abcS9". Adding and removing must build keys this same way for lookups to match.
	 */
	public static String downloadQueueId(StopInfo stopInfo) {
		return stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId;
	}
	
	
	/**
	 * True when no queued key is still pending (0); an empty queue gives true.
	 */
	public boolean getDownloadStatus() {
		synchronized( syncKey ) {			
			Iterator itr = downloadQueue.keySet().iterator();
			while( itr.hasNext() ) {
				String routeId = (String)itr.next();
				Integer downloadStatus = (Integer)downloadQueue.get(routeId);
				if( downloadStatus.intValue() == 0 )
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns characters 11 to 15, which hold HH:mm in a yyyy-MM-ddTHH:mm:ss timestamp, and "" for
	 * an empty input. A non-empty string shorter than 16 characters throws
	 * StringIndexOutOfBoundsException to the caller.
	 */
	private String extractHourMinute(String updateTime) {
		String hm = "";
		if( !updateTime.isEmpty() ) {
			hm = updateTime.substring(11, 16);
		}
		return hm;
	}

	/**
	 * Maps a prefix to its selector. kin and pen are not listed and fall to downloadSourceType. A
	 * null prefix throws inside the try and yields -1.
	 */
	public static int getSourceType(String prefix) {
		int retval;
		try {
			if( prefix.equals("tao") ) {
				retval = downloadSourceTypeTao;
			}else if( prefix.equals("tch") ) {
				retval = downloadSourceTypeTch;
				
			} else if( prefix.equals("ksn") ) {
				retval = downloadSourceTypeKs;
				
			} else if( prefix.equals("tpe") ) {
				retval = downloadSourceTypeTpe;
				
			} else if( prefix.equals("ntp") ) {
				retval = downloadSourceTypeNtp;
				
			} else if( prefix.equals("kee") ) {
				retval = downloadSourceTypeKee;
				
			} else if( prefix.equals("tan") ) {
				retval = downloadSourceTypeTan;
				
			} else {
				retval = downloadSourceType;
			}
			
			return retval;
		}catch( Exception ex ) {
			
		}
		
		return -1;
	}

	
	/**
	 * Tests the route ID's first three characters against the list. An ID that is null or shorter
	 * than three characters throws inside the try and gives false. The three sibling helpers below
	 * work the same way on their own lists.
	 */
	public static boolean isNYCGroupCity(String routeId) {
		try {
			String prefix = routeId.substring(0, 3);
			
			for( int i = 0; i < NYCGroupCity.length; i++ ) {
				if( prefix.equals(NYCGroupCity[i]) )
					return true;
			}
					
		} catch(Exception ex) {}
		
		return false;
	}

	
	public static boolean isLOSGroupCity(String routeId) {
		try {
			String prefix = routeId.substring(0, 3);
			
			for( int i = 0; i < LOSGroupCity.length; i++ ) {
				if( prefix.equals(LOSGroupCity[i]) )
					return true;
			}
					
		} catch(Exception ex) {}
		
		return false;
	}


	public static boolean isOCTGroupCity(String routeId) {
		try {
			String prefix = routeId.substring(0, 3);
			
			for( int i = 0; i < OCTGroupCity.length; i++ ) {
				if( prefix.equals(OCTGroupCity[i]) )
					return true;
			}
					
		} catch(Exception ex) {}
		
		return false;
	}
	
	/**
	 * With the default list only edb route IDs match, so addRouteIdToQueue queues edb stops under
	 * per-stop keys.
	 */
	public static boolean isCTAGroupCity(String routeId) {
		try {
			String prefix = routeId.substring(0, 3);
			
			for( int i = 0; i < CTAGroupCity.length; i++ ) {
				if( prefix.equals(CTAGroupCity[i]) )
					return true;
			}
					
		} catch(Exception ex) {}
		
		return false;
	}

	/**
	 * True for the prefixes in supportedDirectionPrefixes. It is also true for tao when
	 * downloadSourceTypeTao is 4 or 5, the two values whose branch passes the direction set to
	 * loadTaoyuanEstimates. Short or null IDs give false.
	 */
	public static boolean isSupportDownloadByDirectionGroup(String routeId) {
		try {
			String prefix = routeId.substring(0, 3);
			
			for( int i = 0; i < supportedDirectionPrefixes.length; i++ ) {
				if( prefix.equals(supportedDirectionPrefixes[i]) )
					return true;
			}
			
			if( (downloadSourceTypeTao == 4 || downloadSourceTypeTao == 5) && prefix.equals("tao") )
				return true;
					
		} catch(Exception ex) {}
		
		return false;
	}

	/**
	 * Delegates to BusScheduleService. downloadArrivalTimeKernel, groupRouteIds and
	 * scheduleDownloadArrivalInfo use the result to choose the schedule path.
	 */
	public static boolean isSupportedGFTSCity(String routeId) {
		return BusScheduleService.isActiveRegion(routeId);
	}

	public static boolean isSupportedGFTSScheduleCity(String routeId) {
		return BusScheduleService.isKnownRegion(routeId);
	}
	
	/**
	 * Sets the API base URL in TdxRequestSigner. getMOTCRoot reads back the versioned base that
	 * every generic query in the kernel starts with.
	 */
	public static void setMOTCRoot(String url) {
		TdxRequestSigner.setApiBaseUrl(url);
	}
	
    	public static String getMOTCRoot() {
		return TdxRequestSigner.getPtxBaseUrlWithVersion();
	}

	/**
	 * Manual check that calls isLondonNightTime and ignores the result. It then loads one city
	 * database and downloads each route with a fresh downloader, so nothing is queued and no
	 * status is recorded.
	 */
	public static void testLondon() {
		DownloadEstimateTime dt = new DownloadEstimateTime(); 
		dt.isLondonNightTime();
		ReadBusInfoDB.initialize("citydb/buslondon", "Eb");
		Iterator itr = ReadBusInfoDB.allRouteIdList.iterator();
		while( itr.hasNext() ) {
			String routeId = (String)itr.next();
			
			DownloadEstimateTime dt1 = new DownloadEstimateTime();
			dt1.downloadArrivalTimeKernel(routeId, "tmp/estimateTimeNTP.json", false);	

		}
	}
	
	/**
	 * Manual key check. It turns off random key choice, makes as many requests as TdxRequestSigner
	 * reports keys, and counts a failure for a null or empty body or for a JSON array with fewer
	 * than two elements. A body that is not a JSON array throws out of the loop.
	 */
	public static void testDownload() {
		TdxRequestSigner.useRandomKey = false;
		String tpeUrl = getMOTCRoot() + 
			"/Bus/EstimatedTimeOfArrival/City/Taoyuan?$top=30&$format=JSON&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
		
		DownloadEstimateTime t = new DownloadEstimateTime();
		t.DEBUG = true;
		TdxRequestSigner.debugLog = true;
		int nError = 0;
		
		for( int i = 0; i < TdxRequestSigner.getKeyCount(); i++ ) {
			long startTime = System.currentTimeMillis();
			String outStr = t.downloadWithDefaultTimeout(tpeUrl, "tmp");
			System.out.println(outStr);
			long stopTime = System.currentTimeMillis();

			System.out.println("Taking time: " + (stopTime - startTime));
			
			if( outStr == null || outStr.isEmpty() ) {
				nError++;
			} else {
				JSONArray array = new JSONArray(outStr);
				if( array.length() < 2 ) {
					nError++;
					System.err.println("Err JSON str");
				}
			}
		}
		
		System.out.println("TotalKey: " + TdxRequestSigner.getKeyCount() + " NError : " + nError);
	}

	public static void testRouteColor() {
		Iterator itr = ReadBusInfoDB.allRouteIdList.iterator();
		while( itr.hasNext() ) {
			String routeId = (String)itr.next();
			String textColor = ReadBusInfoDB.getCompanyRouteTextColor(routeId);
			String color = ReadBusInfoDB.getCompanyRouteColor(routeId);
			
			System.out.println(routeId + " " + textColor + " " + color);
		}	
	}

	/**
	 * Manual run over one database. It sets downloadSourceTypeNtp to 0, then downloads each route
	 * directly, prints its status and estimates, and clears them. The printed status is false
	 * because routes are never queued here, and routes with no stops are listed at the end.
	 */
	public static void testEstimateTime() {
		File tmpDir = new File("tmp");
		if( !tmpDir.exists() )
			tmpDir.mkdirs();

		downloadSourceTypeNtp = 0;
		ArrayList dbNameList = new ArrayList();
		dbNameList.add("citydb/busnewtpedb");

		int totalCount = 0;
		ArrayList errRouteList = new ArrayList();
		ReadBusInfoDB.initialize(dbNameList, "Zh_tw");
		
		try {
		Thread.sleep(1000);
		} catch(Exception ex) {}
		
		Iterator itr = ReadBusInfoDB.allRouteIdList.iterator();
		while( itr.hasNext() ) {
			String routeId = (String)itr.next();
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(ri.name + " " + routeId);
			
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			if( stopInfoList.size() == 0 )
				errRouteList.add(routeId);
			
			totalCount += stopInfoList.size();
			
			DownloadEstimateTime dt = new DownloadEstimateTime();
			dt.DEBUG = true;

			dt.downloadArrivalTimeKernel(routeId, "tmp" + "/estimateTimelon.json", true);
			System.out.println(dt.getDownloadStatus(routeId));			
			
			EstimateTimeInfo.printEstimateTime();
			EstimateTimeInfo.clear(routeId);
		}

		System.out.println("Invalid Route: " + errRouteList);

		System.out.println("Total Route:" + ReadBusInfoDB.allRouteIdList.size());	
		System.out.println("Total Stops: " + totalCount);
	}
	
	/**
	 * Queues up to 500 routes of one database in a single call, then polls every second until
	 * ThreadDone is set. In this class ThreadDone is raised only by downloadRouteGroups when DEBUG
	 * is true, which is why DEBUG is enabled here.
	 */
	public static void multiThreadTest() {
		ReadBusInfoDB.enableLog = true;
		File tmpDir = new File("tmp");
		if( !tmpDir.exists() )
			tmpDir.mkdirs();
		
		downloadSourceTypeTpe = 2;

		ArrayList dbNameList = new ArrayList();
		dbNameList.add("citydb/bustaichungdb");
		
		int count = 0;
		boolean done = false;
		ThreadDone = false;
		ReadBusInfoDB.initialize(dbNameList, "Zh_tw");
		DownloadEstimateTime dt = new DownloadEstimateTime();
		dt.DEBUG = true;
		
		HashSet idSet = new HashSet();
		Iterator itr = ReadBusInfoDB.allRouteIdList.iterator();
		while( itr.hasNext() ) {
			String routeId = (String)itr.next();
			idSet.add(routeId);
			
			if( ++count >= 500 ) 
				break;
		}
		
		dt.addRouteIdToQueue(idSet);

		while( !done ) {
			try {
				Thread.sleep(1000);
				done = ThreadDone;
			} catch(InterruptedException il) {
				il.printStackTrace();
			}
		}
	}
	
	/**
	 * Queues the stops of one route twice, waiting for ThreadDone and printing estimates after
	 * each round, so two consecutive refreshes can be compared.
	 */
	public static boolean testPortland() {
		boolean done = false;
		ThreadDone = false;
		ReadBusInfoDB.initialize("citydb/busportland", "En");
		
		String routeId = "ptl18"; 
		ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		System.out.println(ri.name);
		
		DownloadEstimateTime dt = new DownloadEstimateTime();
		dt.DEBUG = true;
			
		dt.addRouteIdToQueue( stopInfoList );

		while( !done ) {
			try {
				Thread.sleep(1000);
				done = ThreadDone;
			} catch(InterruptedException il) {
				il.printStackTrace();
			}
		}			
		
		EstimateTimeInfo.printEstimateTime();
		dt.addRouteIdToQueue( stopInfoList );
		
		done = false;
		while( !done ) {
			try {
				Thread.sleep(1000);
				done = ThreadDone;
			} catch(InterruptedException il) {
				il.printStackTrace();
			}
		}			
	
		EstimateTimeInfo.printEstimateTime();		
		
		return true;
	}
	
 	/**
 	 * Queues only the stops found under one stop name that share one location ID, then waits for
 	 * ThreadDone like the harnesses above.
 	 */
 	public static void testAddtoQueue() {
		ReadBusInfoDB.enableLog = true;
		File tmpDir = new File("tmp");
		if( !tmpDir.exists() )
			tmpDir.mkdirs();
		
		ArrayList dbNameList = new ArrayList();
		dbNameList.add("citydb/busedinburgh");
		
		boolean done = false;
		ThreadDone = false;
		ReadBusInfoDB.initialize(dbNameList, "Zh_tw");
		DownloadEstimateTime dt = new DownloadEstimateTime();
		dt.DEBUG = true;
		
		String stopName = "Drum Brae Drive";
		ArrayList tmpList = Util.getStopInfoByStopName(stopName);
		ArrayList list = new ArrayList();
		for( int i = 0; i < tmpList.size(); i++ ) {
			StopInfo si = (StopInfo)tmpList.get(i);
			if( si.stopLocationId.equals("edb36237626")) {
				list.add((StopInfo)tmpList.get(i));
			}
		}
		dt.addRouteIdToQueue(list);

		while( !done ) {
			try {
				Thread.sleep(1000);
				done = ThreadDone;
			} catch(InterruptedException il) {
				il.printStackTrace();
			}
		}
		
	}

	/**
	 * Formats the current time in the Europe/London zone as zero-padded 24-hour HH:mm, so plain
	 * string comparison orders times correctly. The two ranges cover 23:00 to 23:59 and 00:00 to
	 * 05:00 inclusive: 05:00 counts as night, 05:01 does not.
	 */
	private boolean isLondonNightTime() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date date = new Date();
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
			String timeStr = sdf.format(date);
			
			if( timeStr.compareTo("23:00") >= 0 && timeStr.compareTo("23:59") <= 0 )
				return true;
				
			if( timeStr.compareTo("00:00") >= 0 && timeStr.compareTo("05:00") <= 0 )
				return true;

		} catch( Exception ex ) {
			
		}
		return false;
	}
	
	/**
	 * Expects "<3-char prefix><stop>_<index>". For "xyz123_0" this gives prefix "xyz", stop "123"
	 * and DirectionID "1", because the index is raised by one. Any other shape, a failed download
	 * or any exception gives null.
	 */
	public ArrayList downloadLondonStopArrivalTime(String stopLocationId, String outFile) {
		ArrayList arrivalList = null;
		try {
			String[] tokens = stopLocationId.split("_");
			if( tokens.length == 2 ) {
				String prefix = tokens[0].substring(0, 3);
				String stopId = tokens[0].substring(3, tokens[0].length());
				String sequence = (Integer.parseInt(tokens[1]) + 1) + "";

				String query = "http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?StopID=" + stopId + "&DirectionID=" + sequence + 
					"&VisitNumber=1&ReturnList=LineID,EstimatedTime,StopID,DirectionId,RegistrationNumber,StopPointIndicator,DestinationName";
				String outStr = downloadWithDefaultTimeout(query, outFile);
				if( outStr != null ) {
					BusDataImporter d = new BusDataImporter();
					arrivalList = d.parseArrivalList(prefix, outStr);
				}
			}
		}catch( Exception ex ) {}	
		
		return arrivalList;
	}
	
	/**
	 * Returns the stopId of the first stop with the given goBack and sequence number, or null when
	 * none matches.
	 */
	private String findStopId(ArrayList stopInfoList, String goBack, int sequenceNo) {
		Iterator itr = stopInfoList.iterator();
		while( itr.hasNext() ) {
			StopInfo si = (StopInfo)itr.next();
			if( si.goBack.equals(goBack) && si.sequenceNo == sequenceNo )
				return si.stopId;
		}
		return null;
	}
	
	// Routes that can be fetched together are joined with '@' into batches per city prefix.
	private HashSet groupRouteIds(HashSet routeIdSet) {
		HashSet result = new HashSet();
		HashMap groupMap = new HashMap();
		Iterator itr = routeIdSet.iterator();
		while( itr.hasNext() ) {
			String routeId = (String)itr.next();
			
			// A prefix with its own selector is batched only when that selector is exactly 0 or 2.
			// A value like 21 still goes to HttpHelper in the kernel but is not batched here. len
			// routes are always batched.
			boolean grouped = (routeId.startsWith("tpe") && (downloadSourceTypeTpe == 0 || downloadSourceTypeTpe == 2))
					|| (routeId.startsWith("ntp") && (downloadSourceTypeNtp == 0 || downloadSourceTypeNtp == 2))
					|| (routeId.startsWith("kee") && (downloadSourceTypeKee == 0 || downloadSourceTypeKee == 2))
					|| (routeId.startsWith("tao") && (downloadSourceTypeTao == 0 || downloadSourceTypeTao == 2))
					|| (routeId.startsWith("tch") && (downloadSourceTypeTch == 0 || downloadSourceTypeTch == 2))
					|| (routeId.startsWith("ksn") && (downloadSourceTypeKs == 0 || downloadSourceTypeKs == 2))
					|| (routeId.startsWith("tan") && (downloadSourceTypeTan == 0 || downloadSourceTypeTan == 2))
					|| (routeId.startsWith("kin") && (downloadSourceTypeKin == 0 || downloadSourceTypeKin == 2))
					|| (routeId.startsWith("pen") && (downloadSourceTypePen == 0 || downloadSourceTypePen == 2))
					|| routeId.startsWith("len");
			
			// Otherwise the small-city prefixes are batched when the global selector is 0 or 2.
			// Remaining IDs are batched unless they are hk, bar, bru or rom, or belong to no
			// active GTFS region and are not ptl. For example, "ptl18" is batched, while a route
			// from an inactive region with no other rule stays alone.
			if( !grouped ) {
				boolean motcCity = (downloadSourceType == 0 || downloadSourceType == 2) && (routeId.startsWith("tch")
						|| routeId.startsWith("hsn") || routeId.startsWith("chc") || routeId.startsWith("yil")
						|| routeId.startsWith("hua") || routeId.startsWith("cyi") || routeId.startsWith("int")
						|| routeId.startsWith("tai") || routeId.startsWith("pin") || routeId.startsWith("mia")
						|| routeId.startsWith("nan") || routeId.startsWith("yun") || routeId.startsWith("cyc")
						|| routeId.startsWith("kin") || routeId.startsWith("hsc"));
				boolean individual = routeId.startsWith("hk") || routeId.startsWith("bar") || routeId.startsWith("bru")
						|| routeId.startsWith("rom") || (!isSupportedGFTSCity(routeId) && !routeId.startsWith("ptl"));
				grouped = motcCity || !individual;
			}
			
			// Unbatched IDs go into the result as single entries.
			if( !grouped ) {
				result.add(routeId);
				continue;
			}
			
			// Batches are keyed by prefix, so one batch never mixes cities.
			String prefix = routeId.substring(0, 3);
			HashSet group = (HashSet)groupMap.get(prefix);
			if( group == null ) {
				group = new HashSet();
				groupMap.put(prefix, group);
			}
			group.add(routeId);
		}
		
		Iterator keyItr = groupMap.keySet().iterator();
		while( keyItr.hasNext() ) {
			String prefix = (String)keyItr.next();
			HashSet group = (HashSet)groupMap.get(prefix);
			// ptl batches hold at most 10 IDs and others 50, so 23 ptl routes give batches of 10,
			// 10 and 3. Order inside a batch follows HashSet iteration and is not stable between
			// runs.
			int maxPerBatch = prefix.equals("ptl") ? 10 : 50;
			StringBuilder builder = new StringBuilder();
			int count = 0;
			Iterator groupItr = group.iterator();
			while( groupItr.hasNext() ) {
				String routeId = (String)groupItr.next();
				// The '@' goes only between IDs, so a batch of one ID has no separator.
				if( !builder.toString().isEmpty() )
					builder.append("@");
				builder.append(routeId);
				count++;
				if( count == maxPerBatch ) {
					result.add(builder.toString());
					builder = new StringBuilder();
					count = 0;
				}
			}
			// Flushes the last partial batch. A full batch was already added and its builder reset
			// to empty, so no batch is added twice.
			if( !builder.toString().isEmpty() )
				result.add(builder.toString());
		}
		
		return result;
	}
	
	static boolean runRouteGroupDownload(DownloadEstimateTime downloader, HashSet routeIdSet, String outFile, boolean listFlag) {
		return downloader.downloadRouteGroups(routeIdSet, outFile, listFlag);
	}
	
	/**
	 * Runs each batch from groupRouteIds as a DownloadArrivalTimeTask on a five-thread pool, with
	 * every task sharing this instance, and waits for all results. Each task gets outFile suffixed
	 * with its batch string. The result is false if any task returned false; interrupted or failed
	 * tasks are printed and do not change it.
	 */
	boolean downloadRouteGroups(HashSet routeIdSet, String outFile, boolean listFlag) {
		boolean allDone = true;
		try {
			long startTime = System.currentTimeMillis();
			HashSet groups = groupRouteIds(routeIdSet);
			ReadBusInfoDB.log("RouteGroup: " + routeIdSet);
			ExecutorService service = Executors.newFixedThreadPool(5);
			ArrayList futures = new ArrayList();
			Iterator itr = groups.iterator();
			while( itr.hasNext() ) {
				String group = (String)itr.next();
				futures.add(service.submit(new DownloadArrivalTimeTask(this, group, outFile + "_" + group, listFlag)));
			}
			
			allDone = true;
			Iterator futureItr = futures.iterator();
			while( futureItr.hasNext() ) {
				Future future = (Future)futureItr.next();
				try {
					// Blocks until this task finishes. Walking every future means the method
					// returns only after all tasks are done.
					if( !(Boolean)future.get() )
						allDone = false;
				} catch( InterruptedException ex ) {
					ex.printStackTrace();
				} catch( ExecutionException ex ) {
					ex.printStackTrace();
				}
			}
			// The pool is shut down only after every future has been read, so no submitted task is
			// abandoned.
			service.shutdown();
			long endTime = System.currentTimeMillis();
			if( DEBUG )
				System.out.println("MultiThread download takes " + (endTime - startTime) + " ms");
			
			// ThreadDone is what the test harnesses poll, and it is raised only in debug runs.
			if( DEBUG )
				ThreadDone = true;
			
			return allDone;
		} catch( Exception ex ) {
			ex.printStackTrace();
		} catch( Throwable tx ) {
			tx.printStackTrace();
		}
		return allDone;
	}
	
	/**
	 * Parses a JSON array body for one route and writes each record into EstimateTimeInfo. It
	 * returns false only when getNewestUpdateTime rejects the data as stale or older than the
	 * stored time, which makes the kernel retry. A malformed body is printed and still reported as
	 * true, which ends the retries.
	 */
	private boolean parseEstimateTimes(String city, String routeId, String str) {			
		try {
			
			ArrayList info = null; 
			if(DEBUG) {
				info = new ArrayList();
			}
			
			JSONArray output = new JSONArray(str);
			if( DEBUG ) {
				System.out.println(output);
			}
			
			ReadBusInfoDB.log(routeId);
			// routeId still carries its prefix here, so the prefix is stripped before comparing it
			// with the records' route fields.
			if( !getNewestUpdateTime(city, routeId.substring(3, routeId.length()), output) )
				return false;
			
			// Old estimates are cleared only when the response has records, so an empty array
			// keeps the previous values.
			if( output.length() > 0 )
				EstimateTimeInfo.clear(routeId);
			
			// From here routeId holds only the route number; clearPlateNum below adds the city
			// prefix back.
			routeId = routeId.substring(3, routeId.length());
			for( int i = 0; i < output.length(); i++ ) {
				JSONObject c = output.getJSONObject(i);	
				String rid = null;

				// When the city has a sub-route length, SubRouteID is cut to that length and
				// records for other routes are skipped. With length 5, "1234567" becomes "12345"
				// and is kept only if the route number is "12345". Otherwise RouteID is taken as
				// it is and no record is filtered.
				int pos = BusDataBuilder.subRouteLength(city);
				if( pos != -1 ) {
					rid = c.getString("SubRouteID");
					if( rid.length() > pos ) {
						rid = rid.substring(0, pos);
					}
					
					if( !rid.equals(routeId) ) {
						continue;
					}
				}
				else
				{
					rid = c.getString("RouteID");
				}

				String stopId = c.getString("StopID");
				Object dirObj = c.get("Direction"); 				
				String dirStr = dirObj.toString();
				
				String ssString = "";
				try {
					Object ssObj = c.get("StopSequence");
					ssString = ssObj.toString();
				} catch(Exception ex) {}
				
				String stopIdQuery = null;
				// For ntp, ksn and kin the stop key also carries the stop sequence, for example
				// "123_0_4" instead of "123_0". One stop and direction appearing at two sequence
				// positions therefore gets two entries.
				if( city.equals("ntp") || city.equals("ksn") || city.equals("kin") ) {
					stopIdQuery = stopId + "_" + dirStr + "_" + ssString;
				
				} else {
					stopIdQuery = stopId + "_" + dirStr;
				}
				
				Object tObj = null;
				try {
					tObj = c.get("EstimateTime");
				} catch( Exception ex ) {}		

				String estimateTime = null;
				// Without a usable EstimateTime, the negated StopStatus becomes the value: 3 gives
				// -3, while 0, 5 or a missing status give -1. Only -1 to -4 are kept, so each
				// record stores either the source value or one of these codes. A non-numeric
				// status throws and abandons the remaining records.
				if( tObj == null || (estimateTime = tObj.toString()).isEmpty() ) {
					String stopStatus = "";

					try {
						Object statObj = c.get("StopStatus");
						stopStatus = statObj.toString();
					} catch( Exception tx ) {}

					
					if( !stopStatus.isEmpty() ) {
						int statCode = Integer.parseInt(stopStatus) * -1;

						if( statCode <= -1 && statCode >= -4) {
							estimateTime = "" + statCode;
						} else {
							estimateTime = "-1";
						}								
					} else { 
						estimateTime = "-1";	
					}
				}
				
				
				String updateTime = "";
				try {
					updateTime = c.getString("UpdateTime");
				} catch( Exception ex ) {}
				
				String nextTime = "";
				try {
					nextTime = c.getString("NextBusTime");
				} catch( Exception ex ) {}
				
				String plateNum = "";
				try {
					plateNum = c.getString("PlateNumb");
				}catch( Exception ex ) {}
				
				// Only the HH:mm part of the update and next-bus times is stored; a record without
				// them stores "".
				String updateTimeStr = extractHourMinute(updateTime);
				String nextTimeStr = extractHourMinute(nextTime);				
				// Both keys carry the city prefix again: city "abc" and stop key "123_0" give
				// "abc123_0". A non-integer EstimateTime throws here and ends the loop.
				EstimateTimeInfo.insertEstimateTime("" + city + rid, "" + city + stopIdQuery, 
					plateNum, updateTimeStr, nextTimeStr, Integer.parseInt(estimateTime), null);
				
				if( DEBUG ) {
					info.add(new EstimateEntry(city + stopIdQuery, Integer.parseInt(estimateTime), updateTimeStr, plateNum, null, -1));		
				}
				
			}

			// Runs once, after every record for the route has been inserted.
			EstimateTimeInfo.clearPlateNum(city + routeId);	
			
			
			if( DEBUG )
				printArrivalRecords(info);

			if( ReadBusInfoDB.enableLog ) {
				EstimateTimeInfo.printEstimateTime(true);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return true;
	}
	
	private void printArrivalRecords(ArrayList arrInfoList) {
		for( int k = 0; k < arrInfoList.size(); k++ ) {
			EstimateEntry entry = (EstimateEntry)arrInfoList.get(k);
			System.out.println(entry.stopId + " " + entry.estimateTime + " " + entry.updateTime + " " + entry.plateNum);
		}
	}

	/**
	 * Refreshes one route and returns whether a source succeeded. Branches are tried in the order
	 * written: MRT routes, exact prefixes, any active GTFS region, more prefixes, and last the
	 * generic query loop, so a prefix listed before the GTFS check never reaches it. Fetchers are
	 * handed downloadQueue and syncKey. The kernel itself calls setDownloadStatus only for the MRT
	 * shortcut, the London night fallback and the end of the generic loop.
	 */
	public boolean downloadArrivalTimeKernel(String routeId, String outFile, boolean listFlag) 
	{
		// Creates the route's lock on first use. Holding it for the whole method keeps two
		// downloads of the same route from overlapping.
		Object routeLock = syncKeyMap.get(routeId);
		if( routeLock == null ) {
			routeLock = new Object();
			syncKeyMap.put(routeId, routeLock);
		}
		
		synchronized(routeLock) {
			
			ReadBusInfoDB.log("Downloading ** " + routeId);
			long startTime = System.currentTimeMillis();
			// The first three characters select the branch: "tch300" gives city "tch" and route
			// number "300". cityCode is used only by the generic query loop.
			String city = routeId.substring(0, 3);
			String routeNumber = routeId.substring(3, routeId.length());
			String cityCode = CityCodeMapper.cityCodeOf(city);
						
			if( MRTRoute.isMRTRoute(routeId) ) {
				// With the default MRT selector every MRT route takes this shortcut. Four prefixes
				// are refreshed through BusDataFetcher6, others are only marked done, and success
				// is reported either way.
				if( downloadSourceTypeMRT != 1 || !city.equals("kmr") ) {
					if( city.equals("smr") || city.equals("tcr") || city.equals("tam") || city.equals("kmr") ) {
						BusDataFetcher6.refreshEstimateTimes(routeId);
					}
					
					setDownloadStatus(routeId);
					mUrl = "<MRT ROUTE>";
					return true;
				}
								
				BusEstimateDownloader fetcher = new BusEstimateDownloader();
				boolean res = fetcher.downloadMetroEstimates(routeId, outFile, downloadQueue, syncKey, 1);
				if( !res ) {
					return false;
				}
				
				mUrl = fetcher.lastUrl;
				mOutStr = fetcher.lastResponse;
				return true;

			}

			if( city.equals("sin") ) {			
				BusDataPreparer2 d = new BusDataPreparer2();
				BusDataPreparer2.debug = DEBUG;
				String rt = d.getArrivalInfo(routeId, downloadQueue, syncKey);
				mUrl = d.lastUrl;
				if( rt == null )
					return false;
				
				return true;
			}

			if( city.equals("rom") ) {
				boolean res = false;
				
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
				// A route whose company name contains "bus" or "tram" uses the live feed; any
				// other route uses the schedule path. With no RouteInfo the live feed is assumed.
				// addStopLocationIdToQueue applies the same test to decide how rom stops are
				// queued.
				boolean usingGTFRealtimeFeed = true;
				if( ri != null ) {
			    	String agency = ri.getCompanyName().toLowerCase();
			    	usingGTFRealtimeFeed = agency.contains("bus") || agency.contains("tram");
				}
				
				if( usingGTFRealtimeFeed ) {
					BusArrivalFetcher fetcher = new BusArrivalFetcher();
					fetcher.debug = DEBUG;
					res = fetcher.refresh(routeId, downloadQueue, syncKey);
					mUrl = fetcher.lastUrl;
				} else {
					BusScheduleService fetcher = new BusScheduleService();
					fetcher.debug = DEBUG;
					res = fetcher.refreshRouteSchedules(routeId, downloadQueue, syncKey, 3);
				}				
				
				if( !res ) {
					return false;
				}
				
				return true;
			}
			
			if( city.equals("bru") ) {
				StopTimeFetcher p = new StopTimeFetcher();
				p.debug = DEBUG;
				boolean res = p.queryRoute(routeId, downloadQueue, syncKey);
				mUrl = p.message;
				if( !res )
					return false;
				
				return true;
			}

			if( city.equals("dlr") ) {
				EstimateFetcher p = new EstimateFetcher();
				EstimateFetcher.debug = DEBUG;
				boolean res = p.loadEstimateTimes(routeId, downloadQueue, syncKey, listFlag);
				if( !res )
					return false;
					  				
				return true;
			}
			
			if( city.equals("bar") ) {
				BusDataFetcher2 d = new BusDataFetcher2();
				d.debug = DEBUG;
				boolean res = d.fetchStopEstimate(routeId, downloadQueue, syncKey);
				mUrl = d.lastUrl;
				if( !res )
					return false;	
			
				return true;
			}
			
			// Four separate prefixes share one fetcher, and mUrl is blanked for them.
			if( city.equals("hkb") || city.equals("hkg") || city.equals("hkt") || city.equals("hkf") ) {
				ApiClient p = new ApiClient();
				ApiClient.debug = DEBUG;
				boolean res = p.downloadRoute(routeId, downloadQueue, syncKey);
				mUrl = "";
				if( !res ) {
					return false;
				}
				
				return true;
			}
			
			if( city.equals("tou") ) {
				TisseoDepartureLoader p = new TisseoDepartureLoader();
				p.verbose = DEBUG;
				boolean res = p.fetchEstimates(routeId, downloadQueue, syncKey);
				mUrl = p.statusMessage;
				if( !res ) {
					return false;
				}
				
				return true;
			}
			
			if( city.equals("oct") ) {
				NextBusFetcher p = new NextBusFetcher();
				p.debug = DEBUG;
				boolean res = p.queryStop(routeId, downloadQueue, syncKey);
				// For this branch mUrl gets only the BOM string, not a URL.
				mUrl = UTF8_BOM;
				if( !res )
					return false;
				
				return true;
			}			
			
			if( city.equals("dub") || city.equals("iri") ) {
				DublinDownloader p = new DublinDownloader();
				p.debug = DEBUG;
				boolean res = p.downloadRoute(routeId, downloadQueue, syncKey);
				mUrl = p.lastUrl;
				if( !res ) {
					return false;
				}
				
				return true;
			}
			
			if( city.equals("syd") ) { 
				BusDepartureFetcher fetcher = new BusDepartureFetcher();
				fetcher.debug = DEBUG;
				boolean res = fetcher.fetchStopEstimates(routeId, downloadQueue, syncKey);
				mUrl = fetcher.lastResponse;
				if( !res )
					return false;	
			
				return true;
			}
			
			// This check comes after the listed cities, so those prefixes keep their own fetchers
			// even when their region is active for schedules.
			if( isSupportedGFTSCity(routeId) ) {
				BusScheduleService fetcher = new BusScheduleService();
				fetcher.debug = DEBUG;
				boolean res = fetcher.refreshRouteSchedules(routeId, downloadQueue, syncKey, 3);
				if( !res )
					return false;
				
				return true;
			}
			
			if( city.equals("ptl") ) {
				BusDataFetcher5 f = new BusDataFetcher5();
				f.debug = DEBUG;
				boolean res = f.downloadRoute(routeId, downloadQueue, syncKey);
				mUrl = f.lastUrl;
				if( !res )
					return false;
				
				return true;
			}
			
			if( city.equals("lot") ) {
				LondonTubeFetcher p = new LondonTubeFetcher();
				p.debug = DEBUG;
				boolean res = p.downloadRoute(routeId, downloadQueue, syncKey);
				mUrl = p.lastUrl;
				if( !res )
					return false;
				
				return true;
			}
 			
			if( city.equals("nyc") ) {
				NewYorkBusFetcher f = new NewYorkBusFetcher();
				f.debug = DEBUG;
				boolean res = f.refreshStopEstimates(routeId, downloadQueue, syncKey);
				mUrl = f.lastUrl;
				if( !res )
					return false;
				
				return true;
			}

			if( city.equals("edb") ) {
				BusDataFetcher f = new BusDataFetcher();
				BusDataFetcher.debugMode = DEBUG;
				boolean res = false;
				if( downloadSourceTypeEdinburgh == 0 )
					res = f.fetchStopTimes(routeId, downloadQueue, syncKey);
				else if( downloadSourceTypeEdinburgh == 1 )
					res = f.fetchStopTimesByStopId(routeId, downloadQueue, syncKey); 

				mUrl = f.lastRequestUrl;
				if( !res )
					return false;
				
				return true;
			}
						
			
			if( city.equals("wdc") ) {
				BusDataPreparer f = new BusDataPreparer();
				f.verbose = DEBUG;
				boolean res = f.refreshEstimate(routeId, downloadQueue, syncKey);
				mUrl = f.lastUrl;
				if( !res ) {
					return false;
				}
				
				return true;
			}
			
			if( city.equals("wdt") ) {
				WashingtonDcTransitFetcher b = new WashingtonDcTransitFetcher();
				b.debug = DEBUG;
				boolean res = b.downloadRoute(routeId, downloadQueue, syncKey);
				mUrl = b.lastUrl;
				if( !res )
					return false;
				
				return true;
			}
			
			// Each of the seven prefixes is sent with an agency ID from the chain below. "sct" and
			// "ttc" pass their prefix unchanged.
			if( city.equals("ttc") || city.equals("act") || city.equals("sfm") || city.equals("sct") || city.equals("los") || city.equals("lat") || city.equals("sep")) {
				GtfsCityFetcher g = new GtfsCityFetcher();
				g.debug = DEBUG;
				String agencyId = "";
				if( city.equals("ttc") ) {
					agencyId = "ttc";
				}
				else if( city.equals("sfm") ) {
					agencyId = "sf-muni";
				}
				else if( city.equals("los") ) {
					agencyId = "lametro";
				}
				else if( city.equals("act") ) {
					agencyId = "actransit";
				}
				else if( city.equals("lat") ) {
					agencyId = "lametro-rail";
				}
				else if( city.equals("sct") ) {
					agencyId = "sct";
				}
				else if( city.equals("sep") ) {
					agencyId = "septa";
				}

				boolean res = g.downloadRoute(routeId, downloadQueue, syncKey, agencyId);
				mUrl = g.lastUrl;
				mOutStr = g.lastResponse;
				if( !res )
					return false;
				
				return true;
			}
			
			if( city.equals("htp") ) {
				HtpBusFetcher h = new HtpBusFetcher();
				h.debug = DEBUG;
				boolean res = h.downloadRoute(routeId, downloadQueue, syncKey);
				if( !res )
					return false;
				
				return true;
			}
			
			if( city.equals("cta") ) {
				// IDs starting with the four characters "ctaL" use BusDataFetcher3; every other
				// cta ID uses the bus downloader below.
				if( routeId.startsWith("ctaL") ) {
					BusDataFetcher3 f = new BusDataFetcher3();
					f.verbose = DEBUG;
					boolean res = f.fetchArrivalsAndNotify(routeId, downloadQueue, syncKey);
					mUrl = f.lastUrl;
					if( !res )
						return false;
					
					return true;
				}
				
				ChicagoBusDownloader d = new ChicagoBusDownloader();
				d.debug = DEBUG;
				boolean res = d.downloadRoute(routeId, downloadQueue, syncKey);
				mUrl = d.lastUrl;
				if( !res )
					return false;
				
				return true;
			}

			// ire uses the same DublinDownloader call as dub and iri above.
			if( city.equals("ire") ) {
				DublinDownloader p = new DublinDownloader();
				p.debug = DEBUG;
				boolean res = p.downloadRoute(routeId, downloadQueue, syncKey);
				mUrl = p.lastUrl;
				if( !res )
					return false;
				
				return true;
			}

			if( city.equals("wil") ) {
				GetWillingtonBusData d = new GetWillingtonBusData();
				GetWillingtonBusData.DEBUG = DEBUG;
				boolean res = d.downloadEstimateTime(routeId, downloadQueue, syncKey);
				mUrl = d.mUrl;

				
				if( !res )
					return false;
				
				return true;
			}
			
			// For cities with a sub-route length, the last (length - 4) characters of the route
			// number are dropped to get the base route. With length 7, "12345AB" becomes "1234";
			// with length 4 nothing is dropped.
			int pos = BusDataBuilder.subRouteLength(city);
			String baseId = null;
			if( pos != -1 ) {
				baseId = routeNumber.substring(0, routeNumber.length() - (pos - 4));
			} else {
				baseId = routeNumber;
			}
			
			// Allows up to three passes, but only a stale result from parseEstimateTimes uses one
			// up: every dedicated branch returns, and London always breaks. After three stale
			// passes the loop ends, and the route is still marked done and reported as success.
			int i = 3;
			while( i > 0 ) {
				// OData-style filter on the base route, URL-encoded with the single-argument
				// URLEncoder.encode, which uses the platform default charset.
				String residual = "RouteID eq '" + baseId + "'";
								
				// Default query against the city endpoint with a large $top. The branches below
				// replace it or return before it is used.
				String totalQuery = 
					getMOTCRoot() +	"/Bus/EstimatedTimeOfArrival/City/" + cityCode +
					"?$filter=" + URLEncoder.encode(residual) + "&$top=100000&$format=JSON" +
					"&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
				
				// InterCity routes use the global selector. The chains for 0 and for values
				// starting with "2" always return. For 3 and for other values, when every fetcher
				// fails and the city is not in noMotcBackupCities, the query is rebuilt for the
				// InterCity endpoint and the generic download below runs.
				if( cityCode.equals("InterCity") ) {
					
					boolean res = false;
					// Selector 0 tries BusEstimateDownloader, then EstimateFetcher.fetchEstimates
					// with the route's direction set, then one more BusEstimateDownloader attempt
					// whose result is returned.
					if( downloadSourceType == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						
						res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						
						if( DontRetry ) {
							return false;
						}
						
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						res = fetcher1.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( res ) {
							return true;
						}
						
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceType).startsWith("2") ) {
						// Matches 2, 21, 250 and so on. HttpHelper gets the full value, and if it
						// fails there is one BusEstimateDownloader attempt.
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;
						res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceType);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else if( downloadSourceType == 3 ) {
						// Selector 3 tries fetchRouteEstimates and then fetchEstimates, both with
						// the direction set, before the optional BusEstimateDownloader fallback.
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						res = fetcher1.fetchRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( res ) {
							return true;
						}

						res = fetcher1.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( res ) {
							return true;
						}
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}							
					} else {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						res = fetcher1.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( res ) {
							return true;
						}							
						
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						res = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher0.lastUrl;
							mOutStr = fetcher0.lastResponse;
							return true;
						}							
						
					}					
					
					totalQuery =
						getMOTCRoot() + "/Bus/EstimatedTimeOfArrival/InterCity" +
						"?$filter=" + URLEncoder.encode(residual) + "&$top=100000&$format=JSON" +
						"&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
				} else if( cityCode.equals("TaiwanTrip") ) {
					// This endpoint's query carries no $select, so records arrive with all their
					// fields.
					totalQuery = getMOTCRoot() + "/Bus/EstimatedTimeOfArrival/TaiwanTrip" +
					"?$filter=" + URLEncoder.encode(residual) + "&$top=100000&$format=JSON";  
				}
				else if( cityCode.equals("London") ) {
					// London uses its own URL built from the base route. Its body is imported by
					// BusDataImporter, not by parseEstimateTimes.
					totalQuery = BusDataImporter.buildCountdownUrl(baseId); 
				} else if( city.equals("ntp") ) {
					// In the ntp branches, 0 and values starting with "2" always return. Selector
					// 11 and the default branch fall through to the generic query when their
					// fetcher fails. Selectors 5 and 12 to 15 fall through only when the
					// BusEstimateDownloader fallback also fails.
					if( downloadSourceTypeNtp == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						
						if( DontRetry ) {
							return false;
						}
						
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						// Here a non-null list from updateEstimateTimes counts as success, rather
						// than a boolean.
						ArrayList resList = fetcher1.updateEstimateTimes(routeId, outFile, downloadQueue, syncKey, false);
						if( resList != null ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceTypeNtp).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;
						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypeNtp);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					}
					else if( downloadSourceTypeNtp == 11 ) {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						ArrayList resList = fetcher1.updateEstimateTimes(routeId, outFile, downloadQueue, syncKey, false);
						if( resList != null ) {
							return true;
						}
					}						
					else if( downloadSourceTypeNtp == 12 ||
							downloadSourceTypeNtp == 13 || 
							downloadSourceTypeNtp == 14 || 
							downloadSourceTypeNtp == 15 ) {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						
						boolean ret = fetcher1.loadTaipeiEstimates(routeId, outFile, downloadQueue, syncKey, downloadSourceTypeNtp + "", null);
						if( ret ) {
							return true;
						}								
						
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;
						}							
					}
					else if( downloadSourceTypeNtp == 5 ) {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;							
						boolean ret = fetcher1.fetchEtaFull(routeId, outFile, downloadQueue, syncKey, listFlag, null);
						if( ret ) 
							return true;
						
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;
						}							
					}
					else {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;							
						boolean ret = fetcher1.fetchEta(routeId, outFile, downloadQueue, syncKey, null);
						if( ret ) 
							return true;
					}
					
				} else if( city.equals("kee") ) {
					// kee follows the same pattern, with fetchEta in place of fetchEstimates. Its
					// default branch falls through to the generic query if both its fetcher and
					// the fallback fail.
					if( downloadSourceTypeKee == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						
						if( DontRetry ) {
							return false;
						}
						
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						res = fetcher1.fetchEta(routeId, outFile, downloadQueue, syncKey, null);
						if( res ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceTypeKee).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;
						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypeKee);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						
						boolean ret = fetcher1.fetchEta(routeId, outFile, downloadQueue, syncKey, null);
						if( ret ) 
							return true;
						
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;
						}							
					}
					
				} else if( city.equals("tpe") ) {
					// tpe mirrors ntp, except that selector 11 also tries the
					// BusEstimateDownloader fallback before the generic query.
					if( downloadSourceTypeTpe == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						
						if( DontRetry ) {
							return false;
						}
						
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						ArrayList resList = fetcher1.updateEstimateTimes(routeId, outFile, downloadQueue, syncKey, false);
						if( resList != null ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceTypeTpe).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;
						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypeTpe);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else if( downloadSourceTypeTpe == 11 ) {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						ArrayList resList = fetcher1.updateEstimateTimes(routeId, outFile, downloadQueue, syncKey, false);
						if( resList != null ) {
							return true;
						}
						
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader downloader = new BusEstimateDownloader();
						downloader.debug = DEBUG;
						boolean restemp = downloader.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( restemp ) {
							return true;
						}								
					}						
					else if( downloadSourceTypeTpe == 12 ||
							downloadSourceTypeTpe == 13  ||
							downloadSourceTypeTpe == 14 ||
							downloadSourceTypeTpe == 15 ) {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						
						boolean ret = fetcher1.loadTaipeiEstimates(routeId, outFile, downloadQueue, syncKey, downloadSourceTypeTpe + "", null);
						if( ret ) {
							return true;
						}								
			
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;
						}														
					}
					else if( downloadSourceTypeTpe == 5 ) {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;							
						boolean ret = fetcher1.fetchEtaFull(routeId, outFile, downloadQueue, syncKey, listFlag, null);
						if( ret ) 
							return true;

						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;
						}														
					}
					else {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;							
						boolean ret = fetcher1.fetchEta(routeId, outFile, downloadQueue, syncKey, null);
						if( ret ) 
							return true;
					}								
				} else if( city.equals("kin") ) {
					// For kin, the default branch returns true once it reaches the fallback,
					// whether or not the fallback succeeded. fillCachedEstimates runs only after a
					// successful fallback, while plate adjustment runs either way when
					// AdjustPlateNum is "1".
					if( downloadSourceTypeKin == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						
						if( DontRetry ) {
							return false;
						}							
						
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;							
						res = fetcher1.loadEstimatesFromApi(routeId, outFile, downloadQueue, syncKey, listFlag);
						if( res ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceTypeKin).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;
						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypeKin);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}				
					} else {							
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;							
						boolean ret = fetcher1.loadRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);
						if( ret ) 
							return true;
						
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							EstimateFetcher.fillCachedEstimates(routeId);
						}
						
						if( AdjustPlateNum != null && AdjustPlateNum.equals("1") ) {
							EstimateTimeInfo.adjustPlateNum(routeId);
						}
							
						return true;		
					}
					
				} else if( city.equals("tan") ) {
					// For tan, selectors 3 and 4 call fetchBusLocations and fetchTaiwanEstimates
					// with 3 and drop to the generic query on failure with no fallback. Other
					// values call fetchBusLocations with 1, then the fallback.
					if( downloadSourceTypeTan == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						if( DontRetry ) {
							return false;
						}

						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;							
						res = fetcher1.fetchBusLocations(routeId, outFile, downloadQueue, syncKey, 1, listFlag, null);
						if( res ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceTypeTan).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;

						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypeTan);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else {
						if( downloadSourceTypeTan == 3 ) {
							EstimateFetcher fetcher = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean ret = fetcher.fetchBusLocations(routeId, outFile, downloadQueue, syncKey, 3, listFlag, null);
							if( ret ) {
								return true;
							}
						}
						else if( downloadSourceTypeTan == 4 ) {
							EstimateFetcher fetcher = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean ret = fetcher.fetchTaiwanEstimates(routeId, outFile, downloadQueue, syncKey, 3, listFlag);
							if( ret ) {
								return true;
							}
						}							
						else {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;							
							boolean ret = fetcher1.fetchBusLocations(routeId, outFile, downloadQueue, syncKey, 1, listFlag, null);
							if( ret ) {
								return true;
							}									
							
							if( noMotcBackupCities.contains(city) ) {
								return false;
							}
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								return true;
							}							
						}
					}
					
				} else if( city.equals("ksn") ) {
					// For ksn, selector 3 uses fetchEstimateTimes with no fallback. The default
					// branch uses loadRouteEstimates and, after a successful fallback, fills
					// cached estimates and adjusts plates.
					if( downloadSourceTypeKs == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						if( DontRetry ) {
							return false;
						}

						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;							
						res = fetcher1.loadRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);
						if( res ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceTypeKs).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;

						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypeKs);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else {
						if( downloadSourceTypeKs == 3 ) {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;							
							boolean ret = fetcher1.fetchEstimateTimes(routeId, outFile, downloadQueue, syncKey);
							if( ret ) {
								return true;
							}	
						}
						else {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean ret = fetcher1.loadRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);
							if( ret ) 
								return true;
							
							if( noMotcBackupCities.contains(city) ) {
								return false;
							}
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								EstimateFetcher.fillCachedEstimates(routeId);
								if( AdjustPlateNum != null && AdjustPlateNum.equals("1") ) {
									EstimateTimeInfo.adjustPlateNum(routeId);
								}
								return true;		
							}
						}

					}
					
				} else if( city.equals("tch") ) {
					// For tch, selector 3 tries loadBusEstimates, 4 calls loadEstimatesFromHtml
					// with no fallback, 5 tries three EstimateFetcher methods on one instance, and
					// other values try two. A failure that does not return early ends in the
					// generic query.
					if( downloadSourceTypeTch == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						if( DontRetry ) {
							return false;
						}
						
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						res = fetcher1.loadRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);
						if( res ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceTypeTch).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;

						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypeTch);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else {
						if( downloadSourceTypeTch == 3 ) {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean ret = fetcher1.loadBusEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null);								
							if( ret ) {
								return true;
							}	

							if( noMotcBackupCities.contains(city) ) {
								return false;
							}
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								return true;
							}
						}
						else if( downloadSourceTypeTch == 4 ) {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean ret = fetcher1.loadEstimatesFromHtml(routeId, outFile, downloadQueue, syncKey);								
							if( ret ) {
								return true;
							}	
						}							
						else if( downloadSourceTypeTch == 5 ) {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean success = fetcher1.fetchStopEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);
							if (success) {
								return true;
							}

							success = fetcher1.loadRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);								
							if( success ) {
								return true;
							}	
							
							success = fetcher1.loadBusEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null);								
							if( success ) {
								return true;
							}	
							
							
							if( noMotcBackupCities.contains(city) ) {
								return false;
							}
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							boolean ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								EstimateFetcher.fillCachedEstimates(routeId);
								if( AdjustPlateNum != null && AdjustPlateNum.equals("1") ) {
									EstimateTimeInfo.adjustPlateNum(routeId);
								}
								return true;		
							}
						}
						else {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							
							boolean ret = fetcher1.loadRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);
							if( ret ) 
								return true;

							ret = fetcher1.loadBusEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null);
							if( ret ) 
								return true;
							
							
							if( noMotcBackupCities.contains(city) ) {
								return false;
							}
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								EstimateFetcher.fillCachedEstimates(routeId);
								if( AdjustPlateNum != null && AdjustPlateNum.equals("1") ) {
									EstimateTimeInfo.adjustPlateNum(routeId);
								}
								return true;		
							}
						}
						
					}
				} else if( city.equals("tao") ) {

					// tao shares the ksn and tch pattern for 0 and for values starting with "2";
					// selectors 3 to 6 each choose a different EstimateFetcher method below.
					if( downloadSourceTypeTao == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						if( DontRetry ) {
							return false;
						}
						
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						res = fetcher1.loadRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);
						if( res ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} 
					else if( new String("" + downloadSourceTypeTao).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;

						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypeTao);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else {							
						if( downloadSourceTypeTao == 3 ) {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean ret = fetcher1.loadRoutes(routeId, outFile, downloadQueue, syncKey);								
							if( ret ) {
								return true;
							}	

							if( noMotcBackupCities.contains(city) ) {
								return false;
							}
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								EstimateFetcher.fillCachedEstimates(routeId);
								if( AdjustPlateNum != null && AdjustPlateNum.equals("1") ) {
									EstimateTimeInfo.adjustPlateNum(routeId);
								}
								return true;		
							}

						}
						else if( downloadSourceTypeTao == 4 || downloadSourceTypeTao == 5 ) {
							// Selectors 4 and 5 choose the "v1" or "v2" variant of
							// loadTaoyuanEstimates and pass the direction set, which matches
							// isSupportDownloadByDirectionGroup.
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean ret = fetcher1.loadTaoyuanEstimates(routeId, outFile, downloadQueue, 
								syncKey, (downloadSourceTypeTao == 4 ? "v1" : "v2"), null, getDownloadDirectionSet(routeId));

							if( ret ) 
								return true;
							
							if( noMotcBackupCities.contains(city) ) {
								return false;
							}
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								EstimateFetcher.fillCachedEstimates(routeId);
								if( AdjustPlateNum != null && AdjustPlateNum.equals("1") ) {
									EstimateTimeInfo.adjustPlateNum(routeId);
								}
								return true;		
							}
						}
						else if( downloadSourceTypeTao == 6 ) {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							boolean ret = fetcher1.fetchCombinedEstimates(routeId, outFile, downloadQueue, 
								syncKey, listFlag, false, null, null);

							if( ret ) 
								return true;
							
							if( !listFlag )
								return true;
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								EstimateFetcher.fillCachedEstimates(routeId);
								if( AdjustPlateNum != null && AdjustPlateNum.equals("1") ) {
									EstimateTimeInfo.adjustPlateNum(routeId);
								}
								return true;		
							}
						}
						else {
							EstimateFetcher fetcher1 = new EstimateFetcher();
							EstimateFetcher.debug = DEBUG;
							
							boolean ret = fetcher1.loadRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, false, null);
							if( ret ) 
								return true;
							
							if( noMotcBackupCities.contains(city) ) {
								return false;
							}
							
							BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
							fetcher0.debug = DEBUG;
							ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
							if( ret ) {
								EstimateFetcher.fillCachedEstimates(routeId);
								if( AdjustPlateNum != null && AdjustPlateNum.equals("1") ) {
									EstimateTimeInfo.adjustPlateNum(routeId);
								}
								return true;		
							}

						}
						
					}
					
				} else if( city.equals("tai") || city.equals("hua") || city.equals("yil")
						|| city.equals("nan") || city.equals("chc") || city.equals("cyc") || city.equals("cyi")
						|| city.equals("yun") || city.equals("mia") || city.equals("hsn") || city.equals("hsc") 
						|| city.equals("pin")) {
					// These prefixes share the global downloadSourceType with the InterCity
					// branch. On total failure, though, they use the city endpoint built above,
					// not the InterCity one.
					if( downloadSourceType == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}

						if( DontRetry ) {
							return false;
						}

						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						res = fetcher1.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( res ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} else if( new String("" + downloadSourceType).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;

						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceType);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else if( downloadSourceType == 3 ) {  
						EstimateFetcher fetcher = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						boolean ret = fetcher.fetchRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( ret ) {
							return true;
						}
						
						ret = fetcher.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( ret ) {
							return true;
						}
						
						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;		
						}
					}
					else {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						boolean ret = fetcher1.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( ret ) {
							return true;
						}							

						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;		
						}
					}
				} else if( city.equals("pen") ) {
					// For pen, the first two checks read downloadSourceTypePen, but the third
					// tests the global downloadSourceType against 3. When pen's selector is
					// neither 0 nor "2"-prefixed, the global value therefore decides between the
					// last two chains.
					if( downloadSourceTypePen == 0 ) {
						BusEstimateDownloader fetcher = new BusEstimateDownloader();
						fetcher.debug = DEBUG;
						boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( res ) {
							mUrl = fetcher.lastUrl;
							mOutStr = fetcher.lastResponse;
							return true;
						}
						if( DontRetry ) {
							return false;
						}
						
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						res = fetcher1.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( res ) {
							return true;
						}
						return fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
					} 
					else if( new String("" + downloadSourceTypePen).startsWith("2") ) {
						HttpHelper fetcher = new HttpHelper();
						HttpHelper.debug = DEBUG;

						boolean res = fetcher.tryDownload(routeId, downloadQueue, syncKey, 2, downloadSourceTypePen);
						if( res ) {
							return true;
						} else {
							BusEstimateDownloader f = new BusEstimateDownloader();
							f.debug = DEBUG;
							return f.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						}
					} else if( downloadSourceType == 3 ) {  
						EstimateFetcher fetcher = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						boolean ret = fetcher.fetchRouteEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( ret ) {
							return true;
						}
						
						ret = fetcher.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( ret ) {
							return true;
						}	

						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;
						}
					}
					else {
						EstimateFetcher fetcher1 = new EstimateFetcher();
						EstimateFetcher.debug = DEBUG;
						boolean ret = fetcher1.fetchEstimates(routeId, outFile, downloadQueue, syncKey, listFlag, null, getDownloadDirectionSet(routeId));
						if( ret ) {
							return true;
						}								

						if( noMotcBackupCities.contains(city) ) {
							return false;
						}
						
						BusEstimateDownloader fetcher0 = new BusEstimateDownloader();
						fetcher0.debug = DEBUG;
						ret = fetcher0.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 1);
						if( ret ) {
							return true;
						}
					}
				} else if( city.equals("len") ) {
					// len always calls BusEstimateDownloader with 3 and never reaches the generic
					// query. On failure it returns false, keeping mUrl and mOutStr for inspection.
					BusEstimateDownloader fetcher = new BusEstimateDownloader();
					fetcher.debug = DEBUG;
					boolean res = fetcher.downloadEstimates(routeId, outFile, downloadQueue, syncKey, 3);
					if( res ) {
						mUrl = fetcher.lastUrl;
						mOutStr = fetcher.lastResponse;
						return true;
					}
					if( DontRetry ) {
						return false;
					}
					
					mUrl = fetcher.lastUrl;
					mOutStr = fetcher.lastResponse;
					return false;
					
				} 
				
				// Generic fetch with a 10-second timeout and downloadHttp's retries. A null body
				// ends in failure, except for London, which may still use its night fallback.
				String outStr = downloadHttp(totalQuery, outFile, 10000);
				if( outStr == null && !cityCode.equals("London") ) {
					return false;
				}
				
				// On this path mOutStr is set only in debug runs.
				if( DEBUG ) {
					mOutStr = outStr;
				}
				
				if( cityCode.equals("London") ) {
					int count = 0;
					BusDataImporter d = new BusDataImporter();
					if( outStr != null ) {
					  	count = d.importEstimates(city, routeId, outStr);
					}
					// When the main London feed yields no estimates during the night window, any
					// old outFile is deleted and the arrivals URL is tried. If that download
					// fails, the route is still marked done and reported as success.
					if( count == 0 && isLondonNightTime() ) {
						File f = new File(outFile);
						if( f.exists() )
							f.delete();
						
						String arrivalsJson = downloadWithDefaultTimeout(BusDataImporter.buildTflArrivalsUrl(baseId), outFile);
						if( arrivalsJson == null ) {
							setDownloadStatus(routeId);
							return true;
						}
						
						d.importLondonEstimates(city, routeId, arrivalsJson);
					}
					break;
				}
				
				// Any result other than a stale-data rejection ends the loop; a stale result
				// counts down and retries.
				if( parseEstimateTimes(city, routeId, outStr) ) 
					break;
				
				i--;
				ReadBusInfoDB.log("**** Try to re-download arrivaltime, routeId=" + routeId + ", tryCount=" + i);
			}
			
			long endTime = System.currentTimeMillis();
			// Marks the route done only if it was queued, and reports success regardless.
			setDownloadStatus(routeId);	
			return true;
		}
	}
	
	/**
	 * Finds the latest UpdateTime among the route's records by string comparison, which orders
	 * ISO-style timestamps of one format correctly, using the same sub-route filter as
	 * parseEstimateTimes. With no timestamps it returns true and stores nothing. Otherwise it
	 * rejects data more than five minutes from now in either direction, or older than the time
	 * last stored, and stores the accepted time.
	 */
	public boolean getNewestUpdateTime(String city, String routeId, JSONArray output) {
		String newestUpdateTime = "";
		String newestRouteId = "";
		for( int i = 0; i < output.length(); i++ ) {
			try {	
				JSONObject c = output.getJSONObject(i);			
				
				String rid = null;
				int pos = BusDataBuilder.subRouteLength(city);
				if( pos != -1 ) {
					rid = c.getString("SubRouteID");
					if( rid.length() > pos ) {
						rid = rid.substring(0, pos);
					}
					
					if( !rid.equals(routeId) ) {
						continue;
					}
				}
				else {
					rid = c.getString("RouteID");
				}
				
				String updateTime = "";
				try {
					updateTime = c.getString("UpdateTime");
				} catch( Exception ex ) {}
				
				if( !updateTime.isEmpty() ) {
					if( updateTime.compareTo(newestUpdateTime) > 0 ) {
						newestUpdateTime = updateTime;
						newestRouteId = city + rid;
					}
				}
			}
			catch( JSONException ex ) {
				ex.printStackTrace();
			}
		}
		
		if( !newestUpdateTime.isEmpty() ) {
			ReadBusInfoDB.log("**** newestUpdateTime: " + newestUpdateTime);

			Date date = new Date();
			// Only timestamps of at least 19 characters get the age check. The first 19 become
			// "yyyy-MM-dd HH:mm:ss" and are parsed in the JVM's default time zone. A parse failure
			// is printed and skips only this check.
			if( newestUpdateTime.length() > 18 ) {
				String dateStr = newestUpdateTime.substring(0, 19).replace("T", " ");
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date parsed = null;
				try {
					parsed = formatter.parse(dateStr);
					long now = date.getTime();
					long stamp = parsed.getTime();
					
					// Absolute difference in seconds. A stamp 360 seconds old gives 360, which is
					// over the 300 limit, so the data is rejected and the caller retries.
					int secondDiff = (int)(stamp - now) / 1000;
					if( secondDiff < 0 )
						secondDiff = -secondDiff;
					
					if( secondDiff > 60 * 5 ) {
						ReadBusInfoDB.log("**** newestUpdateTime is out-of-date from now!");
						return false;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
						
			// Keyed by city prefix plus the route field of the newest record.
			String lastUpdateTime = EstimateTimeInfo.getRouteUpdateTime(newestRouteId);
			if( lastUpdateTime != null ) {
				ReadBusInfoDB.log("**** lastUpdateTime: " + lastUpdateTime);
				// An equal time passes, so downloading unchanged data again still refreshes the
				// estimates.
				if( newestUpdateTime.compareTo(lastUpdateTime) < 0 ) {
					ReadBusInfoDB.log("**** newestUpdateTime < lastupdatetime");
					return false;
				}
			}
			
			EstimateTimeInfo.setRouteUpdateTime(newestRouteId, newestUpdateTime);
		}
		
		return true;
	}
	
	
	/**
	 * Three-second timeout for single lookups; retries still follow downloadHttp's rules.
	 */
	private String downloadWithDefaultTimeout(String totalQuery, String outFile) {
		int timeout = 3 * 1000;
		String outStr = null;
		
		outStr =  downloadHttp(totalQuery, outFile, timeout);				
		return outStr;
	}
	
	/**
	 * Records the URL in mUrl, then sends any URL containing "https" (case-insensitive) to
	 * downloadHttps for one unsigned attempt. Plain HTTP gets up to four signed attempts. outFile
	 * appears only in debug messages, and nothing is written to disk. Returns the UTF-8 body of
	 * the first 200 response, or null.
	 */
	private String downloadHttp(String url, String outFile, int timeout) {
		int tryCount = 4;
		mUrl = url;
		
		if( url.toLowerCase().contains("https") ) 
			return downloadHttps(url, outFile, timeout);
		
		boolean signRequest = true;
		boolean useSecondaryKey = false;
		String outputStr = null;
		
		while( true ) {		
			if( tryCount <= 0 )
				break;
			try {
				if( DEBUG ) { System.out.println("[BUS] Downloading ...." + url); }
			
				HttpURLConnection httpConn = (HttpURLConnection)(new URL(url).openConnection());			
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(timeout);
				httpConn.setReadTimeout(timeout);
				httpConn.setRequestProperty("User-Agent", USER_AGENT);
				// TdxRequestSigner signs with the primary key unless an earlier 429 switched to
				// the secondary one.
				if (signRequest) {
					TdxRequestSigner.signPtxRequest(url, httpConn, useSecondaryKey);
				}
				int resCode = httpConn.getResponseCode();
				
				if( resCode == HttpsURLConnection.HTTP_OK ) {
					InputStream in1 = httpConn.getInputStream();

					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] data = new byte[8192];
					// Reads until read returns -1 or 0 and collects the whole body before
					// decoding, so multi-byte UTF-8 characters are not split across chunks.
					while( true ) {
						int bytesRead = in1.read(data);
						if( bytesRead <= 0 )
							break;
						bout.write(data, 0, bytesRead);
					}
					byte[] bData = bout.toByteArray();
					outputStr = new String(bData, "UTF-8");
					
					bout.close();
					in1.close();
					
					
					if( DEBUG ) { System.out.println("File downloaded to " + outFile); }
					
				} else {
					if( DEBUG ) { System.out.println("No file to download. Server replied HTTP code: " + resCode); }
				
					// On HTTP 429 retry first with the secondary key, then unsigned
					if( resCode == 429 && signRequest ) {
						// These continues skip both the attempt counter and the disconnect, so the
						// two 429 fallbacks cost no attempts. A 429 after signing is off is
						// handled like any other error.
						if (!useSecondaryKey) {
							useSecondaryKey = true;
							continue;
						}
						signRequest = false;
						continue;
					}
				}
				httpConn.disconnect();
			}catch(SocketTimeoutException sx) {
				sx.printStackTrace();
			}
			catch(MalformedURLException mx) { mx.printStackTrace(); }
			catch(IOException se) { se.printStackTrace(); }
			catch(Exception ex) { ex.printStackTrace(); }
		
			// Success ends the loop. Any other outcome, including a thrown exception, uses up one
			// attempt.
			if( outputStr != null )
				break;
			
			tryCount--;
			if( DEBUG )
				System.err.println("Retry downloading http, nTry=" + tryCount);
		}
		
		return outputStr;
	}
	
	/**
	 * One unsigned attempt, with the same timeout for connect and read. Returns the UTF-8 body on
	 * 200; on any other code or error it returns null and prints the error.
	 */
	private String downloadHttps(String url, String outFile, int timeout) {
		String outputStr = null;
		
		try {
			if( DEBUG ) { System.out.println("[BUS] Downloading ...." + url); }
		
			HttpsURLConnection httpConn = (HttpsURLConnection) new URL(url).openConnection();
               
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(timeout);
            httpConn.setReadTimeout(timeout);
 
            httpConn.setRequestProperty("User-Agent", USER_AGENT);
            
            int resCode = httpConn.getResponseCode();
			
			if( resCode == HttpsURLConnection.HTTP_OK ) {
				InputStream in = httpConn.getInputStream();

				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] data = new byte[8192];
				while( true ) {
					int bytesRead = in.read(data);
					if( bytesRead <= 0 )
						break;
					bout.write(data, 0, bytesRead);
				}
				byte[] bData = bout.toByteArray();
				outputStr = new String(bData, "UTF-8");
				
				bout.close();				
				in.close();
				
				if( DEBUG ) { System.out.println("File downloaded to " + outFile); }
				
			} else {
				if( DEBUG ) { System.out.println("No file to download. Server replied HTTP code: " + resCode); }
			}
            
			httpConn.disconnect();
		}
		catch(MalformedURLException mx) { mx.printStackTrace(); }
		catch(IOException se) { se.printStackTrace(); }
		catch(Exception ex) { ex.printStackTrace(); }
			
		return outputStr;
	}
	
	/**
	 * Starts periodic downloading. It stores outputFile as the base for queue threads, clears
	 * EstimateFetcher's static session cookie and cached route list, and starts a
	 * ScheduledDownloadThread2 on this instance. For an active GTFS region it also starts a
	 * TransitFeedFetcher, kept in downloader so terminateScheduledDownloadThread can stop it.
	 */
	public void scheduleDownloadArrivalInfo(String city, String outputFile, int seconds ) {
		downloadFile = outputFile;
		EstimateFetcher.sessionCookie = null;
		EstimateFetcher.cachedRouteList = null;
		
		ScheduledDownloadThread2 sd = new ScheduledDownloadThread2(this, outputFile, seconds);
		sd.start();
		
		try {
			if( isSupportedGFTSCity(city) ) {
				downloader = new TransitFeedFetcher();
				downloader.start2(city, seconds);
			}
		} catch( Exception ex ) {
			
		}
	}
	
	/**
	 * Raises exitFlag and stops the feed fetcher if one was started; errors from stop are ignored.
	 */
	public void terminateScheduledDownloadThread() {
		try {
			exitFlag = true;
			if( downloader != null )
				downloader.stop();
		}
		catch( Exception ex ) {}
	}
	
	/**
	 * Base name for the ".imd" file handed to each DownloadThread5. It stays "" until
	 * scheduleDownloadArrivalInfo sets it, which gives just ".imd".
	 */
	public String downloadFile = "";

	/**
	 * Static completion flag polled by the test harnesses; in this class downloadRouteGroups sets
	 * it only when DEBUG is true.
	 */
	public static boolean ThreadDone = false;
	
	/**
	 * Reports pairs of stops on one route whose IDs match after taking the text before the first
	 * "_" and dropping its three-character prefix: "abc123_0" and "abc123_1" both give "123".
	 * Every pair is compared, n(n-1)/2 checks per route.
	 */
	public static void checkStopId() {
		ReadBusInfoDB.initialize("citydb/busnewtpedb", "Zh_tw");
		
		Iterator itr = ReadBusInfoDB.allRouteIdList.iterator();
		
		int nErr = 0;
		while( itr.hasNext() ) {
			String routeId = (String)itr.next();
			System.out.println("Process " + routeId);
			
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			for( int i = 0; i < stopInfoList.size(); i++ ) {
				String stopId1 = ((StopInfo)stopInfoList.get(i)).stopId.split("_")[0].substring(3);
				
				for( int j = i + 1; j < stopInfoList.size(); j++ ) {
					String stopId2 = ((StopInfo)stopInfoList.get(j)).stopId.split("_")[0].substring(3);
					if( stopId1.equals(stopId2) ) {
						System.err.println("Same StopId: " + ((StopInfo)stopInfoList.get(i)).name() + " " + ((StopInfo)stopInfoList.get(j)).name());
						nErr++;						
					}
				}
			}
		}
		
		System.err.println("Total: " + ReadBusInfoDB.allRouteIdList.size() + " err:" + nErr);
	}
	
	/**
	 * Marks every currently queued key as paused. Keys added later start unpaused, because
	 * addRouteIdToQueue sets them to false.
	 */
	public void pauseDownload() {
		pauseFlag = true;
		ReadBusInfoDB.log("PauseDownload");
		synchronized( syncKey ) {
			Iterator itr = downloadQueue.keySet().iterator();
			while( itr.hasNext() ) {
				String routeId = (String)itr.next();
				pauseQueue.put(routeId, true);
			}
		}
	}
	
	/**
	 * Clears the global pause flag and unpauses one key; a null key only clears the flag.
	 */
	public void resumeDownload(String routeId) {
		pauseFlag = false;
		ReadBusInfoDB.log("ResumeDownload - " + routeId);
		synchronized( syncKey ) {
			if( routeId != null )
				pauseQueue.put(routeId, false);
		}
	}
	
	/**
	 * Unpauses every key in pauseQueue, including keys no longer in downloadQueue.
	 */
	public void resumeDownload() {
		pauseFlag = false;
		ReadBusInfoDB.log("ResumeDownload");
		synchronized( syncKey ) {
			Iterator itr = pauseQueue.keySet().iterator();
			while( itr.hasNext() ) {
				String routeId = (String)itr.next();
				pauseQueue.put(routeId, false);
			}
		}
	}
	
	/**
	 * Drops all queued keys and their statuses; pauseQueue is left as it is.
	 */
	public void clearDownloadQueue() {
		
			synchronized( syncKey ) {
				downloadQueue.clear();
			}
		
	}
	
	/**
	 * Removes the key the stop would have been queued under: a downloadQueueId key for hk, bar,
	 * bru, ire, cra, lot and the NYC, CTA and OCT groups, and the route ID otherwise. sin and ptl
	 * are queued per stop by addRouteIdToQueue but are not in this list, so for them the route ID
	 * is removed.
	 */
	public void removeFromRouteIdDownloadQueue(StopInfo stopInfo) {
		synchronized( syncKey ) {
			if( !stopInfo.routeId.startsWith("hk") && !stopInfo.routeId.startsWith("bar") && 
					!stopInfo.routeId.startsWith("bru") && !stopInfo.routeId.startsWith("ire") && 
					!isNYCGroupCity(stopInfo.routeId) && !isCTAGroupCity(stopInfo.routeId) && 
					!isOCTGroupCity(stopInfo.routeId) && !stopInfo.routeId.startsWith("cra") && 
					!stopInfo.routeId.startsWith("lot") ) {
				downloadQueue.remove(stopInfo.routeId);
			} else {
				downloadQueue.remove(downloadQueueId(stopInfo));
			}
		}
	}
	
	/**
	 * Maps each queue key (route ID, stop location ID or downloadQueueId key) to an Integer
	 * status: 0 pending, 1 done. pauseQueue maps the same keys to Boolean pause flags. syncKey
	 * guards both.
	 */
	public HashMap downloadQueue = new HashMap();
	public HashMap pauseQueue = new HashMap();
	
	/**
	 * Maps a route ID to the set of goBack values requested for it; syncDirKey guards it.
	 */
	public HashMap downloadDirectionSet = new HashMap();
	/**
	 * Returns a copy, so callers can use it without the lock. It returns null when no directions
	 * are recorded, and an empty set if copying fails.
	 */
	public HashSet getDownloadDirectionSet(String routeId) {
		HashSet values = new HashSet();
		try {
			synchronized( syncDirKey ) {
				HashSet hs = (HashSet)downloadDirectionSet.get(routeId);
				if( hs == null )
					return null;
				
				values.addAll(hs);
			}		
		} catch( Exception ex ) {
			
		}
		return values;
	}
	
	/**
	 * Adds one direction, creating the route's set on first use; a duplicate direction collapses
	 * into the set.
	 */
	public void addDownloadDirection(String routeId, String direction) {
		try {
			synchronized( syncDirKey ) {
				HashSet hs = (HashSet)downloadDirectionSet.get(routeId);
				if( hs == null ) {
					hs = new HashSet();
					hs.add(direction);
					downloadDirectionSet.put(routeId, hs);
				} else {
					hs.add(direction);
				}
			}
		}
		catch( Exception ex ) {}
	}	
	
	public void removeDownloadDirection(String routeId) {
		try {
			synchronized( syncDirKey ) {
				downloadDirectionSet.remove(routeId);
			}		
		} catch( Exception ex ) {
			
		}
	}

	/**
	 * Changes only keys already present. A route downloaded without being queued stays absent, so
	 * status queries for it keep returning false.
	 */
	public void setDownloadStatus(String routeId) {
		synchronized( syncKey ) {
			Integer status = (Integer)downloadQueue.get(routeId);
			if( status != null )
				downloadQueue.put(routeId, 1);
		}
	}
	
	/**
	 * Queues by stop location ID, except rom routes whose company name contains neither "bus" nor
	 * "tram". Those are queued by route ID, matching the schedule path the kernel takes for them.
	 * Without RouteInfo the location ID is used.
	 */
	public void addStopLocationIdToQueue(ArrayList stopInfoList) {
		if( stopInfoList == null )
			return;
		
		HashSet idSet = new HashSet();
		Iterator itr = stopInfoList.iterator();
		while( itr.hasNext() ) {
			StopInfo si = (StopInfo)itr.next();
			String routeId = si.routeId;
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);

			idSet.add( ri != null && routeId.startsWith("rom") && 
					!ri.getCompanyName().toLowerCase().contains("bus") && 
					!ri.getCompanyName().toLowerCase().contains("tram") ? si.routeId : si.stopLocationId);
		}
		
		addRouteIdToQueue(idSet);
	}
		
	/**
	 * Works in two passes: first every listed route's direction set is cleared, then each stop
	 * adds its goBack. A route that appears on several stops therefore ends with every requested
	 * direction, not only the last one.
	 */
	public void addRouteIdToQueue(ArrayList stopInfoList) {
		if( stopInfoList == null )
			return;
		
		HashSet idSet = new HashSet();
		Iterator itr = stopInfoList.iterator();
		while( itr.hasNext() ) {
			StopInfo si = (StopInfo)itr.next();
			removeDownloadDirection(si.routeId);
		}
		
		itr = stopInfoList.iterator();
		while( itr.hasNext() ) {
			StopInfo si = (StopInfo)itr.next();
			// Per-stop prefixes (hk, bar, bru, ire, sin, cra, lot, ptl and the NYC, CTA and OCT
			// groups) are queued under downloadQueueId keys. All others are queued by route ID, so
			// several stops of one route collapse into one key.
			idSet.add( si.routeId.startsWith("hk") || si.routeId.startsWith("bar") || 
					si.routeId.startsWith("bru") || 
					si.routeId.startsWith("ire") || si.routeId.startsWith("sin") || 
					isNYCGroupCity(si.routeId) || 
					isCTAGroupCity(si.routeId) ||
					isOCTGroupCity(si.routeId) ||
					si.routeId.startsWith("cra") || si.routeId.startsWith("lot") || 
					si.routeId.startsWith("ptl") ? downloadQueueId(si) : si.routeId);
			
			addDownloadDirection(si.routeId, si.goBack);
		}
		
		addRouteIdToQueue(idSet);
		
	}
	
	/**
	 * New keys start pending (0), and keys already present keep their status, so a key already
	 * marked done stays done. Every key is unpaused. Each call starts its own DownloadThread5 over
	 * the whole set, even for keys queued before.
	 */
	public void addRouteIdToQueue(HashSet routeIdSet) {
		if( routeIdSet == null )
			return;
	
		synchronized( syncKey ) {
			Iterator itr = routeIdSet.iterator();
			while( itr.hasNext() ) {
				String routeId = (String)itr.next();
				if( downloadQueue.get(routeId) == null ) {
					downloadQueue.put(routeId, 0);
				}
				
				pauseQueue.put(routeId, false);
			}
		}
		
		DownloadThread5 d = new DownloadThread5(this, routeIdSet, downloadFile + ".imd");
		d.start();		
	}
		
	/**
	 * Feed fetcher started by scheduleDownloadArrivalInfo for active GTFS regions; null otherwise.
	 */
	TransitFeedFetcher downloader = null;
	
	/**
	 * Manual run: loads one database, waits for initialization and sets the source selectors. It
	 * then downloads route tch1 with direction "1" registered, prints the estimates and exits the
	 * process.
	 */
	public static void main(String args[]) {
		System.out.println(2 + "");
		System.out.println(20 + "");
	
		File tmpDir = new File("tmp");
		if( !tmpDir.exists() )
			tmpDir.mkdirs();
		
		ArrayList dbList = new ArrayList();
		dbList.add("citydb/bustaichungdb");
		
		ReadBusInfoDB.initialize(dbList, "Zh_tw", new ArrayList(Arrays.asList("ireIREL")));
		
		while(true) {
			try {
				// Polls every 100 ms until ReadBusInfoDB reports initialization done.
				while( !ReadBusInfoDB.bInitialized )
					Thread.sleep(100);
			}catch( Exception ex) {
				continue;
			}

			HashSet allRouteSet = new HashSet();
			Iterator itr = allRouteSet.iterator();
			while( itr.hasNext() ) {
				String rId = (String)itr.next();		
				
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(rId);
				for( int i = 0; i < stopInfoList.size(); i++ ) {
					StopInfo s = (StopInfo)stopInfoList.get(i);
					
					if( s.routeName() == null ) {
						System.out.println(s.name() + " " + s.routeId);
					}
					
					RouteInfo r = ReadBusInfoDB.getRouteInfo(s.routeId);
					if( r == null ) {
						System.err.println(s.routeId);
					}
				}
			}
			

			String normalEstimateRouteId = ApiAiId.IntentNearestBus;
			System.out.println(normalEstimateRouteId);
			System.out.println("N StopLocation: " + ReadBusInfoDB.stopLocationNameList.size());
			
			DownloadEstimateTime dt = new DownloadEstimateTime();
			// These assignments change the static selectors for every instance in the process.
			downloadSourceTypeTao = 6;
			downloadSourceTypeTch = 5;
			downloadSourceTypeKs = 1;
			downloadSourceTypeSchedule = 1;
			downloadSourceType = 3;
			downloadSourceTypeTpe = 15;
			downloadSourceTypeNtp = 5;
			downloadSourceTypeKee = 1;
			downloadSourceTypeTan = 1;
			
			dt.DEBUG = true;
			
			for( int i = 0; i < 1; i++ ) {
				if( i % 10 == 0 ) 
					System.out.println(i + " ");
				
				// The direction is registered before the download, so branches that read
				// getDownloadDirectionSet see it.
				dt.addDownloadDirection("tch1", "1");
				dt.downloadArrivalTimeKernel("tch1", "tmp" + "/estimateTimelon.json", true);
				EstimateTimeInfo.printEstimateTime();
			}

			System.exit(1);
			DownloadTestConfig.setMode(0);
			
			int count = 0;
			Iterator routeItr = ReadBusInfoDB.allRouteIdList.iterator();
			while( routeItr.hasNext() ) {
				String routeId = (String)routeItr.next();
				System.out.println("Processing routeId: " + routeId);
				dt.removeDownloadDirection(routeId);
				dt.addDownloadDirection(routeId, "1");
				System.out.println(count++);
				dt.downloadArrivalTimeKernel(routeId, "tmp" + "/estimateTimeNTP.json", false);
				
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				Util.refreshArrivalTime(stopInfoList);
				for( int i = 0; i < stopInfoList.size(); i++ ) {
					StopInfo si = (StopInfo)stopInfoList.get(i);
					System.out.println(si.routeId + "\t" + si.sequenceNo + "\t" + si.name() + "\t" + si.stopId + "\t" + 
							si.estimateTime + "\t" + si.platform + "\t" + si.plateNum);
				}
			}
			return;
		}
	}
	
	/**
	 * Sorts route IDs with RouteIdComparator2 and reports each route whose first stop has a
	 * sequence number other than 1. It then prints that count over all routes.
	 */
	public static void testRouteSeq() {
		HashSet allRouteIdList = ReadBusInfoDB.allRouteIdList;
		ArrayList sortedList = new ArrayList();
		sortedList.addAll(allRouteIdList);
		Collections.sort(sortedList, new RouteIdComparator2());
	 	int nError = 0;
		
		Iterator itr = sortedList.iterator();
		while( itr.hasNext() ) {
			String routeId = (String)itr.next();

			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			StopInfo first = (StopInfo)stopInfoList.get(0);
			if( first.sequenceNo != 1 ) {
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
				System.err.println(ri.name + " " + ri.routeId + " " + first.name() + " " + first.sequenceNo );
				nError++;
			}
		}
		
		System.out.println("Err: " + nError + "/" + allRouteIdList.size());
	}
	
	/**
	 * Prints every pair of stops that share a location ID but have different names.
	 */
	public static void testDuplicateLocationId() {
		ReadBusInfoDB.initialize("citydb/bustaoyuandb", "Zh_tw");		
		Iterator itr = ReadStopInfo.stopInfoByStopLocationId.keySet().iterator();
		while( itr.hasNext() ) {
			String locationId = (String)itr.next();
			ArrayList list = (ArrayList)ReadStopInfo.stopInfoByStopLocationId.get(locationId);
			for( int i = 0; i < list.size(); i++ ) {
				for( int j = i + 1; j < list.size(); j++  ) {
					if( !((StopInfo)list.get(i)).name().equals(((StopInfo)list.get(j)).name()) ) {
						System.out.println(locationId + " " + ((StopInfo)list.get(i)).name() + "<->" + ((StopInfo)list.get(j)).name());
					}
				}
			}
		}
	}
	
	/**
	 * Loads several databases together, waits in 10 ms steps for initialization, and prints the
	 * stops of one route with their sequence numbers and IDs.
	 */
	public static void test() {
		ArrayList dbNameList = new ArrayList();
		dbNameList.add("citydb/bustaoyuandb");
		dbNameList.add("citydb/interbustaoyuandb");
		dbNameList.add("citydb/mrttaipei");
		dbNameList.add("citydb/mrttaoyuan");
		dbNameList.add("citydb/mrtkaohsung");
		dbNameList.add("citydb/bustaoyuanintercity");
		
		ReadBusInfoDB.initialize(dbNameList, "Zh_tw", null );
			
		while( !ReadBusInfoDB.bInitialized ) {
			try {
				Thread.sleep(10);
			}catch( Exception ex ) {}
		}

		
		ArrayList si2 = ReadStopInfo.getStopInfoByRouteId("ntp17541");
		for( int i = 0; i < si2.size(); i++ ) {
			StopInfo si = (StopInfo)si2.get(i);
			System.out.println(si.sequenceNo + " " + si.name() + " " + si.stopId);
		}
		
		System.out.println(si2);
	}



}
