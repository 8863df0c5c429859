/*
 * Builds and reads a CSV of public bike stations for the cities in cityCodes. saveStations calls
 * fetchStations for each city, and fetchStations flattens downloaded station JSON into six-field
 * lines of id, name, lat, lng, capacity and address. refreshAvailability fills the static
 * bikeAvailability map from per-city availability JSON. loadNearbyBikes then turns each CSV line
 * into a NearbyInfo and appends that station's availability when the map holds its key, so the map
 * should be refreshed before loading. Station ids and availability keys are both city code plus
 * StationID, and that shared key is what joins the two sources.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.TdxRequestSigner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BikeDataLoader {
	public BikeDataLoader(){
		
	}
	public boolean debug=false;

	
	/**
	 * Manual run with debug output: refreshes availability, writes every city's stations to a
	 * file, then parses that file back; any read or parse exception is swallowed.
	 */
	public static void main(String [] args){
		BikeDataLoader bd=new BikeDataLoader();
		bd.debug=true;
		bd.refreshAvailability();
		bd.saveStations("tmpTrafficData/motcbike.csv");
		try{
			bd.loadNearbyBikes(FileUtil.read("tmpTrafficData/motcbike.csv","UTF-8"), true);
		}
		catch(Exception e){
			
		}
		
	}
	private static final String userAgent = "Mozilla/5.0";
	public static final String byteOrderMark="\uFEFF";
	
	
	/**
	 * Each code is mapped through CityCodeMapper to build request URLs and is also prefixed to
	 * station IDs, so it becomes part of every CSV id and availability key.
	 */
	public static String cityCodes[]=new String[]{"tpe","ntp","tao","tch","tan","ksn","hsn","mia","chc","pin","kin"};
	
	/**
	 * Static, so every instance shares it; refreshAvailability clears it before refilling.
	 */
	public static HashMap bikeAvailability=new HashMap();//Key=citycode+stopid, Value=AvailableRentBikes@@AvailableReturnBikes@@ServiceStatus 
	
	/**
	 * Parses CSV text in the layout fetchStations writes, optionally reloading availability first;
	 * each kept row becomes a NearbyInfo whose route id is "bike:" plus the station id. Empty text
	 * yields an empty list, and null is returned only when a JSONException is caught.
	 */
	public NearbyQueryInfo loadNearbyBikes(String fileContent,boolean forceReload){
		ArrayList nearbyInfo=new ArrayList();
		try{
			if(forceReload)
				refreshAvailability();
			String [] lines=fileContent.split("\n");
			
			for(int i=0;i<lines.length;i++){
				String []posInfo=lines[i].split(",");
				// Names and addresses have their commas stripped, so well-formed rows split into
				// exactly six fields; blank lines and short rows are skipped.
				if(posInfo.length!=6)
					continue;
				// Non-numeric coordinates throw NumberFormatException, which is not caught here
				// and leaves the method.
				double lat=Double.parseDouble(posInfo[2]);
				double lng=Double.parseDouble(posInfo[3]);
				String routeId="bike:"+posInfo[0];
				// Example: for the line tpe100,Name,25.0,121.5,20,Addr with map value 3@@17@@1 the
				// head sign becomes Addr@@20@@3@@17@@1; with no map entry it stays Addr@@20.
				String dirHeadSign=posInfo[5]+"@@"+posInfo[4];//posInfo[4]=站點數目,posInfo[5]=站點地址
				String bikeAvailable=(String)bikeAvailability.get(posInfo[0]);
				if(bikeAvailable!=null){
					dirHeadSign+="@@"+bikeAvailable;
				}
				String name=posInfo[1];
				
				nearbyInfo.add(new NearbyInfo(lat,lng,name,"",routeId,5.0,dirHeadSign));
			}
			return new NearbyQueryInfo(null,nearbyInfo);
			
		}
		catch(JSONException jse){
			jse.printStackTrace();
		}
		return null;
		
	}
	/**
	 * Downloads one city's station list in up to three attempts and returns it as
	 * newline-separated CSV rows. It returns an empty string when the download fails or the body
	 * is not a JSON array, and returns the rows built so far if a later exception occurs.
	 */
	public String fetchStations(String cityCode){
		StringBuilder sb=new StringBuilder();
		try {
			String tdxCity=CityCodeMapper.toTdxCityCode(cityCode);
			String queryURL=TdxRequestSigner.getPtxBaseUrlWithVersion()+"/Bike/Station/"+tdxCity+"?$top=100000&$format=JSON";

			
			BusEstimateDownloader bus=new BusEstimateDownloader();
			
			String rawData="";
			rawData=bus.downloadWithRedirect(queryURL, "", 3);
			if(rawData==null)
				return "";
			
			
			JSONArray stopNodes=null;
			try{
				stopNodes=new JSONArray(rawData);
			}
			catch(Exception e){
				
			}
			if(stopNodes!=null){
				System.out.println(tdxCity+"..."+stopNodes.length());
				for(int i=0;i<stopNodes.length();i++){
					JSONObject stop=stopNodes.getJSONObject(i);
					
					String stopId=cityCode+stop.getString("StationID");
					double lat=stop.getJSONObject("StationPosition").getDouble("PositionLat");
					double lng=stop.getJSONObject("StationPosition").getDouble("PositionLon");
					String stopName=stop.getJSONObject("StationName").getString("Zh_tw");
					
					String stopAddress="";
					try{
						stopAddress=stop.getJSONObject("StationAddress").getString("Zh_tw");
					}
					catch(Exception e){
						
					}
					// A placeholder keeps the last field non-empty, because String.split drops
					// trailing empty fields; an empty address would leave five fields and
					// loadNearbyBikes would skip the row.
					if(stopAddress.isEmpty()){
						stopAddress="-";
					}
					
					String slotNums=stop.get("BikesCapacity").toString();
					
					// Commas are removed from the name and address so they cannot add columns, and
					// a fixed prefix is also stripped from names.
					String ss=stopId+","+stopName.replace(",","").replace("YouBike2.0_", "")+","+lat+","+lng+","+slotNums+","+stopAddress.replace(",","");
					if(!sb.toString().isEmpty())
						sb.append("\n");
					sb.append(ss);;
				}
				
			}
			
		} 
		catch (Exception e1) {
			e1.printStackTrace();
		} 
		
		return sb.toString();
	}
	/**
	 * Tries a GET up to nTry times with 3-second timeouts, expecting a gzip body decoded as UTF-8,
	 * and returns null if every counted attempt fails. A response that is not gzip-encoded throws
	 * inside the loop, is swallowed, and counts as a failed attempt.
	 */
	public String download(String queryURL,int nTry){

		byte [] result=null;
		String strResult=null;
		boolean bRateLimited=false;
		boolean useTdxSignature=true;
		while(nTry>0){
			try{
				
				if(debug)System.out.println("[BUS] Downloading ...."+queryURL);

				URL obj = new URL(queryURL);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();

				con.setRequestMethod("GET");
				con.setConnectTimeout(3000);
				con.setReadTimeout(3000);
				con.setRequestProperty("User-Agent", userAgent);
				if(useTdxSignature)
					TdxRequestSigner.signPtxRequest(queryURL, con, bRateLimited);
				con.setRequestProperty("Accept-Encoding", "gzip");
				
				int responseCode = con.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) { 
					InputStream	webpage = con.getInputStream();
					GZIPInputStream input = new GZIPInputStream(webpage);
					
					int b=0;
					byte buffer[] = new byte[8192];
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
					
					
				} 
				else {
					if(debug)System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					// on rate limiting, retry first in rate-limited mode, then without the signature; these retries do not count
					if(responseCode==429 && useTdxSignature){
						if(!bRateLimited)
							bRateLimited=true;
						else
							useTdxSignature=false;
						continue;
					}
				}
				con.disconnect();
				
			}
			catch(MalformedURLException ex){
				ex.printStackTrace();
			}
			catch(Exception e){
			}
			if(strResult!=null)
				break;
			nTry--;
			if(debug)System.err.println("Retry downloading http, nTry="+nTry);
		}
		return strResult;

	}
	
	/**
	 * Clears the shared map, then reloads each city in turn; loadAvailability swallows its own
	 * errors, so one failing city leaves the others loaded.
	 */
	public void refreshAvailability(){
		try {	
			bikeAvailability.clear();
			for(int i=0;i<cityCodes.length;i++){
				loadAvailability(cityCodes[i]);
			}
		} 
		catch (Exception e1) {
		}
	}
	/**
	 * Joins every city's rows with newlines and writes them to one file; a city that returns
	 * nothing after a non-empty one still adds a separator, leaving a blank line that
	 * loadNearbyBikes skips.
	 */
	public void saveStations(String bikeStationFilename){
		try {	
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<cityCodes.length;i++){
				String cityBikeInfo=fetchStations(cityCodes[i]);
				if(!sb.toString().isEmpty())
					sb.append("\n");
				sb.append(cityBikeInfo);
			}
			FileUtil.writeFile(bikeStationFilename, sb.toString());
		} 
		catch (Exception e1) {
		}
	}
	
	/**
	 * Makes a single download attempt for one city and stores rent bikes, return slots and service
	 * status under city code plus StationID, the same key fetchStations writes as the CSV id. On
	 * failure the city simply has no entries, and an exception partway through the list keeps the
	 * entries already stored.
	 */
	public void loadAvailability(String cityCode){
		try {
			String tdxCity=CityCodeMapper.toTdxCityCode(cityCode);
			String queryURL=TdxRequestSigner.getPtxBaseUrlWithVersion()+"/Bike/Availability/"+tdxCity+"?$top=100000&$format=JSON";
			BusEstimateDownloader bus=new BusEstimateDownloader();
			
			String rawData="";
			rawData=bus.downloadWithRedirect(queryURL, "", 1);
			if(rawData==null)
				return;
			
			
			JSONArray stopNodes=null;
			try{
				stopNodes=new JSONArray(rawData);
			}
			catch(Exception e){
				
			}
			if(stopNodes!=null){
				for(int i=0;i<stopNodes.length();i++){
					JSONObject stop=stopNodes.getJSONObject(i);
					
					String stopId=stop.getString("StationID");
					String serviceStatus=stop.get("ServiceAvailable").toString();
					String bikeStatus1=stop.get("AvailableRentBikes").toString();
					String bikeStatus2=stop.get("AvailableReturnBikes").toString();
					bikeAvailability.put(cityCode+stopId, bikeStatus1+"@@"+bikeStatus2+"@@"+serviceStatus);
					
				}
			}
			
		} 
		catch (Exception e1) {
		} 
	}
	
}
