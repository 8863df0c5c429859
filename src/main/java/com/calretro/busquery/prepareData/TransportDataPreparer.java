/*
 * Builds rail route, stop and station JSON from downloaded station and line data plus local CSV
 * files. exportAll fixes the order: loadTrainTiming fills routeStops with sorted code_name entries
 * per line, loadStationPositions and loadStopCodes fill the coordinate and English/Chinese name
 * maps, loadFareTimes fills fareTimes, and fillResults then reads those maps to write
 * stop-direction entries to jo2, stop records to jo3 and route records to jo4, each under
 * "result". Downloads go through downloadInThread, which runs downloadFile on a DownloadThread4
 * and waits, with success reported through the shared downloadOk field. fetchRouteTimings is a
 * separate static path that reads stored stop and route info and fetches a timing page for each
 * stop.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransportDataPreparer {
	/**
	 * Byte order mark removed from the start of each line read back from a downloaded file before
	 * the text is parsed as JSON.
	 */
	public static final String BOM = "\uFEFF";
	private static final String USER_AGENT = "Mozilla/5.0";
	public String dataDir = "tmp";

	/**
	 * Paired by index with lineColors, so colorOf depends on both lists keeping the same length
	 * and order.
	 */
	ArrayList lineCodes = new ArrayList( Arrays.asList(
			"NS","EW","NE","CC","CE","DT","BP","PE","SW","SE","PW","CG","TE"));
	String[] lineColors = new String[] {
		"#dc241f","#007d32","#800080","#f27d0c","#f27d0c","#0098d8",
		"#a1a4a7","#a1a4a7","#a1a4a7","#a1a4a7","#a1a4a7","#007d32","#8B4513"};
	/**
	 * Keyed by the two-letter prefix of stn_code and filled by loadStopCodes.
	 */
	public HashMap lineNames = new HashMap();
	public HashMap lineNamesZh = new HashMap();
	/**
	 * Keyed by the lowercased English station name, so fillResults lowercases the stop name before
	 * looking it up.
	 */
	public HashMap stationNamesZh = new HashMap();
	/**
	 * Station code from the third CSV column mapped to "sixth,seventh" column text, whose first
	 * part fillResults reads as latitude.
	 */
	HashMap stationPositions = new HashMap();
	HashMap fareTimes = new HashMap();
	/**
	 * Line code mapped to a list of entries shaped like 09NS9_Name, sorted so that list order
	 * follows station number.
	 */
	HashMap routeStops = new HashMap();
	public boolean verbose = false;
	/**
	 * Written by DownloadThread4 on its own thread and readable once the join in downloadInThread
	 * returns.
	 */
	public boolean downloadOk = false;
	public String lastUrl = "";

	/**
	 * Returns one JSONArray per stop of routeId that runs in direction goBack ("0" or "1"), in
	 * ascending sequenceNo order, each filled by BusScheduleFetcher from that stop's downloaded
	 * timing page. The terminal name is the text after "##" in the route's destination for
	 * direction "0" and in its departure otherwise, so the chosen field must contain "##".
	 */
	public static ArrayList fetchRouteTimings(String routeId, String goBack) {
		ArrayList arr = new ArrayList();
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		RouteInfo rinfo = ReadBusInfoDB.getRouteInfo(routeId);
		String terminalName = goBack.equals("0")?rinfo.destination.split("##")[1]:rinfo.departure.split("##")[1];
		Collections.sort(stops, new StopSequenceComparator3());
		// Smallest sequenceNo among direction-1 stops; it stays 999999 when there are none.
		int firstSeqNo = 999999;
		for (StopInfo stop : (ArrayList<StopInfo>) stops) {
			if (stop.goBack.equals("1") && stop.sequenceNo<firstSeqNo) firstSeqNo = stop.sequenceNo;
		}
		for (StopInfo stop : (ArrayList<StopInfo>) stops) {
			if (!stop.goBack.equals(goBack)) continue;
			// Drops the first three characters and everything from the first underscore, so
			// abcNS9_1 gives NS9.
			String stopId= stop.stopId.substring(3).split("_")[0];
			String url = "https://www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/" +
			"mrt_info.ajax.getTrainInformation." + stopId + "."+terminalName+"."+stop.routeId.substring(3)+".html";
			System.out.println(rinfo.name+" "+stop.name()+" "+url);
			String html = BusScheduleFetcher.download(url);
			JSONArray jarr = new JSONArray();
			int seqNo = stop.sequenceNo;
			// Direction-1 stops are renumbered from 1: with firstSeqNo 40, sequenceNo 42 becomes
			// 3.
			if (goBack.equals("1")) {
				seqNo = stop.sequenceNo - firstSeqNo+1;
			}
			System.out.println("Process " + routeId + ", dir=" + goBack+ ", seq="+seqNo+", stopId="+stopId);
			BusScheduleFetcher.parseDaySchedules(html, jarr, seqNo, stopId);
			arr.add(jarr);
		}
		return arr;
	}

	/**
	 * Runs the full export into tmp with verbose logging; the three result objects are filled in
	 * memory only.
	 */
	static public void main(String[] argv) {
		TransportDataPreparer app = new TransportDataPreparer();
		app.verbose = true;
		String tmpDir = "tmp";
		JSONObject jo2 = new JSONObject();
		JSONObject jo3 = new JSONObject();
		JSONObject jo4 = new JSONObject();
		app.exportAll(tmpDir, jo2, jo3, jo4);
	}

	/**
	 * Linear scan of lineCodes; returns the color at the matching index, or null for an unlisted
	 * code, in which case fillResults adds no color suffix.
	 */
	public String colorOf(String lineCode) {
		for (int ii=0;ii<lineCodes.size();ii++) {
			if (lineCodes.get(ii).equals(lineCode)) return lineColors[ii];
		}
		return null;
	}
	/**
	 * Reads every CSV line with no header skipped, mapping the third column to the sixth and
	 * seventh joined by a comma. Any exception, such as a row with too few columns, stops the
	 * loading and leaves the map partly filled.
	 */
	public void loadStationPositions() {
		stationPositions.clear();


		try {
			String[] lines = FileUtil.readLine("SMRStationPosition/mrtsg.csv");
			for (int li=0;li<lines.length;li++) {
				String[] arr = lines[li].split(",");
				stationPositions.put(arr[2], arr[5]+","+arr[6]);
			}
			System.out.println(stationPositions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The load steps must run before fillResults because it only reads the maps they fill; dataDir
	 * is where the two downloaded JSON files are written and read back.
	 */
	public void exportAll(String dataDir, JSONObject jo2, JSONObject jo3, JSONObject jo4) {
		loadTrainTiming(dataDir);
		loadStationPositions();
		loadStopCodes(dataDir);
		loadFareTimes();
		fillResults(jo2, jo3, jo4);
	}
	/**
	 * For each line in routeStops, emits per stop a direction-0 entry, a direction-1 entry for
	 * most lines and a stop record, then one route record. Routes come out in HashMap key order,
	 * which is not fixed. An exception is printed and leaves jo2, jo3 and jo4 without "result".
	 */
	public void fillResults(JSONObject jo2, JSONObject jo3, JSONObject jo4) {
		String line, lineZh, lineEn, color;
		JSONObject jo;
		try {
			JSONArray arr = new JSONArray(), arr2 = new JSONArray(), arr3 = new JSONArray();
			for (String routeId : (Set<String>)routeStops.keySet()) {
				ArrayList stops = (ArrayList)routeStops.get(routeId);
				lineZh = (String)lineNamesZh.get(routeId);
				lineEn = (String)lineNames.get(routeId);
				color = colorOf(routeId);
				String departureEn="", destinationEn="", departureZh="", destinationZh="";
				for (int si=0;si<stops.size();si++) {
					line = (String)stops.get(si);
					String[] arr4 = line.split("_");
					// Entries look like 09NS9_Name: dropping the two padding characters leaves NS9
					// as stopId, and 00PTC_Name gives PTC.
					String stopId = arr4[0].substring(2), stopEn = arr4[1];
					String stopZh = (String)stationNamesZh.get(stopEn.toLowerCase());
					if (stopZh == null) stopZh = stopEn;
					// The first and last entries of the sorted list become departure and
					// destination; a one-stop line takes both from the same stop.
					if (si==0) {
						departureZh = stopZh;
						departureEn = stopEn;
					}
					if (si==stops.size()-1) {
						destinationZh = stopZh;
						destinationEn = stopEn;
					}
					// Stops with no known position keep latitude and longitude 0.
					String geo = (String)stationPositions.get(stopId);
					double lat=0, lng=0;
					if (geo != null) {
						String[] geoArr = geo.split(",");
						lat = Double.parseDouble(geoArr[0]);
						lng = Double.parseDouble(geoArr[1]);
					}
					jo = new JSONObject();
					jo.put("routeId", routeId);
					jo.put("goBack", 0);
					jo.put("stationNameZh", stopId+" "+stopZh);
					jo.put("stationEn", stopId+" "+stopEn);
					jo.put("seqNo", si+1);
					jo.put("latitude", lat);
					jo.put("longitude", lng);
					jo.put("stationId", stopId+"_0");
					jo.put("stopLocationId", stopId);
					arr.put(jo);
					// lines other than these also get a return direction, numbered down from 200
					if(!routeId.equals("PE") && !routeId.equals("SE") && !routeId.equals("PW") && !routeId.equals("SW") && !routeId.equals("BP")){
						JSONObject jo5 = new JSONObject();
						jo5.put("routeId", routeId);
						jo5.put("goBack", 1);
						jo5.put("stationNameZh", stopId+" "+stopZh);
						jo5.put("stationEn", stopId+" "+stopEn);
						// The third stop gets 197, so sorting by ascending seqNo lists the return
						// direction in reverse stop order.
						jo5.put("seqNo", 200-(si+1));
						jo5.put("latitude", lat);
						jo5.put("longitude", lng);
						jo5.put("stationId", stopId+"_1");
						jo5.put("stopLocationId", stopId);
						arr.put(jo5);
					}
					JSONObject stopJo = new JSONObject();
					stopJo.put("id", stopId);
					stopJo.put("english", stopId+" "+stopEn);
					stopJo.put("name", stopId+" "+stopZh);
					stopJo.put("lon", lng);
					stopJo.put("lat", lat);
					arr3.put(stopJo);
				}
				JSONObject routeJo = new JSONObject();
				routeJo.put("routeId", routeId);
				// Names fall back to the code itself, then take the code in brackets and the
				// color, so NS becomes "<name>(NS)@@#dc241f".
				lineZh = (String)lineNamesZh.get(routeId);
				if (lineZh == null) lineZh = routeId;
				lineZh += "("+routeId+")";
				lineEn = (String)lineNames.get(routeId);
				if (lineEn == null) lineEn = routeId;
				lineEn += "("+routeId+")";
				if (color != null) {
					lineZh += "@@"+color;
				}
				routeJo.put("name", lineZh);
				routeJo.put("departure", departureZh);
				routeJo.put("destination", destinationZh);
				if (color != null) {
					lineEn += "@@"+color;
				}
				routeJo.put("english", lineEn);
				routeJo.put("departureen", departureEn);
				routeJo.put("destinationen", destinationEn);
				arr2.put(routeJo);
			}
			jo2.put("result", arr);
			jo3.put("result", arr3);
			jo4.put("result", arr2);
		} catch (Exception e) {e.printStackTrace(); }
	}
	/**
	 * Casts the connection to HttpsURLConnection, so fileUrl must use https. Sends the given
	 * method with a fixed User-Agent and, only on status 200, copies the body to outputPath in 8
	 * KB chunks and returns true. Any other status, or an IOException, returns false.
	 */
	public boolean downloadFile(String fileUrl, String outputPath, String method) {
		OutputStream out;
		InputStream in;
		boolean ok = false;
		this.lastUrl = fileUrl;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...."+fileUrl);
			URL obj = new URL(fileUrl);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			con.setRequestMethod(method);
			con.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				in = con.getInputStream();
				out = new FileOutputStream(outputPath);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
				ok = true;
				if (verbose) System.out.println("File downloaded to " + outputPath);
			} else {
				if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}
	/**
	 * Skips the header row and keys each row by its first and second columns joined with "_", each
	 * cut at its first U+FFFD replacement character. Rows whose third column is not a number are
	 * dropped, and any other exception ends the loading silently.
	 */
	public void loadFareTimes() {
		fareTimes.clear();
		try {
			String[] lines = FileUtil.readLine("SMRStationPosition/mrtfaretime.csv");
			for (int li=1;li<lines.length;li++) {
				String[] arr = lines[li].split(",");
				String arr0 = arr[0].split("\uFFFD")[0];
				String arr1 = arr[1].split("\uFFFD")[0];
				// rejects rows whose value is not numeric
				try {
					Double.parseDouble(arr[2]);
				} catch (NumberFormatException nfe) {
					continue;
				}
				fareTimes.put(arr0+"_"+arr1, arr[2]);
			}
			System.out.println(fareTimes);
		} catch (Exception e) {
		}
	}
		/**
		 * Downloads the station list to dataDir/Station.json, reads it back with BOMs stripped and
		 * rebuilds routeStops from scratch. Each station's codes become two parallel lists of
		 * padded codes and line codes, then each padded code joined with the station name is
		 * appended to its line's list. Every list is sorted at the end, so its order follows
		 * station number.
		 */
		public void loadTrainTiming(String dataDir) {
     this.routeStops = new java.util.HashMap();
     StringBuilder content = null;
     String fileName = null;
		String urlPath = "https://www.sgtrains.com/data/train-timing.json";

     try {
         fileName = dataDir + "/Station.json";
         // Blocks until the download thread finishes, so the read below sees its output.
         this.downloadInThread(urlPath, fileName, "GET");

         File file = new File(fileName);
         FileInputStream fis = new FileInputStream(file);
         InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
         BufferedReader bufferedReader = new BufferedReader(isr);
         content = new StringBuilder();
         String line;
         while ((line = bufferedReader.readLine()) != null) {
              if(line.startsWith(BOM)){
                  line = line.substring(1);
              }
             content.append(line);
         }
         bufferedReader.close();
         isr.close();
         fis.close();

         // The text must be a JSON array of objects, each with a "code" array and a "name".
         JSONArray nstrainsJsonArray = new JSONArray(content.toString());

         for (int i = 0; i < nstrainsJsonArray.length(); i++) {
             JSONObject nstrainsJsonObject = nstrainsJsonArray.getJSONObject(i);
             JSONArray codes = nstrainsJsonObject.getJSONArray("code");
             String stationName = nstrainsJsonObject.getString("name");
             ArrayList<String> codeArray = new ArrayList<String>();
             ArrayList<String> codeArray2 = new ArrayList<String>();
             for (int j = 0; j < codes.length(); j++) {
                 String codeValue = codes.getString(j);
                 // A CG code is only printed and adds no entry.
                 if (codeValue.equals("CG")) {
                     System.out.println(codeValue + " " + stationName);
                 } else {
                     // This combined value yields one entry on NS and one on TE.
                     if (codeValue.equals("NS9 TE2")) {
                         codeArray.add("09NS9"); codeArray2.add("NS");
                         codeArray.add("02TE2"); codeArray2.add("TE");
                     } else if (codeValue.equals("PTC") || codeValue.equals("STC")) {
                         // PTC goes to PW and STC to SW here, and to PE and SE through the check
                         // below, so each lands on two lines with number 00, ahead of every
                         // numbered station.
                         codeArray.add("00"+codeValue); codeArray2.add(codeValue.equals("PTC")?"PW":"SW");
                     } else {
                         // Padding to two digits makes text order match numeric order: NS9 becomes
                         // 09NS9 and NS10 becomes 10NS10. A code not shaped as two letters plus a
                         // number throws, which ends the whole load before the sort.
                         int number = Integer.parseInt(codeValue.substring(2));
                         codeArray.add(String.format("%02d", number) + codeValue);
                         String pre = codeValue.substring(0,2);
                         codeArray2.add(pre);
                     }
                 }

                 // PTC and STC are added to a second line as well
                 if (codeValue.equals("PTC") || codeValue.equals("STC")) {
                             codeArray.add("00"+codeValue);
                             codeArray2.add(codeValue.equals("PTC")?"PE":"SE");
                         }
             }
             // The two lists are filled in step, so index i2 pairs a padded code with its line.
             for(int i2 = 0; i2<codeArray.size(); i2++){
						 String cval = codeArray.get(i2);
                 ArrayList<String> prev = (ArrayList<String>)this.routeStops.get(codeArray2.get(i2));
                 if(prev == null) {
                     ArrayList<String> tmpArr = new ArrayList<String>();
                     tmpArr.add(cval+"_"+stationName);
                     this.routeStops.put(codeArray2.get(i2), tmpArr);
                 } else {
                     prev.add(cval+"_"+stationName);
                 }
             }
			}
         java.util.Set<String> keyset = this.routeStops.keySet();
         for(String key: keyset) {
                 ArrayList<String> tmpArr = (ArrayList<String>)this.routeStops.get(key);
         		Collections.sort(tmpArr,
                            new StringAscComparator(this));
             System.out.println(key+"\n"+tmpArr);
         }
     } catch(Exception e) {
         e.printStackTrace();
     }
}
	/**
	 * Starts a DownloadThread4 and waits for it with join, so the call blocks; the download
	 * outcome is left in downloadOk.
	 */
	public boolean downloadInThread(String fileUrl, String outputPath, String method) {
		DownloadThread4 thd = new DownloadThread4(this, fileUrl, outputPath, method);
		thd.start();
		try {
			thd.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Downloads up to 1000 station records to dataDir/StopSG.json and fills lineNames and
	 * lineNamesZh keyed by the two-letter stn_code prefix, and stationNamesZh keyed by the
	 * lowercased English station name. A later record with the same prefix overwrites the line
	 * names of an earlier one.
	 */
	public void loadStopCodes(String dataDir) {
		this.lineNames.clear();
		this.lineNamesZh.clear();
		this.stationNamesZh.clear();
		StringBuilder content = null;

		String urlPath = "https://data.gov.sg/api/action/datastore_search?resource_id=65c1093b-0c34-41cf-8f0e-f11318766298&limit=1000";
		try {
			String fileName = dataDir + "/StopSG.json";
			this.downloadInThread(urlPath, fileName, "GET");
			File file = new File(fileName);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
			BufferedReader bufferedReader = new BufferedReader(isr);
			content = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if(line.startsWith(BOM)){
					line = line.substring(1);
				}
				content.append(line);
			}
			bufferedReader.close();
			isr.close();
			fis.close();


			JSONObject jobj = new JSONObject(content.toString());

			JSONArray records = jobj.getJSONObject("result").getJSONArray("records");
			for (int j = 0; j < records.length(); j++) {
				JSONObject record = records.getJSONObject(j);
        HashMap<String, String> rec = new java.util.HashMap<String, String>();
        java.util.Iterator<String> keys = record.keys();
        String stnCode = "";

       while(keys.hasNext()) {
           String key = keys.next();
                   // Every field is stored as text, and stn_code is also kept for the prefix.
                   String value = record.get(key).toString();
                   if(key.equals("stn_code")) {
                       stnCode = value;
                   }
                   rec.put(key, value);
               }

       // A record without stn_code leaves stnCode empty, and substring then throws, ending the
       // whole load.
       String code = stnCode.substring(0, 2);
       String sNameZh = rec.get("mrt_station_chinese");
       String sNameEn = rec.get("mrt_station_english");
       String lineNameZh = rec.get("mrt_line_chinese");
       String lineNameEn = rec.get("mrt_line_english");

           lineNames.put(code, lineNameEn);
       lineNamesZh.put(code, lineNameZh);
       // Lowercased so that fillResults matches stop names regardless of case.
       stationNamesZh.put(sNameEn.toLowerCase(), sNameZh);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
