/*
 * Loads a bus database from plain text files into static lookup tables and answers route, stop,
 * company-colour and stop-search queries from those tables. The entry point is the synchronized
 * initialize(ArrayList, ...): it clears every table here and in ReadStopInfo, then loadDatabase
 * reads the route, idmap, subroute, discount, stop and stoplocation files for the first city. It
 * then starts LoadRemainingDBThread on the full city list. Each file can be overlaid by a diff
 * file through mergeDiffFile, where deleted lines become "-" placeholders that every parser skips.
 * All state is static, so every caller sees the same tables.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.StringComparator;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ReadBusInfoDB
{
    /**
     * When true, initialize(String, ...) fails unless ApiAiId.prepareApiAiId succeeds for the city
     * code before any ';'.
     */
    public static boolean bReadApiAiData = true;
    public static ArrayList stopLocationList = new ArrayList();
    /**
     * Maps a stop location id to its StopLocation, filled alongside stopLocationList by
     * parseStopLocations.
     */
    public static HashMap stopLocationIdMap = new HashMap();
    /**
     * Maps a stop name to a list of location ids, because several stops can share one name; ids
     * are appended in file order.
     */
    public static HashMap stopLocationNameMap = new HashMap();
    public static HashSet stopLocationNameList = new HashSet();
    public static HashSet allRouteIdList = new HashSet();
    /**
     * Maps a route id to its RouteInfo; the first line seen for an id wins and later lines with
     * that id are ignored.
     */
    public static HashMap routeInfoMap = new HashMap();
    /**
     * Maps a display route name to every RouteInfo with that name, in file order.
     */
    public static HashMap routeInfoMapByName = new HashMap();
    /**
     * Maps the first column of the idmap file to the second; londonStopIdLaptId holds the same
     * pairs reversed.
     */
    public static HashMap londonLaptIdStopId = new HashMap();
    public static HashMap londonStopIdLaptId = new HashMap();
    public static boolean bInitialized = false;
    public static LogHelper logHelper = null;
    public static boolean enableLog = false;
    public static String logFolder = "";
    /**
     * Set before a load starts and checked by initialize(ArrayList, ...), which waits while it is
     * true.
     */
    public static boolean mIsReadingDB = false;
    /**
     * Route names whose ids matched an excluded prefix from arrCompanys; noServiceRouteLongNames
     * maps such a name to its registration text.
     */
    private static HashSet noServiceRouteNames = new HashSet();
    private static HashMap noServiceRouteLongNames = new HashMap();
    /**
     * Company names in sorted order; a name's index here picks its colour pair, so adding a
     * company can shift the colours of the ones after it.
     */
    private static ArrayList allCompanyNames = new ArrayList();
    private static ArrayList companyNameList = new ArrayList();
    private static ArrayList companyNameListEn = new ArrayList();
    /**
     * Raw company strings already split by addSplitIds, shared by both the local and the English
     * company lists.
     */
    private static HashSet processedKeys = new HashSet();
    private static HashMap subRouteIdsByRoute = new HashMap();
    private static HashMap routeIdBySubRouteId = new HashMap();
    private static HashMap transferDiscountRoutes = new HashMap();
    // Pairs of background color and text color, one pair per company
    private static String[] companyColorPalette = {"009B3A", "FFFFFF", "00A1DE", "FFFFFF", "522398", "FFFFFF", "62361B", "FFFFFF", "C60C30", "FFFFFF", "E27EA6", "FFFFFF", "F9461C", "FFFFFF", "F9E300", "000000", "0078AD", "FFFFFF", "00C8FF", "FFFFFF", "0A3C0A", "FFFFFF", "338C26", "FFFFFF", "36578C", "FFFFFF", "64D214", "FFFFFF", "94C9FD", "000000", "976A0E", "FFFFFF", "991F36", "FFFFFF", "996308", "FFFFFF", "9978B8", "FFFFFF", "9EBFE3", "000000", "B085B3", "FFFFFF", "B5BA05", "000000", "C30C3E", "FFFFFF", "C4008F", "FFFFFF", "D2FF0A", "000000", "DE3B21", "FFFFFF", "E3BA12", "000000", "E6B012", "FFFFFF", "E87D0D", "FFFFFF", "F25482", "000000", "F57000", "FFFFFF", "F7E017", "000000", "FC8306", "FFFFFF", "FF00FF", "FFFFFF", "FF9EC2", "000000", "FFF06E", "000000"};

    /**
     * Runs its body exactly once: it clears seven of the tables and returns iFlag plus one. The
     * remaining collections and bInitialized are left as they are.
     */
    private static int clearCachesWithFlag(int iFlag)
    {
        int i = 0;
        for (; i < 1; i += 1) {
            stopLocationList.clear();
            stopLocationIdMap.clear();
            allRouteIdList.clear();
            routeInfoMap.clear();
            routeInfoMapByName.clear();
            londonLaptIdStopId.clear();
            stopLocationNameMap.clear();
            iFlag += 1;
        }
        return iFlag;
    }

    private static void ignoreRouteInfo(String strInfo) {}

    /**
     * Splits a company field on '/' and appends each part to arrIds if it is not there yet, after
     * first replacing two fixed substrings. Because processedKeys is shared, a raw value already
     * handled for one list is skipped for the other. Any exception is swallowed.
     */
    private static void addSplitIds(ArrayList arrIds, String strValue)
    {
        try
        {
            if (processedKeys.contains(strValue)) {
                return;
            }
            processedKeys.add(strValue);
            strValue = strValue
                    .replace("龍運巴士", "龍運").replace("落馬洲/皇崗過境巴士", "落馬洲皇崗過境巴士");
            String[] arrStr = strValue.split("/");
            for (int i = 0; i < arrStr.length; i += 1) {
                if (!arrIds.contains(arrStr[i])) {
                    arrIds.add(arrStr[i]);
                }
            }
        } catch (Exception localException) {}
    }

    /**
     * Each line holds a route id followed by space-separated sub-route ids. For example, "R1 S1
     * S2" maps R1 to {S1, S2}, and maps S1 and S2 back to R1. Lines with fewer than two tokens are
     * ignored.
     */
    private static boolean readSubRouteIds(String strFileName, String strDiffFileName)
    {
        try
        {
            String[] arrStr = mergeDiffFile(strFileName, strDiffFileName);
            if (arrStr == null) {
                // A missing file counts as success, so loadDatabase still goes on to read stops.
                return true;
            }
            for (int i = 0; i < arrStr.length; i += 1)
            {
                if ((!arrStr[i].equals("-")) && (!arrStr[i].isEmpty()))
                {
                    String[] arrIds = arrStr[i].split(" ");
                    if (arrIds.length >= 2)
                    {
                        HashSet subRouteIds = new HashSet();
                        int j = 1;
                        while (j < arrIds.length)
                        {
                            subRouteIds.add(arrIds[j]);
                            routeIdBySubRouteId.put(arrIds[j], arrIds[0]);
                            j += 1;
                        }
                        // A later line for the same route id replaces the earlier set. A sub-route
                        // id listed under two routes maps back to the last one.
                        subRouteIdsByRoute.put(arrIds[0], subRouteIds);
                    }
                }
            }
            return true;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return false;
    }

    private static boolean parseRouteInfo(String strFileName, String strLang, String strStopFile, ArrayList arrCompanys, String strDiffFileName, String strDiffStopFile)
    {
        try
        {
            String[] arrLines = mergeDiffFile(strFileName, strDiffFileName);
            if ((arrLines == null) || (arrLines.length == 0)) {
                return true;
            }
            boolean bLondonBus = false;
            boolean bFirstRoute = true;
            for (int i = 0; i < arrLines.length; i += 1)
            {
                if (arrLines[i].equals("-")) {
                    continue;
                }
                String[] arrFields = arrLines[i].split(",");
                String strRouteName = arrFields[2];
                String strNameSrcExtra = "";
                String strCompanyNameSrc;
                if (strRouteName.contains("##"))
                {
                    strCompanyNameSrc = strRouteName.split("##")[1];
                    addSplitIds(companyNameList, strCompanyNameSrc);
                    strRouteName = strRouteName.split("##")[0];
                }
                else
                {
                    strCompanyNameSrc = "";
                }
                String strRouteId = arrFields[3];
                String strDestination = arrFields[1];
                String strDeparture = arrFields[0];
                String strRegNo = null;
                if (strDeparture.contains("@@"))
                {
                    String[] arrParts = strDeparture.split("@@");
                    // "A@@B" sets the registration number to B. "A@@" splits into one part, which
                    // gives an empty registration number rather than null.
                    if (arrParts.length == 2)
                    {
                        strDeparture = arrParts[0];
                        strRegNo = arrParts[1];
                    }
                    else if (arrParts.length == 1)
                    {
                        strDeparture = arrParts[0];
                        strRegNo = "";
                    }
                }
                // Route ids starting with any string in arrCompanys are not loaded. Their names
                // are recorded as no-service, and the registration number is kept only when the
                // departure carried "@@".
                if ((arrCompanys != null) && (arrCompanys.size() > 0))
                {
                    boolean bNoServiceRoute = false;
                    Iterator iterator = arrCompanys.iterator();
                    while (iterator.hasNext())
                    {
                        if (strRouteId.startsWith((String)iterator.next()))
                        {
                            bNoServiceRoute = true;
                            break;
                        }
                    }
                    if (bNoServiceRoute)
                    {
                        noServiceRouteNames.add(strRouteName);
                        if (strRegNo != null) {
                            noServiceRouteLongNames.put(strRouteName, strRegNo);
                        }
                        continue;
                    }
                }
                // A loaded route of the same name clears the no-service mark. This only works when
                // the loaded line comes after the excluded one; in the other order the name stays
                // marked.
                if (noServiceRouteNames.contains(strRouteName))
                {
                    noServiceRouteNames.remove(strRouteName);
                    noServiceRouteLongNames.remove(strRouteName);
                }
                String strRouteNameEn = arrFields[4];
                String strCompanyName;
                if (strRouteNameEn.contains("##"))
                {
                    strCompanyName = strRouteNameEn.split("##")[1];
                    addSplitIds(companyNameListEn, strCompanyName);
                    strRouteNameEn = strRouteNameEn.split("##")[0];
                }
                else
                {
                    strCompanyName = "";
                }

                // When only one of the two company fields is present, it is copied to the other.
                // When both or neither are present they are swapped, so "1A##X" with "1A##Y" gives
                // strCompanyName X and strCompanyNameSrc Y.
                if ((!strCompanyNameSrc.isEmpty()) && (strCompanyName.isEmpty()))
                {
                    strCompanyName = strCompanyNameSrc;
                }
                else if ((strCompanyNameSrc.isEmpty()) && (!strCompanyName.isEmpty()))
                {
                    strCompanyNameSrc = strCompanyName;
                }
                else
                {
                    String strTemp = strCompanyNameSrc;
                    strCompanyNameSrc = strCompanyName;
                    strCompanyName = strTemp;
                }
                String strDestinationEn = arrFields[6];
                String[] arrNameSrc = arrFields[7].split("@@");
                String strNameSrc = arrNameSrc[0];
                if (arrNameSrc.length > 1) {
                    strNameSrcExtra = arrNameSrc[1];
                }
                // For these id prefixes, the display name is taken from field 7 instead of field
                // 2.
                if ((strRouteId.startsWith("ntp")) || (strRouteId.startsWith("kin")) || (strRouteId.startsWith("len")) || (strRouteId.startsWith("pen")))
                {
                    strRouteName = strNameSrc;
                }
                String strDestinationExtra = null;
                if (strDestinationEn.contains("@@"))
                {
                    String[] arrParts = strDestinationEn.split("@@");
                    if (arrParts.length == 2)
                    {
                        strDestinationEn = arrParts[0];
                        strDestinationExtra = arrParts[1];
                    }
                }
                String strDepartureEn = arrFields[5];
                // Duplicate route ids are skipped, so when a diff adds a line for an existing id,
                // the earlier line stays in force.
                if ((RouteInfo)routeInfoMap.get(strRouteId) == null)
                {
                    // For "En", the English texts become the primary fields and the secondary
                    // English fields are nulled. The company becomes the field-4 value. For
                    // "Zh_tw", the English fields are dropped.
                    if ((strLang != null) && (strLang.equals("En")))
                    {
                        strDeparture = strDepartureEn;
                        strDestination = strDestinationEn;
                        strCompanyName = strCompanyNameSrc;
                        strDepartureEn = null;
                        strDestinationEn = null;
                        strRouteName = strRouteNameEn;
                        strRouteNameEn = null;
                    }
                    if ((strLang != null) && (strLang.equals("Zh_tw")))
                    {
                        strRouteNameEn = null;
                        strDestinationEn = null;
                        strDepartureEn = null;
                    }
                    String[] arrRouteName = strRouteName.split("@@");
                    String strRouteNameExtra;
                    if (arrRouteName.length == 2)
                    {
                        strRouteName = arrRouteName[0];
                        strRouteNameExtra = arrRouteName[1];
                    }
                    else
                    {
                        strRouteNameExtra = null;
                    }
                    // An empty extra or a lone "#" after "@@" counts as no extra.
                    if (strRouteNameExtra != null)
                    {
                        if ((strRouteNameExtra.isEmpty()) || (strRouteNameExtra.equals("#"))) {
                            strRouteNameExtra = null;
                        }
                    }
                    RouteInfo info = new RouteInfo(strRouteId, strRouteName, strDestination, strDeparture, strRouteNameEn, strDestinationEn, strDepartureEn, strDestinationExtra, strRegNo, strRouteNameExtra, strNameSrcExtra, strCompanyName);
                    routeInfoMap.put(strRouteId, info);
                    info.setNameSrc(strNameSrc);
                    // setCompanyNameEn receives the field-4 company when both fields were present,
                    // and otherwise the single company found.
                    if (!strCompanyNameSrc.isEmpty()) {
                        info.setCompanyNameEn(strCompanyNameSrc);
                    }
                    ArrayList arrRoutes = (ArrayList)routeInfoMapByName.get(strRouteName);
                    if (arrRoutes == null)
                    {
                        arrRoutes = new ArrayList();
                        arrRoutes.add(info);
                        routeInfoMapByName.put(strRouteName, arrRoutes);
                    }
                    else
                    {
                        arrRoutes.add(info);
                    }
                    allRouteIdList.add(strRouteId);
                    // Only the first route decides whether the lapt id map is needed
                    if (bFirstRoute)
                    {
                        // Only these ten id prefixes trigger reading the idmap file after the
                        // loop.
                        if ((strRouteId.startsWith("hkg")) || (strRouteId.startsWith("edb")) || (strRouteId.startsWith("tpe")) || (strRouteId.startsWith("sin")) || (strRouteId.startsWith("lon")) || (strRouteId.startsWith("ntp")) || (strRouteId.startsWith("oct")) || (strRouteId.startsWith("dub")) || (strRouteId.startsWith("iri")) || (strRouteId.startsWith("hkb"))) {
                            bLondonBus = true;
                        }
                        bFirstRoute = false;
                    }
                    if ((!strCompanyName.isEmpty()) && (!allCompanyNames.contains(strCompanyName)))
                    {
                        // Ids in the range accepted by isDistrictBusId are stored as
                        // "DistrictBus", which getCompanyRouteColor also maps them to. The
                        // membership test above uses the raw id.
                        if (isDistrictBusId(strCompanyName)) {
                            strCompanyName = "DistrictBus";
                        }
                        allCompanyNames.add(strCompanyName);
                    }
                }
            }
            if (bLondonBus) {
                readLondonLaptIdStopId(strStopFile, strDiffStopFile);
            }
            if (allCompanyNames.size() > 0) {
                // Sorting after every parse keeps the colour index of a company stable for a given
                // set of names.
                Collections.sort(allCompanyNames, new StringComparator());
            }
            return true;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return false;
    }

    private static boolean parseStopLocations(String strFileName, String strLang, HashSet arrStops, String strDiffFileName)
    {
        try
        {
            String[] arrLines = mergeDiffFile(strFileName, strDiffFileName);

            int i = 0;
            while (i < arrLines.length)
            {
                if (!arrLines[i].equals("-"))
                {
                    String[] arrFields = arrLines[i].split(",");

                    String strStopName = arrFields[2];
                    String stopInfo = arrFields[5];
                    String strStopNameEn = arrFields[4];
                    String strStopSuffix;
                    // Only an exact two-part split yields a suffix; "a@b@c" leaves the English
                    // name whole and the suffix empty.
                    if (!strStopNameEn.contains("@"))
                    {
                        strStopSuffix = "";
                    }
                    else
                    {
                        String[] arrStr = strStopNameEn.split("@");
                        if (arrStr.length == 2)
                        {
                            strStopNameEn = arrStr[0];
                            strStopSuffix = arrStr[1];
                            if (strStopSuffix.equals("_")) {
                                strStopSuffix = "";
                            }
                        }
                        else
                        {
                            strStopSuffix = "";
                        }
                    }

                    // For "En", the English name becomes the name and there is no other name. For
                    // "Zh_tw", the other name is also null. For any other language, the other name
                    // is the English name.
                    if ((strLang != null) && (strLang.equals("En"))) {
                        strStopName = strStopNameEn;
                        strStopNameEn = null;
                    }

                    String strOtherName;
                    if ((strLang != null) && (strLang.equals("Zh_tw"))) {
                        strOtherName = null;
                    } else {
                        strOtherName = strStopNameEn;
                    }
                    String strLocationId = arrFields[0];
                    if ((arrStops == null) || (arrStops.size() <= 0) || (arrStops.contains(strLocationId)))
                    {

                        // A coordinate that fails to parse stays 0.0 instead of rejecting the
                        // stop.
                        double dblLatitude = 0.0D;
                        try
                        {
                            dblLatitude = Double.parseDouble(arrFields[1]);
                        }
                        catch (Exception localException2) {}
                        double dblLongitude = 0.0D;
                        try
                        {
                            dblLongitude = Double.parseDouble(arrFields[3]);
                        }
                        catch (Exception localException3) {}
                        StopLocation location = new StopLocation(strLocationId, strStopName, strOtherName, stopInfo, dblLongitude, dblLatitude, strStopSuffix);

                        stopLocationList.add(location);
                        stopLocationIdMap.put(strLocationId, location);
                        ArrayList arrIds = (ArrayList) stopLocationNameMap.get(strStopName);
                        if (arrIds == null)
                        {
                            arrIds = new ArrayList();

                            arrIds.add(strLocationId);

                            stopLocationNameMap.put(strStopName, arrIds);
                        }
                        else
                        {
                            arrIds.add(strLocationId);
                        }

                        stopLocationNameList.add(strStopName);
                    }
                }
                i += 1;
            }
            return true;
        }
        catch (Exception localException1)
        {
            localException1.printStackTrace();
        }
        return false;
    }

    private static HashSet collectPossibleStopNames(String strCityCode, String strScope)
    {
        HashSet possibleList = new HashSet();

        strScope = strScope.toLowerCase();
        String strIdPrefix = strCityCode + strScope;
        Iterator localIterator = stopLocationList.iterator();
        while (localIterator.hasNext())
        {
            StopLocation stopLocInfo = (StopLocation)localIterator.next();
            if (strCityCode.equals("syd"))
            {
                // The id-prefix match is used only for scopes longer than three characters. For
                // city "syd", scope "2000" and stop "syd2000123" named Central, the result is
                // "Central #2000123@@syd".
                if ((stopLocInfo.locationId.startsWith(strIdPrefix)) && (strScope.length() > 3)) {
                    possibleList.add(stopLocInfo.name + " #" + stopLocInfo.locationId.substring(3) + "@@" + strCityCode);
                }
                String strLocName = stopLocInfo.name.toLowerCase();
                if (strLocName.contains(strScope)) {
                    possibleList.add(stopLocInfo.name + " #" + stopLocInfo.locationId.substring(3) + "@@" + strCityCode);
                }
            }
            else
            {
                if (strCityCode.equals("nyc"))
                {
                    if (stopLocInfo.name.toLowerCase().contains(strScope)) {
                        possibleList.add(stopLocInfo.name);
                    }
                }
                else if ((strCityCode.equals("rom")) || (strCityCode.equals("wil")) || (strCityCode.equals("ire")) || (strCityCode.equals("sin")) || (DownloadEstimateTime.isCTAGroupCity(strCityCode)) || (DownloadEstimateTime.isOCTGroupCity(strCityCode)) || (strCityCode.equals("bar")) || (strCityCode.equals("cra")) || (strCityCode.equals("lot")) || (strCityCode.equals("ptl")) || (Gr.isShowStopLocationIdGTFSCity(strCityCode)))
                {
                    String stopId = stopLocInfo.locationId.substring(3);
                    String strLon;
                    String laptStopId;
                    // For these three codes, the searchable id is the value the idmap gave for the
                    // stripped stop id, and stops without a mapping match by name only.
                    if ((strCityCode.equals("oct")) || (strCityCode.equals("dub")) || (strCityCode.equals("iri")))
                    {
                        laptStopId = (String)londonLaptIdStopId.get(stopId);
                        if ((laptStopId != null) && (laptStopId.contains(strScope)))
                        {
                            strLon = stopLocInfo.name + " #" + laptStopId + "@@" + strCityCode;
                            possibleList.add(strLon);
                        }
                    }
                    else if (stopLocInfo.locationId.contains(strScope))
                    {
                        strLon = stopLocInfo.name + " #" + stopId + "@@" + strCityCode;
                        possibleList.add(strLon);
                    }
                    if (stopLocInfo.name.toLowerCase().contains(strScope)) {
                        possibleList.add(stopLocInfo.name + " #" + stopId + "@@" + strCityCode);
                    }
                }
                else if (stopLocInfo.name.toLowerCase().contains(strScope))
                {
                    possibleList.add(stopLocInfo.name);
                }
            }
        }

        return possibleList;
    }

    /**
     * Compares as strings, not numbers, so "16230" and also "162300" fall inside the range. A null
     * id throws, the exception is caught, and the result is false.
     */
    private static boolean isDistrictBusId(String strId)
    {
        boolean bDistrictBus = false;
        try
        {
            if ((strId.compareTo("16228") >= 0) && (strId.compareTo("16254") <= 0)) {
                bDistrictBus = true;
            }
        }
        catch (Exception localException) {}
        return bDistrictBus;
    }

    /**
     * The read order matters: the route file must come first because it may load the idmap, and
     * stop locations come last because they may be filtered by ReadStopInfo.usedStopLocationId.
     * The subroute and discount readers cannot fail the load.
     */
    static boolean loadDatabase(String strDbPath, String strLang, ArrayList arrCompanys)
    {
        // The path may carry a diff folder after ';'
        String[] arrPath = strDbPath.split(";");
        String strDiffPath;
        if (arrPath.length == 2)
        {
            strDbPath = arrPath[0];
            strDiffPath = arrPath[1];
        }
        else
        {
            strDiffPath = null;
        }
        // When the folder does not exist, the last two characters are dropped and the shorter path
        // is used, for example "/db/cityAB" becomes "/db/city".
        if (!new File(strDbPath).exists()) {
            strDbPath = strDbPath.substring(0, strDbPath.length() - 2);
        }
        if (!readRouteInfo(strDbPath + "/route", strLang, strDbPath + "/idmap", arrCompanys,
                strDiffPath == null ? null : strDiffPath + "/route",
                strDiffPath == null ? null : strDiffPath + "/idmap")) {
            return false;
        }
        readSubRouteIds(strDbPath + "/subroute", strDiffPath == null ? null : strDiffPath + "/subroute");
        readTransferDiscount(strDbPath + "/discount", strDiffPath == null ? null : strDiffPath + "/discount");
        if (!ReadStopInfo.readStopInfo(strDbPath + "/stop", strLang, arrCompanys,
                strDiffPath == null ? null : strDiffPath + "/stop")) {
            return false;
        }
        // With excluded prefixes, only stop locations used by the loaded stops are read. Otherwise
        // every location in the file is read.
        if ((arrCompanys != null) && (arrCompanys.size() != 0))
        {
            if (!readStopLocation(strDbPath + "/stoplocation", strLang, ReadStopInfo.usedStopLocationId,
                    strDiffPath == null ? null : strDiffPath + "/stoplocation")) {
                return false;
            }
        }
        else if (!readStopLocation(strDbPath + "/stoplocation", strLang, null,
                strDiffPath == null ? null : strDiffPath + "/stoplocation")) {
            return false;
        }
        return true;
    }

    private static void readTransferDiscount(String strFileName, String strDiffFileName)
    {
        try
        {
            String[] arrLines = mergeDiffFile(strFileName, strDiffFileName);
            if (arrLines == null) {
                return;
            }
            for (int i = 0; i < arrLines.length; i += 1)
            {
                if (!arrLines[i].equals("-"))
                {
                    String[] arrParts = arrLines[i].split("@@");
                    if (arrParts.length == 2) {
                        transferDiscountRoutes.put(arrParts[0], arrParts[1]);
                    }
                }
            }
        }
        catch (Exception localException) {}

    }

    // under initialize's lock, so that a clear and a load don't interleave
    public static synchronized void clear()
    {
        // Resets every table owned by this class; ReadStopInfo has to be cleared separately, as
        // initialize does.
        stopLocationList.clear();
        stopLocationIdMap.clear();
        allRouteIdList.clear();
        routeInfoMap.clear();
        routeInfoMapByName.clear();
        londonLaptIdStopId.clear();
        stopLocationNameMap.clear();
        stopLocationNameList.clear();
        noServiceRouteNames.clear();
        noServiceRouteLongNames.clear();
        londonStopIdLaptId.clear();
        allCompanyNames.clear();
        companyNameList.clear();
        companyNameListEn.clear();
        processedKeys.clear();
        subRouteIdsByRoute.clear();
        routeIdBySubRouteId.clear();
        transferDiscountRoutes.clear();
        bInitialized = false;
    }

    public static ArrayList getCompanyNameList(String strLang)
    {
        // Any language string containing "en", in any case, selects the English list.
        if (strLang.toLowerCase().contains("en")) {
            return companyNameListEn;
        }
        return companyNameList;
    }

    /**
     * Returns "" when the route is unknown, has no company, or the company is not in
     * allCompanyNames. The index wraps over the 36 colour pairs, so company index 38 uses entry 4,
     * the background of pair 2.
     */
    public static String getCompanyRouteColor(String strId)
    {
        try
        {
            RouteInfo ri = getRouteInfo(strId);
            if (ri == null) {
                return "";
            }
            String strCompanyName = ri.companyName;
            if ((strCompanyName != null) && (!strCompanyName.isEmpty()))
            {
                String strColorKey = isDistrictBusId(strCompanyName) ? "DistrictBus" : strCompanyName;
                int index = allCompanyNames.indexOf(strColorKey);
                if (index < 0) {
                    return "";
                }
                index %= (companyColorPalette.length / 2);
                return companyColorPalette[(index * 2)];
            }
        }
        catch (Exception localException) {}
        return "";
    }

    /**
     * Same lookup as getCompanyRouteColor, but it returns the second entry of the pair. Company
     * index 38 gives entry 5.
     */
    public static String getCompanyRouteTextColor(String strId)
    {
        try
        {
            RouteInfo ri = getRouteInfo(strId);
            if (ri == null) {
                return "";
            }
            String strCompanyName = ri.companyName;
            if ((strCompanyName != null) && (!strCompanyName.isEmpty()))
            {
                String strColorKey = isDistrictBusId(strCompanyName) ? "DistrictBus" : strCompanyName;
                int index = allCompanyNames.indexOf(strColorKey);
                if (index < 0) {
                    return "";
                }
                index %= (companyColorPalette.length / 2);
                return companyColorPalette[(index * 2 + 1)];
            }
        }
        catch (Exception localException) {}
        return "";
    }

    public static HashSet getNoServiceRouteName()
    {
        return noServiceRouteNames;
    }

    public static String getNoServiceRouteNameLongName(String strName)
    {
        return (String)noServiceRouteLongNames.get(strName);
    }

    public static HashSet getPossibleStopName(String strCityCode, String strScope)
    {
        return collectPossibleStopNames(strCityCode, strScope);
    }

    /**
     * Returns a new list of the route ids filed under that display name, or null if the name is
     * unknown.
     */
    public static ArrayList getRouteId(String strName)
    {
        Object localObject = (ArrayList)routeInfoMapByName.get(strName);
        if (localObject != null)
        {
            ArrayList arrIds = new ArrayList();
            localObject = ((ArrayList)localObject).iterator();
            while (((Iterator)localObject).hasNext()) {
                arrIds.add(((RouteInfo)((Iterator)localObject).next()).routeId);
            }
            return arrIds;
        }
        return null;
    }

    public static String getRouteIdFromSubRouteId(String strSubRouteId)
    {
        if (routeIdBySubRouteId == null) {
            return null;
        }
        return (String)routeIdBySubRouteId.get(strSubRouteId);
    }

    public static RouteInfo getRouteInfo(String strRouteId)
    {
        return (RouteInfo)routeInfoMap.get(strRouteId);
    }

    public static HashMap getRouteInfoMap()
    {
        return routeInfoMap;
    }

    /**
     * The argument is looked up as a route id, not as a name.
     */
    public static String getRouteName(String strName)
    {
        RouteInfo info = (RouteInfo)routeInfoMap.get(strName);
        if (info != null) {
            return info.name;
        }
        return null;
    }

    /**
     * Returns "" rather than null for an unknown stop id.
     */
    public static String getStopLocationIdName(String strStopId)
    {
        StopLocation stopLocInfo = (StopLocation)stopLocationIdMap.get(strStopId);
        if (stopLocInfo == null) {
            return "";
        }
        return stopLocInfo.name;
    }

    public static HashSet getSubRouteIdMap(String strRouteId)
    {
        if (subRouteIdsByRoute == null) {
            return null;
        }
        return (HashSet)subRouteIdsByRoute.get(strRouteId);
    }

    public static String getTransferDiscountRouteInfo(String strRouteId)
    {
        if (transferDiscountRoutes == null) {
            return null;
        }
        return (String)transferDiscountRoutes.get(strRouteId);
    }

    public static boolean initialize(String strCityCode, String strLang)
    {
        return initialize(strCityCode, strLang, null);
    }

    /**
     * The ';' suffix naming a diff folder is removed only for the ApiAi preparation; loadDatabase
     * receives the full string.
     */
    public static boolean initialize(String strCityCode, String strLang, ArrayList arrCompanys)
    {
        if (bReadApiAiData && !ApiAiId.prepareApiAiId(strCityCode.split(";")[0])) {
            return false;
        }
        return loadDatabase(strCityCode, strLang, arrCompanys);
    }

    public static boolean initialize(ArrayList arrCityCode, String strLang)
    {
        return initialize(arrCityCode, strLang, null);
    }

    /**
     * Creates a timestamped log file when logging is enabled, waits for a running read, and marks
     * a new read as running. It clears all tables, loads the first city on the calling thread, and
     * hands the whole list to LoadRemainingDBThread. It returns true whatever the first load
     * returned.
     */
    public static synchronized boolean initialize(ArrayList arrCityCode, String strLang, ArrayList arrCompanys)
    {

        if (enableLog)
        {
            String strTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            logHelper = new LogHelper(logFolder + "/log_" + strTime + ".txt");
        }
        log("ReadBusInfoDB initial start!");
        // Wait up to about 10 seconds for a running read to finish
        int iCount = 0;
        while (mIsReadingDB)
        {
            try
            {
                // wait releases the class monitor held by this synchronized method, so other
                // synchronized static calls such as clear can run while it waits. An interrupted
                // wait is retried without counting toward the limit.
                ReadBusInfoDB.class.wait(100L);
                iCount += 1;
                if (iCount > 100) {
                    break;
                }
            }
            catch (Exception localException)
            {
                continue;
            }
        }
        log("ReadBusInfoDB initial starting ( atfer mIsReadingDB)!");
        mIsReadingDB = true;
        clear();
        ReadStopInfo.clear();
        initialize((String)arrCityCode.get(0), strLang, arrCompanys);
        log("ReadBusInfoDB initial finish " + (String)arrCityCode.get(0));
        new LoadRemainingDBThread(arrCityCode, strLang, arrCompanys).start();
        return true;
    }

    public static boolean isInitialized()
    {
        return bInitialized;
    }

    public static boolean isTransferDiscountRoute(String strRouteId)
    {
        if (transferDiscountRoutes == null) {
            return false;
        }
        return transferDiscountRoutes.containsKey(strRouteId);
    }

    public static void log(String strLog)
    {
        // Copies the field to a local first, so the null check and the write use the same helper
        // even if logHelper is replaced meanwhile.
        LogHelper helper = logHelper;
        if (helper != null) {
            helper.writeLog(false, true, strLog);
        }
    }

    /**
     * Rebuilds one line per route in the same "route sub1 sub2" form that readSubRouteIds parses,
     * joined with newlines. Route and sub-route order follow hash iteration order, not file order.
     */
    public static String makeSubRouteIdCsv()
    {
        StringBuilder strbSb = new StringBuilder();
        try
        {
            Iterator localIterator1 = subRouteIdsByRoute.keySet().iterator();
            while (localIterator1.hasNext())
            {
                String strKey = (String)localIterator1.next();
                Object strSubRouteId = subRouteIdsByRoute.get(strKey);
                Iterator localIterator2 = ((HashSet)strSubRouteId).iterator();
                String strLine;
                while (localIterator2.hasNext())
                {
                    strLine = (String)localIterator2.next();
                    strKey = strKey + " " + strLine;
                }

                if (!strbSb.toString().isEmpty()) {
                    strbSb.append("\n");
                }
                strbSb.append(strKey);
            }
        }
        catch (Exception localException) {}
        return strbSb.toString();
    }

    /**
     * Without a diff, the plain file is returned. Otherwise a ready "<diff>_merge" file wins if it
     * can be read, and only then are the original and diff files merged. An exception falls back
     * to the original file alone.
     */
    public static String[] mergeDiffFile(String strOrgFile, String strDiffFile)
    {
        try
        {
            if (strDiffFile == null) {
                return FileUtil.readLine(strOrgFile);
            }

            String[] arrMerged = FileUtil.readLine(strDiffFile + "_merge");
            if (arrMerged != null) {
                return arrMerged;
            }

            String[] arrStr = mergeDiffLines(FileUtil.readLine(strOrgFile), FileUtil.readLine(strDiffFile));
            return arrStr;
        }
        catch (Exception localException)
        {
            return FileUtil.readLine(strOrgFile);
        }
    }

    /**
     * Lines of the original marked for deletion become "-" so the indexes stay unchanged, and the
     * diff lines except the last are appended after them. A diff line starting with "-" is itself
     * turned into a placeholder. The original array is written to in place.
     */
    public static String[] mergeDiffLines(String[] arrLine, String[] arrDiff)
    {
        if (arrDiff == null) {
            return arrLine;
        }
        try
        {
            // A diff with fewer than two lines lacks the delete line or any added line, so the
            // original is returned unchanged.
            if (arrDiff.length < 2) {
                return arrLine;
            }

            // Example: original [a, b, c] with diff [d, -x, "1-"] marks index 1. The result has
            // size 3 + 3 - 1 = 5: [a, -, c, d, -].
            String[] arrValidLine = new String[arrLine.length + arrDiff.length - 1];

            // The last diff line lists the deleted line indexes separated by '-'
            String[] arrDelLine = arrDiff[(arrDiff.length - 1)].split("-");
            int i = 0;

            while (i < arrDelLine.length)
            {
                if (!arrDelLine[i].isEmpty()) {
                    arrLine[Integer.parseInt(arrDelLine[i])] = "-";
                }
                i += 1;
            }
            i = 0;
            int j = 0;
            while (i < arrLine.length)
            {
                arrValidLine[j] = arrLine[i];
                i += 1;
                j += 1;
            }

            i = 0;
            while (i < arrDiff.length - 1)
            {
                if (arrDiff[i].startsWith("-")) {
                    arrDiff[i] = "-";
                }
                arrValidLine[j] = arrDiff[i];
                i += 1;
                j += 1;
            }

            arrLine = arrValidLine;
        }
        catch (Exception localException) {}

        return arrLine;
    }

    /**
     * Each line "x,y" is stored both ways. Lines that do not split into exactly two non-empty
     * fields are ignored, and a missing file counts as success.
     */
    public static boolean readLondonLaptIdStopId(String strFileName, String strDiffFileName)
    {
        try
        {
            String[] arrLines = mergeDiffFile(strFileName, strDiffFileName);
            if (arrLines == null) {
                return true;
            }
            for (int i = 0; i < arrLines.length; i += 1)
            {
                if (!arrLines[i].equals("-"))
                {
                    String[] arrIds = arrLines[i].split(",");
                    if ((arrIds.length == 2) && (!arrIds[0].isEmpty()) && (!arrIds[1].isEmpty()))
                    {
                        londonLaptIdStopId.put(arrIds[0], arrIds[1]);
                        londonStopIdLaptId.put(arrIds[1], arrIds[0]);
                    }
                }
            }
            return true;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return false;
    }

    public static boolean readRouteInfo(String strFileName, String strLang, String strStopFile, ArrayList arrCompanyNames, String strDiffFileName, String strDiffStopFile)
    {
        return parseRouteInfo(strFileName, strLang, strStopFile, arrCompanyNames, strDiffFileName, strDiffStopFile);
    }

    public static boolean readStopLocation(String strFileName, String strLang, HashSet arrStopNames, String strDiffFileName)
    {
        return parseStopLocations(strFileName, strLang, arrStopNames, strDiffFileName);
    }

    /**
     * Clears the same seven tables as clearCachesWithFlag and returns iFlag plus one.
     */
    public static int setFlag(int iFlag)
    {
        return clearCachesWithFlag(iFlag);
    }

    public static void setRouteInfo(String strInfo)
    {
        ignoreRouteInfo(strInfo);
    }
}
