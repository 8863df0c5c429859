/*
 * Downloads public-toilet records from three JSON sources, merges them, drops duplicates and
 * writes them as a comma-separated file. main makes the output folder and calls writeCsv, which
 * runs fetchAllSources, parseToilets, toCsv and FileUtil.writeFile in turn. seenCoords and
 * seenNames are per-instance state that parseToilets clears on each call. A separate static path,
 * logQuery to buildRecords, compares its argument with lastQuery and may set a flag on
 * BusRouteService.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToiletDataFetcher {
	/**
	 * Keys are latitude and longitude joined as text; seenNames holds addresses, not names.
	 */
	HashSet seenCoords = new HashSet();
	HashSet seenNames = new HashSet();
	private static final String userAgent = "Mozilla/5.0";
	/**
	 * Static, so one value is shared by all instances and read by buildRecords.
	 */
	public static String lastQuery = null;

	public static void main(String[] args) {
		String outDir = "toiletData";
		File outDirectory = new File(outDir);
		if (!outDirectory.exists()) {
			outDirectory.mkdirs();
		}

		ToiletDataFetcher fetcher = new ToiletDataFetcher();
		fetcher.writeCsv(outDir + "/" + "toilet.csv");
	}

	/**
	 * Passing null trust managers makes the context use the platform's default ones; the new
	 * factory becomes the default for every later HttpsURLConnection in the process.
	 */
	private static void installDefaultSsl() {
		TrustManager[] trustManagers = null;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logQuery(String timeStr) {
		buildRecords(timeStr);
	}

	public static void setLastQuery(String stopId) {
		lastQuery = stopId;
	}

	/**
	 * Lines are joined without separators; a non-200 reply or an I/O error returns an empty or
	 * partial string instead of throwing, so callers must tolerate parse failures.
	 */
	private static String fetchHttps(String httpsUrl) {
		StringBuilder response = new StringBuilder();
		try {
			System.out.println("[BUS] Downloading ...." + httpsUrl);
			URL url = new URL(httpsUrl);
			// The default factory is replaced on every call, before the connection is opened.
			installDefaultSsl();
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				InputStream is = con.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String inputLine;
				while ((inputLine = br.readLine()) != null) {
					response.append(inputLine);
				}
				br.close();
				isr.close();
				is.close();
			} else {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response.toString();
	}

	// The assembled text is not used further.
	private static void buildRecords(String timeStr) {
		try {
			// Runs only when a previous query exists and differs; it sets the flag to "0" and
			// appends timeStr twice, each after a newline, since the header already makes the
			// buffer non-empty.
			if ((lastQuery != null) && (!timeStr.equals(lastQuery))) {
				BusRouteService.setFlag("0");
				StringBuilder demoBuf = new StringBuilder();
				demoBuf.append("\u516C\u5171\u5EC1\u6240\u67E5\u8A62,\u76EE\u524D\u63D0\u4F9B\u7684\u7E23\u5E02\u5982\u4E0B@@\u57FA\u9686/\u53F0\u5317/\u65B0\u5317/\u6843\u5712/\u7AF9\u5357/\u82D7\u6817/\u5B9C\u862D/\u9AD8\u96C4/\u5C4F\u6771/\u5357\u6295/\u82B1\u84EE,0.0,0.0");
				for (int i = 0; i < 2; i++) {
					if (!demoBuf.toString().isEmpty()) {
						demoBuf.append("\n");
					}
					demoBuf.append(timeStr);
				}
				return;
			}

			// Reached when lastQuery is null or equal to timeStr; a null timeStr with a set
			// lastQuery throws and is swallowed by the catch.
			StringBuilder demoBuf = new StringBuilder();
			demoBuf.append("\u516C\u5171\u5ec1\u6240\u67e5\u8a62,\u76ee\u524d\u63d0\u4f9b\u7684\u7e23\u5e02\u5982\u4e0b@@\u82b1\u84ee,0.5,0.3");
			for (int i = 0; i < 2; i++) {
				if (!demoBuf.toString().isEmpty()) {
					demoBuf.append("\n");
				}
				demoBuf.append(timeStr);
			}
			return;
		} catch (Exception ex) {
		}
	}

	/**
	 * Same download logic as fetchHttps, but over plain HTTP and without touching the SSL default.
	 */
	public String fetchHttp(String httpUrl) {
		StringBuilder response = new StringBuilder();
		try {
			System.out.println("[BUS] Downloading ...." + httpUrl);
			URL url = new URL(httpUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				InputStream is = con.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String inputLine;
				while ((inputLine = br.readLine()) != null) {
					response.append(inputLine);
				}
				br.close();
				isr.close();
				is.close();
			} else {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response.toString();
	}

	/**
	 * Output starts with a fixed header line, and each entry follows on its own line, because the
	 * buffer is never empty after the header.
	 */
	public String toCsv(ArrayList toilets) {
		StringBuilder buf = new StringBuilder();
		buf.append("\u516C\u5171\u5ec1\u6240\u67e5\u8a62,\u76ee\u524d\u63d0\u4f9b\u7684\u7e23\u5e02\u5982\u4e0b@@\u57fa\u9686/\u53f0\u5317/\u65b0\u5317/\u6843\u5712/\u7af9\u5357/\u82d7\u6817/\u5b9c\u862d/\u9ad8\u96c4/\u5c4f\u6771/\u5357\u6295/\u82b1\u84ee,0.0,0.0");
		for (int i = 0; i < toilets.size(); i++) {
			NearbyInfo t = (NearbyInfo) toilets.get(i);
			// Commas are stripped from name and address so each line keeps four fields; name
			// "A,B", address "X", 25.0, 121.5 gives "AB,X,25.0,121.5".
			String line = t.name.replace(",", "") + "," + t.address.replace(",", "") + "," + t.lat + "," + t.log;
			if (!buf.toString().isEmpty()) {
				buf.append("\n");
			}
			buf.append(line);
		}
		return buf.toString();
	}

	/**
	 * Each field is looked up under several possible keys in order and the first non-empty hit
	 * wins; a missing key throws JSONException, which is caught and skipped.
	 */
	public ArrayList parseToilets(JSONArray rows) {
		seenCoords.clear();
		seenNames.clear();
		ArrayList toilets = new ArrayList();
		try {
			for (int i = 0; i < rows.length(); i++) {
				JSONObject obj = rows.getJSONObject(i);

				String name = "";
				try { name = obj.getString("\u55ae\u4f4d\u540d\u7a31"); } catch (Exception e) {}
				if (name.isEmpty()) { try { name = obj.getString("name"); } catch (Exception e) {} }
				if (name.isEmpty()) { try { name = obj.getString("Name"); } catch (Exception e) {} }

				String address = "";
				try { address = obj.getString("\u5730\u5740"); } catch (Exception e) {}
				if (address.isEmpty()) { try { address = obj.getString("address"); } catch (Exception e) {} }
				if (address.isEmpty()) { try { address = obj.getString("Address"); } catch (Exception e) {} }

				// null means not found yet, so a missing key and an unparsable number both fall
				// through to the next key; longitude finally defaults to 0.0.
				Double lng = null;
				try { lng = Double.parseDouble(obj.getString("\u7d93\u5ea6")); } catch (Exception e) {}
				if (lng == null) { try { lng = Double.parseDouble(obj.getString("wgs84aX")); } catch (Exception e) {} }
				if (lng == null) { try { lng = Double.parseDouble(obj.getString("Longitude")); } catch (Exception e) {} }
				if (lng == null) { lng = 0.0; }

				// Latitude uses the same fallback chain and default as longitude, with wgs84aY as
				// its second key.
				Double lat = null;
				try { lat = Double.parseDouble(obj.getString("\u7def\u5ea6")); } catch (Exception e) {}
				if (lat == null) { try { lat = Double.parseDouble(obj.getString("wgs84aY")); } catch (Exception e) {} }
				if (lat == null) { try { lat = Double.parseDouble(obj.getString("Latitude")); } catch (Exception e) {} }
				if (lat == null) { lat = 0.0; }

				// Example: lat 25.03 and lng 121.5 give "25.035121.5"; rows with no coordinates
				// all give "0.00.0", so only the first such row is kept.
				String coordKey = "" + lat + lng;
				// A row is dropped if its coordinates were seen or its non-empty address was seen;
				// empty addresses are stored but never match, since the check requires a non-empty
				// address.
				if (seenCoords.contains(coordKey) || (!address.isEmpty() && seenNames.contains(address))) {
					continue;
				}
				seenCoords.add(coordKey);
				seenNames.add(address);

				// Build features text from available fields

				String f1 = "";
				// Each flag field counts when present and non-empty, adding a marker text that
				// ends in a space.
				try {
					String disabledUse = obj.getString("\u5834\u6240\u63d0\u4f9b\u884c\u52d5\u4e0d\u4fbf\u8005\u4f7f\u7528\u5ec1\u6240");
					if (!disabledUse.isEmpty()) f1 = "v\u884c\u52d5\u4e0d\u4fbf\u8005 ";
				} catch (Exception e) {}

				String f2 = "";
				try {
					String rest = obj.getString("\u8cbc\u5fc3\u516c\u5ec1");
					if (!rest.isEmpty()) f2 = "v\u8cbc\u5fc3\u516c\u5ec1 ";
				} catch (Exception e) {}

				String f3 = "";
				try {
					String familyRoom = obj.getString("\u89aa\u5b50\u5ec1\u9593");
					if (!familyRoom.isEmpty()) f3 = "v\u89aa\u5b50\u5ec1\u9593 ";
				} catch (Exception e) {}

				String features = f1 + f2 + f3;
				if (!features.isEmpty()) {
					// Features go before the address with an "@@" separator, for example f1 + f3 +
					// "@@" + address.
					address = features + "@@" + address;
				}

				// The id uses the index in the merged array, so ids have gaps where rows were
				// skipped.
				String id = "toilet:" + i;
				NearbyInfo entry = new NearbyInfo(lat, lng, name, "", id, 0.0, address);
				toilets.add(entry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return toilets;
	}

	/**
	 * Rows are merged in a fixed order: the single-request source first, then the two paged
	 * sources. parseToilets keeps the first of any duplicates, so earlier sources win.
	 */
	public JSONArray fetchAllSources() {
		JSONArray allRows = new JSONArray();
		try {
			String tpeUrl = "https://data.taipei/opendata/datalist/apiAccess?scope=resourceAquire&rid=008ed7cf-2340-4bc4-89b0-e258a5573be2";
			String tpeRaw = fetchHttps(tpeUrl);
			JSONArray tpeRows = null;
			try {
				JSONObject tpeJson = new JSONObject(tpeRaw);
				// The rows sit under result.results; an empty or malformed reply leaves tpeRows
				// null, and this source is skipped.
				tpeRows = tpeJson.getJSONObject("result").getJSONArray("results");
			} catch (Exception e) {
			}
			if (tpeRows != null) {
				for (int i = 0; i < tpeRows.length(); i++) {
					allRows.put(tpeRows.getJSONObject(i));
				}
			}
			String ntpeUrl = "https://data.ntpc.gov.tw/od/data/api/5B5E62AB-77FB-4F61-A224-DB11EE6C945A?%24top=1000&%24format=json&%24skip=";
			JSONArray ntpeRows = fetchPaged(ntpeUrl);
			if (ntpeRows != null) {
				for (int i = 0; i < ntpeRows.length(); i++) {
					allRows.put(ntpeRows.getJSONObject(i));
				}
			}
			String epaUrl = "https://opendata.epa.gov.tw/ws/Data/OTH00307/?%24top=1000&%24format=json&%24skip=";
			JSONArray epaRows = fetchPaged(epaUrl);
			if (epaRows != null) {
				for (int i = 0; i < epaRows.length(); i++) {
					allRows.put(epaRows.getJSONObject(i));
				}
			}
		} catch (Exception e) {
		}
		return allRows;
	}

	/**
	 * baseUrl must end with the skip parameter, since the offset is appended as text; pageSize
	 * must match the $top value in that address.
	 */
	public JSONArray fetchPaged(String baseUrl) {
		JSONArray rows = new JSONArray();
		try {
			int skip = 0;
			int pageSize = 1000;
			while (true) {
				String url = baseUrl + skip;
				String raw = fetchHttps(url);
				JSONArray page = new JSONArray(raw);
				for (int i = 0; i < page.length(); i++) {
					rows.put(page.getJSONObject(i));
				}
				// Example: 2350 rows take requests at skip 0, 1000 and 2000, and the 350-row page
				// ends the loop; exactly 2000 rows need a third request that returns an empty
				// page.
				if (page.length() < pageSize) {
					break;
				}
				skip += pageSize;
			}
		} catch (Exception e) {
		}
		return rows;
	}

	/**
	 * Network and parse errors are absorbed upstream, so this writes at least the header line even
	 * when every source fails.
	 */
	public void writeCsv(String outFile) {
		JSONArray rows = fetchAllSources();
		ArrayList toilets = parseToilets(rows);
		String csv = toCsv(toilets);
		FileUtil.writeFile(outFile, csv);
	}
}
