/*
 * Fills the metro fare table in a MySQL database and then, on request, commits it and exports the
 * table to an archive. main loads station data for one metro network through ReadBusInfoDB, opens
 * a connection with auto-commit off, and runs the importers one after another. Each importer first
 * deletes the rows for its city code and then inserts fresh rows. importRailFaresFromApi and
 * importTmrFares walk every route's stops and query a per-station fare service; importMetroFares
 * reads one JSON origin-destination fare list per city. Nothing is kept until main commits, after
 * comparing table descriptions taken before and after the import.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.TdxRequestSigner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetroFareImporter {
	/**
	 * When true, download and importMetroFares print progress and raw JSON nodes.
	 */
	public static boolean debug = false;
	private static final String userAgent = "Mozilla/5.0";
	public static final String byteOrderMark="\uFEFF";
	/**
	 * Table name used by every delete and insert statement below.
	 */
	public static String fareTable="mrtfare";
	private static String dbUser="example_train2";
	private static String dbPassword="DB_PASSWORD";
	private static String dbPort="3306";
	private static String dbHost="127.0.0.1";
	private static String dbName="example_bus";
	
	/**
	 * Label arrays indexed by the 1-based numeric codes in the fare JSON: code n maps to element
	 * n-1, and codes outside the array stay as their number.
	 */
	public static String []trainTypes=new String[]{"普通","直達"};
	public static String []ticketTypes=new String[]{"單程票","來回票/IC卡","電子票證","回數票","定期票(30天期)","定期票(60天期)"};
	public static String []passengerTypes=new String[]{"成人","學生","孩童","敬老","愛心","愛心孩童","愛心優待","團體"};
	
	/**
	 * Tries the GET up to nTry times and returns the gunzipped UTF-8 body, or null if every
	 * attempt fails or nTry starts at zero or below. A non-200 reply and any exception other than
	 * a bad URL are silent and just count as one failed attempt. destinationFilePath is only
	 * printed and nothing is written to disk.
	 */
	public static String download(String queryURL,String destinationFilePath,int nTry){
		int BUFFER_SIZE = 8192;
		byte [] result=null;
		String strResult=null;
		while(nTry>0){
			try{
				
				if(debug)System.out.println("[BUS] Downloading ...."+queryURL);

				URL obj = new URL(queryURL);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();

				con.setRequestMethod("GET");
				con.setConnectTimeout(3000);
				con.setReadTimeout(3000);
				con.setRequestProperty("User-Agent", userAgent);
				TdxRequestSigner.signPtxRequest(queryURL, con, false);
				// The body is always read through GZIPInputStream, so a reply that is not gzip
				// throws, is caught below and is retried.
				con.setRequestProperty("Accept-Encoding", "gzip");
				
				int responseCode = con.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) { 
					InputStream	webpage = con.getInputStream();
					GZIPInputStream input = new GZIPInputStream(webpage);
					
					int b=0;
					byte buffer[] = new byte[BUFFER_SIZE];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while(true){
						b = input.read(buffer);
						if (b <= 0) break;
						baos.write(buffer, 0, b);
					}
					result=baos.toByteArray();
					strResult=new String(result,"UTF-8");
					result=null;
					baos.close();
					input.close();
					webpage.close();
					if(debug)System.out.println("File downloaded to "+destinationFilePath);
					
					
				} 
				else {
					if(debug)System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				con.disconnect();
				
			}
			catch(MalformedURLException ex){
				ex.printStackTrace();
			}
			catch(Exception e){
			}
			// Stops at the first attempt that produced a body, so later attempts run only after a
			// failure.
			if(strResult!=null)
				break;
			nTry--;
			if(debug)System.err.println("Retry downloading http, nTry="+nTry);
		}
		return strResult;

	}
	public static String findStopKey(HashSet allRouteIdList,String stopName){
		for(Object routeId:allRouteIdList){
			ArrayList<StopInfo> stopInfos=ReadStopInfo.getStopInfoByRouteId((String)routeId);
			for(StopInfo stopInfo:stopInfos){
				if(stopInfo.nameSrc().equals(stopName)){
					return stopInfo.routeId+"@@"+stopInfo.stopId;
				}
			}
			
		}
		return null;
	}
	/**
	 * Returns null if the driver can't load or connect, after printing the trace. Auto-commit is
	 * turned off so that every importer's deletes and inserts stay pending until main commits
	 * them.
	 */
	private static Connection createConnection(){
		Connection conn=null;
        try{
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            conn=DriverManager.getConnection("jdbc:mysql://"+dbHost+":"+dbPort+"/"+dbName+"?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8",dbUser,dbPassword);
            conn.setAutoCommit(false);
       }
        catch(Exception e){
        	e.printStackTrace();
        }
        return conn;
	}
	
	/**
	 * Pulls the result table out of a station fare page and turns each data row into one
	 * "_"-joined string of its font-cell texts. The header row and the second cell of each row are
	 * skipped, so cells A,B,C,D,E give "A_C_D_E". It returns null when the table isn't found and
	 * may return a partial list if an exception stops parsing partway.
	 */
	public static ArrayList parseStopNamesFromHtml(String html){
		ArrayList stopNames=new ArrayList();
		try{
			// Line breaks are removed so that the non-greedy patterns can match tables and rows
			// that span several lines.
			html=html.replace("\r\n", "");
			
			String tableRawString=null;
			Pattern pattern;
			Matcher matcher;
			
			//抓<table>
			pattern = Pattern.compile("<table border=\"1\" summary=\"這個表格是顯示單一車站至所有車站之查詢結果。\".*?>(.*?)<\\/table");
			matcher = pattern.matcher(html);
			if (matcher.find()) {
				tableRawString=matcher.group(1);
			}
			if(tableRawString==null)
				return null;
			
			pattern = Pattern.compile("<tr>(.*?)<\\/tr>");
			matcher = pattern.matcher(tableRawString);
			int rowId=0;
			while (matcher.find()) {
				// The first tr match is the header row.
				if(rowId++ ==0)
					continue;
				String row=matcher.group(1);
				
				pattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
				Matcher matcher_row = pattern.matcher(row);
				int fieldId=0;
				String stopNameData="";
				while (matcher_row.find()) {
					if(fieldId ++ ==1)
						continue;
					if(!stopNameData.isEmpty())
						stopNameData+="_";
					stopNameData+=matcher_row.group(1);
				}
				stopNames.add(stopNameData);
				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return stopNames;
	}
	
	/**
	 * Older HTML-scraping path for the city code "tmr"; main calls importRailFaresFromApi instead.
	 * Only stops with goBack "0" are used as origins, so each station is queried once per route
	 * rather than once per direction.
	 */
	public static void importTmrFares(Connection conn){
		try{
			Statement s=conn.createStatement();
			String sql="delete from "+fareTable+" where citycode='tmr'";
			s.executeUpdate(sql);
			sql="insert into "+fareTable+" (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,?,?,'',?)";
			PreparedStatement insert=conn.prepareStatement(sql);
			HashSet allRouteIdList=ReadBusInfoDB.allRouteIdList;
			Iterator it=allRouteIdList.iterator();
			int nInLine=0;
			while(it.hasNext()){
				String routeId=(String)it.next();
				ArrayList stopInfo=ReadStopInfo.getStopInfoByRouteId(routeId);
				for(int i=0;i<stopInfo.size();++i){
					StopInfo si=(StopInfo)stopInfo.get(i);
					if(!si.goBack.equals("0"))
						continue;
					System.out.println("Processing "+si.name());
					// The station code is the stop ID with its first three characters and any "_"
					// suffix removed, e.g. "abcXYZ_0" gives "XYZ".
					String queryURL="http://web.metro.taipei/c/TicketALLresult.asp?s2elect="+si.stopId.substring(3).split("_")[0];
					String rawData=download(queryURL,"",3);
					ArrayList dstStops=parseStopNamesFromHtml(rawData);
					for(int j=0;j<dstStops.size();++j){
						String [] fields=((String)dstStops.get(j)).split("_");
						// The first joined cell holds two space-separated words, and the second
						// one is taken as the origin name. The remaining fields follow the order
						// produced by parseStopNamesFromHtml.
						String src=fields[0].split(" ")[1];
						String dst=fields[1];
						String dstRouteId=findStopKey(allRouteIdList,dst);
						String dstStopId=dstRouteId.split("@@")[1];
						dstRouteId=dstRouteId.split("@@")[0];
						
						String normal=fields[2];
						String easy=fields[3];
						String discount=fields[4];
						String traveltime=fields[5];
						
						insert.setString(1,routeId.substring(0, 3));
						insert.setString(2,src);
						insert.setString(3,dstRouteId);
						insert.setString(4,dstStopId);
						insert.setString(5,dst);
						insert.setString(6,normal);
						insert.setString(7,easy);
						insert.setString(8,discount);
						insert.setString(9,traveltime);
						insert.executeUpdate();
						++nInLine;
					}
				}
			}
			
			System.out.println("Inserted "+nInLine+" records");
			insert.close();
			s.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces every row for metroCityCode with one row per fare entry of each origin-destination
	 * pair in the online fare list. If the download fails it returns before deleting anything, so
	 * existing rows are kept. Columns are filled as follows: dstrouteid gets the city code plus
	 * the first character of the destination ID, dststopid gets the full key, normal gets the
	 * ticket label, easy the passenger label and discount the price.
	 */
	public static void importMetroFares(Connection conn,String metroCityCode,boolean hasTrainType){
		try{
			// $top=30000 asks for up to 30000 records in one response, and CityCodeMapper turns
			// the short city code into the ID the API path expects.
			String queryURL=TdxRequestSigner.getPtxBaseUrlWithVersion()+"/Rail/Metro/ODFare/"+CityCodeMapper.getCityId(metroCityCode)+"?$top=30000&$format=JSON";
			
			String rawData=download(queryURL,"",3);
			if(rawData==null)//Web error
				return;
			Statement s=conn.createStatement();
			String sql="delete from "+fareTable+" where citycode='"+metroCityCode+"'";
			s.executeUpdate(sql);
			sql="insert into "+fareTable+" (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement insert=conn.prepareStatement(sql);
			JSONArray nodes=new JSONArray(rawData);
			int nInLine=0;
			for(int i=0;i<nodes.length();++i){
				JSONObject node=nodes.getJSONObject(i);
				if(debug)System.out.println(node);
				String src=node.getJSONObject("OriginStationName").getString("Zh_tw");
				String dst=node.getJSONObject("DestinationStationName").getString("Zh_tw");
				String trainType="";
				if(hasTrainType){
					// Only networks called with hasTrainType read TrainType, so the others store
					// an empty train type.
					int tType=Integer.parseInt(node.get("TrainType").toString());
					trainType=tType+"";
					if(tType>0 && tType<=trainTypes.length)
						trainType=trainTypes[tType-1];
				}
				String travelTime=node.get("TravelTime").toString();
				String dstRouteId=node.getString("DestinationStationID");
				// Example: city "kmr" and destination ID "R10" give dstId "kmrR" and key
				// "kmrR10_0".
				String dstId=metroCityCode+dstRouteId.substring(0, 1);
				dstRouteId=metroCityCode+dstRouteId+"_0";
				JSONArray faresNode=node.getJSONArray("Fares");
				for(int j=0;j<faresNode.length();++j){
					JSONObject fareNode=faresNode.getJSONObject(j);
					String fare=fareNode.get("Price").toString();
					int grade=Integer.parseInt(fareNode.get("TicketType").toString());
					int passengerType=Integer.parseInt(fareNode.get("FareClass").toString());
					String gradeName=""+grade;
					String passengerTypeName=""+passengerType;
					if(grade>0 && grade<=ticketTypes.length)
						gradeName=ticketTypes[grade-1];
					if(passengerType>0 && passengerType<=passengerTypes.length)
						passengerTypeName=passengerTypes[passengerType-1];
					
					// A trip to the same station is stored with travel time 0 whatever the API
					// reports.
					if(dst.equals(src))
						travelTime="0";
					insert.setString(1,metroCityCode);
					insert.setString(2,src);
					insert.setString(3,dstId);
					insert.setString(4,dstRouteId);
					insert.setString(5,dst);
					insert.setString(6,gradeName);
					insert.setString(7,passengerTypeName);
					insert.setString(8,fare);
					insert.setString(9,trainType);
					insert.setString(10,travelTime);
					insert.executeUpdate();
					++nInLine;
				}
			}
			
			System.out.println("Inserted: "+nInLine+" records");
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The busy-wait is needed because ReadBusInfoDB.initialize signals completion only through
	 * bInitialized, and the route and stop lookups used by the importers need that data loaded.
	 */
	public static void main(String [] args){
        ArrayList dbFileNames=new ArrayList();
        dbFileNames.add("citydb2/mrttaipei");
        ReadBusInfoDB.initialize(dbFileNames,"Zh_tw");
        while(!ReadBusInfoDB.bInitialized){
        	try{Thread.sleep(100);}catch(Exception e){}
        }
        Connection conn=createConnection();
        // The table description taken here, before any import, is printed next to the one taken
        // after, so the user can compare them before choosing to commit.
        String tableDescription0=TableSnapshot.describeTable(conn,"mrtfare");
        
        // importRailFaresFromApi handles city code "tmr" from the loaded station data, and the
        // following calls handle one city code each from the online fare list.
        importRailFaresFromApi(conn);
        importMetroFares(conn,"kmr",false);
        importMetroFares(conn,"tam",true);
        importMetroFares(conn,"klr",false);
        importMetroFares(conn,"tcr",false);
        String tableDescription1=TableSnapshot.describeTable(conn,"mrtfare");
        System.out.println("OldMRTFares: "+tableDescription0+"\nNewMRTFares: "+tableDescription1);
        
        
        Scanner scanner = new Scanner(System.in);
        System.out.println("save the Fare?(y/n)");
		String strTmp=scanner.nextLine();
		// Only an answer starting with "y" commits. The export runs after the commit so that the
		// archive contains the new rows.
		if(strTmp.startsWith("y")==true){
			try{
				if(!conn.getAutoCommit()){
					//commit first
					conn.commit();
				}
				TableSnapshot.exportTables("../HostMonster/dbdata","new",new String []{"mrtfare"},"mrtfare.zip", "/public_html/dbdata");
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(conn!=null){
			try{
				conn.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Rebuilds the "tmr" rows by posting each origin station's code to the metro station fare API.
	 * Destinations are matched against the loaded stops as "line label" plus a space plus "station
	 * name", and any destination with no matching stop is skipped. The citycode column is the
	 * first three characters of the origin route ID.
	 */
	public static void importRailFaresFromApi(Connection conn){
		try{
			Statement s=conn.createStatement();
			String sql="delete from "+fareTable+" where citycode='tmr'";
			s.executeUpdate(sql);
			sql="insert into "+fareTable+" (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,?,?,'',?)";
			PreparedStatement insert=conn.prepareStatement(sql);
			HashSet allRouteIdList=ReadBusInfoDB.allRouteIdList;
			Iterator it=allRouteIdList.iterator();
			int nInLine=0;
			while(it.hasNext()){
				String routeId=(String)it.next();
				ArrayList stopInfo=ReadStopInfo.getStopInfoByRouteId(routeId);
				for(int i=0;i<stopInfo.size();++i){
					StopInfo si=(StopInfo)stopInfo.get(i);
					if(!si.goBack.equals("0"))
						continue;
					System.out.println("Processing "+si.name());
					// Takes the part after "-" in the trimmed stop ID, e.g. "abcR-10_0" becomes
					// "R-10" and then "10".
					String stopCode=si.stopId.substring(3).split("_")[0].split("-")[1];
					String queryURL="https://web.metro.taipei/apis/metrostationapi/ticketroutetimesinglestationinfo";
					String postData="{\"StartSID\":\""+stopCode+"\",\"Lang\":\"tw\"}";
					
					// The third argument is passed as 1 here, while download above is given 3
					// tries. A null or malformed reply makes the JSONArray constructor throw, and
					// the catch below then ends the whole import.
					String jsonArrayString=ApiClient.postJson(queryURL, postData, 1);
					JSONArray jsonArray=new JSONArray(jsonArrayString);
					for(int j=0;j<jsonArray.length();++j){
						JSONObject jsonObj=jsonArray.getJSONObject(j);
						String src=jsonObj.getString("StartStationName");
						String dst=jsonObj.getString("EndStationName");
						String dstLineName=jsonObj.getString("EndStationLabel");
						
						String [] stopInFo=new String[]{src,dstLineName+" "+dst};
						String dstRouteId=findStopKey(allRouteIdList,stopInFo[1]);
						if(dstRouteId==null)
							continue;
						String dstStopId=dstRouteId.split("@@")[1];
						dstRouteId=dstRouteId.split("@@")[0];
						
						String normal=jsonObj.get("DeductedFare").toString();
						String easy=jsonObj.get("Discount60").toString();
						String discount=jsonObj.get("Discount40").toString();
						String traveltime=jsonObj.get("TravelTime").toString();
						
						// The fare fields are mapped in order: DeductedFare to normal, Discount60
						// to easy and Discount40 to discount.
						insert.setString(1,routeId.substring(0, 3));
						insert.setString(2,stopInFo[0]);
						insert.setString(3,dstRouteId);
						insert.setString(4,dstStopId);
						insert.setString(5,stopInFo[1]);
						insert.setString(6,normal);
						insert.setString(7,easy);
						insert.setString(8,discount);
						insert.setString(9,traveltime);
						insert.executeUpdate();
						++nInLine;
					}
				
				}
			}
			
			System.out.println("Inserted "+nInLine+" records");
			insert.close();
			s.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
