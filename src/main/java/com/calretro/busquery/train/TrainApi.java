/*
 * Builds request URLs for timetable, seat and ticket queries on the server picked by ServerPool,
 * downloads them over HTTP with retries and turns the replies into JSON. Each fetch method joins
 * the decoded server address, host prefix, endpoint, path suffix, query and a static format
 * string, then blocks in downloadAsync, which runs a JsonDownloadTask that calls back into
 * downloadJson. Bodies are parsed as JSON or, for CSV formats, by parseCsv and parseTwoStationCsv,
 * and station and train-class codes are then replaced with names from GetTRAInfo. The static
 * network and format settings are shared by all calls.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.BusDataFetcher6;
import com.calretro.busquery.prepareData.BusDataImporter;
import com.calretro.busquery.prepareData.ServerPool;
import com.calretro.busquery.util.TdxRequestSigner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 台鐵列車資訊下載與解析工具類別。
 *
 * 透過伺服器 API 查詢站間列車時刻表、站點列車時刻表、
 * 指定車次時刻表、座位及車票資訊。支援 JSON 與 CSV 兩種回傳格式，
 * CSV 格式可透過 setFormats() 指定。
 */
public class TrainApi {
    /** 是否輸出除錯訊息至標準輸出 */
    public static boolean debug = false;

    /** 站間查詢的 API 格式參數（空字串表示 JSON，"&newformat=csv" 表示 CSV） */
    public static String twoStationFormat = "&newformat=csv";
    /** 站點列車時刻表查詢的 API 格式參數 */
    public static String stationFormat = "&newformat=csv";
    /** 指定車次時刻表查詢的 API 格式參數 */
    public static String trainFormat = "&newformat=csv";

    /** BOM (Byte Order Mark) 標記 */
    public final static String byteOrderMark = "\uFEFF";

    /** HTTP 請求的 User-Agent，模擬 Chrome 瀏覽器 */
    private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
    public static boolean fallbackEnabled = false;
    /** HTTP 連線逾時時間（毫秒），與讀取逾時皆非 0 時才生效，否則使用預設值 3000ms */
    private static int connectTimeout = 0;
    /** HTTP 讀取逾時時間（毫秒），與連線逾時皆非 0 時才生效，否則使用預設值 10000ms */
    private static int readTimeout = 0;
    /** HTTP 下載最大嘗試次數，0 表示使用預設值 4 */
    private static int retryCount = 0;

    /**
     * 從逗號分隔字串設定下載嘗試次數與逾時時間。
     * 格式為 "maxRetry,connectTimeout,readTimeout"。
     * @param str 逗號分隔的三個整數參數
     */
    public static void configureNetwork(String str)
    {
        try
        {
            if (str!=null)
            {
                String [] s = str.split(",");
                // Any parse failure is swallowed and keeps the fields already assigned: "5,x,100"
                // sets retryCount to 5, then fails on "x", so both timeouts keep their old values.
                // A null string or a count other than three parts changes nothing.
                if (s.length==3)
                {
                    retryCount = Integer.parseInt(s[0]);
                    // The timeouts only take effect when both are nonzero, so "3,2000,0" changes
                    // the attempt count but leaves downloads on the 3000 ms and 10000 ms defaults.
                    connectTimeout = Integer.parseInt(s[1]);
                    readTimeout = Integer.parseInt(s[2]);
                }
            }
        } catch (Exception ex)
        {

        }
    }

    public static void main(String[] args) {

    }

    /**
     * 將查詢類型轉換為 API 的版本參數。
     * @param locale 查詢類型（如 "tra"）
     * @return 版本參數字串（"&version=..."），若無對應版本則回傳空字串
     */
    public static String versionParam(String locale)
    {
        // Example: "TRA" matches case-insensitively and yields "&version=" plus
        // TdxRequestSigner.defaultVersion; an empty version code yields "" so no parameter is
        // added.
        String version = localeCode(locale);
        String param = "";
        if (!version.isEmpty())
            param = "&version="+version;
        return param;
    }

    /**
     * 同步下載 URL 內容並解析為 JSONArray，支援 JSON 與 CSV 格式自動偵測。
     * 失敗時自動重試（預設 4 次，可由 configureNetwork() 設定）。
     *
     * @param url    完整的 API 請求 URL
     * @param format 格式參數，包含 "csv" 時解析為 CSV
     * @return 解析後的 JSONArray，失敗時回傳空陣列
     */
    static JSONArray downloadJson(String url, String format)
    {
        // array stays null until a reply is parsed, and null is what drives another attempt; a
        // JSON parse error sets it to an empty array and so ends the loop without retrying.
        JSONArray array = null;
        HttpURLConnection conn = null;
        InputStream r = null;
        InputStreamReader sr = null;
        // A retryCount of 0 means four attempts; a negative value means no attempt at all and an
        // empty result.
        int nTry = retryCount == 0 ? 4: retryCount;
        while (nTry>0)
        {
            try
            {
                if (debug)
                    System.out.println("[BUS] Downloading ...."+url);
                URL obj = new URL(url);

                conn = (HttpURLConnection) obj.openConnection();

                //add request header
                conn.setRequestMethod("GET");
                int tmCn = 3000;
                int tmRd = 10000;
                if (TrainApi.connectTimeout != 0 && TrainApi.readTimeout != 0) {
                    tmCn = TrainApi.connectTimeout;
                    tmRd = TrainApi.readTimeout;
                }
                conn.setConnectTimeout(tmCn);
                conn.setReadTimeout(tmRd);
                conn.setRequestProperty("User-Agent", userAgent);

                // getResponseCode sends the request; any status other than 200 leaves array null,
                // so the loop tries again.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // 連線正常
                    r = conn.getInputStream();
                    sr = new InputStreamReader(r);
                    BufferedReader br = new BufferedReader(sr);
                    String s;
                    StringBuilder sb = new StringBuilder();
                    int lno=0;
                    // In CSV mode each line keeps a newline so parseCsv can split rows; otherwise
                    // lines are joined with nothing between them.
                    while ((s=br.readLine())!=null)
                    {
                        sb.append(s);
                        if (format.contains("csv")) {
                            // A first line starting with "[" means the reply is a JSON array even
                            // though CSV was requested; the local format switches to "json", so
                            // this and all later lines are joined without newlines and parsed with
                            // JSONArray.
                            if (lno==0 && s.startsWith("[")) {
                                //回應為 JSON 陣列，改以 JSON 解析
                                format = "json";
                            }
                            else
                                sb.append("\n");
                        }
                        lno++;
                    }
                    br.close();

                    sr.close();
                    r.close();

                    // The same local format picks the parser, so a reply switched above goes to
                    // new JSONArray rather than parseCsv.
                    if (format.contains("csv"))
                        array = parseCsv(sb.toString());
                    else
                        array = new JSONArray(sb.toString());
                } else {
                    if (debug)
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException ex) {
                array = new JSONArray();
            }
            // Stops on the first parsed result, including the empty array set by a JSON error.
            if (array!=null)
                break;

            nTry--;
            if (debug)
                System.err.println("Retry downloading http, nTry="+nTry);
        }

        // After every attempt fails the caller gets an empty array, never null.
        if (array == null)
            array = new JSONArray();
        return array;
    }

    /**
     * 將查詢類型轉換為 API 的版本代碼。
     * @param locale 查詢類型（"tra" 與其他類型對應不同版本代碼）
     * @return 版本代碼字串
     */
    public static String localeCode(String locale)
    {
        // Any locale other than "tra" (ignoring case) maps to TdxRequestSigner.extraPath; a null
        // locale throws.
        return locale.toLowerCase().equals("tra") ?  TdxRequestSigner.defaultVersion : TdxRequestSigner.extraPath;
    }



    /**
     * Runs the download on a new one-thread pool and blocks on Future.get, so the call is
     * synchronous for the caller. If the task throws, the trace is printed and the preset empty
     * array is returned; the pool is shut down after each call.
     */
    private static JSONArray downloadAsync(String url, String format)
    {
        ExecutorService taskExecutor = Executors.newFixedThreadPool(1);
        Future<JSONArray> i = taskExecutor.submit(new JsonDownloadTask(url, format));
        JSONArray array = new JSONArray();
        try {
            array = i.get();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        taskExecutor.shutdown();
        return array;
    }

    /**
     * 設定各 API 查詢所使用的回傳格式。
     * 以逗號分隔三個參數，依序對應 twoStation、station、train 查詢。
     * 每個參數會附加至 API URL 末端。設為空字串可改回 JSON 格式。
     *
     * @param str 逗號分隔的三個格式字串（如 "&newformat=csv,&newformat=csv,&newformat=csv"）
     */
    public static void setFormats(String str)
    {
        try {
            // Needs exactly three parts, for twoStation, station and train queries. String.split
            // drops trailing empty strings, so a value ending in a comma gives fewer than three
            // parts and is ignored; a null string throws inside the try and is ignored too.
            String[] sl = str.split(",");
            if (sl.length == 3)
            {
                twoStationFormat = sl[0];
                stationFormat = sl[1];
                trainFormat = sl[2];
            }
        } catch (Exception ex)
        {

        }
    }

    /**
     * 依車站代碼取得車站名稱。
     * 呼叫 GetTRAInfo.getStationIdName() 取得名稱，回傳含 "Zh_tw" 和 "En" 的 JSONObject；
     * 查無名稱時兩者皆為原代碼。
     * @param seedName 車站代碼
     * @return 包含車站名稱的 JSONObject
     */
    public JSONObject buildStationName(String seedName)
    {
        // Without a known name the raw code is used, and both branches fill Zh_tw and En with the
        // same text.
        String name = GetTRAInfo.getStationIdName(seedName);
        JSONObject json = new JSONObject();
        if (name!=null) {
            json.put("Zh_tw", name);
            json.put("En", name);
        }
        else
        {
            json.put("Zh_tw", seedName);
            json.put("En", seedName);
        }
        return json;
    }

    /**
     * 下載台鐵車票資訊。
     * @param lang 語言代碼
     * @return 包含車票資訊的 JSONObject，失敗時回傳 null
     */
    public JSONObject fetchTicketInfo(String lang)
    {
        JSONObject array = null;
        String url;
        try {
            // fetchJson returns an array even on failure, so an empty reply makes getJSONObject(0)
            // throw and the method returns null; only the first element is used.
            url = buildUrl(ServerPool.current()) + BusDataFetcher6.getHostPrefix() + "/getTrainTicketInfo"+ BusDataFetcher6.getPathSuffix()+"?lang="+lang;
            array = fetchJson(url).getJSONObject(0);
        } catch (Exception ex) { }
        return array;
    }

    /**
     * 將編碼過的主機路徑轉為完整的 HTTP URL。
     * 將 "xx*"、"aa+"、"bb-" 還原為點號，"yy*"、"zz*" 還原為斜線。
     *
     * @param str 編碼過的主機路徑字串
     * @return 完整的 HTTP URL 字串
     */
    private static String buildUrl(String str)
    {
        return ("ht"+"tp"+"://"+str).replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
    }

    /**
     * 解析 CSV 格式的台鐵 API 回應為 JSONArray。
     * 自動識別 TWOSTATION（站間查詢）格式或通用多欄格式，
     * 並處理 $ 開頭的字典引用、行尾 {} 字典等特殊格式。
     *
     * @param str CSV 格式的回應字串
     * @return 解析後的 JSONArray
     */
    private static JSONArray parseCsv(String str)
    {
        // A reply beginning with TWOSTATION is read by column position instead of by header names,
        // so it goes to its own parser.
        if (str.startsWith("TWOSTATION"))
            return parseTwoStationCsv(str);

        JSONArray array = new JSONArray();
        try {
            String[] lines = str.split("\n");
            if (lines.length == 0)
            {
                return array;
            }
            JSONObject dict = null;
            int lastCount = lines.length;
            if (lines.length > 1) {
                // A last line starting with "{" is a lookup dictionary, not a row; it is excluded
                // from rows even when it fails to parse, in which case dict stays null and no $
                // references are resolved.
                if (lines[lines.length - 1].startsWith("{")) {
                    try {
                        dict = new JSONObject(lines[lines.length - 1]);
                    } catch (Exception ex) {

                    }
                    lastCount--;
                }
            }
            String[] headerLine = lines[0].split(",");
            for (int i = 1; i < lastCount; i++) {
                try {
                    String[] entryLine = lines[i].split(",");
                    JSONObject entry = new JSONObject();
                    for (int q = 0; q < entryLine.length; q++) {
                        try {
                            // A value "$k" becomes dict["k"]; a missing key throws, is swallowed
                            // and the raw "$k" is stored. Example: header "A,B", row "x,$k",
                            // dictionary {"k":"v"} gives {"A":"x","B":"v"}.
                            if (dict != null && entryLine[q].startsWith("$")) {
                                entryLine[q] = dict.getString(entryLine[q].substring(1));
                            }
                        } catch (Exception ex) {

                        }
                        // A row with more fields than the header throws here and is dropped whole
                        // by the outer catch, since array.put is not reached; a shorter row simply
                        // lacks the remaining keys.
                        entry.put(headerLine[q], entryLine[q]);
                    }
                    array.put(entry);
                } catch (Exception ex2) {

                }
            }

            return array;
        } catch (Exception ex) {

        }
        return array;
    }

    /**
     * 解析 TWOSTATION 格式的 CSV 回應。
     * 手動拆分固定欄位（OS/DS/DT）並重建為 JSON 巢狀結構，
     * 包含車站中英名稱與時間資料。
     *
     * @param str TWOSTATION CSV 回應字串
     * @return 解析後的 JSONArray，每個元素為一個車次資訊 JSONObject
     */
    private static JSONArray parseTwoStationCsv(String str)
    {
        JSONArray array = new JSONArray();

        try {
            String[] lines = str.split("\n");
            if (lines.length == 0)
            {
                return array;
            }
            // The header line yields no row; it only decides, by containing "Da", whether column
            // 12 is copied into DT.
            boolean daFlag = false;
            if (lines[0].contains("Da"))
                daFlag = true;
            JSONObject dict = null;
            int lastCount = lines.length;
            if (lines.length > 1) {
                if (lines[lines.length - 1].startsWith("{")) {
                    try {
                        dict = new JSONObject(lines[lines.length - 1]);
                    } catch (Exception ex) {

                    }
                    lastCount--;
                }
            }
            for (int i = 1; i < lastCount; i++) {
                try {
                    String[] entryLine = lines[i].split(",");
                    // Rows with fewer than ten fields are skipped. Columns 0 to 2 fill OS (SN, D,
                    // A), 3 to 5 fill DS, 6 to 9 fill DT as TN, TC, D and L, and optional columns
                    // 10 and 11 hold the Chinese and English names.
                    if (entryLine.length>=10) {
                        JSONObject entry = new JSONObject();
                        JSONObject os = new JSONObject();
                        os.put("SN", entryLine[0]);
                        os.put("D", entryLine[1]);
                        os.put("A", entryLine[2]);
                        entry.put("OS", os);

                        JSONObject ds = new JSONObject();
                        ds.put("SN", entryLine[3]);
                        ds.put("D", entryLine[4]);
                        ds.put("A", entryLine[5]);
                        entry.put("DS", ds);

                        JSONObject dt = new JSONObject();
                        dt.put("TN", entryLine[6]);
                        dt.put("TC", entryLine[7]);
                        dt.put("D", entryLine[8]);
                        dt.put("L", entryLine[9]);

                        JSONObject n = new JSONObject();
                        String name_tc = entryLine.length>=11? entryLine[10] : "";
                        String name_en = entryLine.length>=12? entryLine[11] : "";
                        try {
                            // Both lookups share one try, so a missing Chinese key leaves the
                            // English name unresolved too; carriage returns are stripped from the
                            // English key only.
                            if (dict != null && !name_tc.isEmpty() && name_tc.startsWith("$")) {
                                name_tc = dict.getString(name_tc.substring(1));
                            }
                            if (dict != null && !name_en.isEmpty() && name_en.startsWith("$")) {
                                name_en = dict.getString(name_en.substring(1).replace("\r",""));
                            }
                        } catch (Exception ex2) {

                        }
                        n.put("Zh_tw", name_tc);
                        n.put("En", name_en);
                        dt.put("N", n);
                        // Da is added only when the row has a thirteenth field and the header
                        // mentioned Da.
                        if (entryLine.length>=13 && daFlag)
                            dt.put("Da", entryLine[12]);
                        entry.put("DT", dt);
                        array.put(entry);
                    }
                } catch (Exception ex2) {

                }
            }
            return array;
        } catch (Exception ex) {

        }
        return array;
    }

    /**
     * 同步下載指定 URL 的 JSON 內容。
     * @param url API 請求 URL
     * @return 解析後的 JSONArray
     */
    private static JSONArray fetchJson(String url)
    {
        // Passing "json" makes downloadJson parse the body as JSON, never as CSV.
        return downloadAsync(url, "json");
    }

    /**
     * 下載站點列車時刻表，並將車站代碼與車種代碼翻譯為中文名稱。
     * @param station 車站代碼
     * @param date    日期（yyyy-MM-dd 或 yyyyMMdd）
     * @param type    查詢類型（如 "tra"）
     * @return 包含列車時刻資訊的 JSONArray
     */
    public JSONArray fetchStationSchedule(String station, String date, String type)
    {
        String url;
        try {
            date = date.replace("-", "");
            String format = stationFormat;
            // The station parameter name carries BusDataImporter.getVersion() as a suffix, and the
            // format string is appended last.
            url = buildUrl(ServerPool.current()) + BusDataFetcher6.getHostPrefix() + "/getStationSchedule" + BusDataFetcher6.getPathSuffix() + "?station" + BusDataImporter.getVersion() + "=" + station + "&date=" + date + "&type=" + type.toLowerCase() +versionParam(type) + format;
            // A non-CSV format is passed as "", which downloadJson treats as JSON.
            JSONArray array = downloadAsync(url, format.contains("csv")? format:"");

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // A missing St or Ed throws out of the loop, and the method returns a new
                    // empty array, discarding items already translated. Codes without a known name
                    // are kept as they are.
                    String name = item.getString("St");
                    String n = GetTRAInfo.getStationIdName(name);
                    if (n != null && !n.isEmpty())
                        item.put("St", n);
                    name = item.getString("Ed");
                    n = GetTRAInfo.getStationIdName(name);
                    if (n != null && !n.isEmpty())
                        item.put("Ed", n);
                    // TC failures are caught per item and leave that item's TC unchanged; an
                    // unknown class becomes {"Zh_tw":""}.
                    try {
                        name = item.getString("TC");
                        n = GetTRAInfo.getTrainClassName(name);
                        if (n == null)
                            n = "";
                        JSONObject json = new JSONObject();
                        json.put("Zh_tw", n);
                        item.put("TC", json);
                    } catch (Exception ex2) {

                    }
                }
            }
            return array;
        } catch (Exception ex) {

        }
        return new JSONArray();
    }

    /**
     * 下載兩站間列車查詢結果，並解析車站名稱與車次名稱。
     * @param station1 出發車站代碼
     * @param station2 到達車站代碼
     * @param date     日期（yyyy-MM-dd 或 yyyyMMdd）
     * @param type     查詢類型（如 "tra"）
     * @return 包含列車時刻資訊的 JSONArray，每個元素包含 OS、DS、DT 欄位，可能另含 TF 欄位
     */
    public JSONArray fetchTwoStationSchedule(String station1, String station2, String date, String type)
    {
        // There is no try here, so a null date or a non-object element throws to the caller.
        date = date.replace("-","");
        String format = twoStationFormat;
        String url = buildUrl(ServerPool.current()) + BusDataFetcher6.getHostPrefix() + "/getTwoStationSchedule"+ BusDataFetcher6.getPathSuffix()+"?fromstation" + BusDataImporter.getVersion() + "=" + station1 + "&tostation=" + station2 + "&date=" + date + "&type=" + type.toLowerCase() +versionParam(type)+format;
        JSONArray array = downloadAsync(url, format.contains("csv")? format:"");
        if (array!=null)
        {
            JSONObject dict = null;
            if (array.length()>0)
            {
                // A JSON reply may end with a lookup dictionary: a last element with key "0" is
                // taken as it and removed before items are processed. CSV replies have their
                // dictionary consumed by parseTwoStationCsv, so dict stays null and only station
                // names are resolved.
                JSONObject last = array.getJSONObject(array.length()-1);
                if (last.has("0")) {
                    dict = last;
                    array.remove(array.length() - 1);
                }
            }
            for (int i=0;i<array.length();i++)
            {
                JSONObject item = array.getJSONObject(i);
                resolveNames(item, dict);
                // A TF object, when present, gets the same name resolution as the item.
                if (item.has("TF"))
                {
                    JSONObject tf = item.getJSONObject("TF");
                    resolveNames(tf, dict);
                }
            }
        }
        return array;
    }
    /**
     * 將 OS/DS 的車站代碼替換為車站名稱物件，
     * 並以字典解析 DT.N 中以 $ 開頭的中文與英文名稱引用。
     *
     * @param o    車次資訊 JSONObject
     * @param dict 查找字典 JSONObject
     */
    public void resolveNames(JSONObject o, JSONObject dict)
    {
        // Changes o in place; a missing OS or DS key aborts the whole method silently.
        try {
            JSONObject os = o.getJSONObject("OS");
            os.put("SN", buildStationName(os.getString("SN")));
            JSONObject ds = o.getJSONObject("DS");
            ds.put("SN", buildStationName(ds.getString("SN")));
            String name_tc = "", name_en = "";
            try {
                // Lookups run only with a dictionary; "$k" becomes dict["k"], and a missing key
                // stops the lookups without writing either name back.
                if (dict != null) {
                    JSONObject dt = o.getJSONObject("DT");
                    JSONObject n = dt.getJSONObject("N");
                    name_tc = n.getString("Zh_tw");
                    if (!name_tc.isEmpty() && name_tc.startsWith("$")) {
                        name_tc = dict.getString(name_tc.substring(1));
                    }
                    name_en = n.getString("En");
                    if (!name_en.isEmpty() && name_en.startsWith("$")) {
                        name_en = dict.getString(name_en.substring(1));
                    }
                    n.put("Zh_tw", name_tc);
                    n.put("En", name_en);
                }
            } catch (Exception ex2) {

            }
        } catch (Exception ex)
        {

        }
    }

    /**
     * 下載指定列車的停站時刻表並排序。
     * @param trainId 列車編號
     * @param date    日期（yyyy-MM-dd 或 yyyyMMdd）
     * @param type    查詢類型（如 "tra"）
     * @return 包含排序後停站時刻表的 JSONArray
     */
    public JSONArray fetchTrainSchedule(String trainId, String date, String type)
    {
        date = date.replace("-", "");
        String format = trainFormat;
        String url = buildUrl(ServerPool.current())+BusDataFetcher6.getHostPrefix()+"/getTrainSchedule"+ BusDataFetcher6.getPathSuffix()+"?trainid"+ BusDataImporter.getVersion()+"="+trainId+"&date="+date+"&type="+type.toLowerCase() +versionParam(type)+ format;
        JSONArray array = downloadAsync(url, format.contains("csv")? format:"");
        if (array!=null)
        {
            ArrayList<JSONObject> arrayList = new ArrayList<>();
            for (int i=0;i<array.length();i++)
            {
                // Exceptions here, such as a missing SN, are not caught and reach the caller.
                JSONObject item = array.getJSONObject(i);
                String sn = item.getString("SN");
                item.put("SN", buildStationName(sn));
                arrayList.add(item);
            }
            // StopTimeComparator receives this TrainApi; the list is sorted in place before being
            // copied into a new array.
            Collections.sort(arrayList, new StopTimeComparator(this));
            JSONArray sortedArray = new JSONArray();
            for (JSONObject item: arrayList)
                sortedArray.put(item);
            // The result is a single-element array [{"StopTimes":[...]}]; an empty download still
            // yields [{"StopTimes":[]}].
            JSONObject dict = new JSONObject();
            dict.put("StopTimes", sortedArray);
            array = new JSONArray();
            array.put(dict);
        }
        return array;
    }

    /**
     * 下載指定日期與區間的列車座位資訊。
     * @param date    日期（yyyy-MM-dd 或 yyyyMMdd）
     * @param startId 起始車站代碼
     * @param endId   終點車站代碼
     * @return 包含座位資訊的 JSONArray，失敗時回傳 null
     */
    public JSONArray fetchSeatInfo(String date, String startId, String endId)
    {
        JSONArray array = null;
        String url;
        try {
            date = date.replace("-", "");
            // fetchJson returns an empty array rather than null on failure, so null only comes
            // from an exception while building the URL, such as a null date.
            url = buildUrl(ServerPool.current()) + BusDataFetcher6.getHostPrefix() + "/getTraSeat" + BusDataFetcher6.getPathSuffix() + "?date=" + date + "&startid=" + startId + "&endid=" + endId;
            array = fetchJson(url);
        } catch (Exception ex)  { }
        return array;
    }


}
