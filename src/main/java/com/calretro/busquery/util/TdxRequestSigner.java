package com.calretro.busquery.util;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// base URLs of the Taiwan transport API (PTX, now TDX) and the signing of its requests
public class TdxRequestSigner {
	public static String defaultVersion = "v2"; // version of the TRA API; the config (motctraversion) may set "v3"
	public static String extraPath = ""; // version of the other rail types, for the maker's server queries and cache names
	public static boolean useRandomKey = true; // false: the keys are used in turn
	public static boolean debugLog = false;

	private static String apiBaseUrl = "https://ptx.transportdata.tw/MOTC";
	// app id, app key; placeholders, the real keys come with the config (extramotckey)
	private static String[][] defaultKeys = {{"PTX_APP_ID", "PTX_APP_KEY"}};
	private static ArrayList customKeys = new ArrayList();
	private static boolean skipDefaultKeys = false;
	private static int keyIndex = 0;

	public static void setApiBaseUrl(String url) {
		apiBaseUrl = url;
	}

	public static void setDefaultVersion(String version) {
		defaultVersion = version;
	}

	// "appId:appKey" pairs separated by ","
	public static void setCustomKeys(String keys) {
		String[] pairs = keys.split(",");
		for(int i=0;i<pairs.length;i++) {
			String[] idKey = pairs[i].trim().split(":");
			if(idKey.length == 2)
				customKeys.add(idKey);
		}
	}

	// "1" or "true": sign with the custom keys only
	public static void setCustomKeysEnabled(String flag) {
		skipDefaultKeys = flag.equals("1") || flag.equalsIgnoreCase("true");
	}

	public static String getPtxBaseUrlWithVersion() {
		return apiBaseUrl + "/v2";
	}

	public static String getPtxV3Url() {
		return apiBaseUrl + "/v3";
	}

	// TRA: the root with its version; "traffic": the root, the callers add "/v2/Road/..."; others: the v2 root
	public static String buildUrl(String service) {
		if(service.equals("traffic"))
			return apiBaseUrl;
		if(service.equals("TRA"))
			return apiBaseUrl + "/" + defaultVersion;
		return getPtxBaseUrlWithVersion();
	}

	public static int getKeyCount() {
		return activeKeys().size();
	}

	// PTX signature: x-date header, and HMAC-SHA1 of "x-date: <date>" with the app key
	public static void signPtxRequest(String url, HttpURLConnection conn, boolean useFallbackKey) {
		try {
			String[] key = nextKey(useFallbackKey);
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			String xDate = format.format(new Date());
			String signature = HMAC_SHA1.Signature("x-date: " + xDate, key[1]);
			conn.setRequestProperty("Authorization", "hmac username=\"" + key[0] + "\", algorithm=\"hmac-sha1\", headers=\"x-date\", signature=\"" + signature + "\"");
			conn.setRequestProperty("x-date", xDate);
			if(debugLog)
				System.out.println("[PTX] sign " + url + " with " + key[0]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void signTrafficRequest(String url, HttpURLConnection conn, boolean useSpecialAccount) {
		signPtxRequest(url, conn, useSpecialAccount);
	}

	private static ArrayList activeKeys() {
		ArrayList keys = new ArrayList();
		if(!skipDefaultKeys || customKeys.isEmpty()) {
			for(int i=0;i<defaultKeys.length;i++)
				keys.add(defaultKeys[i]);
		}
		keys.addAll(customKeys);
		return keys;
	}

	// the fallback key (after HTTP 429) is the one after the key used last
	private static synchronized String[] nextKey(boolean useFallbackKey) {
		ArrayList keys = activeKeys();
		if(useFallbackKey || !useRandomKey)
			keyIndex = (keyIndex + 1) % keys.size();
		else
			keyIndex = (int)(Math.random() * keys.size());
		return (String[])keys.get(keyIndex);
	}
}
