/*
 * Turns one recognized spoken request into a reply text and a list of bus stop records for
 * display. process is the entry point. It resets per-request state, and when no intention id came
 * back it tries to match a known stop name inside the utterance. It then branches on the intention
 * id and queries Util for arrival, route or stop data. Each branch fills the shared public fields
 * stopInfoList, response and intentionType, and some also fill nearStop, fromStation and
 * toStation; the getters read these after process returns. Reply templates from the recognition
 * result carry @@route, @@time and @@station placeholders, which are replaced with values from the
 * first usable stop record.
 */
package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DialogueManager {
	/**
	 * Values for intentionType tell the caller which view fits the data in stopInfoList or
	 * nearStop; -1 is the value process resets it to.
	 */
	public final static int ITYPE_UNKNOWN = -1;
	public final static int ITYPE_SHOWROUTESTOP = 0;
	public final static int ITYPE_SHOWROUTELIST = 1;
	public final static int ITYPE_SHOWNEARSTOP = 2;
	public final static int ITYPE_SHOWARRIVALBUS = 3;
	public final static int ITYPE_SHOWDIRECTIONMAP = 4;
	
	/**
	 * Only the near-stop branch of process fills this map, and its keys are stop names. process
	 * never clears it, so it keeps the last near-stop result.
	 */
	public HashMap nearStop;
	public ArrayList stopInfoList; 
	public String dont_understand = "我不太理解你說的話,可以再說一次嗎?\n你可以直接說出要去的站牌名稱或要搭的公車號碼";
	public String noInformation = "找不到最近到站公車的相關資料";
	public String noArrivalBusInformation = "尚未發車";
	/**
	 * These fields hold the outcome of the latest process call. fromStation and toStation are only
	 * overwritten by branches that use them, so they can hold values from an earlier request.
	 */
	public String response = "";
	public String query = "";
	public String fromStation = "";
	public String toStation = "";
	public int intentionType = -1;
	/**
	 * Location passed to process; lat and log go together into every location-based Util lookup.
	 */
	public double lat;
	public double log;
	
	/**
	 * Below 60 the value prints as seconds. Otherwise integer division gives whole minutes and
	 * drops the remainder, so 59 gives "59秒" and 125 gives "2分鐘".
	 */
	public String convertTimeUnit(int time) {
		String result = "";
		if(time < 60)
			result = time + "秒";
		else {
			result = time / 60 + "分鐘";
		}
		return result;
	}
	
	/**
	 * Removes an entry whenever a later entry has the same routeId and goBack, so the last
	 * occurrence of each route and direction survives. Example: [A/0, B/0, A/0] removes index 0,
	 * then keeps B/0 and A/0, giving [B/0, A/0]. The list is changed in place, and the cost grows
	 * with the square of its size.
	 */
	public void filterDuplicateRoute(ArrayList stopInfoList) {
		for(int i=0;i<stopInfoList.size();i++) {
			StopInfo thisStopInfo = (StopInfo) stopInfoList.get(i);
			boolean isDuplicate = false;
			for(int j=i+1;j<stopInfoList.size();j++) {
				StopInfo tmpStopInfo = (StopInfo) stopInfoList.get(j);
				if(thisStopInfo.routeId.equals(tmpStopInfo.routeId) && thisStopInfo.goBack.equals(tmpStopInfo.goBack)) {
					isDuplicate = true;
					break;
				}
				
			}
			if(isDuplicate){
				// Stepping i back makes the loop examine the element that shifted into index i
				// after the removal.
				stopInfoList.remove(i);
				i--;
			}
		}
		
	}
	
	/**
	 * Drops, in place, every entry with a negative estimateTime; the code treats those as having
	 * no bus on the way.
	 */
	public void filterStopInfoNotArrival(ArrayList stopInfoList){
		for(int i=0;i<stopInfoList.size();i++) {
			StopInfo info = (StopInfo) stopInfoList.get(i);
			if(info.estimateTime < 0) {
				stopInfoList.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * RouteNameComparator receives this manager and decides the order.
	 */
	public void sortStopInfoByRouteName(ArrayList stopInfoList) {
		Collections.sort(stopInfoList, new RouteNameComparator(this));
	}
	public String getArrivalStationResposeText(StopInfo stopInfo,String staticResposeText) {
		String dierctionStr = "";
		RouteInfo routeinfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
		
		if(routeinfo != null) {
			// goBack "0" uses the route's destination as the heading; any other value uses its
			// departure.
			dierctionStr = stopInfo.goBack.equals("0")? routeinfo.destination:routeinfo.departure;
			dierctionStr = "往" + dierctionStr + "方向的";
		}
		staticResposeText = staticResposeText.replace("@@time", convertTimeUnit(stopInfo.estimateTime));
		staticResposeText = staticResposeText.replace("@@route", stopInfo.routeName());
		String stationName = stopInfo.name();
		// A trailing 站 is added unless the name already ends with it, so the word never appears
		// twice.
		if(!stationName.endsWith("站")) {
			stationName += "站";
		}
		staticResposeText = staticResposeText.replace("@@station", stationName);
		return dierctionStr + staticResposeText;
	}
	/**
	 * Requires a non-empty list. Reports the first entry and, if one exists, the first later entry
	 * at a stop with the same name but a different goBack value, joined by a comma. Entries at
	 * other stops are ignored. The text is also stored in response.
	 */
	public String getTwoWayResponseText(ArrayList stopInfoList,String staticResposeText) {
		String result = "";
		StopInfo stopInfo1 = (StopInfo)stopInfoList.get(0);
		String responseText1 = getArrivalStationResposeText(stopInfo1, staticResposeText);
		String responseText2 = "";
		// append the first stop with the same name but the other direction
		for(int i=1;i<stopInfoList.size();i++) {
			if(((StopInfo)stopInfoList.get(i)).name().equals(stopInfo1.name())) {
				if(((StopInfo)stopInfoList.get(i)).goBack.equals(stopInfo1.goBack)) {
					continue;
				}
				responseText2 = "," + getArrivalStationResposeText((StopInfo)stopInfoList.get(i), staticResposeText);
				break;
			}
		}
		result = responseText1 + responseText2;
		this.response = result;
		return result;
	}
	/**
	 * Returns a no-bus message when every entry has a negative estimateTime, otherwise null.
	 * Station and route names come from the first entry before filtering, so the list must not be
	 * empty. The list also shrinks in place, which is why callers clone it first and restore the
	 * clone when a message comes back.
	 */
	public String noArrivalBus(ArrayList stopInfoList,String toStation) {
		String station = ((StopInfo)stopInfoList.get(0)).name();
		String route = ((StopInfo)stopInfoList.get(0)).routeName();
		filterStopInfoNotArrival(stopInfoList);
		if(stopInfoList.size() == 0) {
			// With a destination, the message names both the stop and the destination; without
			// one, it refers to nearby stops.
			if(toStation != null) response = "從" + station + "到" + toStation + "的" + route + noArrivalBusInformation;
			else response = "附近站牌到" + station + "的" + route + noArrivalBusInformation;
			return response;
		}
		return null;
	}
	public void showAllStopInfo() {
		if(stopInfoList != null) Util.printStopInfoList(stopInfoList, false);
	}
	public int getIntentionType() {
		return intentionType;
	}
	public ArrayList getStopInfoList() {
		return stopInfoList;
	}
	public HashMap getNearStopList(){
		return nearStop;
	}
	public String getResponse() {
		return response;
	}
	/**
	 * Fills response, intentionType and stopInfoList for one request. intentionType stays -1 on
	 * branches that set no type, for example an empty result for a route query. A missing required
	 * parameter, or an unrecognized id, sets handled to false, and the reply then becomes
	 * dont_understand.
	 */
	public void process(SLUResult sluResult,double lat,double log) {
		stopInfoList = null;
		intentionType = -1;
	    this.lat = lat;
	    this.log = log;
		this.query = sluResult.getInputSpeech();
		boolean handled = true;
		String intentionId = sluResult.getIntentionId();
		if(intentionId.equals("")) {
			// no intention recognized: look for the longest stop name mentioned in the utterance
			String utterance = sluResult.getInputSpeech();
			String correctStopName = new String();
			HashSet stopNameSet = ReadStopInfo.getStopNameList();
			for(Object stopName : stopNameSet) {
				String stopNameStr = (String)stopName;
				if(utterance.contains(stopNameStr)){
					if(stopNameStr.length() > correctStopName.length())
						correctStopName = stopNameStr;
				} 
			}	
			// A match rewrites the request as a nearest-bus-to query with that name in the station
			// parameter. With no match, the empty id falls through to the final else.
			if(!correctStopName.isEmpty()) {
				sluResult.setParameter("station", correctStopName);
				intentionId = ApiAiId.IntentNearestBusTo;
			}
		}
		if(intentionId.equals(ApiAiId.IntentNearestBus)) {
			stopInfoList = Util.getNearestArrivalBus(lat,log,null);
			if(stopInfoList.size() == 0) {
				response = noInformation;
			}
			else {
				// The clone keeps every entry, so if no bus is on the way the full list can still
				// be shown after noArrivalBus has emptied the working list.
				ArrayList tmpStopInfoList = (ArrayList) stopInfoList.clone();
				String tmp = noArrivalBus(stopInfoList, null);
				if(tmp != null) {
					response = tmp;
					stopInfoList = tmpStopInfoList;
				} else {
					response = getTwoWayResponseText(stopInfoList, sluResult.getResponseText());
				}
			}
			intentionType = ITYPE_SHOWARRIVALBUS;
		} else if(intentionId.equals(ApiAiId.IntentNearestBusTo)) {
			String toStation = sluResult.getParameter("station");
			if(toStation == null) 
				handled = false;
			else {
				fromStation = "";
				this.toStation = toStation;
				stopInfoList = Util.getNearestArrivalBusToSomewhere(lat,log,toStation,null);
				// With no live arrival toward the stop, the static lookup by stop name lists the
				// routes that pass it. That list is sorted by name, and duplicate route-direction
				// pairs are removed.
				if(stopInfoList.size() == 0) {
					stopInfoList = Util.getStopInfoByStopName(toStation);
					if(stopInfoList.size() == 0) {
						response = noInformation;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
					} else {
						String tmp = "附近沒有公車到" + toStation + ",以下的公車有經過" + toStation;
						String routeStr = "";
						for(int i=0;i<stopInfoList.size();i++) {
							StopInfo stopInfo = (StopInfo)stopInfoList.get(i);
							if(i > 0) routeStr += ",";
							routeStr += stopInfo.routeName();
						}
						response = tmp.replace("@@route", routeStr);
						sortStopInfoByRouteName(stopInfoList);
						filterDuplicateRoute(stopInfoList);
						intentionType = ITYPE_SHOWROUTELIST;
					}
				} else {
					// Same clone-and-restore step as the nearest-bus branch; the destination is
					// passed along so the no-bus message can name it.
					ArrayList tmpStopInfoList = (ArrayList) stopInfoList.clone();
					String tmp = noArrivalBus(stopInfoList, toStation);
					if(tmp != null) {
						response = tmp;
						stopInfoList = tmpStopInfoList;
					} else {
						StopInfo stopInfo = ((StopInfo)stopInfoList.get(0));
						response = sluResult.getResponseText();
						response = response.replace("@@route", stopInfo.routeName());
						response = response.replace("@@time", convertTimeUnit(stopInfo.estimateTime));
						String stationName = stopInfo.name();
						if(!stationName.endsWith("站")) {
							stationName += "站";
						}
						response = response.replace("@@station", stationName);
					}
					
					intentionType = ITYPE_SHOWARRIVALBUS;
				}
				
			}
		} else if(intentionId.equals(ApiAiId.IntentBusTo)) {
			String toStation = sluResult.getParameter("station");
			String tmp = sluResult.getResponseText();
			if(toStation == null) 
				handled = false;
			else {
				fromStation = "";
				this.toStation = toStation;
				stopInfoList = Util.getNearestArrivalBusToSomewhere(lat,log,toStation,null);
				// use static information instead of crawling information
				if(stopInfoList.size() == 0) {
					stopInfoList = Util.getStopInfoByStopName(toStation);
					if(stopInfoList.size() == 0) {
						response = noInformation;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
						// Returning here keeps ITYPE_SHOWDIRECTIONMAP and skips the route-list
						// step below.
						return;
					} else {
						tmp = "附近沒有公車到" + toStation + ",以下的公車有經過" + toStation;
						response = noInformation;
					}
				}
				// Both the live list and the static list reach this point. Route names are joined
				// in list order before sorting and de-duplication, so the reply can name a route
				// more than once.
				String tmpRouteStr = "";
				for(int i=0;i<stopInfoList.size();i++) {
					StopInfo stopInfo = (StopInfo)stopInfoList.get(i);
					if(i > 0) tmpRouteStr += ",";
					tmpRouteStr += stopInfo.routeName();
				}
				tmp = tmp.replace("@@route", tmpRouteStr);
				sortStopInfoByRouteName(stopInfoList);
				filterDuplicateRoute(stopInfoList);
				response = tmp;
				intentionType = ITYPE_SHOWROUTELIST;
			}
		} else if(intentionId.equals(ApiAiId.IntentNearestBusFromTo)) {
			String toStation = sluResult.getParameter("tostation");
			if(toStation != null) {
				String fromStation = sluResult.getParameter("fromstation");
				if(fromStation != null) {
					this.fromStation = fromStation;
					this.toStation = toStation;
					// Both station names are required; the live lookup for that pair also uses the
					// current location.
					stopInfoList = Util.getNearestArrivalBusFromToSomewhere(lat,log,fromStation,toStation,null);
					if(stopInfoList.size() == 0) {
						response = noInformation;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
					} else {
						ArrayList tmpStopInfoList = (ArrayList) stopInfoList.clone();
						String tmp = noArrivalBus(stopInfoList, toStation);
						if(tmp != null) {
							response = tmp;
							stopInfoList = tmpStopInfoList;
						} else {
							StopInfo stopInfo = ((StopInfo)stopInfoList.get(0));
							response = sluResult.getResponseText();
							response = response.replace("@@route", stopInfo.routeName());
							response = response.replace("@@time", convertTimeUnit(stopInfo.estimateTime));
							String stationName = stopInfo.name();
							if(!stationName.endsWith("站")) {
								stationName += "站";
							}
							response = response.replace("@@station", stationName);
						}
						intentionType = ITYPE_SHOWARRIVALBUS;
					}
				} else 
					handled = false;
			} else
				handled = false;
		} else if(intentionId.equals(ApiAiId.IntentNearestBusRoute)) {
			// A route query without a routeid parameter falls back to the dont_understand reply.
			String routeId = sluResult.getParameter("routeid");
			if(routeId != null) {
				stopInfoList = Util.getNearestArrivalBus(lat,log,routeId);
				if(stopInfoList.size() == 0) {
					response = noInformation;
	
				} else {
					ArrayList tmpStopInfoList = (ArrayList) stopInfoList.clone();
					String tmp = noArrivalBus(stopInfoList, null);
					if(tmp != null) {
						response = tmp;
						stopInfoList = tmpStopInfoList;
					} else {
						response = getTwoWayResponseText(stopInfoList, sluResult.getResponseText());
					}
					intentionType = ITYPE_SHOWARRIVALBUS;
				}
			} else {
				handled = false;
			}

		} else if(intentionId.equals(ApiAiId.IntentNearestBusRouteFromTo)) {
			String toStation = sluResult.getParameter("tostation");
			if(toStation != null) {
				String fromStation = sluResult.getParameter("fromstation");
				if(fromStation != null) {
					String routeId = sluResult.getParameter("routeid");
					if(routeId != null) {
						// All three parameters must be present; a missing one leaves handled
						// false.
						stopInfoList = Util.getNearestArrivalBusFromToSomewhere(lat,log,fromStation,toStation,routeId);
						if(stopInfoList.size() == 0) {
							response = noInformation;
						} else {
							ArrayList tmpStopInfoList = (ArrayList) stopInfoList.clone();
							String tmp = noArrivalBus(stopInfoList, toStation);
							if(tmp != null) {
								response = tmp;
								stopInfoList = tmpStopInfoList;
							} else {
								StopInfo stopInfo = ((StopInfo)stopInfoList.get(0));
								response = sluResult.getResponseText();
								response = response.replace("@@time", convertTimeUnit(stopInfo.estimateTime));
								String stationName = stopInfo.name();
								if(!stationName.endsWith("站")) {
									stationName += "站";
								}
								response = response.replace("@@station", stationName);
							}
							intentionType = ITYPE_SHOWARRIVALBUS;
						}
					} else 
						handled = false;
				} else
					handled = false;
			} else
				handled = false;
		} else if(intentionId.equals(ApiAiId.IntentNearestBusRouteTo)) {
			String toStation = sluResult.getParameter("station");
			if(toStation != null) {
				String routeId = sluResult.getParameter("routeid");
				if(routeId != null) {
					stopInfoList = Util.getNearestArrivalBusToSomewhere(lat,log,toStation,routeId);
					if(stopInfoList.size() == 0) {
						response = noInformation;
					} else {
						ArrayList tmpStopInfoList = (ArrayList) stopInfoList.clone();
						String tmp = noArrivalBus(stopInfoList, toStation);
						if(tmp != null) {
							response = tmp;
							stopInfoList = tmpStopInfoList;
						} else {
							StopInfo stopInfo = ((StopInfo)stopInfoList.get(0));
							response = sluResult.getResponseText();
							response = response.replace("@@time", convertTimeUnit(stopInfo.estimateTime));
							String stationName = stopInfo.name();
							if(!stationName.endsWith("站")) {
								stationName += "站";
							}
							response = response.replace("@@station", stationName);
						}
						
						intentionType = ITYPE_SHOWARRIVALBUS;
					}
				} else 
					handled = false;
			} else
				handled = false;
		} else if(intentionId.equals(ApiAiId.IntentBusFromTo)) {
			String fromStation = sluResult.getParameter("fromstation");
			if(fromStation != null) {
				String toStation = sluResult.getParameter("tostation");
				if(toStation != null) {
					this.fromStation = fromStation;
					this.toStation = toStation; 
					// Route lookup between the two stops takes no location.
					stopInfoList = Util.getRouteInfoFromTo(fromStation,toStation);
					
					if(stopInfoList.size() == 0) {
						response = noInformation;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
					} else {
						String routeStr = "";
						for(int i=0;i<stopInfoList.size();i++) {
							StopInfo stopInfo = (StopInfo)stopInfoList.get(i);
							if(i > 0) routeStr += ",";
							routeStr += stopInfo.routeName();
						}
						response = sluResult.getResponseText().replace("@@route", routeStr);
						// Here duplicates are removed before sorting, the reverse of the other
						// route-list branches.
						filterDuplicateRoute(stopInfoList);
						sortStopInfoByRouteName(stopInfoList);
						intentionType = ITYPE_SHOWROUTELIST;
					}
					
				} else 
					handled = false;
			} else 
				handled = false;
		} else if(intentionId.equals(ApiAiId.IntentBusStop)) {
			String routeId = sluResult.getParameter("routeid");
			if(routeId != null) {
				// Lists the stops of one route. The template is used unchanged, so any
				// placeholders in it are left as they are.
				stopInfoList = Util.getRouteStop(routeId);
				if(stopInfoList.size() == 0) {
					response = noInformation;
					
				} else {
					intentionType = ITYPE_SHOWROUTESTOP;
					response = sluResult.getResponseText();
				}
			} else {
				handled = false;
			}
		} else if(intentionId.equals(ApiAiId.IntentNearStop)) {
			nearStop = Util.getNearestStop(lat,log);
			StringBuilder stop = new StringBuilder();
			// The check on the builder avoids a leading comma. Names appear in the map's iteration
			// order.
			for(String stopName : (Set<String>)nearStop.keySet()) {
				if(! stop.toString().isEmpty())
					stop.append(",");
				stop.append(stopName);
			}
			
			if(nearStop.size() == 0)
				response = noInformation;
			else 
				response = sluResult.getResponseText().replace("@@station",stop);
			intentionType = ITYPE_SHOWNEARSTOP;
		} else {
			handled = false;
		}
		// Only reached when a required parameter was missing or the id was not recognized. In
		// those cases stopInfoList is still null from the reset.
		if(!handled)
			response = dont_understand;
	}
}
