/*
 * Builds per-route fare rows in the mrtfare table from two kinds of source. The first path
 * downloads a route's runs as JSON, then scrapes each run's fare page. Its option lists decode
 * codes into text, and its fare cells become "@@"-joined strings in the shared fareRows set before
 * they are resolved against stop lists and inserted. The second path asks a route-fare JSON API
 * for stage fares and inserts them directly. Route and stop data come from ReadBusInfoDB and
 * ReadStopInfo, which must finish initializing first, and main commits only after the user
 * confirms.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.TdxRequestSigner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances carry only the verbose flag and the two name tables; the option maps and fareRows are
 * static, so runs on different instances share them and must not overlap.
 */
public class RouteFareUpdater {


	/**
	 * Returns the first stop of the route whose normalized name and direction both match exactly,
	 * or null when the route has no stop list or nothing matches.
	 */
	private StopInfo findStopByName(String routeId, String stopName,String goBack)
	{
		ArrayList<StopInfo> stopInfoS = ReadStopInfo.getStopInfoByRouteId(routeId);
		if(stopInfoS==null) return null;
		// The incoming name is passed through removeSpecialChar before comparing it with
		// si.name(), so names from other sources can match despite punctuation differences.
		String striptName = DBBusInfoToApiAi.removeSpecialChar(stopName);
		
		for(StopInfo si:stopInfoS) {
			if(si.name().equals(striptName) && si.goBack.equals(goBack))
				return si;
		}
		return null;
	}

	
	public static final String NUL_BOM="\ufeff";
    public static String scheduleTestName="scheduletest";
    
    private static final String USER_AGENT = "Mozilla/5.0";
    
    private static String dbUser = "busapp_train2";
    private static String dbPassword = "CHANGE_ME";
    private static String dbPort = "3306";
    private static String dbHost = "127.0.0.1";
    private static String dbName = "busapp_bus";
    private static HashSet<String> seenRouteIds = new HashSet<String>();
    private static String tableName="routefare";
    
    public static String getTableName() {
		return tableName;
	}

    /**
     * When true, download logs each attempt and result; the batch drivers set it on every instance
     * they create.
     */
    public boolean verbose=false;
	private String buildUrl(String url)
	{
		String http = new String(new byte[] {(byte)'h',(byte)'t',(byte)'t',(byte)'p'});
		String upperUrl = new String(http + "://"+url);
		upperUrl=upperUrl.replace("xx*",".");
		upperUrl=upperUrl.replace("yy*","/");

		upperUrl=upperUrl.replace("aa+",".");
		upperUrl=upperUrl.replace("bb-",".");
		upperUrl=upperUrl.replace("zz*","/");
		
		return upperUrl;
	}
	
	/**
	 * Returns the response body decoded as UTF-8, or null after nTry failed attempts; filepath is
	 * used only in the log message, and nothing is written to disk.
	 */
	private String download(String url,String filepath,int nTry)
	{
		String stringBuffer=null;
	    // With nTry of zero or less no request is made and null is returned; the callers here pass
	    // 1, giving a single attempt.
	    while(nTry>0){
	        try {
	        	if(verbose) System.out.println("[BUS] Downloading ...." + url);
	            URL YouBikeSite = new URL(url);
	            HttpURLConnection con;
	            con = (HttpURLConnection) YouBikeSite.openConnection();
	            con.setRequestMethod("GET");
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                con.setRequestProperty("User-Agent", USER_AGENT);

	            int responseCode = con.getResponseCode();
	            // Any non-200 status leaves stringBuffer null, so that attempt counts as a failure
	            // and uses up one try.
	            if (responseCode == HttpURLConnection.HTTP_OK) { // connection ok
	            	InputStream iInputStream = con.getInputStream();
	            
	            	ByteArrayOutputStream iByteArrayOutputStream = new ByteArrayOutputStream();
	            	byte[] iBuffer = new byte[8192];
	            	int iRead;
	            	while ((iRead = iInputStream.read(iBuffer)) > 0) {
	            	    iByteArrayOutputStream.write(iBuffer, 0, iRead);
	            	}
	                byte brbuf [] = iByteArrayOutputStream.toByteArray();
	                stringBuffer = new String(brbuf,"UTF-8");
	            	
	            	iByteArrayOutputStream.close();
	            	iInputStream.close();
	            	if(verbose) System.out.println("File downloaded to " + filepath);
	            } else {
	            	if(verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
	            }
	            con.disconnect();
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	        }
	        // Exceptions other than a malformed URL, such as timeouts after 3 seconds, are dropped
	        // silently and also count as a failed try.
	        if(stringBuffer!=null) break; //done! leave the retry loop
	        nTry--;
	        if(verbose) System.err.println("Retry downloading http, nTry="+nTry );
	        
	    }
        return stringBuffer;

	}

	/**
	 * Cuts the HTML from keySearch to the next dropSearch and maps each option value to its text;
	 * it returns null when either marker is missing. Mode 0 keeps parts 0 and 2 of an
	 * underscore-split value ("10_x_11" gives "10_11"), mode 1 keeps part 1, and any other mode
	 * keeps the value as is.
	 */
	private HashMap parseOptions(String data, String keySearch, String dropSearch, int mode)
	{
		int idx = data.indexOf(keySearch);
		
		// A null result matters: parseFareTable checks each map for null and, on null, keeps the
		// raw codes from the cell id.
		if(idx<0) return null;
		int end = data.indexOf(dropSearch,idx);
		if(end<0) return null;
		data=data.substring(idx,end);
        String patternString = "<option value=\"(.*?)\">(.*?)<\\/option>";
        
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(data);
        HashMap<String,String> map = new HashMap<String,String>(); 
        while(matcher.find()) {
        	String key = matcher.group(1);
        	// Values with fewer underscore parts than the mode indexes throw
        	// ArrayIndexOutOfBoundsException out of this method.
        	if(mode==0) { //ddltype 票別
        		String tokens[] = key.split("_");
        		key=tokens[0]+"_"+tokens[2];
        	} else if(mode==1) { //ddlcar 車別
        		String tokens[] = key.split("_");
        		key=tokens[1];
        	} 
        	String value = matcher.group(2);
        	map.put(key, value);
        }
        return map;
	}
	
	/**
	 * These four maps are replaced on every loadOptionLists call, so they always describe the page
	 * loaded most recently.
	 */
	private static HashMap typeOptions = new HashMap();
	private static HashMap carOptions = new HashMap();
	private static HashMap stop1Options = new HashMap();
	private static HashMap stop2Options = new HashMap();
	/**
	 * Indexed by the API's TicketType code; index 0 is empty.
	 */
	String ticketTypeNames[]= {"","一般票","來回票","電子票證","回數票","定期票30天期","定期票60天期","早鳥票","定期票90天期"};
	/**
	 * Indexed by the API's FareClass code; index 0 is empty.
	 */
	String passengerTypeNames[] ={"","成人","學生","孩童","敬老","愛心","愛心孩童","愛心優待或愛心陪伴","團體","軍警","由各運業者自行定義的半票"};
	/**
	 * Scraped rows for the route in progress. As a set, it drops identical rows that come from
	 * different runs of the same route.
	 */
	private static HashSet<String> fareRows = new HashSet<String>();
	
	/**
	 * Scrapes every route in the listed city databases that has no rows yet in mrtfare; routes
	 * that already have rows are skipped, so an interrupted batch can resume.
	 */
	public static void updateAllRoutes(Connection conn)
	{
		ArrayList<String> dbNames = new ArrayList<String>();

		dbNames.add("citydb/busyilancounty");
		dbNames.add("citydb/buschanghuacounty");
		dbNames.add("citydb/buschiayi");
		dbNames.add("citydb/buschiyicounty");
		dbNames.add("citydb/bushsinchu");
		dbNames.add("citydb/bushsinchucounty");
		dbNames.add("citydb/bushualiencounty");
		dbNames.add("citydb/busmiali");
		dbNames.add("citydb/busnanto");
		dbNames.add("citydb/buspenghu");
		dbNames.add("citydb/buspingtong");
		dbNames.add("citydb/bustaitung");
		dbNames.add("citydb/busyunlin");
		dbNames.add("citydb/busintercity");
		ReadBusInfoDB.initialize(dbNames,"Zh_tw");
		// ReadBusInfoDB.initialize finishes asynchronously; this polls every 100 ms until its flag
		// is set, and it waits forever if that never happens.
		while(!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch(Exception e) {}
		}
		int counter=0;
		HashSet<String> allRouteIdList = ReadBusInfoDB.allRouteIdList;
		fareRows.clear();
		for(String routeId:allRouteIdList) {			
			System.out.println("Process "+counter+"/"+allRouteIdList.size()+" :"+routeId);
			if(counter>=0) {
				RouteFareUpdater rf = new RouteFareUpdater();
				rf.verbose=true;
				// routeExists counts rows by dstrouteid, the same column insertFare fills, so any
				// earlier insert for the route causes a skip.
				if(rf.routeExists(conn,routeId)) continue;
				rf.processRoute(conn,routeId);
			}
			counter++;
		}
	}
	
	private void parseFareTable(Connection conn, String routeId, String data,String goBack) {
		 String patternString = "<td id=\"tc_(.*?)_(.*?)_(.*?)_(.*?)_(.*?)\".*?>(.*?)<\\/td>";
		 Pattern pattern = Pattern.compile(patternString);		//<td id="tc_10_11_343_453_71">NT$20</td>
		// Run direction "2" is stored as "1" and every other value as "0"; processRoute later
		// swaps the stop names when the value is "1".
		boolean bGoBack = goBack.equals("2");
		String strgoBack="0";
		if(bGoBack) strgoBack="1";
		int lastIdx=0;
		
		int rows=0;
		while(true)
		{

			// Each cell is cut out alone, from its opening tag to the next "</td>", so the lazy
			// pattern cannot match across neighbouring cells.
			int startIdx = data.indexOf("<td id=\"tc_", lastIdx);
			if(startIdx<0) break;
			lastIdx = data.indexOf("</td>",startIdx);
		  	if(lastIdx<0) break;
		  	// Adding 5, the length of "</td>", moves the search past the closing tag.
		  	lastIdx+=5;
			String elemTd = data.substring(startIdx,lastIdx);
			
	        Matcher matcher = pattern.matcher(elemTd);
	        if(matcher.find()) {
			    //1: 票別代碼 member id
			    //2: 規則類型 member par
			    //3: 起點站代碼
			    //4: 迄點站代碼
			    //5: 車別代碼
			    //6: 價格
			    
			    String type = matcher.group(1)+"_"+matcher.group(2);
			    String stop1 = matcher.group(3);
			    String stop2 = matcher.group(4);
			    String car = matcher.group(5);
			    String price = matcher.group(6);
			    // Codes are replaced by option text; a code missing from a stop map becomes null,
			    // and concatenation writes it as the text "null".
			    if(typeOptions!=null) type = (String)typeOptions.get(type);
			    if(stop1Options!=null) stop1 = (String)stop1Options.get(stop1);
			    if(stop2Options!=null) stop2 = (String)stop2Options.get(stop2);
			    if(carOptions!=null) car = (String)carOptions.get(car);
			    // Unknown ticket type or car codes become empty, so the label is whatever text
			    // remains, possibly nothing.
			    if(type==null)type="";
			    if(car==null)car="";
			    
				// For the example cell in the pattern comment the row is
				// routeId@@dir@@text(343)@@text(453)@@text(10_11)+text(71)@@NT$20.
				String row = routeId+"@@"+strgoBack+"@@"+stop1+"@@"+stop2+"@@"+type+car+"@@"+price;
				System.out.println(row); //format routeid,goback,起點站文字,迄點站文字,票別＋車別,價格 

				fareRows.add(row);
				rows++;
			}
			
		}//while
		// Pages without fare cells are searched for a single price text instead.
		if(rows==0) {
			// Newlines are removed because "." in the pattern does not match them, and the div and
			// its span may sit on different lines.
			String tdRegion=data
					.replace("\r\n","")
					.replace("\n","")
					;
			String patternString1="<div id=\"ebusoption\">.*?<span.*?>(.*?)<\\/span>";
			Pattern pattern1 = Pattern.compile(patternString1);
			Matcher matcher1 = pattern1.matcher(tdRegion);
			if(matcher1.find()) {
				// Underscores in the price text become spaces; the resulting two-part row is later
				// stored under the stop id FARESEC.
				String price = matcher1.group(1).replace("_"," ");
				String row = routeId+"@@"+price;
				System.out.println(row);
				fareRows.add(row);
				
			}

		}
	     
	}
	/**
	 * Inserts one mrtfare row. The label goes into the normal column and the amount into easy, and
	 * the order is zero-padded to three digits (7 gives "007", while 1234 stays "1234"). Any SQL
	 * error is dropped, so the row is simply missing.
	 */
	private void insertFare(Connection conn,String routeId,String stop1Name,String stop2Sid,String stop2Name,String price1,String price2,int order)
	{
		try {
			PreparedStatement st = conn.prepareStatement("insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,traintype) values (?,?,?,?,?,?,?,?)");
			// The first three characters of the route id serve as the city code; an id shorter
			// than 3 characters throws and inserts nothing.
			st.setString(1, routeId.substring(0,3));
			st.setString(2, stop1Name);
			st.setString(3, routeId);
			st.setString(4, stop2Sid);
			st.setString(5, stop2Name);
			st.setString(6, price1);
			st.setString(7, price2);
			st.setString(8, String.format("%03d", order));
			st.executeUpdate();
			st.close();
		}catch(Exception e) {}
	}
	/**
	 * Inserts each stage fare of one route-fare JSON object. A stage is skipped when either end
	 * stop cannot be found by name on the route, and an exception in one stage skips only that
	 * stage.
	 */
	private void insertStageFares(Connection conn, String routeId, JSONObject routeFare)
	{
		try {
			String citycode = routeId.substring(0,3);
			JSONArray stageFares = routeFare.getJSONArray("StageFares");
			for(int i =0;i<stageFares.length();++i) {
			  try {
				 JSONObject fare = routeFare.getJSONArray("StageFares").getJSONObject(i);
				 String goBack = fare.get("Direction").toString();
				 fare.getJSONObject("OriginStage").get("StopID").toString();
				 // For city code "tan" the stop name is an object read under "Zh_tw"; for other
				 // cities it is a plain string.
				 String stop1Name = citycode.equals("tan")?fare.getJSONObject("OriginStage").getJSONObject("StopName").getString("Zh_tw"):fare.getJSONObject("OriginStage").getString("StopName"); 
				 String stop2 = fare.getJSONObject("DestinationStage").get("StopID").toString();
				 String stop2Name = citycode.equals("tan")?fare.getJSONObject("DestinationStage").getJSONObject("StopName").getString("Zh_tw"):fare.getJSONObject("DestinationStage").getString("StopName");
				 
				 //替換指定的第1站與第2站位置
				 if(goBack.equals("1")) {
					 String tmp = stop1Name;
					 stop1Name = stop2Name;
					 stop2Name = tmp;
				 }
				 // Direction "1" swaps origin and destination before both lookups, so the stop
				 // that is found first gives the sequence number.
				 StopInfo si1 = findStopByName(routeId,stop1Name,goBack);
				 
				 if(si1==null) {
					 continue;
				 }
				 // The stored names are the stop list's own source names, not the names from the
				 // JSON.
				 stop1Name = si1.nameSrc();//取得原始的站名
				 String dststopid = si1.stopId;
				 // The origin stop's sequence number becomes the traintype order value.
				 int order = si1.sequenceNo;
				 //---------------------------------------------
				 StopInfo si2 = findStopByName(routeId,stop2Name,goBack);

				 if(si2==null) {
					 continue;				 
				 }
				 stop2Name = si2.nameSrc();
				 stop2 = si2.stopId;
				 
				 //-----------------------------------------------
				 JSONArray Fares = fare.getJSONArray("Fares");
				 
				 if(citycode.equals("tan")) {
					 //相同票價的票種合併為一筆
					 HashMap<Integer,HashMap<String,ArrayList<String>>> fareTable = new HashMap<Integer,HashMap<String,ArrayList<String>>>();
					 // For "tan", fares are grouped as price → ticket type name → passenger names,
					 // so one row is written for each price and ticket type.
					 for(int j=0;j<Fares.length();++j) {
						 JSONObject faresEntity = Fares.getJSONObject(j);
						 int ticketType = faresEntity.getInt("TicketType");
						 int passengerType =faresEntity.getInt("FareClass");
						 String type="";
						 // A code outside either name table leaves type empty, and that fare is
						 // then dropped.
						 try {type= ticketTypeNames[ticketType]+passengerTypeNames[passengerType];} catch(Exception e){}
						 int fare1 =faresEntity.getInt("Price"); 
						// Zero or negative prices are never inserted.
						if(fare1 > 0 && !type.isEmpty()) {
								HashMap<String,ArrayList<String>> element = fareTable.get(fare1);
								if(element != null) {
									ArrayList<String> typeList = element.get(ticketTypeNames[ticketType]);
									if(typeList == null) {
										ArrayList<String> val = new ArrayList<String>();
										val.add(passengerTypeNames[passengerType]);
										element.put(ticketTypeNames[ticketType],val);
										
									} else {
										typeList.add(passengerTypeNames[passengerType]);
									}
								} else {
									ArrayList<String> typeList = new ArrayList<String>();
									 typeList.add(passengerTypeNames[passengerType]);
									 HashMap<String,ArrayList<String>> val = new HashMap<String,ArrayList<String>>();
									 val.put(ticketTypeNames[ticketType], typeList);
									 fareTable.put(fare1, val);
								}

						}
					 } //for
					 // For example, TicketType 1 with FareClass 1 and 2, both at price 20, gives
					 // one row labelled 一般票成人學生 with amount 20; the row order follows HashMap
					 // iteration.
					 for(Integer fare1:fareTable.keySet()) {
						 HashMap<String,ArrayList<String>> typeList = fareTable.get(fare1);
						 for(String typeName:typeList.keySet()) {
							 ArrayList<String> typeIds = typeList.get(typeName);
							 String typeStr="";
							 for(String tps:typeIds) {
								 typeStr += tps;
							 }
							 insertFare(conn,routeId,stop1Name,stop2,stop2Name,typeName+typeStr,""+fare1,order);
						 }
					 }
				 } //if
				 //其他城市直接insert to mysql
				 if(!citycode.equals("tan")) {
					 for(int j=0;j<Fares.length();++j) {
						 JSONObject faresEntity = Fares.getJSONObject(j);
						 // Other cities use the API's FareName text as the label directly, without
						 // grouping.
						 String type = faresEntity.get("FareName").toString();
						 int fare1 = faresEntity.getInt("Price"); 
						 
						if(fare1 > 0 && !type.isEmpty()) {
							insertFare(conn,routeId,stop1Name,stop2,stop2Name,type,""+fare1,order);
						 }
					 }
				}
			  } catch(Exception e) {}
			}
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * Refreshes every route in the single city database listed in updateAllRouteFares, prints the
	 * mrtfare row counts before and after, and commits only after confirmation.
	 */
	public static void main(String args[])
	{
		Connection dbConn = openConnection2();
		// The connection has auto-commit off, so the new count reflects the uncommitted deletes
		// and inserts of this session.
		String oldCount = DatabaseExporter.countRows(dbConn,"mrtfare");
		updateAllRouteFares(dbConn);
		String newCount = DatabaseExporter.countRows(dbConn,"mrtfare");
		try {
			
			System.out.println("OldMRTFares: "+oldCount+"\nNewMRTFares: "+newCount);
			Scanner scanner = new Scanner(System.in);
			System.out.println("save the Fare?(y/n)");
			String decision = scanner.nextLine();
			// Only an answer starting with lowercase "y" commits; any other answer closes the
			// connection without a commit call.
			if(decision.startsWith("y")){
	        	if(!dbConn.getAutoCommit())
					dbConn.commit(); //mysql dose not commit automatically
	        	System.out.println("Preparing upload modified DB content to server");
			}
			dbConn.close();
		}catch(Exception e) {}
	}
	

	
	/**
	 * Queries the route-fare API for one route and passes each matching route-fare object to
	 * insertStageFares; a failed download or unparsable body returns false before any insert.
	 */
	private boolean fetchRouteFares(Connection conn,String routeId){
	      String cityCode=routeId.substring(0, 3);
	      String rId = routeId.substring(3);  
	      int subRouteIdLength = BusDataBuilder.subRouteIdLength(cityCode);
		  // When subRouteIdLength is not -1, the last (subRouteIdLength-4) characters are cut from
		  // the id. For example, "12340" with length 5 becomes the filter id "1234".
		  String filter = "RouteID eq '" + (subRouteIdLength==-1?rId:rId.substring(0, rId.length()-(subRouteIdLength-4))) +"'";
		  String bcityName=CityCodeMapper.cityName(cityCode);
		  // The OData filter contains spaces and quotes, so it is URL-encoded before it is joined
		  // into the query string.
		  filter = URLEncoder.encode(filter);

		        String routeUrl = TdxRequestSigner.getPtxBaseUrlWithVersion()+"/Bus/RouteFare/City/"+bcityName+"?$filter="+filter+"&$top=100000&$format=JSON";

		        // Tainan uses the v3 base URL, and InterCity uses its own path without a city
		        // name.
		        if(bcityName.equals("Tainan")) {
		      	  routeUrl =  TdxRequestSigner.getPtxV3Url()+"/Bus/RouteFare/City/"+bcityName+"?$filter="+filter+"&$top=100000&$format=JSON";
		        }
		     

		      else if(bcityName.equals("InterCity")) {
					  routeUrl = TdxRequestSigner.getPtxBaseUrlWithVersion()+"/Bus/RouteFare/InterCity?$filter="+filter+"&$top=100000&$format=JSON";
					   
		      }
		      // This makes a single attempt with no retry.
		      String bus = download(routeUrl,"",1);
		     
		      if(bus==null) {
		    	return false;        
		      }
		      JSONArray routes=null;
		      // The "tan" response wraps the list in an object under "RouteFares", while other
		      // cities return a bare array.
		      if(cityCode.equals("tan")) {
		    	  JSONObject jobject = new JSONObject(bus);
		    	  routes = jobject.getJSONArray("RouteFares");
		      } else {
	    	 	try {
					routes = new JSONArray(bus);
				} catch (Exception e1) {
				}
		      }
			  if(routes==null) return false;
			  // The API filter alone is not relied on: each object is checked again against the
			  // route id without its city prefix. For sub-route cities only the first
			  // subRouteIdLength characters of SubRouteID are compared.
			  for(int i =0;i<routes.length();++i) {
			  	 JSONObject routeFare = routes.getJSONObject(i);
			  	 String pureRouteId = routeId.substring(3);
			  	 if(subRouteIdLength==-1) {
			  	   if((pureRouteId).equals(routeFare.getString("RouteID"))) 						
				  	     insertStageFares(conn,routeId,routeFare);
			  	 } else {
			  	   if((pureRouteId).equals(routeFare.getString("SubRouteID").substring(0, subRouteIdLength)))
					  	insertStageFares(conn,routeId,routeFare);
			  	}
				  } //for
				  return false;
		}
	/**
	 * Matches on the part of each stop id before the first underscore, despite the parameter name,
	 * and on the exact direction string.
	 */
	private StopInfo findStopById(String routeId, String stop1Name,String goBack2)
	{
		ArrayList<StopInfo> stopInfoS = ReadStopInfo.getStopInfoByRouteId(routeId);
		if(stopInfoS==null) return null;
		for(StopInfo si:stopInfoS) {
			String stopId = si.stopId;
			stopId = stopId.split("_")[0];
			if(stopId.equals(stop1Name)&& si.goBack.equals(goBack2))
				return si;
		}
		return null;
		
	}
	
	/**
	 * Opens the MySQL connection with UTF-8 settings and auto-commit off; on failure it prints the
	 * trace and returns null.
	 */
	private static Connection openConnection2() 
	{
		Connection conn=null;
		try {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn= DriverManager.getConnection(
						"jdbc:mysql://"+dbHost+":"+dbPort+"/"+dbName+
						"?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8",
						dbUser, dbPassword);	
				// With auto-commit off, deletes and inserts stay pending until main commits them.
				conn.setAutoCommit(false);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return conn;
	}

	/**
	 * Must run before parseFareTable on the same page, since it replaces the static maps that
	 * decode that page's codes.
	 */
	private void loadOptionLists(String data)
	{
		typeOptions = parseOptions(data,"<select name=\"ddltype\"","</select>",0);
		carOptions = parseOptions(data,"<select name=\"ddlcar\"","</select>",1);
		stop1Options = parseOptions(data,"<select name=\"ddlStop1\"","</select>",2);
		stop2Options = parseOptions(data,"<select name=\"ddlStop2\"","</select>",2);
	}
	/**
	 * Replaces the fares of each route: it deletes the route's mrtfare rows and then refetches
	 * them from the API, so a failed fetch leaves the route with no rows.
	 */
	public static void updateAllRouteFares(Connection dbConn) {
		ArrayList<String> dbNames = new ArrayList<String>();

		dbNames.add("citydb/bustainan");
		ReadBusInfoDB.initialize(dbNames,"Zh_tw");
		while(!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch(Exception e) {}
		}
		int counter=0;
		HashSet<String> allRouteIdList = ReadBusInfoDB.allRouteIdList;
		for(String routeId:allRouteIdList) {
			
			System.out.println("Process "+counter+"/"+allRouteIdList.size()+" :"+routeId);
			if(counter>=0) {
				RouteFareUpdater rf = new RouteFareUpdater();
				rf.verbose=true;
				// The delete runs before the fetch, so earlier rows never stay beside the new
				// ones.
				rf.deleteRouteFares(dbConn,routeId);
				rf.fetchRouteFares(dbConn,routeId);
			}


			counter++;
		}
		
	}
	/**
	 * Scrapes all runs that share this route's number and branch, collects their rows in fareRows,
	 * then resolves stop names and inserts them. It returns false early when the route is unknown
	 * or the run list cannot be parsed.
	 */
	private boolean processRoute(Connection conn,String routeId) {
		String city = routeId.substring(0, 3);
		String rid = routeId.substring(3);  
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if(routeInfo == null) return false;
		String routeName = routeInfo.nameSrc;
		// Characters 3 to 6 are the route number and character 7 is the branch; for "abc12345"
		// these are "1234" and "5". An id shorter than 8 characters throws here.
		String onlyRouteId = routeId.substring(3, 7);
		String ver = routeId.substring(7,8);
		JSONObject jBusRoutes=null;
		int tries= 2;
		// Makes at most two attempts; after a failed parse the name is shortened and sent again.
		while(true){
			String url = buildUrl("wwwxx*taiwanbusxx*twzz*app_apizz*Testzz*RouteStop.ashx?routeNo=")+URLEncoder.encode(routeName)+"&Lang=&like=y";
			
			String routeResultStr = download(url,"",1);
			try {
				jBusRoutes = new JSONObject(routeResultStr);
			} catch (Exception e) {
			}
			//if parse error, try again, strip the alpha tail
			if(jBusRoutes != null ) break;
			// The name is cut just after its first run of digits, so "A12B" becomes "A12"; a name
			// with no digit does not match and stays unchanged.
			routeName = routeName.replaceAll("^(.*?\\d+).*$", "$1");
			if(--tries<=0) {
				return false;
			}
		} //while
		// getJSONArray throws when the key is missing, so the null check below only guards a null
		// value.
		JSONArray routeResult = jBusRoutes.getJSONArray("routeResult");
		
		
		if(routeResult == null) return false;
		fareRows.clear();
		for(int r = 0;r<routeResult.length();++r) {
			JSONObject resultObj = (JSONObject)routeResult.getJSONObject(r);
			String onlyId = resultObj.getString("route_no");
			String verId=resultObj.getString("route_branch");
			// The search matches names loosely, so runs of other routes or branches are skipped
			// here.
			if(!(onlyId+verId).equals(onlyRouteId+ver)) { 
				//不同路段號碼,略過
				continue;
			}
			//此處要第一次抓goback 
			String goBack = resultObj.getString("goBack");
			String runId = resultObj.getString("run_id");
			
			// Each run has its own fare page, named by its run_id.
			String wUrl="webxx*taiwanbusxx*twzz*eBUSzz*subsystem/ticket/TMSquery.aspx?run_id="+runId+"&language=Ch";
			String fareUrl=buildUrl(wUrl);
			String data = download(fareUrl,"",1);
			if(data == null) continue;
			// The option maps are rebuilt for each run, because codes on one page may differ from
			// another's.
			loadOptionLists(data);
			parseFareTable(conn,routeId,data,goBack);
 			   
			
		}
		//insert rows to mysql
		//format routeid,getReturn,src,dst,,mutiple price 
		for(String row:fareRows) {
			// The limit of -1 keeps trailing empty parts, so a row with an empty price still
			// splits into six parts.
			String toks[] = row.split("@@", -1);
			int traintype;
			String stop1Name,stop2Name,stop2,price,price2;
			String routeId2;
			// A two-part row comes from the price-text fallback. It is stored as one section-fare
			// entry with stop id FARESEC, amount "0" and order 1.
			if(toks.length==2) {
				routeId2 = toks[0];
				price = toks[1];
				stop1Name = "分段票價";
				stop2Name = "";
				stop2 = "FARESEC";
				price2="0";
				traintype=1;
			} else {
				// Parts 1 to 5 are direction, from name, to name, label and price; part 0 is
				// ignored in favour of routeId.
				int baseItem=1;
				routeId2 = routeId;
				String goBack = toks[baseItem++];
				stop1Name = toks[baseItem++];
				stop2Name = toks[baseItem++];
				// Direction "1" swaps the names before lookup, the same way insertStageFares does
				// for API stage fares.
				if(goBack.equals("1")) {
					String tmp = stop1Name;
					stop1Name=stop2Name;
					stop2Name=tmp;
				}
				// A row is dropped when either stop name does not resolve on this route in its
				// direction.
				StopInfo si1 = findStopByName(routeId2,stop1Name,goBack);
				if(si1==null) continue;
				stop1Name = si1.nameSrc();
				// The origin stop's sequence number becomes the stored order.
				traintype= si1.sequenceNo;
				
				StopInfo si2 = findStopByName(routeId2,stop2Name,goBack);
				if(si2==null) continue;
				
				stop2 = si2.stopId;
				stop2Name = si2.nameSrc();
				price = toks[baseItem++];
				price2 = toks[baseItem++];
				// Cells showing "--" have no price and are not stored.
				if(price2.equals("--")) continue;
			}
			// The label goes into the normal column and the price into easy, the same order
			// insertStageFares uses.
			insertFare(conn,routeId2, stop1Name,  stop2,   stop2Name,  price,  price2, traintype);
		}
		return false;
	}
	/**
	 * Removes every mrtfare row for the route; errors are dropped, and the change stays pending
	 * until commit.
	 */
	private void deleteRouteFares(Connection conn,String routeId) {
		try {
			PreparedStatement st = conn.prepareStatement("delete from mrtfare where dstrouteid=?");
			st.setString(1, routeId);
			st.executeUpdate();
			st.close();
		}catch(Exception e) {}
	
	}
	
	/**
	 * Prints each route in the listed city databases that has no mrtfare rows, with a running
	 * missing total beside the count of routes checked so far; it writes nothing.
	 */
	public static boolean checkAllRoutes(Connection conn)
	{
		ArrayList<String> dbNames = new ArrayList<String>();
		dbNames.add("citydb/busyilancounty");
		dbNames.add("citydb/buschanghuacounty");
		dbNames.add("citydb/buschiayi");
		dbNames.add("citydb/buschiyicounty");
		dbNames.add("citydb/bushsinchu");
		dbNames.add("citydb/bushsinchucounty");
		dbNames.add("citydb/bushualiencounty");
		dbNames.add("citydb/busmiali");
		dbNames.add("citydb/busnanto");
		dbNames.add("citydb/buspenghu");
		dbNames.add("citydb/buspingtong");
		dbNames.add("citydb/bustaitung");
		dbNames.add("citydb/busyunlin");
		dbNames.add("citydb/busintercity");
		
		
		ReadBusInfoDB.initialize(dbNames,"Zh_tw");
		while(!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch(Exception e) {}
		}
		HashSet<String> allRouteIdList = ReadBusInfoDB.allRouteIdList;
		fareRows.clear();
		int total=0;
		int counter=0;
		for(String routeId:allRouteIdList) {
			
			RouteFareUpdater r = new RouteFareUpdater();
			r.verbose=true;
			// A failed count query also returns false, so such routes are reported as missing.
			if(!r.routeExists(conn,routeId))  {
				total++;
				System.out.println("Not exist: "+routeId+" ("+total+"/ "+counter);
			}
			counter++;
		}
		return true;
	}
	/**
	 * Returns true when at least one mrtfare row has this dstrouteid; an SQL error gives false.
	 */
	private boolean routeExists(Connection conn,String routeId) {
		boolean bRet = false;
		try {
			PreparedStatement stmt = conn.prepareStatement("select count(*) from mrtfare where dstrouteid=?");
			stmt.setString(1, routeId);
			
			ResultSet rs = stmt.executeQuery();
			// count(*) yields exactly one row, so this loop reads a single value.
			while(rs.next())
			{
				int counter = rs.getInt(1);
				if( counter>0) bRet = true;
			}
			rs.close();
			stmt.close();
			
			return bRet;
		}catch(Exception e) {
			
		}
		return bRet;
	}
	
}
