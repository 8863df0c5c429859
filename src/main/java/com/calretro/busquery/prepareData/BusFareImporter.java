/*
 * Scrapes a bus fare web site, matches each listed route and stop against the locally loaded route
 * and stop data, and writes fares for stop pairs into a MySQL table. main opens a connection with
 * auto-commit off, loads route data, then importBusFares walks three page levels: bus groups,
 * lines within a group, and one fare page per line. For each matched route, its existing rows are
 * deleted and importRouteFares inserts one row per ordered stop pair. A header row is then
 * rewritten, row counts are printed, and the operator's answer decides whether the transaction is
 * committed and exported.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class BusFareImporter
{
	public static String curlPath = "C:\\curl-7.59.0-win64-mingw\\bin\\curl.exe";
	
    public static final String byteOrderMark = "\uFEFF";
    /**
     * When true, fetchPage and downloadWithRetry print progress and non-200 replies; main turns it
     * on.
     */
    public static boolean verbose = false;  
    
    /**
     * Concatenated directly into the SQL text of every delete, insert and count query here.
     */
    public static String tableName= "tchfare2";
    
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36";
	
	/**
	 * openConnection3 combines these settings into the JDBC URL and login.
	 */
	private static String dbUser="fare_user";
	private static String dbPassword="DB_PASSWORD";
	private static String dbPort="3306";
	private static String dbHost="127.0.0.1";
	private static String dbName="transit_bus";
	
    private static HashSet seenKeys = new HashSet();
    
    private static HashMap stopsByRoute = new HashMap();
    private static HashMap fareCache = new HashMap();
    private static HashMap linkCache = new HashMap();
    
    private static HashMap nameCache = new HashMap();
	
    private static HashSet seenRoutes = new HashSet();
	  
    /**
     * Fallback for findExactStop that accepts stops whose name starts with nameSrc. The expected
     * sequence number is stopID + 1 for direction "0", or list.size() - stopID + 1 for "1". With
     * 20 records and stopID 3 that gives 4 or 18. Among matching stops in the same direction, the
     * one with the smallest distance to that number wins, and the first one found wins a tie.
     * Returns null if no stop matches.
     */
    public static StopInfo findNearestStop(RouteInfo ri,String goBack,int stopID,String nameSrc)
  {
    ArrayList list = ReadStopInfo.getStopInfoByRouteId(ri.routeId);
    int exp = stopID;
    if (goBack.equals("1")) {
      exp = list.size() - stopID + 1;
    } else {
      exp = stopID + 1;
    }
    StopInfo rt = null;
    int diff;
    // Sentinel large enough that the first matching stop always replaces it.
    int lastDiff = 1000000;
    Iterator i = list.iterator(); while (i.hasNext()) {
      StopInfo si = (StopInfo)i.next();

      if (!si.goBack.equals(goBack) || !si.nameSrc().startsWith(nameSrc)) {
        continue;
      }
      diff = exp - si.sequenceNo;
      if (diff < 0) diff = -diff;
      if (diff < lastDiff) {
        rt = si;
        lastDiff = diff;
      }
    }
    return rt;
  }

  /**
   * Tries a GET up to nTry times and returns the body decoded as UTF-8, or null once every attempt
   * fails. nTry <= 0 returns null without a request, and destFile only appears in a log line.
   */
  private static String downloadWithRetry(String url, String destFile, int nTry)
  {
    String rt = null;
    while (nTry > 0) {
      try
      {
        if (verbose) System.out.println("[BUS] Downloading ...." + url);
        URL url_hd = new URL(url);
        HttpsURLConnection con = (HttpsURLConnection)url_hd.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36");
        int responseCode = con.getResponseCode();
        if (responseCode == 200) {
          InputStream in = con.getInputStream();
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buff = new byte[8192];
          int len = 0;
          while ((len = in.read(buff)) > 0) {
            baos.write(buff, 0, len);
          }
          byte[] bytes = baos.toByteArray();
          rt = new String(bytes, "UTF-8");

          baos.close();
          in.close();
          if (verbose) System.out.println("File downloaded to " + destFile);
        } else if (verbose) {
          System.out.println("No file to download. Server replied HTTP code: " + responseCode);
        }
        con.disconnect();
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception localException) {
      }
      // A non-200 reply leaves rt null, so it costs one attempt just like an exception does.
      if (rt == null) {
        nTry--;
        if (verbose) System.err.println("Retry downloading http, nTry=" + nTry); 
      } else {
        break;
      }
    }
    return rt;
  }

  /**
   * Returns the text from the first `from` through the end of the first `to` after it, markers
   * included. For example, "a<s x>b</s>c" with "<s" and "</s>" gives "<s x>b</s>". Returns null if
   * content is null or either marker is missing.
   */
  public static String extractSegment(String content, String from, String to)
  {
    if (content == null) return null;
    int idx = content.indexOf(from);
    if (idx < 0) return null;
    int idx2 = content.indexOf(to, idx);
    if (idx2 < 0) return null;
    return content.substring(idx, idx2 + to.length());
  }

  /**
   * The fare arrays hold a flattened lower triangle: for larger index L and smaller index S
   * (0-based), idx = L*(L-1)/2 + S. For example, from=1 and to=3 gives 3+1 = 4. The result is four
   * strings: full, half, full-26 clamped to 0..60, and half-13 clamped to 0..30. For example,
   * full=45 gives 19 and full=100 gives 60. Equal indices give four zeros.
   */
  public static ArrayList computeFareParams(int[] tickets,int[] halfTickets,int from, int to)
  {
    ArrayList rt = new ArrayList();
    int idx = 0;
    if (from < to) {
      idx = 0;
      for (int i = to - 1; i >= 1; i--) {
        idx += i;
      }idx += from;
    }

    if (from > to) {
      for (int i = from - 1; i >= 1; i--) {
        idx += i;
      }idx += to;
    }

    // An out-of-range index returns an empty list, which the caller skips because it needs exactly
    // four values.
    if ((idx >= tickets.length) || (idx >= halfTickets.length)) return rt;
		
	    int full = from == to ? 0 : tickets[idx];
	    int half = from == to ? 0 : halfTickets[idx];
	    int easy = from == to ? 0 : full - 26;
		if (easy > 60) easy = 60;
		if (easy < 0) easy = 0;
		int hsuper = from == to ? 0 : half - 13;
		if (hsuper > 30) hsuper = 30;
		if (hsuper < 0) hsuper = 0;
		rt.add("" + full);
		rt.add("" + half);
		rt.add("" + easy);
		rt.add("" + hsuper);
		return rt;
  }

  /**
   * Maps each option's displayed text to its value, but only for values that begin with "index".
   * When two options share a text, the later value wins. The pattern's dots do not cross newlines,
   * which fetchPage has already removed.
   */
  public static HashMap parseOptionMap(String content) {
    HashMap rt = new HashMap();
    Matcher m = Pattern.compile("<option value=\"(index.*?)\".*?>(.*?)<\\/option>").matcher(content);
    while (m.find()) {
      String key = m.group(1);
      String name = m.group(2);
      rt.put(name, key);
    }
    return rt;
  }

  /**
   * Builds a TLS context with null trust managers and a new SecureRandom, and makes it the default
   * socket factory for later HttpsURLConnections. fetchPage calls this before every request, and
   * failures are only printed.
   */
  private static void installDefaultSsl()
  {
    TrustManager[] trustManagers = null;
    try {
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, trustManagers, new SecureRandom());
      SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
      HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the command's standard output to the file `out` as UTF-8 with CRLF line endings. It
   * reads until the output closes before waitFor, so a full pipe cannot stall the child. The
   * reader uses the platform default charset.
   */
  private static void runCommandToFile(String cmd, String out)
  {
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      InputStream is = p.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      
      File list = new File(out);
      FileOutputStream fos = new FileOutputStream(list);

      BufferedWriter buffWriter = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
      
      String line;
      while ((line = reader.readLine()) != null) {
    	  buffWriter.write(line + "\r\n");
      }
      reader.close();      
      buffWriter.close();
      fos.close();

      p.waitFor();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void importBusFares(Connection dbConn)
  {
	  String content = fetchPage(BusFareImporter.decodeUrl("wwwxx*trafficxx*taichungxx*govxx*twzz*bus_pricezz*index-js.asp?Parser=99,7,163,52"));
	  String bus = extractSegment(content, "<select name=\"bus\"", "</select>");
	  // Without the bus select on the index page, the import ends before any row is touched.
	  if (bus == null) return;
      ArrayList list = new ArrayList();

      HashMap busList = parseOptionMap(bus);
      // HashMap iteration order is unspecified, so groups and lines are processed in no fixed
      // order.
      for (String busName : (Set<String>) busList.keySet())
      {
          String code = (String)busList.get(busName);
          System.out.println(busName + " " + code);
          content = fetchPage(new StringBuilder(String.valueOf(BusFareImporter.decodeUrl("wwwxx*trafficxx*taichungxx*govxx*twzz*bus_pricezz*"))).append(code).toString());
          String line = extractSegment(content, "<select name=\"busline\"", "</select>");
          if (line == null) continue;
          HashMap lines = parseOptionMap(line);
          
          for (String ln : (Set<String>) lines.keySet())
          {
              String url = (String)lines.get(ln);
              // Several lines can reduce to the same base name. Each one deletes the route's rows
              // again, so only the rows from whichever line runs last remain.
              String nameBase = extractRouteBase(ln);
              System.out.println(ln + " " + url);
              RouteInfo ri = findRouteByName(nameBase);
              if(ri==null) {
            	  System.err.println("Can't find routeinfo: "+ln+" "+nameBase);
            	  continue;
              }else {
            	  //Delete fares of route if route already in DB
            	  deleteRouteFares(dbConn,ri.routeId);
              }
              
              content = fetchPage(new StringBuilder(String.valueOf(BusFareImporter.decodeUrl("wwwxx*trafficxx*taichungxx*govxx*twzz*bus_pricezz*"))).append(url).toString());
              if (content == null) continue;
              importRouteFares(dbConn,ri, nameBase, content);
          }
      }
  }
  
  /**
   * Stop names come from the SOURCE select in page order, and a name's position is the index used
   * both for stop lookup and for the fare table. Each ticket string is the text inside the
   * parentheses that end its segment, split on commas. For each direction, every ordered pair of
   * resolved stops whose origin sequence is lower than the destination's gets one inserted row.
   */
  public static void importRouteFares(Connection dbConn,RouteInfo ri, String nameBase, String content) {
	  ArrayList stopList = new ArrayList();
	  String lines = extractSegment(content, "<select name=\"SOURCE\"", "</select>");
	  if (lines == null) return;
	  stopList = parseOptionTexts(lines);
	  String ticket = extractLastParenthesized(extractSegment(content, "var ticket_info =", ")"));
	  String[] tickets = ticket.split(",");
	  int n = tickets.length;
	  int[] price = new int[n];
	  for (int i = 0; i < n; i++) {
	  	// An unparsable first entry stays 0 because new int arrays start at zero. For example,
	  	// "15,x,20" parses to [15,15,20], and " 20" with a space also fails to parse.
	  	if( i>0 ) price[i] = price[i-1]; //Default to prev price 
		  try{
		    price[i] = Integer.parseInt(tickets[i]);
		  } catch (Exception localException) {} 
	  }
	  String tickethalf = extractLastParenthesized(extractSegment(content, "ticket_half_info", ")"));
	  String[] ticketh = tickethalf.split(",");
	  n = ticketh.length;
	  int[] priceh = new int[n];
	  for (int i = 0; i < n; i++) {
	  	if( i>0 ) priceh[i] = priceh[i-1]; //Default to prev price 
		  try{
		    priceh[i] = Integer.parseInt(ticketh[i]);
		  } catch (Exception localException) {} 
	  }
	  
	  System.out.println(nameBase + " " + stopList);
	  
	  String[] dirs = { "0", "1" };
	  for (String dir : dirs) {
	  	for(int i=0;i<stopList.size();i++){
	  		StopInfo si1a = findExactStop(ri, dir, i, (String)stopList.get(i));
	  		if( si1a==null ) continue;		
			  for(int j=0;j<stopList.size();j++)
			  {
			  	if( i==j ) continue;
			  	StopInfo si2a = findExactStop(ri, dir, j, (String)stopList.get(j));
		  		if( si2a==null ) continue;
		  		// This keeps only pairs in travel order, so each stop pair yields one row per
		  		// direction at most.
		  		if( si1a.sequenceNo>=si2a.sequenceNo ) continue;		
		  		
		  		// Page positions rather than sequence numbers index the fare table, and the result
		  		// is the same whichever way i and j are ordered.
		  		ArrayList values = computeFareParams(price, priceh, i, j);
              if ((values == null) || (values.size() != 4)) {
                  continue;
              }
              String fare = (String)values.get(0);
              String fareEZ = (String)values.get(1);
              String fareHy = (String)values.get(2);
              String ridetime = (String)values.get(3);
              // The origin's sequence number ends up zero-padded to three digits in the traintype
              // column.
              int weekID = si1a.sequenceNo;
              insertFareRow(dbConn, ri.routeId,si1a.nameSrc(), si2a.stopId, si2a.nameSrc(), fare, fareEZ, fareHy, ridetime,weekID);
			  }
			}
	  }
	  return;
  }
  
  /**
   * Returns true when at least one row has this dstrouteid. A query failure yields false.
   */
  private static boolean checkExistRoute(Connection conn,String routeId) {
      boolean rt = false;
      try {
          PreparedStatement stmt = conn.prepareStatement("select count(*) from "+tableName+" where dstrouteid=?");
          stmt.setString(1, routeId);
          ResultSet rs = stmt.executeQuery();
          int n = 0;
          while (rs.next()) {
              n = rs.getInt(1);
              if (n > 0) rt = true;
          }
          rs.close();
          stmt.close();
      }
      catch (Exception localException) {
      }
      return rt;
  }
  /**
   * No commit is made here, so the delete stays pending in main's transaction, and errors are
   * ignored.
   */
  private static void deleteRouteFares(Connection conn,String routeId) {
      try {
          PreparedStatement stmt = conn.prepareStatement("delete from "+tableName+" where dstrouteid=?");
          stmt.setString(1, routeId);
          stmt.executeUpdate();
          stmt.close();
      }
      catch (Exception localException) {
      }

  }
  /**
   * citycode is the first three characters of routeID. A shorter id throws, and the catch drops
   * the row silently. weekID 7 is stored as "007", while 1234 stays "1234".
   */
  private static void insertFareRow(Connection conn,String routeID,String src, String dstStopID, String dst, String fare1, String fare2, String fare3, String fare4,int weekID) {
          PreparedStatement stmt = null;

          try {
              stmt = conn.prepareStatement("insert into "+tableName+" (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime,traintype) values (?,?,?,?,?,?,?,?,?,?)");
              stmt.setString(1, routeID.substring(0,3));
              stmt.setString(2, src);
              stmt.setString(3, routeID);
              stmt.setString(4, dstStopID);
              stmt.setString(5, dst);
              stmt.setString(6, fare1);
              stmt.setString(7, fare2);
              stmt.setString(8, fare3);
              stmt.setString(9, fare4);
              stmt.setString(10, String.format("%03d",weekID));
              stmt.executeUpdate();
              stmt.close();
          }
          catch (Exception localException) {
          }
  }

  /**
   * The order matters: route data must be loaded before importBusFares can resolve names, and both
   * counts run on the same uncommitted connection, so the second one already sees the new rows.
   */
  public static void main(String[] args)
  {
      Connection dbConn = openConnection3();
      verbose=true;
      ArrayList dbFilePaths = new ArrayList();
      dbFilePaths.add("citydb/bustaichungdb");
      System.err.println("If you want to clean tch fare db from empty, please mark the line:\nif (checkExistRoute(dbConn,ri.routeId))\ncontinue;");
      ReadBusInfoDB.initialize(dbFilePaths, "Zh_tw");

      String fareBefore = DatabaseExporter.countRows(dbConn, "tchfare2");
      importBusFares(dbConn);
      insertHeaderRow(dbConn);
      String fareAfter = DatabaseExporter.countRows(dbConn, "tchfare2");
      
      System.out.println("OldMRTFares: " + fareBefore + "\nNewMRTFares: " + fareAfter);
      Scanner sc=null;
      try{
          sc = new Scanner(System.in);
	      System.out.println("Is the fare okay?(y/n)");
	      String oo = sc.nextLine();
	      // Any other answer skips the commit, and the connection is closed with the import still
	      // uncommitted.
	      if (oo.startsWith("y"))
	      {
	        if (!dbConn.getAutoCommit()) dbConn.commit();
	        System.out.println("Schedule is saved");
	        DatabaseExporter.exportAndUpload("../HostMonster/dbdata", "new", new String[] { "tchfare2" }, "tchfare2.zip","/public_html/dbdata");
	      } else {
	        System.out.println("ByPass Schedule");
	      }
      
	      dbConn.close();
      }catch(Exception ee){
          
      }
  }
  
  /**
   * Uses the same expected-sequence search as findNearestStop but requires an exact name. It only
   * falls back to prefix matching when no stop in that direction has the exact name.
   */
  public static StopInfo findExactStop(RouteInfo ri,String goBack,int stopID,String nameSrc){
    ArrayList list = ReadStopInfo.getStopInfoByRouteId(ri.routeId);
    int exp;
    if (goBack.equals("1")) {
      exp = list.size() - stopID + 1;
    } else {
      exp = stopID + 1;
    }
    StopInfo rt = null;
    int diff;
    int lastDiff = 1000000;
    Iterator i = list.iterator(); while (i.hasNext()) {
      StopInfo si = (StopInfo)i.next();

      if (!si.goBack.equals(goBack) || !si.nameSrc().equals(nameSrc)) {
        continue;
      }
      diff = exp - si.sequenceNo;
      if (diff < 0) diff = -diff;
      if (diff < lastDiff) {
        rt = si;
        lastDiff = diff;
      }
    }

    if (rt == null) {
      // No exact name match: fall back to stops whose name starts with the given one
      return findNearestStop(ri, goBack, stopID, nameSrc);
    }
    return rt;
  }
  
  /**
   * Auto-commit is off, so every delete and insert of a run forms one transaction that only main
   * commits. On failure the exception is printed and null is returned.
   */
  private static Connection openConnection3(){
		Connection conn = null;
		try{
			
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			conn=DriverManager.getConnection("jdbc:mysql://"+dbHost+":"+dbPort+"/"+dbName+
					"?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8",dbUser,dbPassword);
			conn.setAutoCommit(false);

		}catch(Exception e){
			e.printStackTrace();
		}
		
		return conn;
	}
  
  /**
   * Returns the displayed text of every option in document order, keeping duplicates, because
   * callers rely on positions.
   */
  public static ArrayList parseOptionTexts(String content)
  {
      ArrayList rt = new ArrayList();

      Matcher m = Pattern.compile("<option.*?>(.*?)<\\/option>").matcher(content);
      while (m.find()) {
          String name = m.group(1);
          rt.add(name);
      }
      return rt;
  }
  
  /**
   * Replaces the row whose dstrouteid is 'tchHEADER', which carries column labels in the fare
   * fields. Its citycode becomes "tch" and traintype becomes "001".
   */
  public static void insertHeaderRow(Connection dbConn){
      try {
          Statement stmt = dbConn.createStatement();
          stmt.executeUpdate("delete from "+tableName+" where dstrouteid='tchHEADER'");
          insertFareRow(dbConn, "tchHEADER", "","", "","全票","半票","刷卡全","刷卡半",1);
          stmt.close();
      }
      catch(Exception e){
          
      }
  }
  
  /**
   * Returns the text inside the last parenthesized group, or "" if there is none. For example, "x
   * = a(10,15,20)" yields "10,15,20".
   */
  public static String extractLastParenthesized(String line){
  	// extract the last one: 屯國幹線(區間)
    Matcher m = Pattern.compile("\\((.*?)\\)").matcher(line);
    String lastone="";
    while(m.find()){
    	lastone=m.group(1);
    }
    return lastone;
  }
  
  /**
   * Resolution order: a name starting with a listed prefix returns that prefix, and the two
   * tab-led entries only match names that start with a tab. Otherwise the text before the first
   * "路副" plus "副" is used, so "A路副線" gives "A副". Otherwise the text before the first "路" is used.
   * A name with neither marker gives "".
   */
  public static String extractRouteBase(String n){
  	ArrayList blackList = new ArrayList(Arrays.asList("181區2","699","688","226繞","153區","153副","219延","266繞","90延","\t220繞","\t206延"));
  	for(Object m:blackList){
   	 String l = (String)m;
   	 if( n.startsWith(l)) return l;
  	}
  	Matcher m2 = Pattern.compile("^(.*?)路副").matcher(n);
    String rt = "";
    while (m2.find()){
      rt = m2.group(1)+"副";
    }
    if (!rt.isEmpty()) return rt;
  
    Matcher m = Pattern.compile("^(.*?)路").matcher(n);
    rt = "";
    while (m.find()) {
              rt = m.group(1);
        }
    return rt;
  }
  
  /**
   * Returns the first route whose nameSrc equals name, or starts with it for the three listed
   * names, or null. Routes come from a HashSet, so when several match, which one is returned is
   * unspecified.
   */
  public static RouteInfo findRouteByName(String name){
  HashSet list = ReadBusInfoDB.allRouteIdList;
  	ArrayList matchOnLeft = new ArrayList(Arrays.asList("201","901副","901"));
  	for(Object ri2:list){
   	 String rid = (String)ri2;
   	 RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
   	 if( matchOnLeft.contains(name)){
   		if (ri.nameSrc.startsWith(name)) return ri;
   	 }else{
   		 if (ri.nameSrc.equals(name)) return ri;
   	 }
 	  }
        
  	return null;
  }
  
  /**
   * Reads the body with the platform default charset and joins lines with no separator, so later
   * regexes see a single line. A non-200 reply or an IOException returns an empty string, so the
   * result is never null.
   */
  private static String fetchPage(String url){
	  
	  StringBuilder sb = new StringBuilder();

	  try {
		  if (verbose) System.out.println("[BUS] Downloading ...." + url);
	  	  URL url_hd = new URL(url); 
	  	  installDefaultSsl();
	  	  HttpsURLConnection con = (HttpsURLConnection)url_hd.openConnection(); 
	  	  con.setRequestMethod("GET");
	  	  con.setRequestProperty("User-Agent", userAgent);
	  	  int responseCode = con.getResponseCode(); 
	  	  if (responseCode == 200) {
	  		  InputStream in = con.getInputStream();
	  		  InputStreamReader ir=new InputStreamReader(in);
	  		  BufferedReader br=new BufferedReader(ir);
	  		  String line;
	  		  while((line=br.readLine()) !=null){
	  			  sb.append(line);
	  		  }
	  		  br.close();
	  		  ir.close();
	  		  in.close();
	  	  } else if( verbose ){
	  		System.out.println("No file to download. Server replied HTTP code: " + responseCode); 
	  	  }
	  	  con.disconnect();
	    } catch (MalformedURLException e) {
	  		e.printStackTrace(); 
	    } catch (IOException e) {
	  		e.printStackTrace();
	    }
	  
	  return sb.toString();
  }
  
  // Expands the placeholder-encoded host path into an https URL
  private static String decodeUrl(String in)
	  {
	    String hi = "ht" + "tp";
	    String https = hi + "s://";
	    String download = (https + in).replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
	    return download;
	  }
}
