package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.diaoguemanager.DialogueManager;
import com.calretro.busquery.diaoguemanager.SLUResult;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// A user's query - spoken, typed or one of DefaultIntention's ("[text, intention]") - understood and answered by the
// screen that fits it (the routes, a route's stops, the stops near the place)
public class QueryTask {

	// query: MainActivity's list as text, "[words]" (queryType 0: spoken or typed) or "[intention, reply, words]"
	// (queryType 1: DefaultIntention's)
	public void doQuery(Context context, Activity activity, int queryType, String query, double lat, double lng, String lang) {
		ShowDetailInfo.checkDBStatusAndLoad(activity, context, lang);

		// the arrival times of the routes at the stops near the place are downloaded first, off the main thread,
		// then the query is answered on it
		new Thread(new Runnable() {
			public void run() {
				Config.downloadEstimateTime.addRouteIdToQueue(Util.getNearestArrivalBus(lat, lng, null));
				for ( int iCount = 0; !Config.getDownloadComplete() && iCount < 1000; iCount++ ) {
					try {
						Thread.sleep(20);
					} catch ( InterruptedException e ) {
					}
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						answer(context, activity, queryType, query, lat, lng, lang);
					}
				});
			}
		}).start();
	}

	void answer(Context context, Activity activity, int queryType, String query, double lat, double lng, String lang) {
		String[] items = query.replaceAll("^\\[|\\]$", "").split(", ");

		SLUResult sluResult;
		String words;
		if ( queryType == 1 ) {
			words = items.length > 2 ? items[2] : items[0];
			String intentionId = items[0].equals(DefaultIntention.DefaultNearStop) ? ApiAiId.IntentNearStop : ApiAiId.IntentNearestBus;
			sluResult = new SLUResult(words, intentionId, items.length > 1 ? items[1] : "");
		} else {
			words = items[0];
			sluResult = understand(words);
		}

		DialogueManager dialogueManager = new DialogueManager();
		dialogueManager.process(sluResult, lat, lng);
		String response = dialogueManager.getResponse();
		ArrayList stopInfoList = dialogueManager.getStopInfoList();

		Intent intent = null;
		switch ( dialogueManager.getIntentionType() ) {
		case DialogueManager.ITYPE_SHOWROUTESTOP:
			intent = new Intent(context, RouteStopActivity.class);
			intent.putExtra("GoBack", 0);
			intent.putExtra("RouteID", ((StopInfo) stopInfoList.get(0)).routeId);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", lng);
			intent.putExtra("Language", lang);
			break;
		case DialogueManager.ITYPE_SHOWROUTELIST:
		case DialogueManager.ITYPE_SHOWARRIVALBUS:
			if ( stopInfoList == null || stopInfoList.size() == 0 )
				break;
			intent = new Intent(context, RouteListActivity.class);
			intent.putExtra("StopInfoList", new ArrayList<StopInfo>(stopInfoList));
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", lng);
			intent.putExtra("Language", lang);
			intent.putExtra("Query", words);
			break;
		case DialogueManager.ITYPE_SHOWNEARSTOP:
			HashMap nearStop = dialogueManager.getNearStopList();
			if ( nearStop == null || nearStop.size() == 0 )
				break;
			intent = new Intent(context, NearStopActivity.class);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", lng);
			intent.putExtra("StopInfoList", nearStop);
			intent.putExtra("Query", words);
			intent.putExtra("Language", lang);
			break;
		case DialogueManager.ITYPE_SHOWDIRECTIONMAP:
			String destination = ShowDetailInfo.reformQueryForDirectionMap(words);
			if ( destination != null )
				ShowDetailInfo.showLocationRoute(context, lang, MainActivity.mAddress, lat, lng, null, null, destination);
			break;
		}

		if ( response != null && !response.isEmpty() )
			ToastCompat.makeText(context, response, Toast.LENGTH_LONG).show();
		if ( intent != null )
			activity.startActivity(intent);
	}

	// what api.ai would make of the words, from the DB's names: a route named in them asks for its stops; "(從)A到B"
	// asks for the buses from A (or from here) to B; else no intention (DialogueManager looks for a stop name)
	static SLUResult understand(String words) {
		String routeName = "";
		Iterator it = ReadBusInfoDB.getRouteInfoMap().values().iterator();
		while ( it.hasNext() ) {
			RouteInfo routeInfo = (RouteInfo) it.next();
			if ( routeInfo.name != null && routeInfo.name.length() > routeName.length() && words.contains(routeInfo.name) )
				routeName = routeInfo.name;
		}
		if ( !routeName.isEmpty() ) {
			SLUResult sluResult = new SLUResult(words, ApiAiId.IntentBusStop, routeName + "的站牌");
			sluResult.setParameter("routeid", routeName);
			return sluResult;
		}

		String fromTo = Util.parsingTwoDestinationSentence(words);
		if ( fromTo != null && !fromTo.endsWith("@@時刻表") && !fromTo.endsWith("@@-") ) {
			String[] stations = fromTo.split("@@");
			String to = stopName(stations[1]);
			if ( stations[0].equals("-") ) {
				SLUResult sluResult = new SLUResult(words, ApiAiId.IntentBusTo, "到" + to + "的公車有@@route");
				sluResult.setParameter("station", to);
				return sluResult;
			}
			String from = stopName(stations[0]);
			SLUResult sluResult = new SLUResult(words, ApiAiId.IntentBusFromTo, "從" + from + "到" + to + "的公車有@@route");
			sluResult.setParameter("fromstation", from);
			sluResult.setParameter("tostation", to);
			return sluResult;
		}
		return new SLUResult(words, "", "");
	}

	// the DB's stop name closest to a spoken one
	static String stopName(String spoken) {
		ArrayList matched = Util.matchStopName(spoken);
		if ( matched.size() > 0 )
			return ((StopLocation) matched.get(0)).name;
		return spoken;
	}
}
