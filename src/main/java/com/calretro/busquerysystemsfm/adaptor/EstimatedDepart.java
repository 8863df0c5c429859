package com.calretro.busquerysystemsfm.adaptor;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemsfm.Translation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Predicted departure of the next bus from the first stop (getBusEstimatedDepart2).
 * The server answer is a JSON object:
 * {"msgtw":"...","msgen":"...",
 *  "depart":{"0":"HH:mm","1":"HH:mm"},                  next departure per direction
 *  "travel":{"0":{"stopId":seconds,...},"1":{...}}}     optional: seconds from the first stop
 * Stops that have no prediction yet (-1/-99) before the first running bus get the predicted
 * time as a scheduled time (estimateTime -98, platform "HH:mm@@label").
 */
public class EstimatedDepart {
	public boolean hasEstimatedDepart = false;
	HashMap<String, String> departTime = new HashMap<String, String>();
	HashMap<String, HashMap<String, Integer>> travelTime = new HashMap<String, HashMap<String, Integer>>();

	public EstimatedDepart(String info) {
		try {
			if (info == null || info.isEmpty()) {
				return;
			}
			JSONObject jInfo = new JSONObject(info);
			JSONObject jDepart = jInfo.optJSONObject("depart");
			if (jDepart != null) {
				for (String goBack : new String[]{"0", "1"}) {
					String time = jDepart.optString(goBack, "");
					if (time.length() >= 5 && time.charAt(2) == ':') {
						departTime.put(goBack, time.substring(0, 5));
					}
				}
			}
			JSONObject jTravel = jInfo.optJSONObject("travel");
			if (jTravel != null) {
				for (String goBack : new String[]{"0", "1"}) {
					JSONObject jStops = jTravel.optJSONObject(goBack);
					if (jStops == null) {
						continue;
					}
					HashMap<String, Integer> stops = new HashMap<String, Integer>();
					Iterator<String> it = jStops.keys();
					while (it.hasNext()) {
						String stopId = it.next();
						stops.put(stopId, jStops.getInt(stopId));
					}
					travelTime.put(goBack, stops);
				}
			}
			hasEstimatedDepart = !departTime.isEmpty();
		} catch (Exception e) {
			hasEstimatedDepart = false;
		}
	}

	public void setEstimatedDepartTime(String lang, String goBack, ArrayList<StopInfo> stopInfoList, HashMap<String, HashSet<String>> busNearStopInfo) {
		try {
			if (!hasEstimatedDepart || stopInfoList == null) {
				return;
			}
			String label = Translation.translation(lang, "預測發車", "Predicted");
			boolean bFirstStop = true;
			for (StopInfo si : stopInfoList) {
				if (goBack != null && !goBack.isEmpty() && !goBack.equals(si.goBack)) {
					continue;
				}
				String depart = departTime.get(si.goBack);
				if (depart == null) {
					return;
				}
				// the next bus reaches the stops up to the first running bus only
				if (si.estimateTime >= 0) {
					return;
				}
				if (busNearStopInfo != null) {
					HashSet<String> bus = busNearStopInfo.get(si.stopId);
					if (bus == null) {
						bus = busNearStopInfo.get(si.stopLocationId);
					}
					if (bus != null && !bus.isEmpty()) {
						return;
					}
				}
				Integer travel = null;
				if (bFirstStop) {
					travel = 0;
				} else if (travelTime.get(si.goBack) != null) {
					travel = travelTime.get(si.goBack).get(si.stopId);
				}
				bFirstStop = false;
				if (travel == null || (si.estimateTime != -1 && si.estimateTime != -99)) {
					continue;
				}
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(depart.substring(0, 2)));
				c.set(Calendar.MINUTE, Integer.parseInt(depart.substring(3, 5)));
				c.set(Calendar.SECOND, 0);
				c.add(Calendar.SECOND, travel);
				si.estimateTime = -98;
				si.platform = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) + "@@" + label;
			}
		} catch (Exception e) {
		}
	}
}
