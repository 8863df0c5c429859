package com.calretro.busquerysystemsfm;

import android.content.Context;
import android.provider.Settings;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentRouteColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentUseDiffDB;
import com.google.android.gms.ads.AdRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

// The app's settings and state: the cities read from the raw config (R.string.config_file), the files kept under
// the app's files dir, the status of the city DBs, the flags the server's config JSON sets (ShowEventAndMotcSourceType)
// and the one arrival-time downloader all screens share.
//
// Raw config, UTF-8, one "key=value" a line ('#' starts a comment):
//   city=<cityId>,<city name>,<DB file in res/raw>   one line per city DB, the first is the app's city
//   intro=<raw file copied to introFile>   newmenu=<raw file copied to newmenuitemfile>   airline=<airline train type>
// Server config: "dbinfo" holds {"db", "routetag"} of the newest DB on the server, "dbdiff" holds {"db", "routetag",
// "file"} of a diff from the DB of that (older) tag to the newest. A DB folder keeps its own tag in "routetag", the one
// sent to the server, and the tag a download brought it up to in "timetag".
public class Config {
	/**
	 * The one downloader instance all screens share.
	 */
	public static DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();

	// paths, set by readConfig/resetfile
	public static String rootPath;
	public static String externalStorageRootPath;
	public static String rootBusPath;
	public static String rootDiffBusPath;
	public static String versionFile;
	public static String introFile;
	public static String newmenuitemfile;
	public static String favoriteStopFile;
	public static String favoriteStopFileOld;
	public static String busArrivalAlertFile;
	public static String carTackeringFile;
	public static String recentXiaoMiServiceAlertFile;
	static String dbStatusFile;

	// from the raw config
	public static ArrayList<String> cityId = new ArrayList<String>();
	public static ArrayList<String> cityName = new ArrayList<String>();
	public static ArrayList<String> dbMainFile = new ArrayList<String>();
	public static ArrayList<String> sqlDBFile = new ArrayList<String>();
	public static ArrayList<String> diffBusFolders = new ArrayList<String>();
	public static ArrayList<String> busArrivalZipFile = new ArrayList<String>();
	public static String introMainFile = "intro";
	public static String newmenuitemMainFile = "newmenuitem";
	public static String airlineId = "AIR";

	// DB status, one entry a DB
	public static ArrayList<Boolean> bHasNewDB = new ArrayList<Boolean>();
	public static ArrayList<Boolean> bHasNewDiffDB = new ArrayList<Boolean>();
	public static String mFinished;
	/**
	 * Keyed by DB file name; filled by updateDBStatus and read by writeTimeTag(folder).
	 */
	static HashMap<String, String> serverTag = new HashMap<String, String>();

	// the device and the app
	public static String mSerialNo = "";
	public static String sn = "";
	public static String aName = "";
	public static String pName = "";
	static String routeCode = "";
	static String routeColorSetting = "colorful";
	public static boolean bReDownloadDBCompleted = false;
	public static int nShowedCarInfoHint = 0;

	// set from the server's config JSON; resetConfigParameter puts back these defaults
	public static boolean SHOWADS;
	public static boolean bShowRewardAds;
	public static boolean limittedAds;
	public static String rdp;
	public static String configString;
	public static boolean bAllowSGShowAllRouteStops;
	public static boolean bShowSingleSGVehicle;
	public static boolean bDirectlyReloadDB;
	public static boolean bFullScreenDialog;
	public static boolean forceUpdateDBSync;
	public static String notificationHintPicture;
	public static String showNextBus;
	public static String smartGuessNextBus;
	public static String showHorizontalHint;
	public static int nextBusMinGap;
	public static int maxDBUpdateAtOneTime;
	public static int RefreshTime;
	public static boolean enableMapQuest;
	public static boolean bUseAddressInGoogleMap;
	public static boolean bBadLocationServer;
	public static boolean bEnableStopArrivalTime;
	public static boolean bShowHKArrivalTime;
	public static boolean bShowCustomColorInCarInfo;
	public static boolean showTpeNtpTraffic;
	public static String introducationVideo;
	public static String mapSearchText;
	public static String mapSearchTextEn;
	public static String preLoadRouteEstimateTime;
	public static String directlyShowDepartureScheduleDialog;
	public static String enableIntercitySmartGuessNextBus;
	public static String showStaticSchedule;
	public static boolean bDefaultShowRouteSchedule;
	public static boolean bShowGoBackCircleArrivalTime;
	public static boolean bShowGoBackCircleNearStop;
	public static int maxIntercityAtNearStop;
	public static int googleMapType;
	public static int googleDirectionType;
	public static int googleStreetViewType;
	public static boolean showSourceType;
	public static boolean bShowLocationId;
	public static boolean bDisplaySmallFont;
	public static boolean bDEBUG;
	static String showStaticScheduleRoute;
	static String supportedEstimatedDepartRoute;
	static String routeScheduleServerFlag;
	static String routeMapServerFlag;
	static String fareRoutes;
	static String rInfo;
	static JSONObject downloadEnableFlag = new JSONObject();

	// route ids (prefix = city) whose fares come from a station-to-station table
	static String intercityFareCity = "int";

	static {
		// Defaults hold before any server config is applied.
		resetConfigParameter();
	}

	/**
	 * Only server-set flags go back to their defaults; the cities, paths and DB status are left
	 * alone.
	 */
	public static void resetConfigParameter() {
		SHOWADS = true;
		bShowRewardAds = false;
		limittedAds = false;
		rdp = "";
		configString = null;
		bAllowSGShowAllRouteStops = false;
		bShowSingleSGVehicle = false;
		bDirectlyReloadDB = false;
		bFullScreenDialog = false;
		forceUpdateDBSync = false;
		notificationHintPicture = null;
		showNextBus = "1";
		smartGuessNextBus = "1";
		showHorizontalHint = "1";
		nextBusMinGap = 0;
		maxDBUpdateAtOneTime = 5;
		RefreshTime = 20;
		enableMapQuest = false;
		bUseAddressInGoogleMap = false;
		bBadLocationServer = false;
		bEnableStopArrivalTime = false;
		bShowHKArrivalTime = false;
		bShowCustomColorInCarInfo = false;
		showTpeNtpTraffic = false;
		introducationVideo = null;
		mapSearchText = null;
		mapSearchTextEn = null;
		preLoadRouteEstimateTime = null;
		directlyShowDepartureScheduleDialog = null;
		enableIntercitySmartGuessNextBus = null;
		showStaticSchedule = null;
		bDefaultShowRouteSchedule = false;
		bShowGoBackCircleArrivalTime = false;
		bShowGoBackCircleNearStop = false;
		maxIntercityAtNearStop = 0;
		googleMapType = 0;
		googleDirectionType = 0;
		googleStreetViewType = 0;
		showSourceType = false;
		bShowLocationId = false;
		bDisplaySmallFont = false;
		bDEBUG = false;
		showStaticScheduleRoute = null;
		supportedEstimatedDepartRoute = null;
		routeScheduleServerFlag = null;
		routeMapServerFlag = null;
		fareRoutes = null;
		rInfo = null;
		mFinished = null;
		downloadEnableFlag = new JSONObject();
	}

	// bDataRemovable: the cities read before may be dropped and read anew; else a config already read is kept
	public static void readConfig(Context context, InputStream in, boolean bDataRemovable) throws IOException {
		// When a config is already read and not removable, nothing is re-read, not even the paths
		// or sn.
		if (!bDataRemovable && cityId.size() > 0) {
			return;
		}
		rootPath = context.getFilesDir().getAbsolutePath();
		File ext = context.getExternalFilesDir(null);
		// Falls back to internal storage when getExternalFilesDir gives null.
		externalStorageRootPath = (ext != null) ? ext.getAbsolutePath() : rootPath;
		// Must run before the loop below, which builds the DB paths from rootBusPath.
		resetfile();

		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> dbs = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			int eq = line.indexOf('=');
			// '#' counts only at the start of the trimmed line. eq <= 0 skips lines without '=' or
			// with an empty key.
			if (line.startsWith("#") || eq <= 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (key.equals("city")) {
				// A city line needs at least three comma terms; fewer throws out of readConfig.
				// Names cannot hold commas, and extra terms are ignored.
				String[] terms = value.split(",");
				ids.add(terms[0].trim());
				names.add(terms[1].trim());
				dbs.add(terms[2].trim());
			} else if (key.equals("intro")) {
				introMainFile = value;
			} else if (key.equals("newmenu")) {
				newmenuitemMainFile = value;
			} else if (key.equals("airline")) {
				airlineId = value;
			}
		}

		ArrayList<String> sqls = new ArrayList<String>();
		ArrayList<String> diffs = new ArrayList<String>();
		ArrayList<String> zips = new ArrayList<String>();
		ArrayList<Boolean> hasNew = new ArrayList<Boolean>();
		ArrayList<Boolean> hasNewDiff = new ArrayList<Boolean>();
		// Every per-DB list has one entry per city line, in config order, and all are indexed
		// alike.
		for (int i = 0; i < ids.size(); i++) {
			sqls.add(rootBusPath + "/" + dbs.get(i));
			diffs.add(rootDiffBusPath + "/" + dbs.get(i));
			zips.add(rootPath + "/busarrival/" + ids.get(i));
			hasNew.add(false);
			hasNewDiff.add(false);
		}
		// The lists are replaced, not appended, so reading again does not duplicate cities.
		cityName = names;
		dbMainFile = dbs;
		sqlDBFile = sqls;
		diffBusFolders = diffs;
		busArrivalZipFile = zips;
		bHasNewDB = hasNew;
		bHasNewDiffDB = hasNewDiff;
		cityId = ids;

		// sn survives restarts in sn.txt. When the file is missing or empty, a fresh 32-hex-digit
		// UUID without dashes is saved.
		String snFile = rootPath + "/sn.txt";
		String[] snLines = FileUtil.readLine(snFile);
		if (snLines != null && snLines.length > 0 && !snLines[0].isEmpty()) {
			sn = snLines[0];
		} else {
			sn = UUID.randomUUID().toString().replace("-", "");
			FileUtil.writeFile(snFile, sn);
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID is preferred; sn is used only when it is null.
		mSerialNo = (androidId != null) ? androidId : sn;

		// RecentRouteColor.readRecentLanguage gives the colour setting here. null falls back to
		// "colorful".
		String color = RecentRouteColor.readRecentLanguage();
		routeColorSetting = (color != null) ? color : "colorful";
	}

	// the paths of the files under rootPath (and those the Recent* classes keep at class load)
	public static void resetfile() {
		// rootPath must be set before this runs.
		rootBusPath = rootPath + "/citydb";
		rootDiffBusPath = rootPath + "/citydb_diff";
		versionFile = rootPath + "/version.txt";
		introFile = rootPath + "/intro.txt";
		newmenuitemfile = rootPath + "/newmenuitem.txt";
		// Names ending in "_" are prefixes that callers complete.
		favoriteStopFile = rootPath + "/favoriteStop_";
		favoriteStopFileOld = rootPath + "/recentFavoriteStop_";
		busArrivalAlertFile = rootPath + "/busArrivalAlert_";
		carTackeringFile = rootPath + "/carTracking_";
		recentXiaoMiServiceAlertFile = rootPath + "/recentXiaoMiServiceAlert_";
		dbStatusFile = rootPath + "/dbstatus.txt";
		RecentFontSize.resetfile();
	}

	// ---- city DBs ----

	// "_<routetag>" of a DB folder: the name part of its diff zips and diff folders
	public static String dbRouteInfo(String folder) {
		// For example, routetag "120" gives "_120". A missing file gives "".
		String tag = readTag(folder + "/routetag");
		return (tag == null) ? "" : "_" + tag;
	}

	static String readTag(String file) {
		try {
			// Trimmed content, or null when the file cannot be read.
			return FileUtil.read(file, "UTF-8").trim();
		} catch (Exception e) {
			return null;
		}
	}

	// the tag a DB folder is at: the one it was updated to, else its own, or its own when that is newer (a whole DB put in
	// since, as the settings' download does without writing the timetag)
	static String localTag(String folder) {
		String tag = readTag(folder + "/timetag");
		String own = readTag(folder + "/routetag");
		// Tags compare as strings, so equal-length tags order as numbers; for example, own "120"
		// beats timetag "119". With no timetag the result is own, which may be null.
		return (tag == null || (own != null && own.compareTo(tag) > 0)) ? own : tag;
	}

	// after installing the DBs the app ships: each is at its own tag
	public static void writeTimeTag() {
		// A DB without a routetag gets no timetag.
		for (int i = 0; i < sqlDBFile.size(); i++) {
			String tag = readTag(sqlDBFile.get(i) + "/routetag");
			if (tag != null) {
				FileUtil.writeFile(sqlDBFile.get(i) + "/timetag", tag);
			}
		}
	}

	// after a download into folder: it is at the tag the server named
	public static void writeTimeTag(String folder) {
		// The folder's last path segment is the DB file name that serverTag is keyed by.
		String tag = serverTag.get(new File(folder).getName());
		if (tag == null) {
			tag = readTag(folder + "/routetag");
		}
		if (tag != null) {
			FileUtil.writeFile(folder + "/timetag", tag);
		}
	}

	/**
	 * One comma term per DB in config order, empty when a tag is missing; for example, "120,,87".
	 */
	public static String getRouteTagList() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sqlDBFile.size(); i++) {
			String tag = readTag(sqlDBFile.get(i) + "/routetag");
			sb.append((i > 0) ? "," : "").append((tag == null) ? "" : tag);
		}
		return sb.toString();
	}

	public static String getRouteCountList() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sqlDBFile.size(); i++) {
			String count = readTag(sqlDBFile.get(i) + "/routecount.txt");
			sb.append((i > 0) ? "," : "").append((count == null) ? "" : count);
		}
		return sb.toString();
	}

	// the DB folders to load, each with ";<diff folder>" when a valid diff is kept for it
	public static ArrayList<String> composeDBDiffFolder() {
		// Any mode but "0", null included, uses the kept diffs.
		boolean bDiff = !"0".equals(RecentUseDiffDB.readRecentMode());
		ArrayList<String> files = new ArrayList<String>();
		for (int i = 0; i < sqlDBFile.size(); i++) {
			String pFile = sqlDBFile.get(i);
			// Folders whose path holds "/any" are never loaded.
			if (pFile.contains("/any")) {
				continue;
			}
			// The diff folder is named after the DB's own routetag, so a new routetag needs a new
			// diff folder.
			String pDiffFolder = diffBusFolders.get(i) + dbRouteInfo(pFile);
			if (bDiff && BusQueryFacade.isValidDiffFolder(pDiffFolder)) {
				pFile = pFile + ";" + pDiffFolder;
			}
			files.add(pFile);
		}
		return files;
	}

	public static void clearAllDiffDB() {
		// Deleting timetag too makes localTag fall back to each DB's own routetag.
		FileUtil.delete(rootDiffBusPath, true);
		for (int i = 0; i < sqlDBFile.size(); i++) {
			new File(sqlDBFile.get(i) + "/timetag").delete();
		}
	}

	/**
	 * The first entry naming db wins. An entry without routetag gives "".
	 */
	static String findTag(JSONArray dbinfo, String db) {
		for (int i = 0; i < dbinfo.length(); i++) {
			JSONObject info = dbinfo.optJSONObject(i);
			if (info != null && info.optString("db").equals(db)) {
				return info.optString("routetag");
			}
		}
		return null;
	}

	public static void updateDBStatus(JSONArray dbinfo, String finished) {
		// serverTag is filled here, before a later writeTimeTag(folder) reads it.
		mFinished = finished;
		for (int i = 0; i < dbMainFile.size(); i++) {
			String tag = findTag(dbinfo, dbMainFile.get(i));
			if (tag != null) {
				serverTag.put(dbMainFile.get(i), tag);
			}
			// New means the server's tag differs from the local one, a missing local tag included,
			// not that it is larger.
			bHasNewDB.set(i, tag != null && !tag.equals(localTag(sqlDBFile.get(i))));
		}
		writeDBStatus();
	}

	// a DB the server has a diff for (from its own routetag) takes the diff instead of the whole DB in the main screen's
	// update (downloadDBSync); the settings' download still takes it whole
	public static void updateDBDiffStatus(JSONArray dbdiff) {
		if ("0".equals(RecentUseDiffDB.readRecentMode())) {
			// Mode "0" turns every diff flag off.
			for (int i = 0; i < bHasNewDiffDB.size(); i++) {
				bHasNewDiffDB.set(i, false);
			}
			writeDBStatus();
			return;
		}
		for (int i = 0; i < dbMainFile.size(); i++) {
			// The diff file the server must list is the DB name plus "_" and its own routetag; for
			// example, "x" gives "x_120".
			String diffName = dbMainFile.get(i) + dbRouteInfo(sqlDBFile.get(i));
			boolean bListed = false;
			for (int j = 0; j < dbdiff.length(); j++) {
				JSONObject diff = dbdiff.optJSONObject(j);
				bListed = bListed || (diff != null && diff.optString("file").equals(diffName));
			}
			// Depends on bHasNewDB, so updateDBStatus must run first.
			bHasNewDiffDB.set(i, bHasNewDB.get(i) && bListed);
		}
		writeDBStatus();
	}

	static void writeDBStatus() {
		// One "db,new,newdiff" line per DB; for example, "x,1,0".
		String[] lines = new String[dbMainFile.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = dbMainFile.get(i) + "," + (bHasNewDB.get(i) ? "1" : "0") + "," + (bHasNewDiffDB.get(i) ? "1" : "0");
		}
		FileUtil.writeLine(dbStatusFile, lines);
	}

	// a newer DB that has no diff: downloadDBSync takes the whole DBs, else the diffs
	public static boolean getDBAllStatus() {
		// true when any DB is new without a diff.
		for (int i = 0; i < bHasNewDB.size(); i++)
			if (bHasNewDB.get(i) && !bHasNewDiffDB.get(i))
				return true;
		return false;
	}

	public static boolean getDBDiffStatus() {
		return bHasNewDiffDB.contains(true);
	}

	public static boolean getDBStatus() {
		return getDBAllStatus() || getDBDiffStatus();
	}

	// the status saved by the last run, until the server's config comes
	public static boolean getDBOldStatus() {
		String[] lines = FileUtil.readLine(dbStatusFile);
		if (lines != null) {
			for (String line : lines) {
				String[] terms = line.split(",");
				// Lines for DBs no longer in the config, or with fewer than three terms, are
				// skipped.
				int i = dbMainFile.indexOf(terms[0]);
				if (i >= 0 && terms.length > 2) {
					bHasNewDB.set(i, terms[1].equals("1"));
					bHasNewDiffDB.set(i, terms[2].equals("1"));
				}
			}
		}
		return getDBStatus();
	}

	public static void clearDBStatus() {
		for (int i = 0; i < bHasNewDB.size(); i++) {
			bHasNewDB.set(i, false);
			bHasNewDiffDB.set(i, false);
		}
		// With the file gone, the next getDBOldStatus reads nothing.
		new File(dbStatusFile).delete();
	}

	// ---- arrival times ----

	public static boolean getDownloadComplete() {
		return downloadEstimateTime.getDownloadStatus();
	}

	public static boolean getDownloadComplete(ArrayList<StopInfo> stopInfoList) {
		return downloadEstimateTime.getDownloadStatus(stopInfoList);
	}

	public static boolean getDownloadComplete(String routeId) {
		return downloadEstimateTime.getDownloadStatus(routeId);
	}

	public static void clearDownloadQueue() {
		downloadEstimateTime.clearDownloadQueue();
	}

	// ---- routes named in the server's config ----

	// list: "1" for every route, else route ids or their prefixes (a city code) separated by ','
	static boolean matchRoute(String list, String routeId) {
		// A null list matches no route.
		if (list == null || routeId == null) {
			return false;
		}
		// Only the whole list "1" means every route.
		if (list.equals("1")) {
			return true;
		}
		// Blank terms are skipped, because an empty prefix would match every route.
		for (String prefix : list.split(",")) {
			if (!prefix.trim().isEmpty() && routeId.startsWith(prefix.trim())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isIntercityFareCity(String routeId) {
		return matchRoute(intercityFareCity, routeId);
	}

	public static void setFareRoutes(String routes) {
		fareRoutes = routes;
	}

	public static boolean isGetOnOffFareCity(String routeId) {
		return matchRoute(fareRoutes, routeId);
	}

	public static void setShowStaticScheduleRoute(String routes) {
		showStaticScheduleRoute = routes;
	}

	public static boolean isShowStaticScheduleRoute(String routeId) {
		// showStaticSchedule "1" covers every route, whatever the list says.
		return "1".equals(showStaticSchedule) || matchRoute(showStaticScheduleRoute, routeId);
	}

	public static void setSupportedEstimatedDepartRoute(String routes) {
		supportedEstimatedDepartRoute = routes;
	}

	public static boolean isSupportedEstimatedDepartRoute(String routeId) {
		return matchRoute(supportedEstimatedDepartRoute, routeId);
	}

	public static void setRouteScheduleServerFlag(String routes) {
		routeScheduleServerFlag = routes;
	}

	public static boolean isRouteScheduleUrlFromServer(String routeId) {
		return matchRoute(routeScheduleServerFlag, routeId);
	}

	public static void setRouteMapServerFlag(String routes) {
		routeMapServerFlag = routes;
	}

	public static boolean isDirectlyShowDepartureScheduleDialog(String routeId) {
		return matchRoute(directlyShowDepartureScheduleDialog, routeId);
	}

	// ---- other server flags ----

	// "<cityId>:<seconds>" terms separated by ','; a term without a city is for every city
	public static void setRrefreshTime(String list) {
		// The first term for the first city wins and ends the scan. A bare number applies until
		// then, with later bare numbers overriding earlier ones. For example, "30,tpe:15" with
		// first city tpe gives 15. Unparsable terms are skipped.
		String city = (cityId.size() > 0) ? cityId.get(0) : "";
		for (String term : list.split(",")) {
			String[] parts = term.trim().split(":");
			try {
				if (parts.length == 1) {
					RefreshTime = Integer.parseInt(parts[0]);
				} else if (parts[0].equals(city)) {
					RefreshTime = Integer.parseInt(parts[1]);
					return;
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	// "<key>:<picture file>" terms separated by ','
	public static String getNotificationHintPicture(String key) {
		if (notificationHintPicture == null) {
			return null;
		}
		for (String term : notificationHintPicture.split(",")) {
			// at > 0 skips terms with an empty key. The value is everything after the first ':'.
			int at = term.indexOf(':');
			if (at > 0 && term.substring(0, at).trim().equals(key)) {
				return term.substring(at + 1).trim();
			}
		}
		return null;
	}

	// null: back to the default (enabled)
	public static void enableAPI(Boolean enable) {
		// null counts as enabled.
		boolean bEnable = (enable == null) || enable;
		com.calretro.busquery.googleplace.NearbyAPI.enableAPI(bEnable);
		com.calretro.busquery.googleplace.StreetViewAPI.enableAPI(bEnable);
	}

	public static void setLimittedAds(String value) {
		limittedAds = "1".equals(value);
	}

	public static void setRewardAdsEnable(String value) {
		// Sets RewardAdsDialog's flag and this one together.
		bShowRewardAds = RewardAdsDialog.enableRewardAds = "1".equals(value);
	}

	public static void setDefaultShowRouteSchedule(String value) {
		bDefaultShowRouteSchedule = "1".equals(value);
	}

	public static void setbShowGoBackCircleArrivalTime(String value) {
		bShowGoBackCircleArrivalTime = "1".equals(value);
	}

	public static void setbShowGoBackCircleNearStop(String value) {
		bShowGoBackCircleNearStop = "1".equals(value);
	}

	public static void setMaxIntercityAtNearStop(String value) {
		try {
			// An unparsable value keeps the previous one.
			maxIntercityAtNearStop = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
		}
	}

	public static void setGoogleMapType(int type) {
		googleMapType = type;
	}

	public static void setGoogleDirectionType(int type) {
		googleDirectionType = type;
	}

	public static void setGoogleStreetViewType(int type) {
		googleStreetViewType = type;
	}

	public static void setRInfo(String info) {
		rInfo = info;
	}

	// "motcdownload": {"<cityId>": "1" or "0", ...}
	public static void setDownloadEnableFlag(JSONObject flags) {
		downloadEnableFlag = flags;
	}

	// the display flags the config may carry: showsourcetype, showlocationid, smallfont, debug ("1" = on)
	public static void setStatus(JSONObject config) {
		// A null config leaves the flags as they are. A missing key turns its flag off.
		if (config == null) {
			return;
		}
		showSourceType = config.optString("showsourcetype").equals("1");
		bShowLocationId = config.optString("showlocationid").equals("1");
		bDisplaySmallFont = config.optString("smallfont").equals("1");
		bDEBUG = config.optString("debug").equals("1");
	}

	// ---- the app ----

	public static void setName(String appName) {
		aName = "@" + appName;
	}

	public static void setRouteCode(String bannerAdUnitId) {
		routeCode = bannerAdUnitId;
	}

	public static String getRouteCode() {
		return routeCode;
	}

	// "colorful" or "blackandwhite" (RecentRouteColor)
	public static void setRouteColorSetting(String setting) {
		routeColorSetting = setting;
	}

	static boolean isColorfulRoute() {
		// Any setting but "blackandwhite", null included, is colourful.
		return !"blackandwhite".equals(routeColorSetting);
	}

	// action-bar colour, grey when routes are shown in black and white
	public static int getTitleColor(Context context) {
		if (isColorfulRoute()) {
			return context.getResources().getColor(R.color.titlebarcolor);
		}
		return context.getResources().getColor(R.color.titlebarcolorbw);
	}

	/**
	 * A fresh request on every call.
	 */
	public static AdRequest getAdquest() {
		return new AdRequest.Builder().build();
	}
}
