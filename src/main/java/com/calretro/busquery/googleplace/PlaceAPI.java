/*
 * Sends place autocomplete and place details requests over HTTP and parses the JSON replies into
 * PlaceInfo and PlaceLocation objects. queryPlaceInfo and queryPlaceLocation each start a worker
 * thread, join it, and then return the shared placeInfoList or placeLocation field. Their result
 * therefore depends on the thread having set that field, and otherwise it is whatever value the
 * field already held. The language code fixed in the constructor is sent with every request.
 */
package com.calretro.busquery.googleplace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAPI {

	public ArrayList placeInfoList;
	public com.calretro.busquery.googleplace.PlaceLocation placeLocation;
	public boolean DEBUG=false;

	/**
	 * Reads the whole response body and joins its lines without line breaks. Any exception while
	 * connecting or reading is caught and leaves the result as the empty string; only closing the
	 * stream in finally can throw.
	 */
	final String downloadText(String url) throws IOException {

		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL _url = new URL(url);

			urlConnection = (HttpURLConnection) _url.openConnection();

			urlConnection.connect();

			iStream = urlConnection.getInputStream();

			if (iStream != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						iStream));

				StringBuffer sb = new StringBuffer();

				String line = "";
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				data = sb.toString();

				br.close();
			}

		} catch (Exception e) {

		} finally {
			if (iStream != null) {
				iStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return data;

	}

	/**
	 * Builds a details JSON request for one place id with a randomly chosen, decoded key; a draw
	 * in [0,1) times the key count gives an index from 0 to count-1.
	 */
	final String buildDetailsUrl(String language, String placeId) {
		double randomnum = Math.random();
		int keyIdx = (int)((double)NearbyAPI.getKeyList().length*randomnum);
		String params = "placeid=" + placeId + "&language=" + language+"&key="+NearbyAPI.dec(NearbyAPI.getKeyList()[keyIdx]);
		String url = "https://maps.googleapis.com/maps/api/place/details/json"
				+ "?" + params;
		return url;
	}

	final String buildAutocompleteUrl(String language, String input,String regionCode) {
		double randomnum = Math.random();
		int keyIdx = (int)((double)NearbyAPI.getKeyList().length*randomnum);
		
		String params=null;
		// A null region limits results to country tw, and the literal any (in any letter case)
		// drops the country filter. Any other value is used as the country code, so "HK" gives
		// components=country:HK.
		if(regionCode==null)
		{
			params = "input=" + (URLEncoder.encode(input)) + "&language="
					+ language + "&components=country:tw"+"&key="+NearbyAPI.dec(NearbyAPI.getKeyList()[keyIdx]);
		}
		else if(regionCode.equalsIgnoreCase("any")==false)
		{
			params = "input=" + (URLEncoder.encode(input)) + "&language="
					+ language + "&components=country:"+regionCode+"&key="+NearbyAPI.dec(NearbyAPI.getKeyList()[keyIdx]);
		}
		else
		{
			params = "input=" + (URLEncoder.encode(input)) + "&language="
					+ language +"&key="+NearbyAPI.dec(NearbyAPI.getKeyList()[keyIdx]);
		}
		
		String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json"
				+ "?" + params;
		
		return url;
	}

	/**
	 * Manual run: looks up suggestions for one character in HK, fetches each suggestion's
	 * location, and prints the list.
	 */
	public static void main(String args[]) {
		PlaceAPI api = new PlaceAPI("Zh_tw");
		ArrayList infoList = api.queryPlaceInfo("\u9285", "HK");
		for (int i = 0; i < infoList.size(); i++) {
			com.calretro.busquery.googleplace.PlaceInfo info = (com.calretro.busquery.googleplace.PlaceInfo) (infoList.get(i));
			com.calretro.busquery.googleplace.PlaceLocation location = api.queryPlaceLocation(info.placeId);
			if (location != null) {
				info.setPlaceLocation(location.name, location.lat, location.log);
			}
		}
		api.printPlaceInfo(infoList);
	}

	/**
	 * Empty input or a status other than OK gives an empty list. A JSON error is logged, and the
	 * entries parsed before it are returned.
	 */
	public ArrayList parseJson(String jsonData) {
		ArrayList infoList = new ArrayList();
		try {
			if(jsonData.isEmpty())
			{
				return infoList;
			}
			JSONObject root = new JSONObject(jsonData);
			String status = root.getString("status");
			if (status.equals("OK") == true) {
				JSONArray predictions = root.getJSONArray("predictions");
				for (int i = 0; i < predictions.length(); i++) {
					JSONObject obj = predictions.getJSONObject(i);
					String name = obj.getString("description");
					{
						String sname = "";
						JSONArray terms = obj.getJSONArray("terms");
						// Joins the term values from the second-to-last back to the first,
						// dropping the last term and using no separator; terms A, B, C give "BA".
						// With a single term the loop does not run, and the description stays as
						// the name.
						for (int j = terms.length() - 2; j >= 0; j--) {
							JSONObject num = terms.getJSONObject(j);
							sname += num.getString("value");
						}
						if (sname.isEmpty() == false) {
							name = sname;
						}
					}
					String pid = obj.getString("place_id");
					com.calretro.busquery.googleplace.PlaceInfo locInfo = new com.calretro.busquery.googleplace.PlaceInfo(
							name, pid);
					infoList.add(locInfo);
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return infoList;
	}

	/**
	 * Returns null when the status is not OK, or when result lacks name, place_id or
	 * geometry.location lat/lng, since each missing key throws a JSONException that is caught
	 * here.
	 */
	public  com.calretro.busquery.googleplace.PlaceLocation parsePlaceLocationJson(String jsonData) {
		com.calretro.busquery.googleplace.PlaceLocation location;
		try {
			JSONObject root = new JSONObject(jsonData);
			String status = root.getString("status");
			if (status.equals("OK") == true) {
				JSONObject geoCode = root.getJSONObject("result")
						.getJSONObject("geometry")
						.getJSONObject("location");
				String name = root.getJSONObject("result").getString("name");
				String pid = root.getJSONObject("result").getString("place_id");
				double lat = geoCode.getDouble("lat");
				double log = geoCode.getDouble("lng");
				location = new com.calretro.busquery.googleplace.PlaceLocation(pid, name, lat, log);
				return location;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps En and Zh_tw to en and zh-TW; any other code is passed through unchanged.
	 */
	public PlaceAPI(String lang) {
		if (lang.equals("En")) {
			lang = "en";
		}
		if (lang.equals("Zh_tw")) {
			lang = "zh-TW";
		}
		mLanguage = lang;
	}

	public String mLanguage;

	public void printPlaceInfo(ArrayList infoList) {
		for (int i = 0; i < infoList.size(); i++) {
			com.calretro.busquery.googleplace.PlaceInfo info = (com.calretro.busquery.googleplace.PlaceInfo) (infoList.get(i));
			System.out.println("" + info.placeName + " " + info.shortName
					+ " " + info.placeId + " " + info.lat + " " + info.log);
		}
	}

	public ArrayList queryPlaceInfo(String keyword, String regionCode) {
		com.calretro.busquery.googleplace.PlaceInfoThread queryThrad = new com.calretro.busquery.googleplace.PlaceInfoThread(this, mLanguage,
				keyword,regionCode);
		queryThrad.start();
		try {
			// join blocks the caller until the worker ends; if the wait is interrupted, the
			// field's current value is returned anyway.
			queryThrad.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return placeInfoList;
	}
	/**
	 * A null region makes buildAutocompleteUrl restrict the results to country tw.
	 */
	public ArrayList queryPlaceInfo(String keyword) {
		return queryPlaceInfo(keyword,null);
	}

	public com.calretro.busquery.googleplace.PlaceLocation queryPlaceLocation(String placeId) {
		com.calretro.busquery.googleplace.PlaceLocationThread queryThrad = new com.calretro.busquery.googleplace.PlaceLocationThread(this,
				mLanguage, placeId);
		queryThrad.start();
		try {
			queryThrad.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return placeLocation;
	}
}
