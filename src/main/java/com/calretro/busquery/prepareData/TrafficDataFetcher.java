/*
 * Pulls road traffic data from the TDX traffic API and turns it into CSV rows or coordinate paths.
 * Camera listings go through fetchCctvs, which downloads the CCTVs array and flattens it with
 * toCsv; exportTrafficImage repeats that per tag and writes the joined, sorted result to a file.
 * Congested road geometry takes two rounds: fetchSectionIds fills a shared map with live-traffic
 * section IDs at or above a congestion threshold, then fetchShapes requests those sections' shapes
 * and appends each parsed line as a list of LocationInfo points. Every request goes through
 * download, which retries and switches signing mode on HTTP 429.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.TdxRequestSigner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrafficDataFetcher {
	public static final String byteOrderMark = "\ufeff";// UTF8's BOM
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	public boolean verbose = false;
	public String lastText = "";
	public HashMap cache = new HashMap();
	public Object lock = new Object();
	public String baseUrl = "";
	public String tag= "";
	/**
	 * Comma-separated key:level pairs read by getCongestionLevel; the level becomes the minimum
	 * CongestionLevel in the live-traffic filter, e.g. tpe gives ge '5'.
	 */
	public String congestionLevels = "tan:3,kee:4,tpe:5,ntp:3,tao:5,tch:3,ksn:3";

	/**
	 * tags is comma-separated; each tag's rows are joined with newlines, and a tag that yields no
	 * rows adds no blank line before the result is sorted and written.
	 */
	public static void exportTrafficImage(String tags, String output) {
		TrafficDataFetcher fetcher = new TrafficDataFetcher();
		fetcher.verbose = true;
		String[] colIds = tags.split(",");
		String res= "";
		for(int i=0;i<colIds.length;i++) {
			System.out.println("Process "+colIds[i]);
			String trafficStations = fetcher.fetchCctvs(colIds[i]);
			if(!trafficStations.isEmpty()){
				if(!res.isEmpty()) res+="\n";
				res+=trafficStations;
			}
		}
		res = GetTpeNtpTrafficImageData.sortCSV(res);
		FileUtil.writeFile(output, res);
		System.out.println("Traffic data in taiwan are written to "+output);
	}
	
	public static void main(String[] args) {
		TrafficDataFetcher fetcher = new TrafficDataFetcher();
		fetcher.verbose = true;
		ArrayList sections = fetcher.fetchSectionPaths();
		Iterator it = sections.iterator();
		while(it.hasNext()) {
			ArrayList f = (ArrayList)it.next();
			System.out.println(f);
		}
		
		System.exit(1);
		exportTrafficImage("tan","tmp/tainantrafficimage.csv");
	}
	
	public String fetchCctvs(String cityId) {
		String tdxCityCode = CityCodeMapper.toTdxCityCode(cityId);
		if(tdxCityCode!=null && !tdxCityCode.isEmpty()) cityId = tdxCityCode;
		
		// Cities use the /City/ path, while Freeway and Highway have their own endpoint chosen
		// below; $top=30000 asks for all cameras in one response.
		String apiUrl = TdxRequestSigner.buildUrl("traffic") + "/v2/Road/Traffic/CCTV/City/" + cityId + "?$top=30000&$format=JSON";
		if(cityId.equals("Freeway") || cityId.equals("Highway")) {
			apiUrl = TdxRequestSigner.buildUrl("traffic") + "/v2/Road/Traffic/CCTV/"+cityId+"?$top=30000&$format=JSON";
		}
		String txt = download(apiUrl,"GET",1, true);
		
		// A failed download and a body without a CCTVs array both yield an empty string.
		if(txt==null) return "";
		JSONArray json = null;
		try{
			JSONObject data = new JSONObject(txt);
			json = data.getJSONArray("CCTVs");
		}catch(Exception e) {}
		if(json==null) return "";
		return toCsv(json);
	}
	
	/**
	 * Returns the response body, or null once nTry counted attempts have all failed.
	 * specialAccount=true starts signed with the special account flag off; false starts unsigned
	 * with that flag on. Body lines are concatenated without separators.
	 */
	public String download(String url, String method, int nTry, boolean specialAccount) {
		String res = null;
		boolean https = url.toLowerCase().contains("https");
		boolean useSignature = false;
		boolean useSpecialAccount = true;
		
		if(specialAccount) {
			useSignature = true;
			useSpecialAccount = false;
		}
		
		while(nTry>0) {
			try {
				if(verbose) System.out.println("[BUS] Downloading ...."+url);
				URL u = new URL(url);
				HttpURLConnection conn =(HttpURLConnection) u.openConnection();
				if(https) conn = (HttpsURLConnection) u.openConnection();
				conn.setRequestMethod(method);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("User-Agent", userAgent);
				
				if(useSignature) {
					TdxRequestSigner.signTrafficRequest(url, conn, useSpecialAccount);
				}
				int status = conn.getResponseCode();
				if(status==HttpURLConnection.HTTP_OK) {
					InputStream content =  conn.getInputStream();
					InputStreamReader in = new InputStreamReader (content);
					BufferedReader bufIn = new BufferedReader(in);
					String line;
					StringBuilder inData = new StringBuilder();
					while((line = bufIn.readLine())!=null) {
						inData.append(line);
					}
					bufIn.close();
					in.close();
					content.close();
					res = inData.toString();
				}else {
					// Rate limited: switch the signing mode and retry without using up a try
					if(status==429) {
						// With specialAccount=false the order is unsigned, then signed with the
						// special account, then signed without it; with nTry=1, three 429 replies
						// in a row give null, since only the third falls through to nTry--.
						if(!useSignature) {
							if(verbose) System.err.println("Try UseSignature");
							useSignature = true;
							continue;
						}
						if(useSpecialAccount) {
							if(verbose) System.err.println("Try not use special account");
							useSpecialAccount = false;
							continue;	
						}
					}
					if(verbose) {
						System.out.println("No file to download. Server replied HTTP code: "+status);
					}
				}
				conn.disconnect();
			}catch(MalformedURLException e) {
				e.printStackTrace();
			}catch(IOException e) {
				e.printStackTrace();
				System.err.println(url);
			}catch(Exception e) {
				
			}
			// Any exception, including the ones swallowed above, leaves res null and costs one
			// try.
			if(res!=null) {
				break;
			}
			nTry--;
			if(verbose) System.err.println("Retry downloading http, nTry="+nTry);
		}
		return res;
	}
	
	/**
	 * Each camera becomes id,url,lat,lng; the id is replaced by the description, or else the road
	 * name, with commas and line breaks stripped so the row keeps four columns. A missing CCTVID,
	 * VideoStreamURL or position throws out of this method.
	 */
	public String toCsv(JSONArray json) {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<json.length();i++) {
			JSONObject cctv = json.getJSONObject(i);
			String id = cctv.getString("CCTVID");
			String url = cctv.getString("VideoStreamURL");
			String name = "";
			try {
				name = cctv.getString("SurveillanceDescription").replace(",", "").replace("\n", "").replace("\r", "").trim();
			}catch(Exception e) {}
			if(name.isEmpty()) {
				try {
					name = cctv.getString("RoadName").replace(",", "").replace("\n", "").replace("\r", "");
				}catch(Exception e) {}
			}
			if(!name.isEmpty()) id = name;
			double lat = cctv.getDouble("PositionLat");
			double lng = cctv.getDouble("PositionLon");
			// A comma inside the stream URL would split the column, so each one is stored as @@.
			if(url.contains(",")) {
				url = url.replace(",", "@@");
			}
			String r = id+","+url+","+lat+","+lng;

			if(!sb.toString().isEmpty()) sb.append("\n");
			sb.append(r);
		}
		System.out.println("Traffic Live: "+json.length());
		return sb.toString();
	}
	
	/**
	 * Gathers section IDs for both NHB and NFB before fetching shapes per key; an exception ends
	 * the walk and returns the paths gathered so far.
	 */
	public ArrayList fetchSectionPaths() {
		ArrayList ans = new ArrayList();
		String[] classIds = new String[] {"NHB","NFB"};
		try {
			HashMap sids= new HashMap();
			for(int i=0;i<classIds.length;i++) {
				fetchSectionIds(classIds[i], sids);
			}
			Iterator it= sids.keySet().iterator();
			while(it.hasNext()) {
				String cityId = (String) it.next();
				HashSet secIds = (HashSet) sids.get(cityId);
				fetchShapes(cityId, secIds, ans);
			}
		}catch(Exception e) {
			
		}
		return ans;
	}

	/**
	 * Puts a set of SectionIDs into sids under the untranslated classId, and only when the set is
	 * non-empty. NFB filters on level ge 4 and NHB on ge 3; other ids take their level from
	 * congestionLevels and are skipped if absent. $select limits each record to SectionID.
	 */
	public void fetchSectionIds(String classId, HashMap sids) {
		String tdxCityCode = CityCodeMapper.toTdxCityCode(classId);
		if(tdxCityCode==null || tdxCityCode.isEmpty()) tdxCityCode = classId;
		
		String config = TdxRequestSigner.buildUrl("traffic") + "/v2/Road/Traffic/Live/City/"+tdxCityCode+"?$top=30000&$format=JSON";
		String condition = "";
		if(tdxCityCode.equals("NFB")) {
			config = TdxRequestSigner.buildUrl("traffic") + "/v2/Road/Traffic/Live/Freeway"+"?$top=30000&$format=JSON";
			condition = "&$filter=CongestionLevel%20ge%20'4'";
		}else if(tdxCityCode.equals("NHB")) {
			config = TdxRequestSigner.buildUrl("traffic") + "/v2/Road/Traffic/Live/Highway"+"?$top=30000&$format=JSON";
			condition = "&$filter=CongestionLevel%20ge%20'3'";
		}else {
			String level = this.getCongestionLevel(classId);
			if(level==null) return;
			condition= "&$filter=CongestionLevel%20ge%20'"+level+"'";
		}
		config+=condition;
		config+="&$select=SectionID";
		
		String txt = this.download(config, "GET", 1, false);
		if(txt==null) return;
		JSONArray json = null;
		try {
			JSONObject data = new JSONObject(txt);
			json = data.getJSONArray("LiveTraffics");
		}catch(Exception e) {
		}
		if(json==null) return;
		HashSet ids = new HashSet();
		for(int i=0;i<json.length();i++) {
			JSONObject lt = json.getJSONObject(i);
			ids.add(lt.getString("SectionID"));
		}
		if(ids.size()>0) {
			sids.put(classId, ids);
		}
	}
	
	/**
	 * Builds one OData filter that ORs every ID, e.g. {a,b} gives SectionID eq 'a' OR SectionID eq
	 * 'b', URL-encodes it and appends it to the shape endpoint for the city, freeway or highway.
	 */
	public void fetchShapes(String cityId, HashSet ids, ArrayList ans) {
		String tdxCityCode = CityCodeMapper.toTdxCityCode(cityId);
		if(tdxCityCode!=null && !tdxCityCode.isEmpty()) cityId = tdxCityCode;
		
		String idcond = "";
		Iterator it = ids.iterator();
		while(it.hasNext()) {
			String id = (String) it.next();
			if(!idcond.isEmpty()) idcond+=" OR ";
			idcond+="SectionID eq '"+id+"'";
		}
		idcond = "&$filter="+URLEncoder.encode(idcond);
		
		String config = TdxRequestSigner.buildUrl("traffic") + "/v2/Road/Traffic/SectionShape/City/"+ cityId+"?$top=30000&$format=JSON";
		if(cityId.equals("NFB")) {
			config = TdxRequestSigner.buildUrl("traffic") + "/v2/Road/Traffic/SectionShape/Freeway"+"?$top=30000&$format=JSON";
		}else if(cityId.equals("NHB")) {
			config = TdxRequestSigner.buildUrl("traffic") + "/v2/Road/Traffic/SectionShape/Highway"+"?$top=30000&$format=JSON";	
		}
		config+=idcond;
		
		
		if(verbose) System.out.println(config);
		
		String txt = this.download(config, "GET", 1, false);
		if(txt==null) return;
		JSONArray json = null;
		try{
			JSONObject data = new JSONObject(txt);
			json = data.getJSONArray("SectionShapes");
		}catch(Exception e) {
		}
		if(json==null) return;
		for(int i=0;i<json.length();i++) {
			JSONObject shape = json.getJSONObject(i);
			// A number that fails to parse abandons the rest of this shape's lines, but the other
			// shapes are still read.
			try {
				// Geometry is WKT in lon lat order. Stripping the type name and splitting between
				// ')' and '(' gives one string per line, e.g. ((121.5 25.0,121.6 25.1),(121.7
				// 25.2)) yields two parts, and their leftover parentheses are removed next.
				String[] parts = shape.getString("Geometry").replace("MULTILINESTRING", "").replace("LINESTRING", "").split("\\)\\s*,\\s*\\(");
				for(int k=0;k<parts.length;k++) {
				String ptstr = parts[k].replace("(", "").replace(")", "").trim();
				String[] pts = ptstr.split(",");
				ArrayList path = new ArrayList();
				for(int j=0;j<pts.length;j++) {
					String[] crd = pts[j].trim().split(" ");
					// Points that do not split into exactly two tokens are skipped; the two
					// coordinates are swapped into LocationInfo(lat, lng).
					if(crd.length==2) {
						double lat = Double.parseDouble(crd[1].trim());
						double lng = Double.parseDouble(crd[0].trim());
						path.add(new LocationInfo(lat, lng));	
					}
				}
				if(path.size()>0) ans.add(path);
				}
			}catch(Exception e) {
				
			}
		}
	}

	/**
	 * Returns the text after the colon for an exact key match, or null when no key matches; a
	 * matching entry with no colon throws on tokens[1] and also gives null.
	 */
	public String getCongestionLevel(String cityId) {
		try {
			String[] ids = this.congestionLevels.split(",");
			for(int i=0;i<ids.length;i++) {
				String[] tokens = ids[i].split(":");
				if(tokens[0].equals(cityId)) {
					return tokens[1];
				}
			}
		}catch(Exception e) {
			
		}
		return null;
	}

}
