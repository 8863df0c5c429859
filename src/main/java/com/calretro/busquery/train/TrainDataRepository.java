/*
 * Keeps a per-date train timetable in an SQLite database and answers queries from it as JSON
 * arrays. Each of the three query methods first calls updateTrainDataAndCleanup. For a date inside
 * the window of two weeks to 59 days from today, that method runs importTrainData, which creates
 * the tables, deletes old rows and, if dateinfo lacks the date, downloads that day's JSON and
 * bulk-inserts traininfo and timeinfo rows. The query methods then open their own connection
 * through the SQLite or SQLDroid helper and build JSON from the tables. Dates travel as yyyyMMdd
 * strings, so string comparison gives date order.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.util.FileDownloader;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainDataRepository
{
    /**
     * Loads org.sqlite.JDBC so the driver registers with DriverManager, then opens the file with
     * autocommit off, so writes stay pending until importTrainData commits. On failure it prints
     * the error and returns null. Callers then fail on createStatement inside their own try, so a
     * bad path shows up as an empty or partial result rather than an exception.
     */
    public static Connection openSqliteConnection(String path) 
	{
	      String url = "jdbc:sqlite:" + path;
	      Connection conn = null;
	      
	      try 
	      {
	    	 Class.forName("org.sqlite.JDBC").newInstance();
	         conn = DriverManager.getConnection(url);
	         conn.setAutoCommit(false);
	      } 
	      catch (Exception e)
	      {
	    	 System.out.println(e.getMessage());
	    	 e.printStackTrace();
	    	 return null;
	      }
	      
	      return conn;
	   }
    
    public static void main(String[] args)
	{
		TrainDataRepository repo = new TrainDataRepository();
		JSONArray arr = repo.queryTrainsBetweenStations("2017-11-13", "1411", "1025", "tmp.zip", "tmpx", "test12.db", false, false);
		System.out.println(arr);
	}
    
    /**
     * Registers the SQLDroid driver explicitly and opens the file with autocommit on. Each
     * statement is therefore committed as it runs, and importTrainData skips its final commit.
     * Failures print and return null, which affects callers the same way as openSqliteConnection.
     */
    public static Connection openSqldroidConnection(String path) 
	{
    	long llStartTime = System.currentTimeMillis();
	      Connection conn = null;
	      
	      try 
	      {
	    	 DriverManager.registerDriver((Driver) Class.forName("org.sqldroid.SQLDroidDriver").newInstance());

	    	 conn = DriverManager.getConnection("jdbc:sqldroid:" + path);
	         conn.setAutoCommit(true);
	      } 
	      catch (Exception e)
	      {
	    	 System.out.println(e.getMessage());
	    	 e.printStackTrace();
	    	 return null;
	      }
	      long llEndTime = System.currentTimeMillis();
	      
	      return conn;
	   }
    
    // 單引號加倍，避免字串值破壞SQL語句
    private static String escapeSql(String value)
    {
    	// Example: a value a'b becomes a''b, which SQL reads back as a'b inside the quoted
    	// literal. A null value stays null.
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Returns the date 14 days from now as yyyyMMdd in the default time zone. The 14 days are
     * 2*7*24*60*60*1000 = 1,209,600,000 ms, which still fits in an int. The result is the earliest
     * date the query methods accept and also the cutoff below which importTrainData deletes rows.
     */
    public String getTwoWeeksLaterDate( )
	{
    	Date date = new Date();
    	SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
    	long cur = date.getTime();
    	long twoWeeks = (2 * 7 * 24 * 60 * 60 * 1000);
    	Date targetDate = new Date(cur + twoWeeks);
    	String dateStr = formatDate.format(targetDate);
    	return dateStr;
	}
    /**
     * Strips the dashes from the date to form the yyyyMMdd file name, downloads the zip from a
     * host set by the busquery.fixedIpHost property, and extracts it under unzipPath. It then
     * reads the extracted yyyyMMdd.json whole and returns its TrainInfos array. If the download,
     * unzip, read or parse throws, it returns null.
     */
    public JSONArray downloadTrainInfos(String date, 
    		String zipFilePath, 
    		String unzipPath)
    {
    	JSONArray traininfos = null;
    	String dateStr = "";
    	
    	try
    	{
    		dateStr = date.replace("-", "");
    	
    		FileDownloader.download("http://" + System.getProperty("busquery.fixedIpHost", "163.29.3.98") + "/json/" + dateStr + ".zip", zipFilePath);
    		FileDownloader.unzip(zipFilePath, unzipPath);
    		
            String filenameall      = unzipPath +"/"+ dateStr +".json";
            FileInputStream fis     = new FileInputStream(filenameall);
            InputStreamReader isr   = new InputStreamReader(fis);
            BufferedReader br       = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

            br.close();
            isr.close();
            fis.close();
            JSONObject jTrainInfos = new JSONObject(sb.toString());
            traininfos = jTrainInfos.getJSONArray("TrainInfos");
            
            
            return traininfos;
    	}
    	catch (Exception ex)
    	{
    	}
    	
    	
    	return traininfos;
    }
    
    /**
     * Lists trains that stop at both stations on the date with the origin earlier in the run. It
     * loads the matching timeinfo rows and pairs each train's two rows into origin$destination
     * text, dropping trains that reach the destination first. It then reads traininfo for the same
     * trains and builds one object per train with origin and destination times and DailyTrainInfo.
     * Errors are printed, and the trains gathered so far are returned.
     */
    public JSONArray queryTrainsBetweenStations(String date, 
		   String fromStationId, 
		   String toStationId, 
		   String zipFilePath, 
		   String unzipPath,
		   String dbPath,
		   boolean useSqlDroid,
		   boolean checkdatemin)
    {
    	updateTrainDataAndCleanup(date, 
		    	 zipFilePath, 
		    	 unzipPath, 
		    	 dbPath, 
		         useSqlDroid,
		         checkdatemin);
    	
    	String queryDate = date.replace("-", "");
    	JSONArray trains = new JSONArray();
    	
    	//日期須介於兩週後與最大查詢日之間，否則回傳空陣列
    	String maxdate = getTwoWeeksLaterDate();
    	String maxquerydate = getMaxQueryDate();
    	
    	// With checkdatemin false, only dates from two weeks to 59 days ahead are served. Example:
    	// a date 10 days ahead compares below maxdate, so an empty array comes back at once. With
    	// checkdatemin true the window is not checked.
    	if (!checkdatemin && (queryDate.compareTo(maxdate) < 0 || queryDate.compareTo(maxquerydate)>0))
    	{
    		return trains;
    	}
    	
    	Connection conn = null;
        
        try
        {
        	if (useSqlDroid)
        	{
        		conn = openSqldroidConnection(dbPath);
        	}
        	else
        	{
        		conn = openSqliteConnection(dbPath);
        	}
        	
         	Statement stmt = conn.createStatement();
         	// This subquery is reused below. It keeps trains that have exactly two timeinfo rows
         	// at either station on the date. If both ids are equal, each train has a single
         	// matching row there, so the result is empty.
         	String fromStationTrain = "select trainno from timeinfo where (station='" + escapeSql(fromStationId) + "' or station='" + escapeSql(toStationId) + "') and date='" + escapeSql(queryDate) + "' group by trainno having count(trainno)=2";
         	ResultSet rs = stmt.executeQuery("select * from timeinfo where trainno in (" + fromStationTrain + ") and date='" + escapeSql(queryDate) + "' and (station='" + escapeSql(fromStationId) + "' or station='" + escapeSql(toStationId) + "') order by trainno");

         	//有經過兩個站台的車次，車次=>(查詢站台id,seq,到站時間,發車時間)$(查詢站台id,seq,到站時間,發車時間)
         	HashMap<String, String> trainInfoMap = new HashMap<String, String>();
         	
            while (rs.next())
            {
            	String trainno = rs.getString("trainno");
            	String station = rs.getString("station");
            	String seq     = rs.getString("seq");
            	String arrtime = rs.getString("arrtime");
            	String deptime = rs.getString("deptime");
            	
            	// Keeps the first five characters, hh:mm. A shorter time throws, which ends the
            	// query with an empty array because nothing has been added to trains yet.
            	arrtime = arrtime.substring(0,  5);
            	deptime = deptime.substring(0, 5);
            	String valueStr = station + "@" + seq + "@" + arrtime + "@" + deptime;
            	
            	String trianInfoValue = trainInfoMap.get(trainno);
            	if (trianInfoValue != null)
            	{
            		String mapStation = rs.getString("station");
            		String mapSeq     = rs.getString("seq");
            		String[] mapInfo = trianInfoValue.split("@");
            		
            		// True when the current row's seq is lower than the seq stored from the
            		// train's other row. mapStation and mapSeq hold the current row, and seq is
            		// compared as an integer. Rows come ordered only by trainno, so either station
            		// may be read first.
            		boolean sequenceIGTmapSeq = (Integer.parseInt(mapSeq) < Integer.parseInt(mapInfo[1])); 
            		
            		
            		// The current row is the origin but is not earlier than the stored
            		// destination, so the train runs the wrong way and is removed.
            		if (mapStation.equals(fromStationId) && !sequenceIGTmapSeq)
            		{
            			trainInfoMap.remove(trainno);
            			continue; //非正確排序，略過
            		}
            		
            		// The origin came second, so it goes in front to keep the origin$destination
            		// order.
            		if (mapStation.equals(fromStationId))
            		{
            			valueStr = valueStr + "$" + trianInfoValue;
            		}
            		else if (sequenceIGTmapSeq)
            		{
            			// The destination comes before the stored origin, so this train is removed
            			// too.
            			trainInfoMap.remove(trainno);
            			continue;
            		}
            		else
            		{
            			// The destination came second after an earlier origin and is appended.
            			// Example: origin seq 3 with destination seq 7 gives origin$destination
            			// whichever row is read first. Origin seq 9 with destination seq 2 drops
            			// the train in both orders.
            			valueStr = trianInfoValue + "$" + valueStr;
            		}
            	}
            	trainInfoMap.put(trainno, valueStr);
            }
            rs.close();
            
         	// Trains dropped during pairing still match the subquery, so the null check below
         	// skips them.
         	ResultSet traininfoRs = stmt.executeQuery("select * from traininfo where trainno in (" + fromStationTrain + ") and date='" + escapeSql(queryDate) + "'");
         	
         	while (traininfoRs.next())
         	{
                JSONObject trainInfo   = new JSONObject();
         		String trainno = traininfoRs.getString("trainno");
         		
         		String timeInfo = trainInfoMap.get(trainno);
         		
         		if (timeInfo == null)
         		{
         			continue;
         		}
         		
         		// Split takes a regex, so the $ is escaped. Index 0 is the origin and index 1 the
         		// destination, each holding station, seq, arrtime and deptime at positions 0 to 3.
         		String[] fromTo = timeInfo.split("\\$");
          		String fromInfoStr[] = fromTo[0].split("@");
          		String toInfoString[] = fromTo[1].split("@");
          		
          		String fromStationName = GetTRAInfo.getStationIdName(fromInfoStr[0]);
          		String toStationName   = GetTRAInfo.getStationIdName(toInfoString[0]);
          		
          		JSONObject originStop  = new JSONObject();
                JSONObject destinationStop  = new JSONObject();
                JSONObject dailyTrainInfo  = new JSONObject();  
                JSONObject noteObject  = new JSONObject();

          		JSONObject originStationName  = new JSONObject();
          		originStationName.put("Zh_tw", fromStationName);
          		originStationName.put("En", fromStationName);

          		originStop.put("StationName", originStationName);
          		originStop.put("DepartureTime", fromInfoStr[3]);
          		originStop.put("ArrivalTime", fromInfoStr[2]);
          	    trainInfo.put("OriginStopTime", originStop);
          	    
          		JSONObject destinationStationName  = new JSONObject();
          		destinationStationName.put("Zh_tw", toStationName);
          		destinationStationName.put("En", toStationName);

          		destinationStop.put("StationName", destinationStationName);
          		destinationStop.put("DepartureTime", toInfoString[3]);
          		destinationStop.put("ArrivalTime", toInfoString[2]);
          	    trainInfo.put("DestinationStopTime", destinationStop);
          	    
          	  dailyTrainInfo.put("TrainNo", trainno);
        	  dailyTrainInfo.put("TrainClassificationID", traininfoRs.getString("carclass"));
        	  dailyTrainInfo.put("Direction", Integer.parseInt(traininfoRs.getString("dir")));
        	  noteObject.put("Zh_tw", traininfoRs.getString("note"));
        	  noteObject.put("En", traininfoRs.getString("noteend"));
        	  dailyTrainInfo.put("Note", noteObject);
     	      trainInfo.put("DailyTrainInfo", dailyTrainInfo);
     	      
     	      trains.put(trainInfo);
         	}
         	traininfoRs.close();
            stmt.close();
      	}
      	catch (Exception e)
      	{
      		e.printStackTrace();
      	}
      	finally
      	{
      		if (conn != null)
      		{
      			try
                {
      				conn.close();
                }
                catch (SQLException e)
                {
                }
      		}
      	}
        
        return trains;
    }
    /**
     * Returns one train's stops on the date as a one-element array holding a StopTimes list. Each
     * stop gives the station name, hh:mm departure and arrival, and an integer Sequence. Outside
     * the window, unless checkdatemin is set, the array is empty. Exceptions are swallowed
     * silently, and a train with no rows yields an empty StopTimes list.
     */
    public JSONArray queryTrainStopTimes(String date, 
			   String trainId, 
			   String zipFilePath, 
			   String unzipPath,
			   String dbPath,
			   boolean useSqlDroid,
			   boolean checkdatemin)
    {
	  	 updateTrainDataAndCleanup(date, 
	     	 zipFilePath, 
	     	 unzipPath, 
	     	 dbPath, 
	          useSqlDroid,
	          checkdatemin);
	  	 
	  	 
	  String queryDate = date.replace("-", "");
	  JSONArray trainInfosArray = new JSONArray();
	  
	  
	//日期須介於兩週後與最大查詢日之間，否則回傳空陣列
    String maxdate = getTwoWeeksLaterDate();
    String maxquerydate = getMaxQueryDate();
	
	if (!checkdatemin && (queryDate.compareTo(maxdate) < 0 || queryDate.compareTo(maxquerydate) > 0))
	{
		return trainInfosArray;
	}
	
	Connection conn = null;
    
    try
    {
    	if (useSqlDroid)
    	{
    		conn = openSqldroidConnection(dbPath);
    	}
    	else
    	{
    		conn = openSqliteConnection(dbPath);
    	}
    	
     	Statement stmt = conn.createStatement();
     	ResultSet rs = stmt.executeQuery("select * from timeinfo where trainno='" + escapeSql(trainId) + "' and date='" + escapeSql(queryDate) + "' order by seq");

        JSONArray stopTimes = new JSONArray();
        JSONObject trainStopTime = new JSONObject();
        ArrayList<JSONObject> stopTimeArray = new ArrayList<JSONObject>();

        while (rs.next())
        {
        	JSONObject stopTime    = new JSONObject();
        	String station = rs.getString("station");
        	        
       		JSONObject stationName  = new JSONObject();
       		stationName.put("Zh_tw", GetTRAInfo.getStationIdName(station));
       		stationName.put("En", GetTRAInfo.getStationIdName(station));
       		stopTime.put("StationName", stationName);
       		stopTime.put("DepartureTime", rs.getString("deptime").substring(0, 5));
       		stopTime.put("ArrivalTime", rs.getString("arrtime").substring(0, 5));
       		// The seq column holds text, so SQL's order by seq is lexical and puts 10 before 2.
       		// Storing Sequence as an int lets StopSequenceComparator re-sort the stops
       		// numerically.
       		stopTime.put("Sequence", Integer.parseInt(rs.getString("seq")));
       		stopTimeArray.add(stopTime);
        }
        
        //依據sequence進行排序
        Collections.sort(stopTimeArray, new StopSequenceComparator());
        
        for (JSONObject sortedStopTime : stopTimeArray)
        {
        	stopTimes.put(sortedStopTime);
        }
        
        trainStopTime.put("StopTimes", stopTimes);
    	trainInfosArray.put(trainStopTime);
        
        rs.close();
        stmt.close();
  	}
  	catch (Exception e)
  	{
  	}
  	finally
  	{
  		if (conn != null)
  		{
  			try
    		{
    			conn.close();
    		}
    		catch (SQLException e)
    		{
    		}
  		}
  	}
    
    return trainInfosArray;
    }
    /**
     * Creates the three tables if they are absent. Unless checkdatemin is set, it deletes rows of
     * every table dated before two weeks from now. If dateinfo lacks the date, it writes the day's
     * data as multi-row insert ... select ... union all select statements and then records the
     * date. On the SQLite connection all of this is one transaction committed at the end. Errors
     * are printed and not rethrown.
     */
    public void importTrainData(String date, 
    		String zipFilePath, 
    		String unzipPath,
    		String dbPath,
    		boolean useSqlDroid,    		
    		boolean checkdatemin)
    {
    	String dateStr = date.replace("-", "");
       	 
       	 Connection conn = null;
         
        
    	 try
         {
    		if (useSqlDroid)
    		{
    			conn = openSqldroidConnection(dbPath);
    		}
    		else
    		{
    			conn = openSqliteConnection(dbPath);
    		}
        	
         	Statement stmt = conn.createStatement();

         	//create table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS  traininfo "
                    + "(trainno varchar(12) NOT NULL,"
                    + " date varchar(12),"
                    + "type varchar(12) DEFAULT NULL,"
                    + "dir varchar(8),"
                    + "line varchar(8),"
                    + "carclass varchar(12),"
                    + "start varchar(12),"
                    + "end varchar(12),"
                    + "note varchar(256),"
                    + "noteend varchar(256))");

            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS  timeinfo "
                    + "(trainno varchar(12) NOT NULL,"
                    + "date varchar(12),"
                    + "station varchar(12) DEFAULT NULL,"
                    + "seq varchar(8),"
                    + "deptime varchar(12),"
                    + "arrtime varchar(12))");
           
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS  dateinfo "
                    + "(date varchar(12) NOT NULL PRIMARY KEY)");
            
            if (!checkdatemin)
            {
            	String maxdate = getTwoWeeksLaterDate();
            	stmt.executeUpdate("delete from traininfo where date<'" + maxdate + "'");
            	stmt.executeUpdate("delete from timeinfo where date<'" + maxdate + "'");
            	stmt.executeUpdate("delete from dateinfo where date<'" + maxdate + "'");
            }
            
            // Skips the download when the date is already recorded, so repeated calls do not
            // insert duplicate rows.
            if (!isDateImported(stmt, dateStr))
            {
         	   JSONArray traininfos = downloadTrainInfos(dateStr, zipFilePath, unzipPath);
         	   // A failed download leaves no rows and no dateinfo entry, so the next call for this
         	   // date tries again.
         	   if (traininfos != null)
         	   {
         	   int bachCount = 0;
         	   StringBuilder sbtrain = null;

               for (int i=0; i<traininfos.length(); i++)
               {
              	   JSONObject obj = traininfos.getJSONObject(i);
              	   String trainno = obj.getString("Train");
             	   JSONArray timeinfoArray = obj.getJSONArray("TimeInfos");
             	   
             	   StringBuilder sbtime = new StringBuilder();
             	   
             	   int timSize = timeinfoArray.length();
             	   int timcount = 0;
             	   for (int t=0; t<timSize; t++)
             	   {
             		   JSONObject timinfo = timeinfoArray.getJSONObject(t);
             		   
             		   // A counter of zero starts a new insert statement, and later rows append as
             		   // union all select. Stops are flushed per train, so each train's stops are
             		   // written before the next train starts.
             		   if (timcount == 0)
             		   {
             			  sbtime = new StringBuilder();
             			  sbtime.append("insert into timeinfo select ");
             		   }
             		   else
             		   {
             			  sbtime.append(" union all select ");
             		   }
             		   
             		   sbtime.append("'" + escapeSql(obj.getString("Train")) + "','" + escapeSql(dateStr) + "'" + ",'" + escapeSql(timinfo.getString("Station")) + "'," 
    							   + "'" + escapeSql(timinfo.getString("Order")) + "','" + escapeSql(timinfo.getString("DepTime")) + "','" + escapeSql(timinfo.getString("ArrTime")) + "'");
             		   timcount++;
             		   // Flushes at 500 rows, which is SQLite's default limit on terms in a
             		   // compound select. The counter reset makes the next row start a new
             		   // statement.
             		   if (timcount == 500)
             		   {
            			   stmt.executeUpdate(sbtime.toString());
            			   timcount = 0;
             		   }
             	   }
             	   
             	   if (timcount > 0)
             	   {
          			  stmt.executeUpdate(sbtime.toString());
             	   }
             	   
             	   // An empty TimeInfos array makes getJSONObject(0) throw, which ends the import
             	   // in the catch before the date is recorded.
             	   String start = timeinfoArray.getJSONObject(0).getString("Station");
             	   String end = "";
             	   if (timeinfoArray.length() > 0)
             	   {
             		  end = timeinfoArray.getJSONObject(timeinfoArray.length()-1).getString(("Station"));
             	   }
             	   
             	   if (bachCount == 0)
             	   {
             		  sbtrain = new StringBuilder();
             		  sbtrain.append("insert into traininfo select ");
             	   }
             	   else
             	   {
             		  sbtrain.append(" union all select ");
             	   }
             	   
             	  // Values follow traininfo's column order: trainno, date, type, dir from LineDir,
             	  // line, carclass, start, end, note, and noteend from NoteEng.
             	  sbtrain.append("'" + escapeSql(trainno) + "','" + escapeSql(dateStr) + "'," + "'" + escapeSql(obj.getString("Type")) + "','" + escapeSql(obj.getString("LineDir")) + "','"
           			   + escapeSql(obj.getString("Line")) + "'," 
         			   + "'" + escapeSql(obj.getString("CarClass")) + "','" + escapeSql(start) + "','" + escapeSql(end) + "','"
         			   + escapeSql(obj.getString("Note")) + "','" + escapeSql(obj.getString("NoteEng")) + "'");
             	   
             	   
             	   bachCount++;
             	   // Train rows batch across trains. Example: 1,203 trains go out as statements of
             	   // 500 and 500, then 203 after the loop.
             	   if (bachCount == 500)
             	   {
             		   stmt.executeUpdate(sbtrain.toString());
         			   bachCount = 0;
             	   }
               }
               
               if (bachCount > 0)
          	   {
          		   stmt.executeUpdate(sbtrain.toString());
          	   }
            
               // The date is recorded only after all inserts. Replace into avoids a primary-key
               // error if the date is already present.
               stmt.execute("replace into dateinfo values('" + escapeSql(dateStr) + "')");
         	   }
            }
            stmt.close();
            
            // Only the SQLite helper turns autocommit off, so only that connection needs this
            // commit. Calling commit under autocommit would throw.
            if (conn.getAutoCommit() == false)
            {
            	conn.commit();
            }
      	}
      	catch (Exception e)
      	{
      		e.printStackTrace();
      	}
      	finally
      	{
      		if (conn != null)
      		{
      			try
                {
      				conn.close();
                }
                catch (SQLException e)
                {
                }
      		}
      	}
    }
    
    /**
     * Dates outside the window return true without touching the database, so they count as cached
     * whatever is stored. Otherwise it looks the date up in dateinfo. Any error, such as the table
     * not existing yet or a failed connection, yields false.
     */
    public boolean isDateCached(final String dbPath, final String date, final boolean useSqlDroid)
    {
    	String queryDate = date.replace("-", "");
    	
    	String maxdate = getTwoWeeksLaterDate();
    	String maxquerydate = getMaxQueryDate();
    	
    	if (queryDate.compareTo(maxdate) < 0 || queryDate.compareTo(maxquerydate) > 0)
    	{
    		return true;
    	}
    	
    	boolean isExist = false;
    	Connection conn = null;
        
        try
        {
        	if (useSqlDroid)
        	{
        		conn = openSqldroidConnection(dbPath);
        	}
        	else
        	{
        		conn = openSqliteConnection(dbPath);
        	}
         	Statement stmt = conn.createStatement();
         	ResultSet rs = stmt.executeQuery("select date from dateinfo where date='" + escapeSql(queryDate) + "'");
         	
         	if (rs.next())
         	{
         		isExist = true;
         	}
         	else
         	{
         		isExist = false;
         	}
         	rs.close();
         	stmt.close();
      	}
      	catch (Exception e)
      	{
      		
      	}
      	finally
      	{
      		if (conn != null)
      		{
      			try
                {
      				conn.close();
                }
                catch (SQLException e)
                {
                }
      		}
      	}
    	return isExist;
    }
    
    /**
     * Runs on the caller's open statement, so the lookup shares the import's connection and
     * transaction. The date must already be dash-free. Any error returns false, which makes
     * importTrainData download again.
     */
    public boolean isDateImported(Statement stmt, String date)
    {
    	boolean isExist = false;
    	try
    	{
        	ResultSet rs = stmt.executeQuery("select date from dateinfo where date='" + escapeSql(date) + "'");
        	
        	isExist = rs.next();
        	
        	rs.close();
    	}
    	catch(Exception ex)
    	{
    	}
    	
		return isExist;
    }
    
    /**
     * Returns the date 59 days from now as yyyyMMdd, the latest date the query methods accept. 59
     * days are 5,097,600,000 ms, which is beyond int range, so the 59L literal keeps the product
     * in long arithmetic.
     */
    public String getMaxQueryDate()
    {
    	Date date = new Date();
    	SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
    	long cur = date.getTime();
    	long offset = (59L * 24 * 60 * 60 * 1000);
    	Date targetDate = new Date(cur + offset);
    	String dateStr = formatDate.format(targetDate);
    	return dateStr;
	}
    
    /**
     * Lists trains stopping at one station on the date, each with starting and ending station
     * names, train number, hh:mm departure there and direction. It maps trainno to arrtime@deptime
     * from the station's timeinfo rows, then reads traininfo for those trains. The output follows
     * traininfo's row order, because the deptime ordering inside the subquery does not carry over.
     */
    public JSONArray queryTrainsByStation(String date, 
			   String stationId, 
			   String zipFilePath, 
			   String unzipPath,
			   String dbPath,
			   boolean useSqlDroid,
			   boolean checkdatemin)
    {
    	updateTrainDataAndCleanup(date, 
		    	 zipFilePath, 
		    	 unzipPath, 
		    	 dbPath, 
		         useSqlDroid,
		         checkdatemin);
    	
    	String queryDate = date.replace("-", "");
    	JSONArray trains = new JSONArray();
    	
    	//日期須介於兩週後與最大查詢日之間，否則回傳空陣列
    	String maxdate = getTwoWeeksLaterDate();
    	String maxquerydate = getMaxQueryDate();
    	if (!checkdatemin && (queryDate.compareTo(maxdate) < 0 || queryDate.compareTo(maxquerydate) > 0))
    	{
    		return trains;
    	}
    	
    	Connection conn = null;
        
        try
        {
        	if (useSqlDroid)
        	{
        		conn = openSqldroidConnection(dbPath);
        	}
        	else
        	{
        		conn = openSqliteConnection(dbPath);
        	}
        	
         	Statement stmt = conn.createStatement();
         	String fromStationTrain = "select trainno from timeinfo where station='" + escapeSql(stationId) + "' and date='" + escapeSql(queryDate) + "' order by deptime";
         	ResultSet rs = stmt.executeQuery("select * from timeinfo where station='" + escapeSql(stationId) + "' and date='" + escapeSql(queryDate) + "' order by deptime");
         	
         	// 車次=>到站時間@發車時間
         	HashMap<String, String> trainInfoMap = new HashMap<String, String>();
         	
            while (rs.next())
            {
            	String trainno = rs.getString("trainno");
            	String arrtime = rs.getString("arrtime");
            	String deptime = rs.getString("deptime");
            	
            	arrtime = arrtime.substring(0,  5);
            	deptime = deptime.substring(0, 5);
            	String valueStr = arrtime + "@" + deptime;
            	// If a train has several rows at this station, the latest by deptime wins, because
            	// later puts overwrite earlier ones.
            	trainInfoMap.put(trainno, valueStr);
            }
            rs.close();
            
         	ResultSet traininfoRs = stmt.executeQuery("select * from traininfo where trainno in (" + fromStationTrain + ") and date='" + escapeSql(queryDate) + "'");
         	
         	while (traininfoRs.next())
         	{
                JSONObject trainInfo   = new JSONObject();
         		String trainno = traininfoRs.getString("trainno");
         		
         		String timeInfo = trainInfoMap.get(trainno);
         		
         		if (timeInfo == null)
         		{
         			continue;
         		}
         		
         		String[] times = timeInfo.split("@");
          		int dir = Integer.parseInt(traininfoRs.getString("dir"));
          		
          		String startStationId = traininfoRs.getString("start");
          		String endStationId = traininfoRs.getString("end");
          		String startStationName = GetTRAInfo.getStationIdName(startStationId);
          		String endStationName = GetTRAInfo.getStationIdName(endStationId);

          	  trainInfo.put("StartingStationName", startStationName);
          	  trainInfo.put("EndingStationName", endStationName);
     	      trainInfo.put("TrainNo", trainno);
     	      trainInfo.put("DepartureTime", times[1]);
     	     trainInfo.put("Direction", dir);
     	      trains.put(trainInfo);
         	}
         	traininfoRs.close();
            stmt.close();
      	}
      	catch (Exception e)
      	{
      	}
      	finally
      	{
      		if (conn != null)
      		{
      			try
                {
      				conn.close();
                }
                catch (SQLException e)
                {
                }
      		}
      	}
        
        // Errors here are swallowed silently, including a null connection, and the trains gathered
        // so far are returned.
        return trains;
    }
    
    /**
     * Makes the date dash-free, runs the import, then deletes the scratch zip and the extracted
     * yyyyMMdd.json. Dates outside the window return at once unless checkdatemin is set, so
     * neither import nor deletion happens for them. The deletions run whether or not a download
     * actually took place.
     */
    public void updateTrainDataAndCleanup(String date, 
			   String zipFilePath, 
			   String unzipPath,
			   String dbPath,
			   boolean useSqlDroid,
			   boolean checkdatemin)
    {
    	date = date.replace("-", "");
    	
    	try
    	{
    		String maxdate = getTwoWeeksLaterDate();
        	String maxquerydate = getMaxQueryDate();
        	if (!checkdatemin && (date.compareTo(maxdate) < 0 || date.compareTo(maxquerydate) > 0))
        	{
        		return;
        	}
        	
    		importTrainData(date, 
	 	    		zipFilePath, 
	 	    		unzipPath,
	 	    		dbPath,
	 	    		useSqlDroid,
	 	    		checkdatemin);
		 	    	
	 	    //刪除暫存檔案
	 	    FileUtil.delete(zipFilePath, false);
	 	    FileUtil.delete(unzipPath + "/" + date + ".json", false);
	 	    
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
	}
}
