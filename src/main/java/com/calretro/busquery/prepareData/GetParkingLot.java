package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.TdxRequestSigner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

// Taiwan parking lots (Taipei, Taoyuan, Kaohsiung) for the nearby map, and the Taipei parking-lot CSV.
// The lots come from the transport API's Parking/OffStreet/CarPark/City/{City}, their free spaces from
// Parking/OffStreet/ParkingAvailability/City/{City}. The Taipei lots ship with the app as a CSV
// (TrafficDataManager writes it into res/raw): "CarParkID,name,address,lat,lng,fare,telephone" a line.
public class GetParkingLot {

	public void getTpeParkingLot(String tmpDir, String outCsv) {
		new File(tmpDir).mkdirs();
		JSONArray carParks = downloadCarParks("Taipei", tmpDir + "/parkinglottpe.json");
		if (carParks == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < carParks.length(); i++) {
			String[] lot = readCarPark(carParks.getJSONObject(i));
			if (sb.length() > 0)
				sb.append("\n");
			for (int j = 0; j < lot.length; j++)
				sb.append(j > 0 ? "," : "").append(lot[j].replace(",", " ").replace("\n", " "));
		}
		FileUtil.writeFile(outCsv, sb.toString());
	}

	public NearbyQueryInfo parseParkingLotTpe(String raw) {
		if (raw == null)
			return null;
		ArrayList lots = new ArrayList();
		String[] lines = raw.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] p = lines[i].trim().split(",", -1);
			if (p.length == 7)
				lots.add(p);
		}
		return buildNearbyInfo(lots, downloadAvailability("Taipei"));
	}

	public NearbyQueryInfo parseTaoParkingLot() {
		return parseCityParkingLot("Taoyuan");
	}

	public NearbyQueryInfo parseKsnParkingLot() {
		return parseCityParkingLot("Kaohsiung");
	}

	NearbyQueryInfo parseCityParkingLot(String tdxCity) {
		JSONArray carParks = downloadCarParks(tdxCity, null);
		if (carParks == null)
			return null;
		ArrayList lots = new ArrayList();
		for (int i = 0; i < carParks.length(); i++)
			lots.add(readCarPark(carParks.getJSONObject(i)));
		return buildNearbyInfo(lots, downloadAvailability(tdxCity));
	}

	// id, name, address, lat, lng, fare, telephone
	static String[] readCarPark(JSONObject carPark) {
		JSONObject position = carPark.getJSONObject("CarParkPosition");
		return new String[] { carPark.getString("CarParkID"), carPark.getJSONObject("CarParkName").optString("Zh_tw", ""),
				carPark.optString("Address", ""), "" + position.getDouble("PositionLat"), "" + position.getDouble("PositionLon"),
				carPark.optString("FareDescription", ""), carPark.optString("Telephone", "") };
	}

	// the address NearbyAPI's parking detail reads: "address@@@total@@@free@@@fare@@@telephone" (its first line is the
	// address)
	NearbyQueryInfo buildNearbyInfo(ArrayList lots, HashMap availability) {
		ArrayList nearbyInfo = new ArrayList();
		for (int i = 0; i < lots.size(); i++) {
			String[] p = (String[]) lots.get(i);
			try {
				double lat = Double.parseDouble(p[3]);
				double lng = Double.parseDouble(p[4]);
				String[] spaces = (String[]) availability.get(p[0]);
				String total = spaces != null ? spaces[0] : "-";
				String free = spaces != null ? spaces[1] : "-";
				String address = p[2] + "@@@" + "總車位:" + total + "@@@" + "剩餘車位:" + free + "@@@" + p[5] + "@@@" + p[6];
				nearbyInfo.add(new NearbyInfo(lat, lng, p[1], "", "parkinglot:" + p[0], 0.0, address));
			} catch (NumberFormatException e) {
			}
		}
		return new NearbyQueryInfo(null, nearbyInfo);
	}

	JSONArray downloadCarParks(String tdxCity, String saveFile) {
		try {
			String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Parking/OffStreet/CarPark/City/" + tdxCity + "?$format=JSON";
			String raw = new BusEstimateDownloader().downloadWithRedirect(url, "", 1);
			if (raw == null || raw.isEmpty())
				return null;
			if (saveFile != null)
				FileUtil.writeFile(saveFile, raw);
			return new JSONObject(raw).getJSONArray("CarParks");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// CarParkID -> { TotalSpaces, AvailableSpaces }; empty when the API does not answer
	HashMap downloadAvailability(String tdxCity) {
		HashMap availability = new HashMap();
		try {
			String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Parking/OffStreet/ParkingAvailability/City/" + tdxCity + "?$format=JSON";
			String raw = new BusEstimateDownloader().downloadWithRedirect(url, "", 1);
			if (raw == null || raw.isEmpty())
				return availability;
			JSONArray lots = new JSONObject(raw).getJSONArray("ParkingAvailabilities");
			for (int i = 0; i < lots.length(); i++) {
				JSONObject lot = lots.getJSONObject(i);
				availability.put(lot.getString("CarParkID"), new String[] { "" + lot.getInt("TotalSpaces"), "" + lot.getInt("AvailableSpaces") });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return availability;
	}
}
