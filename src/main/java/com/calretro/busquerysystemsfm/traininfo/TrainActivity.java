package com.calretro.busquerysystemsfm.traininfo;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// Train (TRA/THSR) and flight timetable screen; started by MainActivity with TRAILTYPE, Language, lagitude, logitude
public class TrainActivity extends Activity {
	public static boolean bFirstTimePromptMic = false;
	public static List<String> supportedTrainCity = Arrays.asList("kee", "tpe", "ntp", "tao", "hsn", "hsc", "mia",
			"tch", "chc", "nan", "yun", "cyi", "cyc", "tan", "ksn", "pin", "yil", "hua", "tai", "int", "any", "twn");

	static HashMap<String, String> classNameEn = new HashMap<String, String>();
	static {
		classNameEn.put("太魯閣", "Taroko");
		classNameEn.put("普悠瑪", "Puyuma");
		classNameEn.put("自強", "Tze-Chiang");
		classNameEn.put("莒光", "Chu-Kuang");
		classNameEn.put("復興", "Fu-Hsing");
		classNameEn.put("區間快", "Fast Local");
		classNameEn.put("區間", "Local");
		classNameEn.put("普快", "Ordinary");
		classNameEn.put("高鐵", "THSR");
		classNameEn.put("商務", "Business");
		classNameEn.put("標準", "Standard");
		classNameEn.put("自由", "Non-reserved");
	}
	static String[] classNameOrder = { "太魯閣", "普悠瑪", "自強", "莒光", "復興", "區間快", "區間", "普快", "高鐵", "商務", "標準", "自由" };

	// 0: TRA, 1: THSR, 2: flight, -1: not a train route id (bus route ids start with a lower-case city code)
	public static int getTrainType(String routeId) {
		if (routeId == null)
			return -1;
		if (routeId.startsWith("THSR"))
			return 1;
		if (routeId.startsWith("TRA"))
			return 0;
		if (routeId.startsWith("AIR") || routeId.toLowerCase().startsWith("air"))
			return 2;
		return -1;
	}

	// "EN" + class name gives the English class name; other keys are returned as they are
	public static String translation(String key) {
		if (key == null)
			return "";
		if (!key.startsWith("EN"))
			return key;
		String name = key.substring(2);
		for (String zh : classNameOrder) {
			if (name.contains(zh))
				return classNameEn.get(zh);
		}
		return name;
	}

	// airport names without the "International Airport" suffixes; train stations stay as they are
	public static String abbrevAirport(String trailType, String station) {
		if (station == null)
			return "";
		if (trailType == null || !trailType.toLowerCase().contains("air"))
			return station;
		String[] suffix = { "國際機場", "航空站", "機場", "International Airport", "Airport" };
		for (String s : suffix) {
			if (station.endsWith(s) && station.length() > s.length())
				return station.substring(0, station.length() - s.length()).trim();
		}
		return station;
	}

	// the adult (or, with bDiscount, the child/elder) fare of a train class from the ODFare "Fares" array, as "$price"
	public static String getNormalPrice(JSONArray prices, String trailType, String trainClassName, boolean bDiscount) {
		try {
			if (prices == null || prices.length() == 0 || trailType.toLowerCase().contains("air"))
				return "";
			String classKey = "標準";
			if (!trailType.equals("THSR")) {
				classKey = "區";
				if (trainClassName.contains("自強") || trainClassName.contains("太魯閣") || trainClassName.contains("普悠瑪"))
					classKey = "自";
				else if (trainClassName.contains("莒光"))
					classKey = "莒";
				else if (trainClassName.contains("復興"))
					classKey = "復";
			}
			String[] personKey = bDiscount ? new String[] { "孩", "敬", "半" } : new String[] { "成", "全" };
			JSONObject classFare = null;
			JSONObject numberFare = null;
			for (int i = 0; i < prices.length(); i++) {
				JSONObject fare = prices.getJSONObject(i);
				String ticketType = fare.optString("TicketType");
				if (ticketType.contains(classKey)) {
					for (String p : personKey) {
						if (ticketType.contains(p))
							return "$" + fare.getInt("Price");
					}
					if (classFare == null)
						classFare = fare;
				}
				// TDX v3: numeric FareClass, 1 adult, 3 child
				if (numberFare == null && fare.optInt("FareClass", -1) == (bDiscount ? 3 : 1))
					numberFare = fare;
			}
			if (classFare != null)
				return "$" + classFare.getInt("Price");
			if (numberFare != null)
				return "$" + numberFare.getInt("Price");
			return "$" + prices.getJSONObject(0).getInt("Price");
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: TrainActivity.onCreate");
	}
}
