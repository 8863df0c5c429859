/*
 * Builds the rows shown for one bus trip and appends them as CarInfo objects to the caller's
 * vector. Passed stops come first, taken from a JSON array of timestamped passes; predicted
 * arrivals for the stops ahead follow. HH:MM strings are turned into minutes by parseClock and
 * shifted by addMinutes. A prediction is either the plate's per-stop estimate added to the current
 * wall-clock time, or the last known time plus the difference between two estimate-table entries.
 * The method returns a "stopId,updatedTime,count" summary, or an empty string when it stops early.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrivalEstimator {	
		// 將 HH:MM 轉成總分鐘數
	private int parseClock(String time) {
	    try {
	        // "7:05" gives 7*60+5 = 425; input without exactly two parts, or with non-numeric
	        // parts, falls through to 0, the same value as "00:00".
	        String[] parts = time.split(":");
	        if (parts.length == 2) {
	            int h = Integer.parseInt(parts[0]);
	            int m = Integer.parseInt(parts[1]);
	            return h * 60 + m ;
	        }
	    } catch (Exception e) {
	        // 格式錯誤時返回 0
	    }
	    return 0;
	}

	// 計算從 startTime 到 endTime 的相對秒數
	// 若 endTime < startTime 代表經過午夜 00:00
	private int travelSeconds(String startTime, String endTime) {
	    try {
	        // Only the first five characters are kept, so "08:15:30" is read as "08:15" and
	        // seconds are dropped.
	        if (startTime.length() > 5) startTime = startTime.substring(0, 5);
	        if (endTime.length() > 5) endTime = endTime.substring(0, 5);

	        int start = parseClock(startTime);
	        int end = parseClock(endTime);
	        
	        int diff = end - start;
	        // A negative difference is taken as crossing midnight: 23:58 to 00:04 gives 4 - 1438 =
	        // -1434, plus 1440 = 6 minutes, returned as 360.
	        if (diff < 0) {
	            // 跨夜，例如 23:58 -> 00:04
	            diff = diff + 1440; // 60*24 = 1440
	        }

	        return diff * 60; // minute -> second
	    } catch (Exception e) {
	        return 0;
	    }
	}
	

	private StopInfo findStopById(ArrayList <StopInfo> stopList, String stopId) {
		try {
			// Returns the first stop with an equal stopId; a null list or an entry with a null
			// stopId lands in the catch and yields null.
			for (int i = 0; i < stopList.size(); i++) {
			    if (stopList.get(i).stopId.equals(stopId)) {
			        return stopList.get(i);
			    }
			}
		} catch (Exception e) {
		}
	    return null;
	}


	private StopInfo findStopByDirection(ArrayList <StopInfo> stopList, String goBack, String stopId) {
		if(stopList==null){
			return null;
		}
		
		// Matches the direction and only the part of the stop id before the first underscore, so a
		// stored "X_2" matches a query "X".
		for(StopInfo tmpStop : stopList){
			 if (tmpStop.goBack.equals(goBack)) {
			    	String []stopIdSplitString =tmpStop.stopId.split("_");
			        if(stopIdSplitString[0].equals(stopId)){
			        	return tmpStop;
			        }
			    }
		}

	    return null;
	}

	String addMinutes(String baseTime, int minutes) {
		// "23:50" plus 20 gives 1430 + 20 = 1450; hour 24 wraps to 0 and minute is 10, giving
		// "00:10". One subtraction covers totals up to 47:59.
		int total = parseClock(baseTime) + minutes;
		int hour = total / 60;
		if (hour >= 24) {
		    hour -= 24;
		}
		int minute = total % 60;	
		
		return String.format("%02d:%02d", hour, minute);
	}
	
	// 計算從 startTime 到 endTime 的分鐘數
	private int timeDifference(String startTime, String endTime) {
	    try {
	        // Unlike travelSeconds this does not wrap past midnight, so the result may be
	        // negative; the caller takes its absolute value.
	        if (startTime.length() > 5) startTime = startTime.substring(0, 5);
	        if (endTime.length() > 5) endTime = endTime.substring(0, 5);

	        int start = parseClock(startTime);
	        int end = parseClock(endTime);
	        return end - start;
	    } catch (Exception e) {
	        return 0;
	    }
	}

	/**
	 * Appends to mCarInfoVector in place. Each busInfoArray entry needs string fields "id", "s",
	 * "t" and "d". When oriUpDown is 1, a backwards sequence also flips upDown; when it is 2,
	 * predictions are limited to one direction. A nonzero lastItemStopId, or a null or empty
	 * plateNum, ends the method after the passed stops.
	 */
	public String buildArrivalList(final ArrayList mCarInfoVector, final JSONArray busInfoArray, final HashMap estimateMap, final String routeId, final String plateNum, final int oriUpDown,
			final String fixedDirection, final int lastItemStopId, final String tracingLangString, final String tracingStopId){

		// These live outside the try so the summary can still be built after an exception.
		StopInfo lastStopInfo = null;
		String updatedTime="";
		int totalItemNumber=0;
		
		try {
			ArrayList <StopInfo> stopInforArray = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashSet <String> timeSet=new HashSet<> ();
			// "-1" matches no direction, so the first matched pass always flips upDown from 0 to
			// 1.
			String preGoBack="-1";
			HashMap <String ,String> stopTimeMap=new HashMap<String ,String>();
			ArrayList <String> tracingStopIdIdList=new ArrayList<String> ();
			int upDown=0;
			int prePassSeq=-1;
			String preDateTime=null;
			// Hold the estimate-table value and the time of the latest passed stop; they seed the
			// derived times later.
			Integer saveEstTime=null;
			
			// 先列出已經過的站
			for(int i=0; i<busInfoArray.length(); i++){
				JSONObject busInforJobj=busInfoArray.getJSONObject(i);
				String stopIdP=busInforJobj.getString("id");
				String dirP=busInforJobj.getString("s");
				String dateTime=busInforJobj.getString("t");
				String dir=busInforJobj.getString("d");
				String timeSetKey=dirP+dateTime;
				
				if(timeSet.contains(timeSetKey)){  //avoid add duplicate datetime
					continue;
				}
				
				// The lookup id is the route id's first three characters plus the pass's "id";
				// passes with no matching stop produce no row.
				StopInfo passStopInfo=findStopByDirection(stopInforArray, dir, (routeId.substring(0, 3)+stopIdP));
				if(passStopInfo==null){
					continue;
				}
								
				// upDown toggles on each direction change. With oriUpDown 1 it also toggles when
				// the sequence drops, e.g. seq 30 then seq 2.
				if(!preGoBack.equals(dir)||(prePassSeq!=-1&&oriUpDown==1&&(passStopInfo.sequenceNo < prePassSeq))){
					upDown=1-upDown;
				}
				
				// 只保留最近經過的兩站
				if(tracingStopIdIdList.size()>=2){
					tracingStopIdIdList.remove(1);
				}
				prePassSeq = passStopInfo.sequenceNo;
				stopTimeMap.put(passStopInfo.stopId, dateTime);
				tracingStopIdIdList.add(0, passStopInfo.stopId);
				mCarInfoVector.add(new CarInfo(""+passStopInfo.sequenceNo, passStopInfo.goBack, passStopInfo.name(), dateTime, upDown, null));
				timeSet.add(timeSetKey);
				if(estimateMap!=null){
					saveEstTime=(Integer) estimateMap.get(passStopInfo.stopId);
					preDateTime=dateTime;
				}
				preGoBack=dir;
			}
			// The vector's size right after the passed-stop rows, before any header or prediction
			// rows.
			totalItemNumber=mCarInfoVector.size();
			
			if(lastItemStopId!=0||plateNum==null){
				return "";
			}
			if(plateNum.isEmpty()){
				return "";
			}
			
			if(fixedDirection!=null){
				// 顯示固定提示訊息（中文@English）
				try {
					// Expected form is "中文@English"; a language string containing "en" picks the
					// second part. Any other split adds nothing.
					String [] stringArray=fixedDirection.split("@");
					if(stringArray.length==2){
						String content="";
						if(tracingLangString.toLowerCase().contains("en")){
							content=stringArray[1];
						}else{
							content=stringArray[0];
						}
						mCarInfoVector.add(new CarInfo(" ", "0", content, "", 2, null));
					}
				} catch (Exception e) {
				}
			}else{
				String [] goBackArray={"0", "1"};
				// Values are treated as seconds, since they are divided by 60 before addMinutes.
				HashMap<String, Integer> msgMap = BusRouteFacade.getPlateNumEstimateTime(routeId, plateNum);

				if(null == msgMap)
					return "";

				// 找出預估到站時間最短的站，略過剛經過的站
				int timeDiff=9999999;
				String closestStopIdString=null;
				for(String tmpStopIdP : msgMap.keySet()){
					final int tmpEstTime=msgMap.get(tmpStopIdP);

					if(!tracingStopIdIdList.contains(tmpStopIdP)&&tmpEstTime<timeDiff&&tmpEstTime>=0){
						closestStopIdString=tmpStopIdP;
						timeDiff=tmpEstTime;
					}
				}
				
				// 沒有車輛預估時，改用追蹤站之後四站內的預估時間
				Integer fakeTime=null;
				// Fallback: walks at most four stops after the tracing stop and takes the first
				// with a non-negative estimateTime. Advancing i inside the loop shares the index
				// with the outer loop, which then breaks.
				if(closestStopIdString==null&&tracingStopId!=null){
					try {
						for(int i=0; i<stopInforArray.size(); i++){
							if(stopInforArray.get(i).stopId.equals(tracingStopId)){
								for(int j=0; j<4&&i<stopInforArray.size()-1;j++){
									i++;
									if(stopInforArray.get(i).estimateTime>=0){
										closestStopIdString=stopInforArray.get(i).stopId;
										fakeTime=Integer.valueOf(stopInforArray.get(i).estimateTime);
										break;
									}
								}
								
								break;
							}
						}
					} catch (Exception e) {
					}
				}
				
				if(closestStopIdString==null){
					return "";
				}
				
				lastStopInfo=findStopById(stopInforArray, closestStopIdString);
				
				if(lastStopInfo==null){
					return "";
				}
				
				// Otherwise both directions are walked, "0" then "1".
				if(oriUpDown==2&&lastStopInfo.goBack!=null){
					goBackArray=new String[]{lastStopInfo.goBack};
				}
				
				// These flags carry over between directions. Once the closest stop is hit in "0",
				// every stop of "1" is listed from its start; if the closest stop is in "1",
				// direction "0" adds nothing.
				String preGoBack2="";
				boolean isFirstTimeHit=false;
				boolean hasEstimate=false;
				boolean hasGoStop=false;
				boolean showTitle=true;

				for(String goBack : goBackArray){
					ArrayList <StopInfo> stopInfoPerDirection=new ArrayList<StopInfo> ();
					for(StopInfo tmpStopInfo : stopInforArray){
						if(tmpStopInfo.goBack.equals(goBack)){
							stopInfoPerDirection.add(tmpStopInfo);
						}
					}
					
					Collections.sort(stopInfoPerDirection, new StopSequenceComparator());
					boolean useRealTime=false;

					for(StopInfo tmpStopInfo : stopInfoPerDirection){
						if(!tmpStopInfo.goBack.equals(goBack)){
							continue;
						}
						if(tmpStopInfo.stopId.equals(closestStopIdString)){
							isFirstTimeHit=true;
						}
						
						if(!isFirstTimeHit){
							continue;
						}
						// hasEstimate latches on the first stop with a plate estimate, or at once
						// when a fallback time exists.
						if(fakeTime!=null||msgMap.get(tmpStopInfo.stopId)!=null){
							hasEstimate=true;
						}
						if(!hasEstimate){
							continue;
						}

						String stopTime="-";
						boolean isRealTime=false;
						Integer etTime=msgMap.get(tmpStopInfo.stopId);
						
						// Once useRealTime is set, the rest of this direction is derived. Example:
						// passed at "08:10" with table value 300, this stop's value 312 gives
						// addMinutes("08:10", 12) = "08:22". Such rows keep isRealTime false.
						if(saveEstTime!=null&&(etTime==null||useRealTime)){
							// 以上一個經過站的時間加上兩站預估時間差推算
							final Integer realTime = (Integer) estimateMap.get(tmpStopInfo.stopId);
							useRealTime=true;
							if(realTime==null||tmpStopInfo.estimateTime==-2||tmpStopInfo.estimateTime==-3||tmpStopInfo.estimateTime==-4){
								continue;
							}
							stopTime = addMinutes(preDateTime, realTime-saveEstTime);
						}else{
							final Integer savedFakeTime;
							// fakeTime briefly holds this stop's plate estimate; savedFakeTime
							// lets every exit path restore the earlier value.
							if(etTime==null){
								if(fakeTime==null){
									continue;
								}
								savedFakeTime=null;
							}else{
								savedFakeTime=fakeTime;
								fakeTime=etTime;
							}
							
							Date currentTimeDate = new Date();
							// Estimate seconds are truncated to minutes, so 150 seconds adds 2.
							String currentTimeString=String.format("%02d", currentTimeDate.getHours())+":"+String.format("%02d", currentTimeDate.getMinutes());
							
							if(tmpStopInfo.estimateTime==-2||tmpStopInfo.estimateTime==-3||tmpStopInfo.estimateTime==-4){
								fakeTime=savedFakeTime;
								continue;
							}
							stopTime = addMinutes(currentTimeString, fakeTime/60);
							
							// 與已經過時間太接近的站略過
							String tmpTime=stopTimeMap.get(tmpStopInfo.stopId);
							final int TIME_INTERVAL_LEAST=5;
							// Skips a prediction within five minutes of this stop's passed time,
							// e.g. passed "08:10" and predicted "08:13".
							if(tmpTime!=null&&Math.abs(timeDifference(stopTime, tmpTime))<TIME_INTERVAL_LEAST){
								fakeTime=savedFakeTime;
								continue;
							}
							
							// This time and the stop's table value become the base for later
							// derived stops. If estimateMap is null, the get throws before
							// isRealTime is set.
							preDateTime=stopTime;
							fakeTime=savedFakeTime;
							try {
								saveEstTime=(Integer) estimateMap.get(tmpStopInfo.stopId);
								isRealTime=true;
								// updatedTime is set only for the closest stop's row.
								if(tmpStopInfo.stopId.equals(lastStopInfo.stopId)){
									updatedTime=stopTime;
								}
							} catch (Exception e) {
								// 沒有預估表時保留原本的基準
							}
						}
						
						if(showTitle){
							String title=!tracingLangString.toLowerCase().contains("en")
									? "以下是本車"+plateNum+"\n全程其它各站將到站時間預測"
									: "Predicted trip stop arrival time";
							mCarInfoVector.add(new CarInfo(" ", "0", title, "", 2, null));
							showTitle=false;
						}
						
						// The "Go Back" row (type 5) is added once: before the first "1" row, when
						// both directions are walked and a "0" row is already listed.
						if(hasGoStop&&goBackArray.length==2&&tmpStopInfo.goBack.equals("1")&&preGoBack2.isEmpty()){
							String goBackText=!tracingLangString.toLowerCase().contains("en") ? "返程" : "Go Back";
							mCarInfoVector.add(new CarInfo(" ", "0", goBackText, "", 5, null));
							preGoBack2=tmpStopInfo.goBack;
						}
						
						// Type 3 marks times anchored on the plate estimate; type 4 marks derived
						// ones.
						int itemO=isRealTime?3:4;
						mCarInfoVector.add(new CarInfo(""+tmpStopInfo.sequenceNo, tmpStopInfo.goBack, tmpStopInfo.name(), 
								stopTime, itemO, tmpStopInfo));
						
						if(tmpStopInfo.goBack.equals("0")){
							hasGoStop=true;
						}
					}
				}
			}
		} catch (Exception e) {
			// 發生錯誤時回傳目前已整理的結果
		}
		
		// "@" means no closest stop was resolved.
		String finalStationNameString="@";
		
		if(lastStopInfo!=null){
			finalStationNameString=lastStopInfo.stopId;
		}
		
		// For example "S,08:22,7"; updatedTime stays empty when the closest stop got no row.
		return new StringBuilder(String.valueOf(finalStationNameString)).append(",")
				.append(updatedTime).append(",")
				.append(totalItemNumber).toString();	
	}
}
