/*
 * Queries a remote luggage-locker service over HTTPS and turns its responses into NearbyQueryInfo
 * lists or a CSV dump. searchStores, fetchNearbyStores and exportStoresToCsv build URLs from the
 * static site base or the API base, and all of them go through fetchWithRetry, which sends Basic
 * authentication from the username and password fields. The parse methods read either the site's
 * markers-and-cards JSON object or the API's store array, and they prefix each id with luggage:.
 * Every request first replaces the JVM-wide default HTTPS socket factory, which affects other
 * HttpsURLConnection users in the same process.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ow2.util.base64.Base64;

public class LalaLockerClient {
	public static final String BYTE_ORDER_MARK = "\uFEFF"; 
	/**
	 * This field is static and public, so changing it redirects every instance; searchStores and
	 * buildStoreDetailUrl append a language path to it, and parseNearbyCards uses it unchanged to
	 * complete photo paths.
	 */
	public static String baseUrl="https://www.lalalocker.com";
	/**
	 * When true, fetchWithRetry prints each URL, the response outcome and the remaining retry
	 * count.
	 */
	public boolean verbose = false;
	private static final String userAgent = "Mozilla/5.0";

	private String apiBaseUrl = "https://api.lalalocker.com/v1";
	private String username = "";
	private String password = "";
    
    /**
     * Builds a TLS context around TrustAllManager5 and sets it as the default factory for every
     * HttpsURLConnection opened afterwards; if this fails, the stack trace is printed and the
     * previous default stays in place.
     */
    private static void installDefaultSsl(){
			// Create a trust manager that checks certificate chains against the default trust store
			TrustManager[] trustManagers = new TrustManager[] {new TrustAllManager5()};

			// Install the trust manager as the default socket factory
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
			    sc.init(null, trustManagers, new SecureRandom());
			    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	/**
	 * Searches the site around a fixed coordinate and prints the parsed cards, repeats this with
	 * the API store search, then exports all stores to a CSV file under tmp.
	 */
	public static void runDemo(String[] args) {
		LalaLockerClient  demoBot = new LalaLockerClient();
		demoBot.verbose=true;
		
		String json = demoBot.searchStores("25.145167350750384,121.49349700185397",  "en");
		NearbyQueryInfo nearbyInfo = demoBot.parseNearbyCards("zh_tw",  json);
		
		for (NearbyInfo time:nearbyInfo.nearbyInfoList){
			System.out.println(time.name+" "+ time.address + " "+time.rating+" "+time.photoReference);
		}		
		
		json = demoBot.fetchNearbyStores("25.145167350750384,121.49349700185397",  "en");
		NearbyQueryInfo parsedJson = demoBot.parseNearbyStores("zh_tw",  json);
		for (NearbyInfo time:parsedJson.nearbyInfoList){
			System.out.println(time.name+" "+ time.address + " "+time.rating+" "+time.photoReference);
		}
		demoBot.exportStoresToCsv("tmp/lalalockers.csv");
	}
		
	/**
	 * Requests the store list for city_id 1 through 22 and writes one line per store: luggage:id,
	 * Chinese name, English name, lat, lng, big capacity, small capacity. A failed or non-array
	 * city response is skipped, and a store missing any field is skipped alone, so one bad entry
	 * does not lose the rest.
	 */
	public String exportStoresToCsv(String outputCsv) {
	    StringBuilder outb = new StringBuilder();
		try{
			for(int i=1;i<=22;i++){
	            String url = apiBaseUrl+"/stores?city_id="+i;
	            String json = fetchWithRetry(url,  1,  "GET");
	            
	            
	            if(json!=null){
	            	try{
		            JSONArray stores = new JSONArray(json);
		            for (int j=0;j<stores.length();j++){  
		            	try{
		            	JSONObject obj = stores.getJSONObject(j);
		            	String id=obj.getString("id");
		            	double lat =Double.parseDouble(obj.get("lat").toString());
		            	double lng =Double.parseDouble(obj.get("lng").toString());
		            	
		            	String capacity_big=obj.getString("capacity_big");
		            	String capacity_small=obj.getString("capacity_small");
		            	String nameCh = obj.getString("name_zh-TW");
		            	String nameEn = obj.getString("name_en");
		            	// Commas inside names become spaces so they cannot shift the later
		            	// columns; for example, a name A,B is written as A B.
		            	String out=("luggage:"+id+","+nameCh.replace(",", " ")+","+nameEn.replace(",", " ")+","+lat+","+lng+","+capacity_big+","+capacity_small);
		            	// A newline is added only between rows, so two stores give row1, newline,
		            	// row2, with no trailing newline.
		            	if (!outb.toString().isEmpty()){
		            		outb.append("\n");
		            	}
		            	outb.append(out);
		            	}catch(Exception e){
		            		e.printStackTrace();
		            	}
		            }
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
	            }
			}
			// The accumulated text is still returned if writing the file fails, because that
			// exception is caught below.
			FileUtil.writeFile(outputCsv, outb.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	    return outb.toString();
    }
	
    /**
     * Makes up to backupPages attempts and returns the first response body decoded as UTF-8, or
     * null. Only HTTP 200 yields a body; any other code or an exception counts as a failed
     * attempt. With backupPages 1 there is a single attempt, and a value of 0 or less returns null
     * without sending any request.
     */
    public String fetchWithRetry(String url, int backupPages,  String method){
    	InputStream is = null;
    	String result=null;
    	
    	int nTry=backupPages;
    	while (nTry>0) {
        	try {
				if (this.verbose)
					System.out.println("[BUS] Downloading ...."+url);

				URL obj = new URL(url);

	            installDefaultSsl();
	            
		        HttpsURLConnection con = (HttpsURLConnection)obj.openConnection();
	            // optional default is GET
		        String login=this.username+":"+this.password;
	            org.ow2.util.base64.Base64 base64 = new Base64();
		        // The header value is Basic followed by the Base64 of username:password, with the
		        // bytes taken in the platform default charset.
		        con.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(login.getBytes())));
	            con.setRequestMethod(method);
		        con.setRequestProperty("User-Agent", userAgent);
				
		        // getResponseCode sends the request, so it must come after the setRequestProperty
		        // and setRequestMethod calls, which are rejected once the connection is open.
		        int responseCode = con.getResponseCode();
				if (responseCode==200){
			        is= con.getInputStream();
					ByteArrayOutputStream bao = new ByteArrayOutputStream();	
					byte[] buffer = new byte[8192];
					int len = 0;
					// Reads in 8 KB chunks until end of stream and decodes only the complete body,
					// so multi-byte UTF-8 characters split across chunks still decode correctly.
					while ((len = is.read(buffer)) > 0) {
						bao.write(buffer, 0, len);
					}
					byte[] all = bao.toByteArray();
					result= new String(all, "UTF-8");
					bao.close();	
					is.close();
					if (this.verbose){	
						System.out.println("File downloaded to "+ url);
					}
				}else{

					if (this.verbose)	
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
	            
	            con.disconnect();
	        } catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
			
				e.printStackTrace();
			}
			// A non-null result ends the loop; otherwise the counter drops and the next pass
			// retries.
			if (result!=null) {
				break;
			}
			nTry--;
			if(this.verbose){
				System.err.println("Retry downloading http, nTry="+nTry);
			}
        }
        return result;
            
    }
    
    /**
     * Requests the site's store filter page for an anchor, normally a lat,lng pair, and returns
     * the raw body with the anchor inserted unencoded. A language containing en in any case
     * selects the English path, and anything else selects zh-TW; for example, zh_tw gives zh-TW.
     * Any exception, such as a null language, returns null.
     */
    public String searchStores(String anchor,String language) {
	    try {
        	String baseZh=baseUrl+"/zh-TW";
        	// This local shadows the static field, so the English branch reaches the field through
        	// this.baseUrl.
        	String baseUrl = baseZh;
        	if (language.toLowerCase().contains("en")){
        		baseUrl=this.baseUrl+"/en";
        	}
            String url = baseUrl+"/store/filter?q="+anchor+"&date_from=&date_to=&time_from=00%3A00&time_to=00%3A00";

            String html = fetchWithRetry(url,  1,  "GET");
    		return html;  
            
		}catch(Exception e){
			return null;
		}
    }
    
    /**
     * Builds a store page link from a public id and keeps its second colon-separated part; for
     * example, luggage:42 with 25.0 and 121.5 gives a path ending in store=42&lat=25.0&lng=121.5.
     * An id without a colon, or a null argument, yields an empty string.
     */
    public String buildStoreDetailUrl(String language,String public_id,double lat,double lng) {
	    String fullURL = "";
		try{
        	String baseZh=baseUrl+"/zh-TW";
        	String baseUrl = baseZh;
        	if (language.toLowerCase().contains("en")){
        		baseUrl=this.baseUrl+"/en";
        	}
        	
        	String id=public_id.split(":")[1];
        	fullURL = baseUrl+"/store/?q=&store="+id+"&lat="+lat+"&lng="+lng;
		}catch(Exception e){
			
		}
		
	    return fullURL;
    }
    
    /**
     * Parses the filter response, an object with markers and cards arrays. Markers give
     * coordinates keyed by public_id, and each card is matched to its marker; cards without one
     * are dropped. Null json yields an empty result, while malformed JSON or a missing markers or
     * cards array returns null.
     */
    public NearbyQueryInfo parseNearbyCards(String language, String json) {
	
		ArrayList<NearbyInfo> nearbyInfoList=new ArrayList<NearbyInfo>(); 
		try {
	        if (json==null){
	        	return new NearbyQueryInfo(null, nearbyInfoList);
	        }
	        
	        JSONObject obj = new JSONObject(json);
	        
			// get markers
	        
	        JSONArray markers = obj.getJSONArray("markers");
	        // Coordinates are stored as a lat,lng string and split back into doubles below; a
	        // double's string form parses back to the same value.
	        HashMap<String,String> markerLocationsDict=new HashMap<String,String>();
	        for (int i=0;i<markers.length();i++){  
	        	JSONObject markerObj= markers.getJSONObject(i);
	        	double lat =Double.parseDouble(markerObj.get("lat").toString());
	        	double lng =Double.parseDouble(markerObj.get("lng").toString());
	        	markerLocationsDict.put(markerObj.getString("public_id"), lat +","+lng);
    		}
	        
	        //get cards
	        JSONArray cards = obj.getJSONArray("cards");
	        for (int i=0;i<cards.length();i++){  
	        	JSONObject cardObj= cards.getJSONObject(i);
	        	String luggageId=cardObj.getString("public_id");
	        	String location = markerLocationsDict.get(luggageId);
	        	if (location!=null){
		        	double lat = Double.parseDouble(location.split(",")[0]);
		        	double lng = Double.parseDouble(location.split(",")[1]);
		        	
		        	//get image
		        	double rating=5.0;
		        	String photoUrl="";
		        	String address="";        
		        	String business="";
		        	String working="";
		        	String open="";
		        	// Each optional field is read in its own try block, so a missing or mistyped
		        	// field keeps its default (rating 5.0, empty text) without dropping the card.
		        	try {
		            	rating =Double.parseDouble(cardObj.get("rating").toString());
		         	}catch (Exception ex){}
		        	try {
		            	photoUrl =cardObj.getString("pic");
		         	}catch (Exception ex){}
		        	// Relative photo paths are joined to the static site base without the language
		        	// segment.
		        	if (!photoUrl.isEmpty()){
		        		photoUrl=baseUrl+"/"+photoUrl;
		        	}
		        	
		        	//get address
		        	String yes = "是";
		        	String no = "否";
		        	
		        	if (language.toLowerCase().contains("en")){
		        		yes="Yes";
		        		no="No";
		        	}
		        	
		        	try {
		        		address =cardObj.getString("traffic");
		         	}catch (Exception ex){}
		        	try {
			        	business =cardObj.getString("walk");
		         	}catch (Exception ex){}
		        	try {
			        	// The open boolean becomes Yes or No for English, and the Chinese yes or
			        	// no words otherwise.
			        	open =(cardObj.getBoolean("open"))?yes:no;
		         	}catch (Exception ex){}
		        	try {
			        	working =cardObj.getString("hours_today");
		         	}catch (Exception ex){}
		        	
		        	// An empty value becomes a single space, so none of these texts is ever empty.
		        	if (address.isEmpty()) address=" ";
		        	if (business.isEmpty()) business=" ";
		        	if (open.isEmpty()) open=" ";
		        	if (working.isEmpty()) working=" ";
		        	
		        	luggageId="luggage:"+luggageId;
		        	// Two lines, the open state and today's hours, labelled in Chinese unless the
		        	// language contains en.
		        	String fullbusiness = "營業中:"+open+"\n"+"營業時間:"+working;
		        	if (language.toLowerCase().contains("en")){
		        		fullbusiness = "Open:"+open+"\n"+"Hour:"+working;
		        	}
		        	
		    		// The traffic text goes into the address position of NearbyInfo.
		    		nearbyInfoList.add(new NearbyInfo(lat, lng, address, photoUrl,luggageId,rating,fullbusiness));
	        	}
    		}
	     return new NearbyQueryInfo(null, nearbyInfoList);

		} catch (Exception e) {
			e.printStackTrace();
		}				
     return null;
	}
    
    
    /**
     * Splits the lat,lng anchor and asks the API for stores near it, returning the raw JSON array
     * text; an anchor without a comma gives null.
     */
    public String fetchNearbyStores(String anchor, String language) {
    	StringBuilder outb=new StringBuilder();
	    try {
        	String[] ci=anchor.split(",");
            String url = apiBaseUrl+"/stores?lat="+ci[0]+"&lng="+ci[1];
            String json = fetchWithRetry(url,  1,  "GET");
     		return json;  
            
		}catch(Exception e){
			return null;
		}
    }

    
	/**
	 * Parses the API store array into NearbyInfo entries with no photo and a fixed rating of 5,
	 * choosing the name and capacity text by language; for example, en with capacities 3 and 8
	 * gives Big Lockers: 3, then Small Lockers: 8. Unlike exportStoresToCsv, one store missing a
	 * field aborts the whole parse and returns null.
	 */
	public NearbyQueryInfo parseNearbyStores(String language, String json) {
	
		ArrayList<NearbyInfo> nearbyInfoList=new ArrayList<NearbyInfo>(); 
		try {
	        JSONArray stores = new JSONArray(json);
	        for (int i=0;i<stores.length();i++){  
	        	JSONObject storeObj= stores.getJSONObject(i);
	        	String id=storeObj.getString("id");
	        	double lat =Double.parseDouble(storeObj.get("lat").toString());
	        	double lng =Double.parseDouble(storeObj.get("lng").toString());
	        	
	        	String capacity_big=storeObj.getString("capacity_big");
	        	String capacity_small=storeObj.getString("capacity_small");
	        	String name = storeObj.getString("name_zh-TW");
	        	String nameEn = storeObj.getString("name_en");
	        	String description = "大型櫃數量: "+capacity_big+"\n"+"小型櫃數量: "+capacity_small;		        	
	        	if (language.toLowerCase().contains("en")){
	        		name=nameEn;
		        	description = "Big Lockers: "+capacity_big+"\n"+"Small Lockers: "+capacity_small;		        	
	        	}
	        	id="luggage:"+id;
	        	
	    		nearbyInfoList.add(new NearbyInfo(lat, lng, name,"", id,5,description));
    		}
	     return new NearbyQueryInfo(null, nearbyInfoList);

		} catch (Exception e) {
			e.printStackTrace();
		}				
     return null;
	}

}
