/*
 * Downloads a city's rail data from the API whose base URL ApiClient supplies, saves the JSON
 * files under a data folder, and turns them into stop, stop location and route CSV files in a
 * destination folder. prepareCityData drives the flow. loadTravelTimes fills travelTimes and
 * nextStations, and loadStations fills a map of Station objects. buildStopJson combines both into
 * two directional records per station and records each line's first and last station names, which
 * buildRouteJson later reads, so it must run first. toCsv flattens each result array into CSV
 * text, and a separate path scrapes HTML timetable pages and prints one row per train.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.util.ApiClient;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Downloads metro and light rail data of a city and converts it into stop, stop location and route CSV files
public class BusDataFetcher4 {
	
	/**
	 * When true, downloads and the loaded travel times are logged to standard output and retries
	 * to standard error.
	 */
	public boolean verbose = false;
	/**
	 * Holds the result of the most recent background download. BackgroundLoader writes it on its
	 * own thread, and downloadInThread reads it after join, which makes the write visible.
	 */
	public boolean succeeded = false;
	/**
	 * Maps a LineID to a map from "from_to" station pairs to the RunTime of that hop;
	 * loadTravelTimes fills it.
	 */
	public HashMap travelTimes = new HashMap();
	/**
	 * Maps a LineID to a map from a station to "next_seconds", where seconds is run time plus stop
	 * time. getTravelTime walks it when no direct pair exists.
	 */
	public HashMap nextStations = new HashMap();
	/**
	 * Keyed by LineID and filled by buildStopJson. buildRouteJson reads these four maps to fill
	 * missing endpoints for the "klr" code.
	 */
	HashMap firstStationNames = new HashMap();
	HashMap lastStationNames = new HashMap();
	HashMap firstStationNamesEn = new HashMap();
	HashMap lastStationNamesEn = new HashMap();
	public HashMap routeLines;
	/**
	 * A leading U+FEFF is cut from any line that starts with it before the JSON text is parsed.
	 */
	public static final String byteOrderMark = "\uFEFF";
	
	/**
	 * Returns the text between each pair of double quotes, matched non-greedily; e.g. a "x" b "y"
	 * gives ["x", "y"]. A lone trailing quote is ignored, and text with no quotes gives an empty
	 * array.
	 */
	public String[] extractQuotedStrings(String instring) {
        final Pattern pattern = Pattern.compile("\"(.*?)\"");
        final Matcher matcher = pattern.matcher(instring);
        final List<String> result = new ArrayList<String>();
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result.toArray(new String[result.size()]);
    }
	

    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * The order defines each station's sequence on the "klr" line: 23 codes, C32 to C37 and then
     * C1 to C17.
     */
    public String[] klrStationCodes = {
			"C32",  "C33", "C34", "C35", "C36", "C37","C1", "C2","C3","C4","C5","C6","C7","C8","C9","C10","C11","C12","C13","C14","C15","C16","C17"
	};
    //1-based position of the station on the KLR line
    public Integer klrStationIndex(String stationCode){
    	// Linear search: "C32" gives 1, "C1" gives 7 and "C17" gives 23. An unlisted code gives
    	// null, so callers keep their own sequence.
    	for(int i = 0; i < klrStationCodes.length; i++){
    		if(stationCode.equals(klrStationCodes[i])){
    			return i + 1;
    		}
    	}
    	return null;
    }
    //adds up the times of consecutive stations from the first to the last station of the key
    public Integer findChainTime(String key, HashMap chain){
    	// The key is "from_to"; when the from station has no successor in the chain, the walk
    	// starts from the to station instead. Example: chain {A: "B_60", B: "C_90"} and key "A_C"
    	// sum 60, then 150 on reaching C. Reversal is tried only when the start has no successor,
    	// and a chain that ends before the target gives null. A key without "_" or a non-numeric
    	// time throws and also gives null.
    	try{
			String[] stations = key.split("_");
			String first = stations[0];
			String last = stations[1];
			String middle = (String)chain.get(first);
			if (middle == null){
				String tmp2 = first;
				first = last;
				last = tmp2;
			}
			HashSet passing = new HashSet();
			int accTime = 0;
			while(true){
				middle = (String)chain.get(first);
				if (middle == null){
					break;
				}
				stations = middle.split("_");
				accTime += Integer.parseInt(stations[1]);
				if(stations[0].equals(last)){
					return accTime;
				}
				// Visited stations are remembered so a chain that loops returns null instead of
				// running forever.
				passing.add(first);
				first = stations[0];
				
				if(passing.contains(first)){
					return null;
				}
			}
    	}
    	catch(Exception e){
    		
    	}
		return null;
    	
    }
    /**
     * Runs the whole preparation for the "klr" code, keeping downloads in "tmp" and writing CSVs
     * to "citydb2/busklr".
     */
    public static void main(String args[]){
    	BusDataFetcher4 fetcher = new BusDataFetcher4();
    	fetcher.verbose = true;
    	fetcher.prepareCityData("tmp", "citydb2/busklr", "klr");
    }
    /**
     * Prefixes the http scheme, then replaces every "xx*", "aa+" and "bb-" with "." and every
     * "yy*" and "zz*" with "/" across the whole string, including any that occur literally in the
     * address.
     */
    private String buildHttpUrl(String shortUrl){
    	String p1 = new StringBuilder().append("ht").append("tp").toString();
    	p1 = new StringBuilder().append(p1).append("://").toString();
    	p1 = new StringBuilder().append(p1).append(shortUrl).toString();
    	p1 = p1.replace("xx*", ".");
    	p1 = p1.replace("yy*", "/");
    	p1 = p1.replace("aa+", ".");
    	p1 = p1.replace("bb-", ".");
    	p1 = p1.replace("zz*", "/");
    	
    	
    	return p1;
    }
    /**
     * Same marker replacement as buildHttpUrl but with the https scheme. parseTimetableHtml and
     * scrapeStationTimetables build their page addresses with it.
     */
    private String buildHttpsUrl(String shortUrl){
    	String p1 = new StringBuilder().append("ht").append("tps").toString();
    	p1 = new StringBuilder().append(p1).append("://").toString();
    	p1 = new StringBuilder().append(p1).append(shortUrl).toString();
    	p1 = p1.replace("xx*", ".");
    	p1 = p1.replace("yy*", "/");
    	p1 = p1.replace("aa+", ".");
    	p1 = p1.replace("bb-", ".");
    	p1 = p1.replace("zz*", "/");
    	return p1;
    }
   
    /**
     * Fetches a URL into a UTF-8 string in up to nTry attempts, with no pause between them. A
     * non-200 reply or any exception counts as a failed attempt. Null is returned when every
     * attempt fails or when nTry is zero or less. Unlike downloadToFile, it does not pass the
     * connection to ApiClient.
     */
    public String downloadWithRetry(String urlString, int nTry){
    	int BUFFER_SIZE = 8192;
    	String str = null;
    	while(nTry > 0){
    	    try{
    	    	if(verbose){
    	    		System.out.println("[BUS] Downloading ...." + urlString);
    	    	}
    	    	

    	        URL url = new URL(urlString);
    	        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
    	        httpConn.setRequestMethod("GET");
    	        httpConn.setConnectTimeout(3000);			//3s timeout
    	        httpConn.setReadTimeout(3000);
    	        httpConn.setRequestProperty("User-Agent", USER_AGENT);
    	        int responseCode = httpConn.getResponseCode();

    	        // always check HTTP response code first
    	        if (responseCode == HttpURLConnection.HTTP_OK) {
    	            // opens input stream from the HTTP connection
    	            InputStream inputStream = httpConn.getInputStream();
    	            
    	            // The whole body is gathered before decoding, so a multi-byte UTF-8 character
    	            // split across two reads still decodes intact.
    	            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    	            
    	            int bytesRead = -1;
    	            byte[] buffer = new byte[BUFFER_SIZE];
    	            while ((bytesRead = inputStream.read(buffer)) > 0) {
    	                outputStream.write(buffer, 0, bytesRead);
    	                
    	            }
    	            byte[] data = outputStream.toByteArray();
    	            
    	            str = new String(data, "UTF-8");
    	            outputStream.close();
    	            inputStream.close();
    	        } else {
    	        	if(verbose){
    	        		System.out.println("No file to download. Server replied HTTP code: " + responseCode);
    	        	}
    	        }
    	        httpConn.disconnect();
    	    } catch (MalformedURLException e) {
    	        e.printStackTrace();
    	    } catch (Exception e) {
    	    }
    	    // Any body, even an empty one, ends the loop; only a null str leads to another
    	    // attempt.
    	    if(str != null){
    	    	break;
    	    }
    	    nTry --;
    	    if(verbose){
    	    	System.err.println("Retry downloading http, nTry=" + nTry);
    	    }
    	}
    	return str;
    }
    /**
     * Writes one CSV line per element of the array under key, with columns in the order of fields.
     * An empty field name gives an empty column. A field whose lowercased name contains "id" gets
     * prefix in front, so prefix "klr" and value "C1" give "klrC1". Commas are removed from every
     * value. If the key or a field is missing, the printed exception stops the output and the
     * lines built so far are returned.
     */
    public String toCsv(String prefix, JSONObject jsonObj, String key, ArrayList fields, boolean removeSpecialChars){
    	JSONArray array;
    	StringBuilder sb = new StringBuilder();
    	try {
    		array = jsonObj.getJSONArray(key);
    		if(array.length() > 0){
    			JSONObject jObj = array.getJSONObject(0);
    			
    			for (int i=0; i<array.length(); i++){
    				JSONObject itemObj = array.getJSONObject(i);
    				int nFields = 0;
    				String alias = "";
    				for (int j = 0; j < fields.size(); j++){
    					if (nFields > 0){
    						sb.append(",");
    					}
    					nFields ++;
    					if (((String)fields.get(j)).isEmpty()){
    						sb.append("");
    					}
    					else{
        					Object o = itemObj.get((String)fields.get(j));
        					String el = o.toString();
        					// The value of the last field containing "name" is saved before
        					// special characters and commas are removed. It is appended as a final
        					// extra column, so fields id, lon, name, lat, english give six
        					// columns.
        					if(((String)fields.get(j)).toLowerCase().contains("name")){
        						alias = el;
        						if(removeSpecialChars){
        							el = DBBusInfoToApiAi.removeSpecialChar(el);
        						}
        						
        					}
        					if (((String)fields.get(j)).toLowerCase().contains("id")){
        						el = prefix + el;
        					}
        					el = el.replace(",", "");
        					sb.append(el);
    					}
    					
    				}
    				// With no "name" field, as for the stop fields, no extra column is added.
    				if(!alias.isEmpty()){
    					//the last is alias
    					sb.append("," + alias);
    				}
    				
    				sb.append("\n");
    			}
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Throwable t){
			t.printStackTrace();
		}
    	return sb.toString();
    }
    /**
     * Compares each key with its parenthesized parts removed, e.g. "Main(North)" becomes "Main".
     * It returns the value of the first match in HashMap iteration order, which is unspecified, or
     * null when no key matches.
     */
    public String findByStrippedKey(HashMap hm, String regulatedKey) {
        for (Object key : hm.keySet()) {
            String value = (String)hm.get(key);
            String newKey = key.toString().replaceAll("\\(.*?\\)", "");
            if (newKey.equals(regulatedKey)) {
                return value;
            }
        }
        return null;
    }
    
    /**
     * Reads a station-of-line JSON array and emits two records for each station found in hm2. The
     * goBack "0" record carries the sequence and the travel time from the line's first station.
     * The goBack "1" record carries a mirrored sequence and the time to the last station. Times
     * come from getTravelTime, so loadTravelTimes must run first for them to be found. Any
     * exception is printed and leaves the returned object without "result", so toCsv then yields
     * an empty string for it.
     */
    public JSONObject buildStopJson(String cityCode, String filePath, HashMap hm2){
    	
        JSONArray outputData = new JSONArray();
        JSONObject routeLinesJSON = new JSONObject();
        routeLines = new HashMap();
        try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
						
			List<JSONObject> jsonObjList = new ArrayList<JSONObject>();
			InputStreamReader pReader = new InputStreamReader(fis, "UTF-8");
			BufferedReader reader = new BufferedReader(pReader);
			String line = null;
			
			StringBuilder sb = new StringBuilder();
			// Lines are joined without separators; this is valid for JSON, where line breaks only
			// separate tokens.
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}
				sb.append(line);
			}
			reader.close();
			pReader.close();
			fis.close();

			JSONArray jArray = new JSONArray(sb.toString());
			
			for (int i = 0; i < jArray.length(); i ++){
				JSONObject jObject = jArray.getJSONObject(i);
				String lineId = jObject.getString("LineID");
				JSONArray stationList = jObject.getJSONArray("Stations");
				String firstStation = stationList.getJSONObject(0).getString("StationID");
				String lastStation = stationList.getJSONObject(stationList.length() - 1).getString("StationID");
				// For "klr" the endpoints are fixed to the first and last codes of
				// klrStationCodes, whatever order the API lists the stations in.
				if(cityCode.equals("klr")){
					firstStation = "C32";
					lastStation = "C17";
				}
				for(int j = 0; j < stationList.length(); j++){
					JSONObject stationObj = stationList.getJSONObject(j);
					String stationId = stationObj.getString("StationID");
					JSONObject stationNameObj = stationObj.getJSONObject("StationName");
					String stationName = null;
					String stationNameEn = null;
					try{
						stationName = stationNameObj.getString("Zh_tw");
					}
					catch(Exception e){
						
					}
					try{
						stationNameEn = stationNameObj.getString("En");
					}
					catch(Exception e){
						
					}
					// A missing or empty English name falls back to the Chinese name, which is
					// itself null when "Zh_tw" was absent.
					if(stationNameEn == null || stationNameEn.isEmpty()){
						stationNameEn = stationName;
					}
					
					int sequence = stationObj.getInt("Sequence");
					// For "klr" the API Sequence is replaced by the station's position in
					// klrStationCodes when the code is listed.
					if(cityCode.equals("klr")){
						Integer idx = klrStationIndex(stationId);
						if (idx != null){
							sequence = idx;
						}
					}
					String sequence_go = "" + sequence;
					
					// For "dlr" the outbound numbering of two named stations is shifted, one by +2
					// and the other by -2. A null stationName throws here and ends the whole
					// build.
					if (cityCode.equals("dlr") && stationName.contains("漁人碼頭" )){
						sequence_go = ""+ (sequence + 2);
					}
					if (cityCode.equals("dlr") && stationName.contains("海洋大學" )){
						sequence_go = ""+ (sequence - 2);
					}

					// A station missing from the station map is reported and skipped, producing no
					// records and no endpoint names.
					Station currStation = (Station)hm2.get(stationId);
					if(currStation == null){
						System.err.println("Can't find stopLocationId "+ stationId);
						
					}
					else{
						String currStationLat = currStation.latitude;
						String currStationLon = currStation.longitude;
						int travelTime = 0;
						int travelTimeThere  = 0;
						// The first station keeps 0; any other station gets the time from the
						// first station, or -1 when none is found. Example: hops A to B of 60 and
						// B to C of 90 make C's record "C@@150".
						if(!stationId.equals(firstStation)){
							Integer tmpT = getTravelTime(lineId, firstStation + "_" + stationId);
							if(tmpT == null){
								travelTimeThere = -1;
							}
							else{
								travelTimeThere = tmpT;
							}
						}
						travelTime = travelTimeThere;
						JSONObject tmpJo = new JSONObject();
						tmpJo.put("routeId", lineId);
						tmpJo.put("goBack", "0");
						tmpJo.put("stationNameZh", stationName);
						tmpJo.put("stationEn", stationNameEn);
						tmpJo.put("seqNo",  sequence_go);
						tmpJo.put("latitude", currStationLat);
						tmpJo.put("longitude", currStationLon);
						tmpJo.put("stationId", stationId + "_" + "0");
						//0 if it is a boundary station
						tmpJo.put("stopLocationId", stationId + "@@"+ travelTime);
						outputData.put(tmpJo);
					
						int travelTimeBack = 0;
						// The return time runs from this station to the last. The pair is written
						// station_last for "klr" and last_station otherwise. The order matters for
						// the direct lookup in travelTimes, while findChainTime can reverse a pair
						// on its own.
						if(!stationId.equals(lastStation)){
							Integer tmpT = null;
							if(cityCode.equals("klr")){
								tmpT = getTravelTime(lineId, stationId + "_" + lastStation);
							}
							else{
								tmpT = getTravelTime(lineId, lastStation + "_" + stationId);
							}
							if(tmpT==null){
								travelTimeBack = -1;
							}
							else{
								travelTimeBack = tmpT;
							}
						}
						travelTime = travelTimeBack;
						
						// Mirrors the outbound sequence into a second half: with 10 stations,
						// sequence 3 gives 18, 1 gives 20 and 10 gives 11. For "klr" the length
						// comes from the API list, while sequence comes from klrStationCodes.
						int sequence_back = (int)stationList.length() *2 -sequence + 1;
						tmpJo = new JSONObject();
						tmpJo.put("routeId", lineId);
						tmpJo.put("goBack", "1");
						tmpJo.put("stationNameZh", stationName);
						tmpJo.put("stationEn", stationNameEn);
						String sequence_back_string = sequence_back + "";
						
						// The "dlr" shifts are reversed for the return direction: the first named
						// station moves two places earlier and the second two places later.
						if (cityCode.equals("dlr") && stationName.contains("漁人碼頭" )){
							sequence_back_string = ""+ (sequence_back - 2);
						}
						if (cityCode.equals("dlr") && stationName.contains("海洋大學" )){
							sequence_back+=2;
							sequence_back_string = ""+ sequence_back;
						}
						tmpJo.put("seqNo",  sequence_back_string);
						tmpJo.put("latitude", currStationLat);
						tmpJo.put("longitude", currStationLon);
						tmpJo.put("stationId", stationId + "_" + "1");
						tmpJo.put("stopLocationId", stationId + "@@"+ travelTime);
						outputData.put(tmpJo);
						
						
						
						// The name maps are written only when the endpoint station exists in the
						// station map.
						if(stationId.equals(firstStation)){
							firstStationNames.put(lineId, stationName);
							firstStationNamesEn.put(lineId, stationNameEn);
						}
						if(stationId.equals(lastStation)){
							lastStationNames.put(lineId, stationName);
							lastStationNamesEn.put(lineId, stationNameEn);
						}
					}
				}
			}
			
			
			routeLinesJSON.put("result", outputData);
			return routeLinesJSON;
        } catch (Exception e) {
			e.printStackTrace();
		}
        return routeLinesJSON;
		
    }
    
    
    /**
     * Turns the station map into a "result" array sorted by station id as plain strings, so "C10"
     * sorts before "C2". Each Station becomes an object with id, english, name, lon and lat. A
     * JSONException is printed and leaves rv without "result".
     */
    public JSONObject buildStopLocations(HashMap hm ){
    	JSONObject rv =  new JSONObject();
    	JSONArray result = new JSONArray();
    	try {
			List keys = new ArrayList();
			keys.addAll(hm.keySet());
			Collections.sort(keys, new AscendingComparator());
			
			for (Object o : keys){
				Station s = (Station)hm.get((String)o);
				JSONObject rowJo = new JSONObject();
				rowJo.put("id",  s.id);
				rowJo.put("english", s.english);
				rowJo.put("name", s.name);
				rowJo.put("lon", s.longitude);
				rowJo.put("lat", s.latitude);
				result.put(rowJo);
			}
			rv.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return rv;
    }
    /**
     * Natural String order, used by buildStopLocations.
     */
    class AscendingComparator implements Comparator<String> {
	    public int compare(String iString1, String iString2) {
	    	return iString1.compareTo(iString2);
	    }
    }
	/**
	 * Runs downloadToFile on its own thread and reports the outcome through the enclosing
	 * instance's succeeded field rather than a return value.
	 */
	public class BackgroundLoader extends Thread {
    	String urlString;
    	String saveFilePath;
    	public BackgroundLoader(String urlString, String saveFilePath){
    		this.urlString = urlString;
    		this.saveFilePath = saveFilePath;
    	}
    	public void run() {
    		succeeded = downloadToFile(urlString, saveFilePath);
    	}
	}
    /**
     * Orders keys made of "_"-separated integers by the part at sortedIndex, then by the part
     * after it. With index 0, "2_5" comes before "3_1" and "3_1" before "3_4". A key with too few
     * parts or a non-integer part throws during sorting.
     */
    class OrderedComparator implements Comparator<String> {
    	int sortedIndex = 0;
    	OrderedComparator(int sortedIndex){
    		this.sortedIndex = sortedIndex;
    	}
	    public int compare(String iString1, String iString2) {
	    	int idx1 = this.sortedIndex;
	    	int idx2= this.sortedIndex+1;
	    	int g1 = Integer.parseInt(iString1.split("_")[idx1]);
	    	int g2 = Integer.parseInt(iString2.split("_")[idx1]);
	    	if (g1 < g2){
	    		return -1;
	    	}
	    	else if(g1 > g2){
	    		return  1;
	    	}
	    	else{
	    		g1 = Integer.parseInt(iString1.split("_")[idx2]);
	    		g2 = Integer.parseInt(iString2.split("_")[idx2]);
	    		if (g1 < g2){
		    		return -1;
		    	}
		    	else if(g1 > g2){
		    		return  1;
		    	}
		    	else{
		    		return 0;
		    	}
	    	}
    	}
	    
    }
	
	/**
	 * Starts the loader and joins it at once, so the call blocks just like calling downloadToFile
	 * directly. If the wait is interrupted, the current value of succeeded is returned.
	 */
	public boolean downloadInThread(String urlString, String saveFilePath){
		BackgroundLoader backgroundLoader = new BackgroundLoader(urlString, saveFilePath);
		backgroundLoader.start();
		try {
			backgroundLoader.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return succeeded;
	}
	/**
	 * Streams the body of a 200 reply straight into saveFilePath, replacing any existing file. It
	 * makes up to five attempts, with 3-second connect and read timeouts. A non-200 reply or an
	 * IOException counts as a failed attempt, and other exceptions are not caught here.
	 */
	public boolean downloadToFile(String urlString, String saveFilePath){
		int nTry = 5;
		boolean suc = false;
		int BUFFER_SIZE = 8192;
    	
    	while(nTry > 0){
    		try{
    	    	if(verbose){
    	    		System.out.println("[BUS] Downloading ...." + urlString);
    	    	}
    	    	

    	        URL url = new URL(urlString);
    	        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
    	        httpConn.setRequestMethod("GET");
    	        httpConn.setConnectTimeout(3000);			//3s timeout
    	        httpConn.setReadTimeout(3000);
    	        httpConn.setRequestProperty("User-Agent", USER_AGENT);
    	        // Must stay before getResponseCode, which sends the request, because request
    	        // settings can no longer be changed once the connection is made.
    	        ApiClient.configureConnection(urlString, httpConn, false);

    	        
    	        int responseCode = httpConn.getResponseCode();

    	        // always check HTTP response code first
    	        if (responseCode == HttpURLConnection.HTTP_OK) {
    	            // opens input stream from the HTTP connection
    	            InputStream inputStream = httpConn.getInputStream();
    	            FileOutputStream outputStream = new FileOutputStream(saveFilePath);
    	            int bytesRead = -1;
    	            byte[] buffer = new byte[BUFFER_SIZE];
    	            while ((bytesRead = inputStream.read(buffer)) > 0) {
    	                outputStream.write(buffer, 0, bytesRead);
    	            }
    	            outputStream.close();
    	            inputStream.close();
    	            if(verbose){
    	            	System.out.println("File downloaded to " + saveFilePath);
    	            }
    	            
    	            suc = true;
    	        } else {
    	        	if(verbose){
    	        		System.out.println("No file to download. Server replied HTTP code: " + responseCode);
    	        	}
    	        }
    	        httpConn.disconnect();
    	    } catch (MalformedURLException e) {
    	        e.printStackTrace();
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    }
    	    // Only a fully written file ends the loop; each failure uses up one of the five
    	    // attempts, with no pause.
    	    if(suc == true){
    	    	break;
    	    }
    	    nTry --;
    	    if(verbose){
    	    	System.err.println("Retry downloading http, nTry=" + nTry);
    	    }
    	}
    	return suc;

	}

	/**
	 * Returns the direct "from_to" RunTime when one was loaded; this excludes stop time. Otherwise
	 * it returns the chained sum from nextStations, which includes stop times. Null comes back
	 * when the line has neither map or no chain connects the pair.
	 */
	public Integer getTravelTime(String lineId, String stationPair){
		HashMap route2Stat = (HashMap)travelTimes.get(lineId);
		if (route2Stat != null){
			Integer rvI = (Integer)route2Stat.get(stationPair);
			if (rvI != null){
				return rvI;
			}
		}
		//fall back to chaining the times of consecutive stations
		HashMap stat2Time = (HashMap)nextStations.get(lineId);
		if (stat2Time != null){
			return findChainTime(stationPair, stat2Time);
		}
		return null;
	}
	/**
	 * Replaces both travel time maps with data from an S2STravelTime JSON file, using only the
	 * first entry for each LineID. A hop from A to B with RunTime 120 and StopTime 25 stores "A_B"
	 * = 120 in travelTimes and "A" = "B_145" in nextStations. Only the first hop seen from a
	 * station is kept there. A missing StopTime counts as 0; any other missing field or a read
	 * error is printed and stops loading, keeping what was stored so far.
	 */
	public void loadTravelTimes(String jsonFileString){
		// Clearing first keeps an earlier city's data out and leaves both maps empty when the file
		// cannot be read.
		travelTimes.clear();
		nextStations.clear();
		 try {
			File file = new File(jsonFileString);
			FileInputStream fis = new FileInputStream(file);
			
			
			List<JSONObject> jsonObjList = new ArrayList<JSONObject>();
			InputStreamReader pReader = new InputStreamReader(fis, "UTF-8");
			BufferedReader reader = new BufferedReader(pReader);
			String line = null;
			
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}
				sb.append(line);
			}
			reader.close();
			pReader.close();
			fis.close();

			JSONArray jArray = new JSONArray(sb.toString());
			HashSet seenSet = new HashSet();
			for (int i = 0; i < jArray.length(); i ++){
				JSONObject jObject = jArray.getJSONObject(i);
				String lineId = jObject.getString("LineID");
				if (seenSet.contains(lineId)){
					continue;
				}
				seenSet.add(lineId);
				JSONArray stationList = jObject.getJSONArray("TravelTimes");
				for(int j = 0; j < stationList.length(); j++){
					JSONObject obj1 = stationList.getJSONObject(j);
					String fromStation = obj1.getString("FromStationID");
					String toStation = obj1.getString("ToStationID");
					int runTime = obj1.getInt("RunTime");	//The time consumption for moving to the next station
					HashMap obj = (HashMap)travelTimes.get(lineId);
					if(obj == null){
						HashMap newObj = new HashMap();
						
						newObj.put(fromStation + "_" +  toStation, runTime);
						travelTimes.put(lineId, newObj);
					}
					else{
						obj.put(fromStation + "_" +  toStation, runTime);
					}
					int stopTime = 0;
					try{
						stopTime = obj1.getInt("StopTime");		//stop time at the station
					}
					catch(Exception e){
						
					}
					obj = (HashMap)nextStations.get(lineId);
					if(obj ==null){
						HashMap obj2 = new HashMap();
						obj2.put(fromStation, toStation + "_" + (runTime + stopTime));
						nextStations.put(lineId, obj2);
					}
					else{
						if(obj.get(fromStation) == null){
							obj.put(fromStation, toStation + "_" + (runTime + stopTime));
						}
					}
				}
			}
		 }
		 catch (JSONException e) {
				e.printStackTrace();
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
		} 
		 if(verbose){
			 System.out.println(travelTimes);
		 }

	}
    /**
     * Holds one station's id, Chinese and English names, and coordinates, which are kept as text.
     */
    class Station{
    	String id;
    	String latitude;
    	String longitude;
    	String name;
    	String english;
    	public Station(String id, String name, String english, String latitude, String longitude){
    		this.id = id;
    		this.name = name;
    		this.english = english;
    		this.latitude = latitude;
    		this.longitude = longitude;
    	}
    }
    
    /**
     * Adds a Station to h2 for each StationID in a station JSON file, keeping the first entry when
     * an id repeats. A missing position, Chinese name or English name throws, is printed and stops
     * the loop, leaving the stations read before it.
     */
    public void loadStations(String jsonFileString, HashMap h2){
		 try {
			File file = new File(jsonFileString);
			FileInputStream fis = new FileInputStream(file);
						
			List<JSONObject> jsonObjList = new ArrayList<JSONObject>();
			InputStreamReader pReader = new InputStreamReader(fis, "UTF-8");
			BufferedReader reader = new BufferedReader(pReader);
			String line = null;
			
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}
				sb.append(line);
			}
			reader.close();
			pReader.close();
			fis.close();

			JSONArray jArray = new JSONArray(sb.toString());
			
			for (int i = 0; i < jArray.length(); i ++){
				JSONObject jObject = jArray.getJSONObject(i);
				String stationId = jObject.getString("StationID");
				String lat = jObject.getJSONObject("StationPosition").get("PositionLat").toString();
				String lon = jObject.getJSONObject("StationPosition").get("PositionLon").toString();
				String name = jObject.getJSONObject("StationName").getString("Zh_tw");
				String english = jObject.getJSONObject("StationName").getString("En");
				Station s = (Station)h2.get(stationId);
				if (s == null){
					s = new Station(stationId, name, english, lat, lon);
					h2.put(stationId, s);
				}	
			}
		 }
		 catch (JSONException e) {
			e.printStackTrace();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Downloads one timetable page in a single attempt and adds its times to timeTable under
     * "weekday_direction" keys. The page title is the inner key, and the value is a
     * comma-separated list of "slot:minute" entries. A failed download leaves html null, so the
     * first replace throws and the method returns without adding anything.
     */
    public void parseTimetableHtml(String subUrl, HashMap timeTable){
    	String html = null;
		int nTry = 1;
		String urlString = buildHttpsUrl(subUrl );
		html = downloadWithRetry(urlString, nTry);
		try{
			// Line breaks are removed so the non-greedy patterns below, whose "." does not match a
			// line break, can span the whole page.
			html = html.replace("\r\n", "");
			html = html.replace("\n", "");
			// The title is the text after the first <h3> tag up to the first space. Without one,
			// tables are still parsed but nothing is stored.
			String pattern = "<h3>(.*?) .*?<br";
			Pattern r = Pattern.compile(pattern);
			Matcher m = r.matcher(html);
			String title;
			if (m.find( )) {
		        title = m.group(1);
		     } else {
		        title = "";
		     }
			pattern = "<table.*?class=\"table3_8\".*?>(.*?)<\\/table>";
			r = Pattern.compile(pattern);
			m = r.matcher(html);
			String weekday = "";
			int route = 0;
			while( m.find()){
				//tables alternate between weekdays (12345) and weekends (06)
				if(!weekday.equals("06") && weekday.equals("12345")){
					weekday = "06";
				}else{
					weekday = "12345";
				}
				ArrayList slots = new ArrayList();
				String table = m.group(1);
				pattern = "<td.*?>(.*?)<br";
				r = Pattern.compile(pattern);
				Matcher m2 = r.matcher(table);
				// The first cell's text up to its <br sets the direction: one label sets 1 and the
				// other sets 0. A header with neither keeps the previous table's direction.
				if(m2.find()){
					String header = m2.group(1);
					System.out.println(header);
			        if (header.contains("往紅樹林")){
			        	route = 1;
			        }
			        if (header.contains("往崁頂")){
			        	route = 0;
			        }
				}
				table = table.replace("\r\n", "");
				table = table.replace("\n", "");
				// Walks each <tr ... </tr> segment; the next search starts at the closing tag, and
				// a row without one ends the walk.
				int startIdx= 0;
				while(true){
					int tdIdx = table.indexOf("<tr", startIdx);
					if(tdIdx < 0){
						break;
					}
					startIdx = table.indexOf("</tr>", tdIdx);
					if(startIdx < 0){
						break;
					}
					
					String trString = table.substring(tdIdx, startIdx);
					pattern = "<td.*?>(.*?)<\\/td>.*?<td.*?>(.*?)<\\/td>";
					r = Pattern.compile(pattern);
					Matcher m3 = r.matcher(trString);
					// In each row the first cell, with inner tags stripped, is the slot, and every
					// number in the second cell becomes one entry. Slot "06" with cell "05 25"
					// adds "06:05" and "06:25"; rows without two cells are skipped.
					if(m3.find()){
						slots.addAll(extractNumbers(m3.group(1).replaceAll("<.*?>(.*?)<\\/.*?>", "$1"), m3.group(2)));
					}
				}
				String timeColumn = "";
				
				for (int j = 0; j < slots.size(); j ++){	
					if(!timeColumn.isEmpty()){
						timeColumn += ",";
					}
					timeColumn += (slots.get(j));
				}
				// A later table with the same weekday, direction and title replaces the earlier
				// time list.
				if(!title.isEmpty()){
					String lineId = weekday + "_" + route;
					HashMap timetable = (HashMap)timeTable.get(lineId);
					if(timetable == null){
						timetable = new HashMap();
						timetable.put(title, timeColumn);
						timeTable.put(lineId, timetable);
					}
					else{
						timetable.put(title, timeColumn);
					}
				}
			 }
		}
		catch(Exception e){
			return;
		}
    }
   
    /**
     * Prefixes each run of digits in source with slot and a colon, in order of appearance; a
     * source with no digits gives an empty list.
     */
    public ArrayList extractNumbers(String slot, String source){
		final Pattern pattern = Pattern.compile("(\\d+)");
        final Matcher matcher = pattern.matcher(source);
        final ArrayList result = new ArrayList();
        while (matcher.find()) {
            result.add(slot + ":"+ matcher.group(1).trim());
        }
        return result;
    }
    
    /**
     * Writes one "key,value" line per entry in HashMap iteration order; a value that is not a
     * String makes the cast throw.
     */
    public String mapToText(HashMap hm){
    	StringBuilder sb = new StringBuilder();

    	for(Object key:hm.keySet()){
    		String v = (String)hm.get(key);
    		sb.append(key + "," +v + "\n");
    	}
    	return sb.toString();
    }
    /**
     * Downloads a listing page and takes the links inside the first "content_10_1" block, up to
     * its closing </div>. Each linked timetable is parsed into one shared map. For each weekday
     * and direction, the station titles are sorted with OrderedComparator and one line per train
     * is printed. A failed download or any exception ends the method silently.
     */
    public void scrapeStationTimetables(){
    	try{
        	String url = downloadWithRetry(buildHttpsUrl("wwwxx*ntmetroxx*comxx*tw" + "zz*contentzz*?parent_id=10679"), 1);
        	// A null page from a failed download throws here and is caught below, ending the
        	// method.
        	int idx = url.indexOf("content_10_1");
        	if(idx > 0){
        		int idx2 = url.indexOf("</div>", idx);
        		if(idx2 > 0){
            		url = url.substring(idx, idx2);
            		url = url.replace("\r\n", "");
            		url = url.replace("\n", "");
            		String pattern = "<a href=\"(.*?)\".*?<\\/a>";
            		Pattern r = Pattern.compile(pattern);

            		Matcher m = r.matcher(url);
            		int nUrls = 0;
            		
            		HashMap tickmp = new HashMap();
            		while(m.find()){
            			url = m.group(1);
            			System.out.println(nUrls + " " + url);
            			
            			parseTimetableHtml("wwwxx*ntmetroxx*comxx*tw" + url, tickmp);
            			nUrls ++ ;
            		}
            		for(Object lineId:tickmp.keySet()){
            			HashMap lineTimetable = (HashMap)tickmp.get(lineId);
            			// A key containing "_0" sorts titles by their parts 0 and 1; other keys
            			// sort by parts 1 and 2.
            			int routeIdx = lineId.toString().contains("_0")?0:1;
            			Set keys = lineTimetable.keySet();
            			List list = new ArrayList();
            			list.addAll(keys);
            			Collections.sort(list, new OrderedComparator(routeIdx));
            			int col = 0;
            			boolean isOver = false;
            			//one row per train: its first departure, then the first matching departure at each station
            			while(!isOver){
            				// Column col of the first station gives the train's departure. Each
            				// later station contributes its first time not earlier than the
            				// previous station's chosen time. Times compare as strings, e.g.
            				// "06:05" before "06:25", so entries must have equal width. A station
            				// with no such time is left out of the row, and the loop ends once any
            				// station has fewer than col + 1 times.
            				String fastest = "";
            				String headTime = "";
            				String trainTimes = "";
            				int groupIdx = 1;
            				for(Object o:list){
            					String timesStr = (String)lineTimetable.get((String)o);
            					String times[] = timesStr.split(",");
            					if(col >= times.length){
            						isOver = true;
            						break;
            					}
            					if (!trainTimes.isEmpty()){
            						trainTimes += "@";
            					}
            					else{
            						fastest = times[col];
            						headTime = fastest;
            					}
    							int i;
    							for(i = 0; i < times.length && times[i].compareTo(headTime) < 0; i ++){
    							}
    							if(i < times.length){
    								// Each entry is "stationNumber*time*title", and entries are
    								// joined by "@", e.g. "1*06:05*T1@2*06:09*T2".
    								trainTimes += (groupIdx + "*" +times[i] + "*" + o);
    								headTime = times[i];
    							}
            					groupIdx ++;
            				}
            				col++;
            				if(!fastest.isEmpty()){
            					System.out.println(lineId + " "+fastest +" " + trainTimes);
            				}
            			}
            		}
            		return;
        		}
        	}
        }
        catch(Exception e){
        	
        }
    }
    /**
     * Prepares one city from start to end. Travel times are downloaded and loaded for every code
     * except "dlr" and "tcr"; on a fresh instance those two get -1 times except at line endpoints.
     * An empty city id or a failed station download returns before any CSV is written. Other
     * failed downloads carry on with whatever file is at the path. Results go to destFolder as
     * stop, stoplocation and route.
     */
    public void prepareCityData(String dataFolder, String destFolder, String cityCode){
    	File csvFolder = new File(dataFolder);
		if(!csvFolder.exists()){
			csvFolder.mkdirs();
		}
		File csvFolderKlr2 = new File(destFolder);
		if(!csvFolderKlr2.exists()){
			csvFolderKlr2.mkdirs();
		}
		
		String saveFilePath = "";
		boolean suc;
		String prefix = "";
		String cityId = CityCodeMapper.getCityId(cityCode);
		// An empty city id stops the run before any download.
		if(cityId.isEmpty()){
			return;
		}
		if(!cityCode.equals("dlr") && !cityCode.equals("tcr")){
			String urlString = ApiClient.getBaseUrl() + "/Rail/Metro/S2STravelTime/"+cityId+"?$top=100000&$format=JSON";
			saveFilePath = dataFolder + "/EstimateTime"+cityCode+".json";
			// The download outcome is not checked; loadTravelTimes reads whatever file is at that
			// path, which may be one left from an earlier run.
			downloadInThread(urlString, saveFilePath);
			loadTravelTimes(saveFilePath);
		}
		String urlString = ApiClient.getBaseUrl() + "/Rail/Metro/Station/"+cityId+"?$top=100000&$format=JSON";
		saveFilePath = dataFolder + "/StopLocation"+cityCode+".json";
		if(!downloadInThread(urlString, saveFilePath)){
			return;
		}
		HashMap stations = new HashMap();
		loadStations(saveFilePath, stations);
		JSONObject jo_stopLocation = buildStopLocations(stations);
		
		urlString = ApiClient.getBaseUrl() + "/Rail/Metro/StationOfLine/"+cityId+"?$top=100000&$format=JSON";
		saveFilePath = dataFolder + "/Stop"+cityCode+".json";
		downloadInThread(urlString, saveFilePath);

		// Must run before buildRouteJson, which reads the endpoint names this call records.
		JSONObject jo_stops = buildStopJson(cityCode, saveFilePath, stations);
		urlString = ApiClient.getBaseUrl() + "/Rail/Metro/Route/"+cityId+"?$top=100000&$format=JSON";
		saveFilePath = dataFolder + "/Route"+cityCode+".json";
		// If the Route endpoint fails, the Line endpoint is fetched into the same file.
		suc = downloadInThread(urlString, saveFilePath);
		if(!suc){
			urlString = ApiClient.getBaseUrl() + "/Rail/Metro/Line/"+cityId+"?$top=100000&$format=JSON";
			downloadInThread(urlString, saveFilePath);
		}
		
		prefix = cityCode;
		JSONObject jo_routes = buildRouteJson(cityCode, saveFilePath);
		
		// These field lists define the CSV column layouts. Every field containing "id" gets the
		// city code prefix, so a stopLocationId becomes e.g. "klrC1@@150".
		String scOutput = toCsv(prefix, jo_stops, "result", new ArrayList(Arrays.asList("goBack","seqNo","routeId","stationId","stopLocationId")), true);
		FileUtil.writeFile(destFolder +"/stop", scOutput);
		
		// The "name" field also appends the station name, before cleaning, as a sixth column.
		String scOutput2 = toCsv(prefix, jo_stopLocation, "result",  new ArrayList(Arrays.asList("id" , "lon","name","lat","english")), true);
		FileUtil.writeFile(destFolder +"/stoplocation", scOutput2);
		String scOutput3 = toCsv(prefix, jo_routes, "result", new ArrayList(Arrays.asList("destination","departure","name","routeId","english","destinationen","departureen")), true);
		FileUtil.writeFile(destFolder +"/route", scOutput3);
		
		BusDataBuilder.checkStopLocationConsistency(jo_stops, jo_stopLocation);
    }
    /**
     * Reads a route or line JSON file and emits one record per distinct route id, with Chinese and
     * English names, endpoint names and a colour suffix. Missing names default to empty strings,
     * and an empty English name falls back to the Chinese one. A name object without "Zh_tw", or a
     * missing LineID for the three listed codes, throws and leaves the result without "result".
     */
    public JSONObject buildRouteJson(String cityCode, String filePath){
    	
        JSONArray outputData = new JSONArray();
        JSONObject routeLinesJSON = new JSONObject();
        try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
						
			List<JSONObject> jsonObjList = new ArrayList<JSONObject>();
			InputStreamReader pReader = new InputStreamReader(fis, "UTF-8");
			BufferedReader reader = new BufferedReader(pReader);
			String line = null;
			
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(byteOrderMark)) {
					line = line.substring(1);
				}
				sb.append(line);
			}
			reader.close();
			pReader.close();
			fis.close();

			JSONArray jArray = new JSONArray(sb.toString());
			
			HashSet seen = new HashSet();
			for (int i = 0; i < jArray.length(); i ++){
				JSONObject jObject = jArray.getJSONObject(i);
				String departure ="";
				String destination ="";
				String departureEn ="";
				String destinationEn ="";
				try{
					departure = jObject.getJSONObject("StartStationName").getString("Zh_tw");
					destination = jObject.getJSONObject("EndStationName").getString("Zh_tw");
				}
				catch(Exception e){
					
				}
				try{
					departureEn = jObject.getJSONObject("StartStationName").getString("En");
					destinationEn = jObject.getJSONObject("EndStationName").getString("En");
				}
				catch(Exception e){
					
				}
				if(departureEn == null ||departureEn.isEmpty()){
					departureEn = departure;
				}
				if(destinationEn == null ||destinationEn.isEmpty()){
					destinationEn = destination;
				}
				String routeId = "";
				try{
					routeId = jObject.getString("RouteID");
				}
				catch(Exception e){
					
				}
				// For "dlr", "klr" and "tcr" the LineID replaces RouteID, matching the routeId
				// written by buildStopJson.
				if(cityCode.equals("dlr") || cityCode.equals("klr") || cityCode.equals("tcr")){
					routeId = jObject.getString("LineID");
				}
				JSONObject routeNameJo = null;
				try{
					routeNameJo = jObject.getJSONObject("RouteName");
				}
				catch(Exception e){
					
				}
				if (routeNameJo == null){
					try{
						routeNameJo = jObject.getJSONObject("LineName");
					}
					catch(Exception e){
						
					}					
				}
				// Duplicates are dropped by id after parsing, so only the first entry per id is
				// output; an empty id also counts once.
				if (seen.contains(routeId)){
					continue;
				}
				seen.add(routeId);
				String routeName = "";
				String routeNameEn = "";
				if(routeNameJo != null){
					routeName = routeNameJo.getString("Zh_tw");
					routeNameEn = "";
					try{
						routeNameEn = routeNameJo.getString("En");
					}
					catch(Exception e){
						
					}
					if(routeNameEn == null){
						routeNameEn =  routeName;
					}
					else if(routeNameEn.isEmpty()){
						routeNameEn =  routeName;
					}
				}
				// For these two codes the names from the file are replaced by fixed names, which
				// also select their colours below.
				if(cityCode.equals("dlr")){
					routeNameEn = "Danhai LRT";
					routeName = "淡海輕軌";

				}
				// For "klr", endpoints missing from the file are filled from the names
				// buildStopJson recorded; they stay null if it recorded none for this line.
				if(cityCode.equals("klr")){
					routeNameEn = "Kaohsiung LRT";
					if (departure.isEmpty()){
						departure = (String)firstStationNames.get(routeId);
					}
					if (destination.isEmpty()){
						destination = (String)lastStationNames.get(routeId);
					}
					if (departureEn.isEmpty()){
						departureEn = (String)firstStationNamesEn.get(routeId);
					}
					if (destinationEn.isEmpty()){
						destinationEn = (String)lastStationNamesEn.get(routeId);
					}
					routeName = "高雄輕軌";
					
				}
				
				//line colour appended to the route name
				String alias = "";
				// The first four names must match exactly and the last two as substrings; an
				// unmatched name gets no suffix. A match on the first name makes both name columns
				// end in "@@#e20b65".
				if(routeName.equals("紅線")){
					alias = "@@#e20b65";
				}
				else if (routeName.equals("橘線")){
					alias = "@@#faa73f";
				}
				else if (routeName.equals("機場捷運線")){
					alias = "@@#8246AF";
				}
				else if (routeName.equals("淡海輕軌")){
					alias = "@@#4CFBDA";
				}
				else if (routeName.contains("北屯線")){
					alias = "@@#8EC31C";
				}
				else if (routeName.contains("高雄輕軌")){
					alias = "@@#7cbd52";
				}
				
				JSONObject tmpJo = new JSONObject();
				
				tmpJo.put("routeId", routeId);
				tmpJo.put("name", routeName + alias);
				tmpJo.put("departure", departure);
				tmpJo.put("destination",  destination);
				
				tmpJo.put("english", routeNameEn + alias);
				tmpJo.put("departureen", departureEn);
				tmpJo.put("destinationen", destinationEn);
				outputData.put(tmpJo);

			}
			
			
			routeLinesJSON.put("result", outputData);
			return routeLinesJSON;
        } catch (Exception e) {
			e.printStackTrace();
		}
        return routeLinesJSON;
		
    }

}
