/*
 * Fetches bus timetable data from several per-city sources and reshapes it into HTML fragments or
 * delimited time strings. fetchRouteSchedule chooses a source from the first three characters of
 * its command and builds the request URL. It then downloads through download, downloadOverHttps,
 * downloadPdfText or BusDataFetcher6, and either rewrites the result (buildRouteInfoBlock,
 * renderTimeTable) or returns "url@@@body". fetchSchedule and joinStopSchedules split that "@@@"
 * form and reduce a table row to time lists with parseTimeRows. The only mutable shared state is
 * debugEnabled, which turns on console logging; the static header and pattern arrays are read by
 * index in parallel pairs.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly; the only state that changes is the
 * debug flag.
 */
public class BusScheduleFetcher {
    /**
     * Sent as the User-Agent header on every GET made by the three download methods.
     */
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * When true, the download methods print each URL and any non-200 status; only main sets it.
     */
    private static boolean debugEnabled = false;

    /**
     * Replaces each of five three-character tokens with "." or "/" in a fixed order, leaving other
     * text unchanged; fetchRouteSchedule passes the result to HostResolver.resolve.
     */
    private static String decodeHostAlias(String v) {
        return v
                .replace("xx*", ".")
                .replace("yy*", "/")
                .replace("aa+", ".")
                .replace("bb-", ".")
                .replace("zz*", "/");
    }

    private static String buildHttpUrl(String v) {
        String scheme = "ht" + "tp";
        return (scheme + "://" + v)
                .replace("xx*", ".")
                .replace("yy*", "/")
                .replace("aa+", ".")
                .replace("bb-", ".")
                .replace("zz*", "/");
    }

    private static String buildHttpsUrl(String v) {
        String scheme = "ht" + "tp";
        return (scheme + "s://" + v)
                .replace("xx*", ".")
                .replace("yy*", "/")
                .replace("aa+", ".")
                .replace("bb-", ".")
                .replace("zz*", "/");
    }

    // HTTP GET request
    public static String download(String url) {
        // The check is case-insensitive and looks anywhere in the URL, not only at the scheme. Any
        // URL containing "https" is handed to downloadOverHttps; all others are read here with
        // HttpURLConnection.
        if (url.toLowerCase().contains("https")) {
            return downloadOverHttps(url);
        }
        // Stays empty on a non-200 reply or an early I/O error, so callers treat "" as a failed
        // download.
        StringBuilder retv = new StringBuilder();
        try {
            if (debugEnabled) {
                System.out.println("[BUS] Downloading ...." + url);
            }

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", USER_AGENT);

            // getResponseCode sends the request; any status other than 200, redirects included,
            // yields an empty result.
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Server replied HTTP code: 200
                InputStream is1 = con.getInputStream();
                InputStreamReader isr = new InputStreamReader(is1);
                BufferedReader br = new BufferedReader(isr);

                String line;
                // readLine drops line terminators, so the body becomes one line; the parsers'
                // regexes, which lack DOTALL, depend on this.
                while ((line = br.readLine())!=null) {
                    retv.append(line);
                }
                br.close();
                isr.close();
                is1.close();

            } else {
                if (debugEnabled) {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
            }
            con.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return retv.toString();
    }

    /**
     * Expects a JSON array of objects, each with schedule_time and an optional car object holding
     * id and type_name, and emits one table row per element. Invalid JSON makes the constructor
     * throw before anything is appended, so the result is "". A missing schedule_time stops the
     * loop and returns the rows built so far, without the closing table tag.
     */
    public static String renderTimeTable(String title, String schedule_json_str)
    {
        StringBuilder retv = new StringBuilder();
        try {
            JSONArray listjo = new JSONArray(schedule_json_str);
            // The title is inserted as given, with no escaping.
            retv.append("<h3 class=\"head\">" + title + "</h3>");
            retv.append("<table>");
            // Header row with three columns: departure time, vehicle number and vehicle type.
            retv.append("<tr><td>發車時間</td><td>車號</td><td>車型</td></tr>");
            for (int i=0;i<listjo.length();i++) {
                JSONObject jo = listjo.getJSONObject(i);
                String schedule_time2 = jo.getString("schedule_time");
                String car_id2;
                String car_type2;
                // Nested handlers: with no car object, both cells are blank; with a car but no
                // type_name, the id is kept and the type is blank.
                try {
                    car_id2 = jo.getJSONObject("car").getString("id");
                    try {
                        car_type2 = jo.getJSONObject("car").getString("type_name");
                    } catch (Exception ex) {
                        car_type2 = "";
                    }
                } catch (Exception ex) {
                    car_id2 ="";
                    car_type2 = "";
                }
                retv.append("<tr><td>" + schedule_time2 + "</td><td>" + car_id2 + "</td><td>" + car_type2 + "</td></tr>");
            }
            retv.append("</table>");
        } catch (Exception ex) {
            ;
        }

        return retv.toString();
    }

    /**
     * Returns v unchanged when no hidden div is found or when parsing throws. Otherwise it returns
     * per-day-type HTML tables followed by special-type lines. For each rendered day type it
     * appends a JSON record with a day code, first and last times, line_seq and stopid to the
     * caller's ja.
     */
    public static String parseDaySchedules(String v, JSONArray ja, int line_seq, String stopid) {
        String retv = v;
        try {
            // Only the first hidden div is used, and without DOTALL its content must lie on one
            // line.
            Pattern pattern = Pattern.compile("<div style='display:none'>(.*?)<\\/div>");
            Matcher m = pattern.matcher(retv);
            boolean b;
            b = m.find();
            if (b == true) {
                String op = m.group(1);
                // Each record runs from "Category:" to the next blank line, written as two
                // consecutive <br> tags.
                pattern = Pattern.compile("(Category:.*?)<br><br>");
                m = pattern.matcher(op);

                Map<String, String> daySchedList = new HashMap<>();
                Map<String, String> seq_last_list = new HashMap<>();
                while (m.find()) {
                    String tmp_op = m.group(1);
                    String[] optitles = tmp_op.split("<br>");
                    boolean last_train = false;
                    boolean first_train = false;
                    String daytype = "";
                    String sclist = "";
                    for (int i = 0; i < optitles.length; i++) {
                        String[] keyvalue = optitles[i].split(":");
                        // Fields split on ":" must give exactly two parts, so a time written as
                        // "05:30" is skipped; the time is expected as "0530", which formatHhmm
                        // turns into "05:30".
                        if (keyvalue.length != 2) continue;
                        if (keyvalue[0].trim().equals("Category")) {
                            if (keyvalue[1].trim().equals("LAST_TRAIN")) {
                                last_train = true;
                            } else if (keyvalue[1].trim().equals("FIRST_TRAIN")) {
                                first_train = true;
                            }
                        }
                        if (keyvalue[0].trim().equals("Day Type")) {
                            daytype = translateDayType(keyvalue[1].trim());
                        }
                        if (keyvalue[0].trim().equals("Time")) {
                            sclist = formatHhmm(keyvalue[1].trim());
                        }
                    }
                    // Only FIRST_TRAIN and LAST_TRAIN records with both a day type and a time are
                    // kept; a later record for the same day type overwrites an earlier one.
                    if (!daytype.isEmpty() && first_train == true && !sclist.isEmpty())
                    {
                        daySchedList.put(daytype, sclist);
                    }
                    if (!daytype.isEmpty() && last_train == true && !sclist.isEmpty())
                    {
                        seq_last_list.put(daytype, sclist);
                    }
                }

                // Sections are separated by a dashed line and picked by position: index 2 holds
                // frequencies, 3 peak periods and 4 special types.
                String[] cats = op.split("---------------<br>");
                pattern = Pattern.compile("(Category:.*?)<br><br>");
                m = pattern.matcher(op);
                Map<String, String> peak_off_peak_list = new HashMap<>();
                Map<String, String> offtime_list = new HashMap<>();
                Map<String, ArrayList<String>> special_list = new HashMap<>();
                ArrayList<String> special_type_list = new ArrayList<>();
                for (int i=0;i<cats.length;i++)
                {
                    String tmp_op = cats[i];
                    String[] optitles = tmp_op.split("<br>");
                    if (i==2) {
                        for (int j=0;j<optitles.length;j++) {
                            String[] kv = optitles[j].split(",");
                            // Lines in section 2 need at least seven comma fields: field 3 is the
                            // day type, 5 is PEAK or OFF-PEAK and 6 is the minutes. A shorter line
                            // throws and is caught at the end, so v is returned and nothing is
                            // added to ja.
                            String weekday = translateDayType(kv[3].trim());
                            if (kv[5].trim().equals("PEAK"))
                            {
                                peak_off_peak_list.put(weekday, kv[6].trim());
                            } else if (kv[5].trim().equals("OFF-PEAK")) {
                                offtime_list.put(weekday, kv[6].trim());
                            }
                        }
                    } else if (i==3) {
                        for (int j=0;j<optitles.length;j++) {
                            String[] kv = optitles[j].split(",");
                            String weekday = translateDayType(kv[3].trim());
                            // Field 5 holds a period; several periods for one day type are
                            // collected in order.
                            String peak_saver = kv[5].trim();
                            ArrayList<String> pt = special_list.get(weekday);
                            if (pt == null) {
                                pt = new ArrayList<>();
                                pt.add(peak_saver);
                                special_list.put(weekday, pt);
                            } else {
                                pt.add(peak_saver);
                            }
                        }
                    } else if (i==4) {
                        for (int j=0;j<optitles.length;j++) {
                            String[] kv = optitles[j].split(",");
                            // Lines in section 4 contribute their second comma field, when
                            // present, to a trailing list.
                            if (kv.length > 1) {
                                special_type_list.add(kv[1].trim());
                            }
                        }
                    }
                }
                StringBuilder retv2 = new StringBuilder();
                // Iterates a HashMap, so the order of day tables is not fixed; only day types with
                // a first-train time are considered.
                Iterator<String> keys = daySchedList.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String t_s = daySchedList.get(key);
                    String t_e = seq_last_list.get(key);
                    String peak = peak_off_peak_list.get(key);
                    if (peak == null) peak = "-";
                    String offp = offtime_list.get(key);
                    if (offp == null) offp = "-";
                    ArrayList<String> spec = special_list.get(key);
                    StringBuilder sb_spec = new StringBuilder();
                    if (spec != null) {
                        for (String v1: spec) {
                            if (!sb_spec.toString().isEmpty()) {
                                sb_spec.append("<br>");
                            }
                            // Reformats a period; for example "0700 to 0930" becomes "07:00 to
                            // 09:30" through groups 07, 00, " to ", 09 and 30, and then
                            // "07:00-09:30".
                            sb_spec.append(v1.replaceAll("(\\d{2})(\\d{2})(.*?)(\\d{2})(\\d{2})", "$1:$2$3$4:$5").replace(" to ", "-"));
                        }
                    }
                    String sbspec_s = sb_spec.toString();
                    if (sbspec_s.isEmpty())
                    {
                        sbspec_s = "-";
                    }

                    // peak and offp have already been defaulted to "-", so in practice only a
                    // missing last-train time skips a day, and a skipped day also gets no JSON
                    // record.
                    if (t_s == null || t_e == null || peak == null || offp == null) continue;
                    retv2.append("<table>");
                    retv2.append("<tr><td colspan=3 class=\"weekday\">" + key + "</td></tr>");
                    retv2.append("<tr><td>First Train</td><td colspan=2>" + t_s + "</td></tr>");
                    retv2.append("<tr><td>Last Train</td><td colspan=2>" + t_e + "</td></tr>");
                    retv2.append("<tr><td>" + "Frequency" + "</td><td>Peak</td><td>Off-Peak</td></tr>");
                    retv2.append("<tr><td>" + "(Minutes)" + "</td><td>" + peak + "</td><td>" + offp + "</td></tr>");
                    retv2.append("<tr><td>" + "Peak Periods" + "</td><td colspan=2>" + sbspec_s + "</td></tr>");
                    retv2.append("</table>");
                    retv2.append("<br>");


                    JSONObject jo = new JSONObject();
                    // The day code is "0" for Sunday/Public Holiday, "6" for Saturday and "12345"
                    // for Weekday or any untranslated type.
                    String c_weekday = "12345";
                    if (key.equals("Sunday/Public Holiday")) {
                        c_weekday = "0";
                    } else if (key.equals("Saturday")) {
                        c_weekday = "6";
                    }
                    jo.put("daytype", c_weekday);
                    jo.put("start", t_s);
                    jo.put("end", t_e);
                    jo.put("seq", line_seq);
                    jo.put("stopid", stopid);
                    ja.put(jo);
                }

                // Special-type lines follow all the tables, each ending in <br>.
                StringBuilder retv3 = new StringBuilder();
                for (String key2:special_type_list) {
                    retv3.append(key2);
                    retv3.append("<br>");
                }
                StringBuilder retv_ass = new StringBuilder();
                retv_ass.append(retv2.toString());
                retv_ass.append(retv3.toString());
                retv = retv_ass.toString();
                // Prints the whole accumulated array on every successful call, whatever
                // debugEnabled is set to.
                System.out.println(ja);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retv;
    }

    /**
     * The raw set is read as Strings, and routes are fetched one by one over the network in set
     * iteration order. Results are joined with "#"; a leading empty result leaves no mark, while
     * later empties still add a separator. For example "", "a", "", "b" gives "a##b".
     */
    public static String joinStopSchedules(HashSet list)
    {
        Map<String, String> scheduleList = new HashMap<>();
        Iterator<String> routelist = list.iterator();
        StringBuilder sb = new StringBuilder();
        while (routelist.hasNext())
        {
            String routeid = routelist.next();
            String schedules = BusScheduleFetcher.fetchSchedule(routeid);
            if (!sb.toString().isEmpty())
            {
                sb.append("#");
            }
            sb.append(schedules);
        }
        return sb.toString();
    }
    public static void crawlTaichung()
    {
        // initialize must run first, because joinStopSchedules reads ReadBusInfoDB.allRouteIdList,
        // which this call fills for the city database.
        ReadBusInfoDB.initialize("citydb2/bustaichungdb", "Zh_tw");
        String schedules = BusScheduleFetcher.joinStopSchedules(ReadBusInfoDB.allRouteIdList);
    }
    public static void crawlTaoyuan()
    {
        // Same sequence as crawlTaichung, using the other city database path.
        ReadBusInfoDB.initialize("citydb/bustaoyuandb", "Zh_tw");
        String schedules = BusScheduleFetcher.joinStopSchedules(ReadBusInfoDB.allRouteIdList);
    }
    public static void main(String[] args)
    {
        // Turns on download logging, then fetches one "smr" route with an empty route id and
        // direction "1".
        debugEnabled = true;

        String retv = BusScheduleFetcher.fetchRouteSchedule("smrNS3", "", "1");
        System.out.println(retv);
    }

    /**
     * Takes the first match of each labelled item; the labels contain a full-width space. The " -
     * " separator is always added, so a page with neither label gives " - ".
     */
    public static String extractTerminals(String v) {
        String retv = "";
        Pattern pattern = Pattern.compile("<li><span>起　點:</span>(.*?)</li>");
        Matcher m = pattern.matcher(v);
        if (m.find()) {
            retv += m.group(1);
        }
        retv += " - ";

        pattern = Pattern.compile("<li><span>訖　點:</span>(.*?)</li>");
        m = pattern.matcher(v);
        if (m.find()) {
            retv += m.group(1);
        }
        return retv;
    }
    /**
     * Keeps the contents of the first two list items and ignores the rest; a single item gives "X
     * : ".
     */
    public static String extractRouteEnds(String v) {
        String retv = "";
        Pattern pattern = Pattern.compile("<li>(.*?)</li>");
        Matcher m = pattern.matcher(v);
        int count = 0;
        String start = "";
        String end = "";
        while (m.find()) {
            if (count==0) start = m.group(1);
            if (count==1) end = m.group(1);
            count++;
        }
        retv = start + " : " + end;
        return retv;
    }

    /**
     * Passing a null TrustManager array makes SSLContext.init use the platform default trust
     * managers. Setting the default factory affects every later HttpsURLConnection in the JVM, not
     * only the ones made here.
     */
    private static void installDefaultSsl() {
        TrustManager[] trustManager = null;
        try {
            SSLContext sslcontext = null;
            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, trustManager, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // HTTP GET request
    private static String downloadPdfText(String url) {
        // The connection is cast to HttpsURLConnection, so an http URL throws ClassCastException,
        // which this method does not catch.
        StringBuilder retv = new StringBuilder();
        try {
            if (debugEnabled) {
                System.out.println("[BUS] Downloading ...." + url);
            }

            URL obj = new URL(url);
            installDefaultSsl();
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            // Allows 500 ms to connect and 6 s per read; a timeout is an IOException, so it is
            // caught below and the partial text is returned.
            con.setConnectTimeout(500);
            con.setReadTimeout(6000);
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", USER_AGENT);

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Server replied HTTP code: 200
                InputStream is1 = con.getInputStream();
                InputStreamReader isr = new InputStreamReader(is1);
                BufferedReader br = new BufferedReader(isr);
                String line = "";
                while ((line = br.readLine())!=null) {
                    retv.append(line);
                    // Reading stops at the first line containing a PDF header, with that line
                    // kept, so a PDF body keeps only its preamble while an HTML body is read
                    // whole.
                    if (line.contains("%PDF-"))
                    {
                        break;
                    }
                }
                br.close();
                isr.close();
                is1.close();
            } else {
                if (debugEnabled) {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
            }
            con.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return retv.toString();
    }

    /**
     * Same flow as download, but over an HttpsURLConnection with no timeouts set; the lines are
     * concatenated without separators and "" means failure.
     */
    private static String downloadOverHttps(String url) {
        StringBuilder retv = new StringBuilder();
        try {
            if (debugEnabled) {
                System.out.println("[BUS] Downloading ...." + url);
            }

            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", USER_AGENT);

            int responseCode = con.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // Server replied HTTP code: 200
                InputStream is1 = con.getInputStream();
                InputStreamReader isr = new InputStreamReader(is1);
                BufferedReader br = new BufferedReader(isr);

                String line;
                while ((line = br.readLine())!=null) {
                    retv.append(line);
                }
                br.close();
                isr.close();
                is1.close();

            } else {
                if (debugEnabled) {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
            }
            con.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return retv.toString();
    }

    /**
     * Walks the nine markers in page order. For each marker found with a later "</ul>", the
     * section is re-emitted under the replacement header at the same index; a marker with no
     * following "</ul>" is skipped. hasWeekday is set only when marker 2 is absent, so section 3
     * then takes header 2. hasWeekend is set on every pass at index 5, so section 6 always takes
     * header 5.
     */
    public static String buildRouteInfoBlock(String v) {
        final String gap = "</ul>";
        boolean hasWeekday = false;
        boolean hasWeekend = false;
        StringBuilder retv = new StringBuilder();
        retv.append("<div class=\"ib\">");
        for (int i = 0; i < scheduleHeaderMarkers.length; i++) {
            int startpos = v.indexOf(scheduleHeaderMarkers[i]);
            if (startpos >= 0) {
                int endpos = v.indexOf(gap, startpos);
                if (endpos >= 0) {
                    String repl = scheduleHeaderReplacements[i];
                    if ((i == 3) && (hasWeekday)) {
                        repl = scheduleHeaderReplacements[2];
                    } else if ((i == 6) && (hasWeekend)) {
                        repl = scheduleHeaderReplacements[5];
                    }
                    if (i == 0)
                    {
                        // Index 0: the section, from just after the marker through "</ul>", is
                        // reduced to "start - end" by extractTerminals and wrapped in a heading.
                        repl = "<h3 class=\"hd\">" + extractTerminals(v.substring(startpos + scheduleHeaderMarkers[i].length(), endpos + gap.length())) + "</h3>";
                    } else if (i == 1) {
                        // Index 1: the first two list items are joined as "a : b" into a
                        // single-item list.
                        repl = "<ul class=\"ri\"><li><span>" + extractRouteEnds(v.substring(startpos + scheduleHeaderMarkers[i].length(), endpos + gap.length())) + "</span></li></ul>";
                    } else {
                        // Other indices: the replacement header, possibly empty, is followed by
                        // the raw section including its closing "</ul>".
                        repl += v.substring(startpos + scheduleHeaderMarkers[i].length(), endpos + gap.length());
                    }
                    retv.append(repl);
                }
            } else if (i == 2) {
                hasWeekday = true;
            }
            if (i == 5) {
                hasWeekend = true;
            }
        }
        retv.append("</div>");
        return retv.toString();
    }

    /**
     * Reads the seven fields from the hidden route-info div into header-and-list pairs; if the div
     * start is missing, the result is just an empty wrapper div.
     */
    public static String parseRouteInfoBlock(String v) {
        final String open_record_head = "<li>";
        final String open_record_tail = "</li>";
        final String close_table_head = "</ul>";

        final String detailStartPattern = "<div class=\"rt_infoblock_content hidden\" id=\"pl_route_info\">";
        final String detailEndPattern = "</div>";

        // Newlines are removed so the patterns, which lack DOTALL, can match across what were
        // separate lines.
        v = v.replace("\r\n","").replace("\n","");
        StringBuilder retv = new StringBuilder();

        retv.append("<div class=\"ib\">");

        int startPos = v.indexOf(detailStartPattern);
        if (startPos >= 0) {
            int endPos = v.indexOf(detailEndPattern, startPos);
            if (endPos >= 0) {
                // Ends at the first "</div>" after the start. endPos - 1 also drops the character
                // just before it, so "ab</div>" keeps only "a".
                v = v.substring(startPos + detailStartPattern.length(), endPos - 1);
                // routeInfoPatterns and routeInfoHeaders are read by the same index, so both must
                // keep the same length and order. Every field emits its header, with an em dash
                // when the value is missing.
                for (int i = 0; i < routeInfoPatterns.length; i++) {
                    // Get info value
                    Pattern pattern = Pattern.compile(routeInfoPatterns[i]);
                    Matcher m = pattern.matcher(v);
                    String value = "";
                    if (m.find()) {
                        value = m.group(1).trim();
                        // Both ASCII and full-width semicolons become line breaks.
                        value = value.replace(";", "<br>")
                                .replace("；", "<br>");
                    }

                    if (!value.isEmpty()) {
                        retv.append(routeInfoHeaders[i]);
                        retv.append("<ul class=\"ri\">");
                        retv.append(open_record_head);
                        retv.append(value);
                        retv.append(open_record_tail);
                        retv.append(close_table_head);
                    } else {
                        retv.append(routeInfoHeaders[i]);
                        retv.append("<ul class=\"ri\">");
                        retv.append(open_record_head);
                        retv.append("—");
                        retv.append(open_record_tail);
                        retv.append(close_table_head);
                    }
                    // Rewrites every "~" in the whole output so far, so "06:00~22:00" becomes
                    // "06:00-22:00".
                    retv = new StringBuilder(retv.toString().replace("~", "-"));
                }
            }
        }

        retv.append("</div>");
        return retv.toString();
    }

    /**
     * Returns "" unless a start-location div is found and a stop-link anchor follows it. The
     * anchor's href has "amp;" removed, so "&amp;" becomes "&", and is prefixed with a fixed site
     * origin; any exception also yields "".
     */
    public static String extractStartLocationUrl(String v)
    {
        String start_key = "<div class=\"start-location\">";
        String retv = "";
        try {
            int startpos = v.indexOf(start_key);
            if (startpos >= 0)
            {
                Pattern aPattern = Pattern.compile("<a href=\"(.*?)\" class=\"stop-link\">");
                Matcher m = aPattern.matcher(v.substring(startpos));
                if (m.find()) {
                    retv = m.group(1);
                    retv = retv.replace("amp;", "");
                    retv = "https://tfl.gov.uk" + retv;
                }
            }
        } catch (Exception ex)
        {

        }
        return retv;
    }

    /**
     * Only four-character input is changed, and digits are not checked: "0530" becomes "05:30",
     * "ab12" becomes "ab:12", and "530" is returned as is.
     */
    public static String formatHhmm(String v)
    {
        if (v.length() != 4) return v;
        return v.substring(0, 2) + ":" + v.substring(2, 4);
    }

    /**
     * Maps three day-type codes to labels and returns any other value unchanged; parseDaySchedules
     * gives unmapped labels the weekday code.
     */
    public static String translateDayType(String v)
    {
        if (v.equals("SUNDAYS_PH")) {
            v = "Sunday/Public Holiday";
        } else if (v.equals("SATURDAYS")) {
            v = "Saturday";
        } else if (v.equals("WEEKDAYS")) {
            v = "Weekday";
        }
        return v;
    }

    /**
     * Uses only the first "odd" row with four centred cells. Each cell becomes its HH:MM times
     * joined by "@", with "-" when there are none, and the cells are joined by "$". For example
     * "06:00 06:30", "", "07:00" and "x" give "06:00@06:30$-$07:00$-".
     */
    public static String parseTimeRows(String content) {
        Pattern rowPattern = Pattern.compile("<tr class=\"odd\">\\s*<td align=\"center\">(.*?)<\\/td>\\s*<td align=\"center\">(.*?)<\\/td>\\s*<td align=\"center\">(.*?)<\\/td>\\s*<td align=\"center\">(.*?)<\\/td>\\s*<\\/tr>");
        Matcher matchs = rowPattern.matcher(content);
        StringBuilder retv = new StringBuilder();
        if (matchs.find()) {
            int groups = matchs.groupCount();
            // The row pattern has exactly four groups, so this count always matches once the row
            // is found.
            if (groups == 4) {
                for (int i = 0; i < groups; i ++) {
                    StringBuilder oneDayStrings = new StringBuilder();
                    Pattern oneCellPattern = Pattern.compile("(\\d{2}:\\d{2})");
                    Matcher oneCellMatch = oneCellPattern.matcher(matchs.group(i + 1));
                    while (oneCellMatch.find()) {
                        String timeNode = oneCellMatch.group(1);
                        if (!oneDayStrings.toString().isEmpty()) {
                            oneDayStrings.append("@");
                        }
                        if (timeNode.trim().isEmpty()) {
                            timeNode = "null";
                        }
                        oneDayStrings.append(timeNode.trim());
                    }
                    if (!retv.toString().isEmpty()) {
                        retv.append("$");
                    }
                    if (oneDayStrings.toString().isEmpty()) {
                        oneDayStrings.append("-");
                    }

                    retv.append(oneDayStrings);
                }
            }
        }
        return retv.toString();
    }

    public static String fetchSchedule(String routeid) {
        String retv = "";
        // Calls with an empty route id and direction "0", so for most prefixes the result is
        // "url@@@body".
        String schedules = BusScheduleFetcher.fetchRouteSchedule(routeid, "", "0");
        if (!schedules.isEmpty())
        {
            // Keeps the text between the first and second "@@@". A result without "@@@", such as
            // the HTML from "kee" or "smr", makes index 1 throw, and nothing here catches it.
            schedules = schedules.split("@@@")[1];
            schedules = schedules.replace("\n", "");
            retv = parseTimeRows(schedules);

            if (retv.isEmpty())
            {
                // Both diagnostics print whatever debugEnabled is set to.
                System.out.println("Invalid schedule: " + routeid + ": " + schedules);
            }
        }
        else
        {
            System.out.println("Download schedule failed: " + routeid);
        }

        return retv;
    }

    /**
     * Section headings in page order. buildRouteInfoBlock handles indices 0, 1, 2, 3, 5 and 6
     * specially by number, so reordering them changes its output.
     */
    private static String[] scheduleHeaderMarkers = {
            "<h3 class=\"hd\">起訖站</h3>",
            "<h3 class=\"hd\">服務專線</h3>",
            "<h3 class=\"hd\">發車時間(平日)</h3>",
            "<h3 class=\"hd\">發車間距(平日)</h3>",
            "<h3 class=\"hd\">平日班表</h3>",
            "<h3 class=\"hd\">發車時間(假日)</h3>",
            "<h3 class=\"hd\">發車間距(例假日)</h3>",
            "<h3 class=\"hd\">假日班表</h3>",
            "<h3 class=\"hd\">票價資訊</h3>"
    };

    /**
     * Paired by index with scheduleHeaderMarkers. An empty entry drops that heading, so the
     * section's list follows the previous heading, merging the time and interval sections of each
     * day group.
     */
    private static String[] scheduleHeaderReplacements = {
            "<h3 class=\"hd\">起訖站</h3>",
            "<h3 class=\"hd\">服務專線</h3>",
            "<h3 class=\"hd\">平日發車資訊</h3>",
            "",
            "",
            "<h3 class=\"hd\">假日發車資訊</h3>",
            "",
            "",
            "<h3 class=\"hd\">票價資訊</h3>"
    };

    /**
     * Group 1 of each pattern is the field value, with no DOTALL; index 2 ends at "&nbsp" without
     * a semicolon. These are paired by index with routeInfoHeaders.
     */
    private static String[] routeInfoPatterns = {
            "起訖站名：(.*?)&nbsp;",
            "<li>業者服務電話 :(.*?)<\\/li>",
            "頭末班車&nbsp;&nbsp;平日：(.*?)&nbsp",
            "頭末班車.*?假日：(.*?)<\\/li>",
            "<li>平日：(.*?)<\\/li>",
            "<li>假日：(.*?)<\\/li>",
            "<li>分段緩衝區：(.*?)<\\/li>"
    };

    /**
     * Seven headings emitted by parseRouteInfoBlock, one for each pattern at the same index.
     */
    private static String[] routeInfoHeaders = {
            "<h3 class=\"hd\">起訖站</h3>",
            "<h3 class=\"hd\">服務專線</h3>",
            "<h3 class=\"hd\">頭末班車: 平日</h3>",
            "<h3 class=\"hd\">頭末班車: 假日</h3>",
            "<h3 class=\"hd\">發車間距: 平日</h3>",
            "<h3 class=\"hd\">發車間距: 假日</h3>",
            "<h3 class=\"hd\">票價資訊</h3>"
    };

    public static String fetchRouteSchedule(String rawCmd, String routeid, String direction)
    {
        String routeCmd;
        if (rawCmd.startsWith("lon"))
        {
            String pathStr = "";
            // Direction "0" selects outbound; any other value selects inbound.
            if (direction.equals("0"))
            {
                pathStr = "https://tfl.gov.uk/bus/timetable/" + routeid + "?direction=outbound";
            }
            else
            {
                pathStr = "https://tfl.gov.uk/bus/timetable/" + routeid + "?direction=inbound";
            }

            String v = BusScheduleFetcher.download(pathStr);
            String start_location_url = extractStartLocationUrl(v);
            // Returns only the first-stop link with an "@@@OK" suffix, not timetable text.
            return start_location_url + "@@@OK";
        }
        else if (rawCmd.startsWith("ntp") || rawCmd.startsWith("tpe") || rawCmd.startsWith("smr"))
        {
            // The whole command, prefix included, is sent as the routeid parameter. Tokens in the
            // joined host and path are converted by buildHttpUrl.
            String route_serv = ServerPool.current() + BusDataFetcher6.getHostPrefix() + "zz*getBus52842" + BusDataFetcher6.getPathSuffix();
            routeCmd = route_serv + "?routeid=" + rawCmd;

            routeCmd = BusScheduleFetcher.buildHttpUrl(routeCmd);
        }
        else if (rawCmd.startsWith("kee"))
        {
            // Drops the three-character prefix, resolves the converted host, and asks for section
            // 0.
            routeCmd = BusScheduleFetcher.buildHttpUrl(HostResolver.resolve(decodeHostAlias("ebusxx*klcbaaa+govbb-tw")) + "yy*klebuszz*dmapzz*twyy*map?rid=" + rawCmd.substring(3) + "&sec=0");
        }
        else if (rawCmd.startsWith("int") || rawCmd.startsWith("hsc") || rawCmd.startsWith("hsn") || rawCmd.startsWith("mia")
                || rawCmd.startsWith("chc") || rawCmd.startsWith("nan") || rawCmd.startsWith("cyi") || rawCmd.startsWith("yun")
                || rawCmd.startsWith("cyc") || rawCmd.startsWith("pin") || rawCmd.startsWith("hua") || rawCmd.startsWith("tai")
                || rawCmd.startsWith("yil") || rawCmd.startsWith("kin") || rawCmd.startsWith("pen"))
        {
            String route_id = rawCmd.substring(3);
            // When the city index is not -1 and the id is non-empty, interKind - 4 characters are
            // cut from the end of the id. For example interKind 6 turns "abcde" into "abc" and
            // interKind 4 cuts nothing. A negative count or one larger than the id length throws
            // before the try block.
            int interKind = BusDataBuilder.getCityIndex(rawCmd.substring(0, 3));
            if (interKind != -1)
            {
                if (route_id.length() >= 1)
                {
                    route_id = route_id.substring(0, route_id.length() - (interKind - 4));
                }
            }

            Date timeNow = new Date();
            // The deprecated Date getters count years from 1900 and months from zero, so the
            // offsets give a "yyyy/MM/dd" date in the JVM default time zone.
            String rawYear = String.format("%04d", (timeNow.getYear() + 1900));
            String rawMonth = String.format("%02d", (timeNow.getMonth() + 1));
            String rawDay = String.format("%02d", (timeNow.getDate()));

            rawDay = rawYear + "/" + rawMonth + "/" + rawDay;
            routeCmd = BusScheduleFetcher.buildHttpsUrl(HostResolver.resolve(decodeHostAlias("wwwxx*taiwanbusxx*tw")) + "yy*eBUSPageyy*jsonyy*TimeTableAPIByWeek.aspx?RouteId=" + route_id + "&SearchDate=" + rawDay);
            // The "kin" prefix replaces the URL with its own plain-http endpoint, using the same
            // route id and date.
            if (rawCmd.startsWith("kin"))
            {
                routeCmd = HostResolver.resolve(decodeHostAlias("ebusxx*kinmenxx*govaa+tw")) + "yy*apizz*routezz*" + route_id + "/schedule?date=" + rawDay;
                routeCmd = BusScheduleFetcher.buildHttpUrl(routeCmd);
            }

        }
        else if (rawCmd.startsWith("tch"))
        {
            // For Taichung
            String route_id = rawCmd.substring(3);
            // Taichung routes use a plain-http timetable endpoint, later fetched with download.
            routeCmd = BusScheduleFetcher.buildHttpUrl(HostResolver.resolve(decodeHostAlias("citybusxx*taichungxx*govbb-tw")) + "yy*cmszz*timetable?route=" + route_id);
        }
        else if (rawCmd.startsWith("tao"))
        {
            String route_id = rawCmd.substring(3);
            // Uses https, so the later downloadPdfText cast succeeds.
            routeCmd = BusScheduleFetcher.buildHttpsUrl(HostResolver.resolve(decodeHostAlias("ebusaa+tycgbb-govaa+tw")) + "yy*tybusyy*GetTimeTable1.php?useXno=1&route=" + route_id);
        }
        else if (rawCmd.startsWith("tan"))
        {
            // For Tainan
            String route_id = rawCmd.substring(3);
            // Tainan uses a plain-http path-info page, later fetched with download.
            routeCmd = BusScheduleFetcher.buildHttpUrl(HostResolver.resolve(decodeHostAlias("busmapaa+tainanaa+govbb-tw")) + "yy*ebusyy*pathInfo.jsp?pathId=" + route_id);
        }
        else if (rawCmd.startsWith("ksn"))
        {
            String route_id = rawCmd.substring(3);

            // The route id plus "_1" forms the whole query string; this URL is returned at the ksn
            // check below without being downloaded.
            routeCmd = BusScheduleFetcher.buildHttpUrl(HostResolver.resolve(decodeHostAlias("ibusxx*tbkcaa+govxx*tw")) + "yy*buszz*StopGraph.aspx?" + route_id + "_1");

        }
        else if (rawCmd.startsWith("len"))
        {
            // For Matsu
            String rawUrl = "<div class=\"bus_car\"><table width=\"900\" height=\"2500\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td align=\"left\"><img src=\"http://www.matsu-ebus.tw/images/2/南竿班車時刻103 10 18-1.jpg\" width=\"900\" height=\"1238\" /></td></tr><tr style=\"display: block\"><td width=\"900\"></td></tr><tr style=\"display: block\"><td align=\"left\"><!--<iframe  scrolling=\"no\" src=\"images/2/北竿班車時刻表-104 12 17.pdf\" width=\"900\" height=\"1238\" ></iframe>--><img src=\"http://www.matsu-ebus.tw/images/2/北竿班車時刻表-104 12 17-1.jpg\" width=\"900\" height=\"1238\" /><!--<object data=\"images/2/北竿班車時刻表-104 12 17.pdf\" type=\"application/pdf\"   width=\"900\" height=\"1238\" />--></td></tr></table></div>";
            // Returns a fixed fragment of timetable images, ignoring routeid and direction.
            return rawUrl;
        }
        else
        {
            // An unrecognised prefix returns "" without any request.
            return "";
        }

        String retv = "";
        // Any exception in the download and rewrite steps is swallowed, and whatever retv held,
        // usually "", is returned.
        try {
            if (rawCmd.startsWith("kee"))
            {
                String v = download(routeCmd);

                // Takes the first info block up to its first "</div>" in the single-line body; no
                // match returns "".
                Pattern aPattern = Pattern.compile("(<div class=\"ib\">.*?<\\/div>)");
                Matcher m = aPattern.matcher(v);
                if (m.find())
                {
                    retv = m.group(1);
                }
                else
                {
                    return "";
                }

                retv = buildRouteInfoBlock(retv);
                // Labels are renamed before class names change, and the same renames are applied
                // to the "smr", "tpe" and "ntp" output below.
                retv = retv.replace("起　點", "起站").replace("訖　點", "訖站").replace("票　價", "收費方式").replace("緩衝區", "緩衝區間");

                // Class names are shortened after restructuring, so buildRouteInfoBlock still sees
                // the original "ib" and "hd" markup.
                retv = retv.replace("\"ib\"", "\"sc\"");
                retv = retv.replace("\"hd\"", "\"head\"");
                retv = retv.replace("route_info", "ri");
            }
            else if (rawCmd.startsWith("smr")
                    || rawCmd.startsWith("tpe")
                    || rawCmd.startsWith("ntp"))
            {
                // The text is fetched through BusDataFetcher6.downloadText and only relabelled,
                // without the block restructuring used for "kee".
                retv = BusDataFetcher6.downloadText(routeCmd);

                retv = retv.replace("起　點", "起站").replace("訖　點", "訖站").replace("票　價", "收費方式").replace("緩衝區", "緩衝區間");

                retv = retv.replace("\"ib\"", "\"sc\"");
                retv = retv.replace("\"hd\"", "\"head\"");
                retv = retv.replace("route_info", "ri");

            } else if (rawCmd.startsWith("kin")) {
                // The JSON body is rendered as a departure table titled with routeid.
                String body = download(routeCmd);
                return renderTimeTable(routeid, body);
            } else if (rawCmd.startsWith("int") || rawCmd.startsWith("tan")
                    || rawCmd.startsWith("tch") || rawCmd.startsWith("tao")
                    || rawCmd.startsWith("hsc") || rawCmd.startsWith("hsn")
                    || rawCmd.startsWith("mia") || rawCmd.startsWith("chc")
                    || rawCmd.startsWith("nan") || rawCmd.startsWith("cyi")
                    || rawCmd.startsWith("yun") || rawCmd.startsWith("cyc")
                    || rawCmd.startsWith("pin") || rawCmd.startsWith("hua")
                    || rawCmd.startsWith("tai") || rawCmd.startsWith("yil")|| rawCmd.startsWith("kin")
                    || rawCmd.startsWith("ksn") || rawCmd.startsWith("pen"))
            {
                if (rawCmd.startsWith("ksn"))
                {
                    return routeCmd + "@@@ok";
                }

                // With routeid "urlonly" in any letter case no download happens; retv becomes
                // "URL", and the step below turns it into "url@@@URL".
                if (routeid.toLowerCase().equals("urlonly"))
                {
                    retv = "URL";
                }
                else  if (rawCmd.startsWith("tao") || rawCmd.startsWith("int") || rawCmd.startsWith("hsc") || rawCmd.startsWith("hsn")
                        || rawCmd.startsWith("mia") || rawCmd.startsWith("chc") || rawCmd.startsWith("nan") || rawCmd.startsWith("cyi")
                        || rawCmd.startsWith("yun") || rawCmd.startsWith("cyc") || rawCmd.startsWith("pin") || rawCmd.startsWith("hua")
                        || rawCmd.startsWith("tai") || rawCmd.startsWith("yil") || rawCmd.startsWith("kin") || rawCmd.startsWith("pen"))
                {
                    // These prefixes use downloadPdfText, with its https-only cast, short timeouts
                    // and stop at a PDF header; "tch" and "tan" fall to download instead.
                    retv = downloadPdfText(routeCmd);
                }
                else
                {
                    retv = download(routeCmd);
                }

                // An empty body stays "" rather than "url@@@", so fetchSchedule can report a
                // failed download.
                if (!retv.isEmpty())
                {
                    retv = routeCmd + "@@@" + retv;
                }
            }
        } catch (Exception ex) {

        }
        return retv;
    }
}
