/*
 * Keeps live arrival estimates in static maps keyed by route id and then by stop id, where a stop
 * visited more than once on a route is keyed as stopId_visit. Feed parsers add readings through
 * one of the three insert methods, and each has its own rule for which reading wins when a stop
 * already has one. After that, fillNextBusTime attaches a list of upcoming plates after '<>' in
 * each stop's plate field. adjustPlateNum then walks the stops in GoBackSequenceComparator order,
 * so an extra plate from a list is added only at the first stop that claims it. Readers copy
 * results into StopInfo objects or build plate-to-stop lookups, and most methods that touch the
 * maps hold syncKey.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.prepareData.GoBackSequenceComparator;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.MRTRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class EstimateTimeInfo {
	/**
	 * Maps a route id to its update-time string, and is read and written only under syncKey.
	 */
	public static HashMap routeUpdateTime = new HashMap();  
	/**
	 * The inner keys are plain stop ids, or stopId_visit when StopInfo.visit is above zero, as
	 * getArrivalTime builds them.
	 */
	public static HashMap arrivalTime = new HashMap(); //table <routeid, hashmap<stopid, estimateTimeStructure>>
	/**
	 * Guarded by the class monitor through the static synchronized getRouteEvent and
	 * setRouteEvent, not by syncKey.
	 */
	public static HashMap routeEvent = new HashMap();
	/**
	 * Maps a route id to a map of stop id to plate string, stored with every "@@" removed by
	 * setEstimatePlateNum and searched by substring in the getPlateNum methods.
	 */
	public static HashMap estimatePlateNum = new HashMap();
	
	/**
	 * printEstimateTime calls getRouteEvent while holding this lock, so the class monitor is taken
	 * inside syncKey there.
	 */
	public static Object syncKey = new Object();
	
	static public void adjustPlateNum(String routeId)
	{
	 synchronized (syncKey)	{
		try
		{
			HashMap eTimeInfo = (HashMap) arrivalTime.get(routeId);
			if (eTimeInfo == null)
				return;
			
			// Only stop ids that match a StopInfo are kept, so a stopId_visit key finds none and
			// is never adjusted.
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			ArrayList sortedStopInfoList = new ArrayList();
			
			Iterator itr = eTimeInfo.keySet().iterator();
			while (itr.hasNext())
			{
				String stopId = (String) itr.next();
				StopInfo stopInfo = findStopInfoByStopId(stopInfoList, stopId);
				if (stopInfo == null)
					continue;
				sortedStopInfoList.add(stopInfo);
			}
			Collections.sort(sortedStopInfoList, new GoBackSequenceComparator());
			
			HashSet assignedPlateNums = new HashSet();
			
			for (int i = 0; i < sortedStopInfoList.size(); i++)
			{
				StopInfo sInfo = (StopInfo) sortedStopInfoList.get(i);
				EstimateTimeStructure estInfo = (EstimateTimeStructure) eTimeInfo.get(sInfo.stopId);
				
				String stopIdPlateNum = estInfo.plateNum;
				if (stopIdPlateNum == null)
					continue;
				int loc = stopIdPlateNum.indexOf("<>");
								
				if (loc < 0)
					continue;

				String winPlateList = stopIdPlateNum.substring(loc + 2);
				String winPlate = stopIdPlateNum.substring(0, loc);
				
				if (winPlate.isEmpty() || winPlate.equals("null"))
					continue;
				
				// The winner is recorded before the list is scanned, so later stops will not
				// append it again; it is recorded even if an earlier stop already appended it.
				assignedPlateNums.add(winPlate);
				
				// Integer division turns the stored estimate into whole minutes to match the list
				// values, for example 179 becomes 2.
				winPlate = modifyStopPlateNum(assignedPlateNums, winPlate, winPlateList, estInfo.estimateTime/60);
				
				// Keeping '<>' makes a later fillNextBusTime skip this stop, and extractPlateNum
				// reads only the newline-joined plates before it.
				stopIdPlateNum = winPlate + "<>" + winPlateList;
				estInfo.plateNum = stopIdPlateNum;
			}
		}
		catch (Exception e)
		{
			
		}
	  }
	}
		
	
	/**
	 * Returns true as soon as any stop has an estimate other than -1, and false for an unknown
	 * route or an empty map; it reads without syncKey.
	 */
	static public boolean checkEstimateTime(String routeId)
	{
		HashMap eTimeInfo = (HashMap) arrivalTime.get(routeId);
				
		if (eTimeInfo == null)
			return false;
		Iterator itr = eTimeInfo.keySet().iterator();
		while (itr.hasNext())
		{
			String stopId = (String) itr.next();
			EstimateTimeStructure estInfo = (EstimateTimeStructure) eTimeInfo.get(stopId);
			if (estInfo.estimateTime != -1)
				return true;
		}
		return false;
	}
	
	/**
	 * Only the stop estimates go; estimatePlateNum, routeEvent and routeUpdateTime entries for the
	 * route stay.
	 */
	static public void clear(String routerId)
	{
		arrivalTime.remove(routerId);
	}
	
	static public void clearEstimatePlateNum(String routeId)
	{
		estimatePlateNum.remove(routeId);
	}
	
	static public void clearPlateNum(String routeId)
	{
	 synchronized (syncKey)	{
		try
		{
			HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
			
			// For an unknown route the map is null, and the swallowed exception makes the call a
			// no-op.
			Iterator itr = estimateTimeList.keySet().iterator();
			while (itr.hasNext())
			{
				String stopId = (String) itr.next();
				EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
				if (est == null)
					continue;
				est.plateNum = null;
			}
		}
		catch (Exception e)
		{
			
		}
	 }
	}
	
	/**
	 * Returns null when the route has no stop list or no estimates, and returns the stops gathered
	 * so far if an exception occurs.
	 */
	static public HashMap extractPlateNum(String routeId)
	{
	 synchronized (syncKey)	{
		HashMap allPlateNum = new HashMap();
		try {
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (stopInfoList == null)
				return null;
			HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
			if (estimateTimeList == null)
				return null;			
			for (int i = 0; i < stopInfoList.size(); i++)
			{
				StopInfo sInfo = (StopInfo) stopInfoList.get(i);
				// The lookup uses the plain stopId with no visit suffix.
				EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(sInfo.stopId);
				if (est == null)
					continue;
								
				String plateNum = est.plateNum;
				if (plateNum == null || plateNum.isEmpty())
					continue;
				int loc = plateNum.indexOf("<>");
				if (loc >= 0)
				{
					// For example "X\nY<>X@3@@Y@4" becomes "X\nY", and that newline-joined text is
					// stored as a single set member.
					plateNum = plateNum.substring(0, loc);
					if (plateNum.isEmpty() || plateNum.equals("null"))
						continue;
				}
					
				HashSet list = (HashSet) allPlateNum.get(sInfo.stopId);
				if (list == null) {
					list = new HashSet();
					allPlateNum.put(sInfo.stopId, list);
				}
				
				plateNum = plateNum.replace("@@", "");
				list.add(plateNum);	
			}
			return allPlateNum;
		} catch (Exception e)
		{			
		}
		return allPlateNum;
	 }
	}
	
	/**
	 * Linear scan that returns the first match, and the list must not be null.
	 */
	static public StopInfo findStopInfoByStopId(
		ArrayList stopInfoList,
		String stopId)
	{
		Iterator itr = stopInfoList.iterator();
		while (itr.hasNext())
		{
			StopInfo sInfo = (StopInfo) itr.next();
			if (sInfo.stopId.equals(stopId))
				return sInfo;
		}
		return null;
	}

	/**
	 * Returns "" both for a null list and for an unknown stop.
	 */
	static public String findStopName(
		ArrayList stopInfoList,
		String stopId)
	{
		if (stopInfoList == null)
			return "";
		Iterator itr = stopInfoList.iterator();
		while (itr.hasNext())
		{
			StopInfo sInfo = (StopInfo) itr.next();
			if (sInfo.stopId.equals(stopId))
				return sInfo.name();
		}
		return "";
	}

	static public void fillNextBusTime(
		String routeId,
		HashMap arrivalList
		)
	{
		synchronized (syncKey)	{	
		try {
			if (arrivalList == null)
				return;
			
			HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
			if (estimateTimeList == null)
				return;
		 	
			//Fill Estimate Time
			{
				Iterator itrAL = arrivalList.keySet().iterator();
				while (itrAL.hasNext())
				{
					String stopId = (String) itrAL.next();
					EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
					if (est == null)
						continue;
					
					String nextBusTime = (String) arrivalList.get(stopId);
					
					if (nextBusTime == null || nextBusTime.isEmpty())
					{
						continue;	
					}
					
					String plateReport;
					
					if (est.plateNum == null || est.plateNum.isEmpty())
					{
						plateReport = "null<>" + nextBusTime;
					}
					else 
					{
						// A field that already holds '<>' is left as it is, so repeated calls do
						// not stack lists until clearPlateNum resets the field.
						if (est.plateNum.contains("<>") == true)
						{
							continue;
						}
						plateReport = est.plateNum + "<>" + nextBusTime;
					}
					
					est.plateNum = plateReport;
				}
			}
		}
		catch (Exception e)
		{
			
		}
	  }
	}
	
	/**
	 * Returns stop id to the raw stored estimate for stops whose plate string contains getPlateNum
	 * as a substring, so "12" also matches "A123". Negative estimates and stops missing from
	 * arrivalTime are left out.
	 */
	static public HashMap getPlateNumEstimateTime(String routeId, String getPlateNum)
	{
		HashMap stopTimeList = new HashMap();
	 synchronized (syncKey)	{
		
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
			return stopTimeList;
		
		HashMap stopIdPlateNum = (HashMap) estimatePlateNum.get(routeId);
		if (stopIdPlateNum == null)
			return stopTimeList;
		
		Iterator itr = stopIdPlateNum.keySet().iterator();
		while (itr.hasNext())
		{			
			String stopId = (String) itr.next();
			
			String plateNum = (String) stopIdPlateNum.get(stopId);
			
			EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
			if (est == null)
				continue;
			
			if (plateNum == null || plateNum.contains(getPlateNum) == false)
				continue;
		
			if (est.estimateTime < 0)
				continue;
			
			stopTimeList.put(stopId, Integer.valueOf(est.estimateTime));
		}
		return stopTimeList;
	 }
	}
	
	/**
	 * Uses the same substring test as getPlateNumEstimateTime but needs no estimate entry.
	 */
	static public ArrayList getPlateNumStopIdList(String routeId, String getPlateNum)
	{
	 synchronized (syncKey)	{
		ArrayList stopTimeList = new ArrayList();
		
		HashMap stopIdPlateNum = (HashMap) estimatePlateNum.get(routeId);
		if (stopIdPlateNum == null)
			return stopTimeList;
		
		Iterator itr = stopIdPlateNum.keySet().iterator();
		while (itr.hasNext())
		{			
			String stopId = (String) itr.next();
			
			String plateNum = (String) stopIdPlateNum.get(stopId);
			
			if (plateNum == null || plateNum.contains(getPlateNum) == false)
				continue;
		
			stopTimeList.add(stopId);
		}
		return stopTimeList;
	  }
	}

	/**
	 * Returns the estimate as a decimal string such as "-1" or "420", read after the lock is
	 * released.
	 */
	static public String getArrivalTime(String routeId, String stopId)
	{
		EstimateTimeStructure est;
	 synchronized (syncKey)	{
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
			return null;
		
		est = (EstimateTimeStructure) estimateTimeList.get(stopId);
	  }
		if (est == null)
			return null;
		
		return new String(est.estimateTime + "");
	}
	
	/**
	 * Routes that MRTRoute reports as MRT return at once with sInfo untouched, unless their id
	 * starts with one of the four prefixes listed. A missing route or stop sets the estimate to
	 * -99, the platform to "" and the plate to null.
	 */
	static public void getArrivalTime(StopInfo sInfo, String routeId, String stopId, String eta)
	{
		if (MRTRoute.isMRTRoute(sInfo.routeId) == true && sInfo.routeId.startsWith("smr") == false && sInfo.routeId.startsWith("tam") == false
				&& sInfo.routeId.startsWith("kmr") == false && sInfo.routeId.startsWith("tcr") == false)
		{
			return;
		}
		EstimateTimeStructure est;
	 synchronized (syncKey)	{
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
		{
			sInfo.estimateTime = -99;
			sInfo.platform = "";
			sInfo.plateNum = null;
			return;
		}
		
		// With visit 2 at stop "S", the key read is "S_2".
		est = (EstimateTimeStructure) (sInfo.visit > 0 ? estimateTimeList.get(stopId + "_" + sInfo.visit) : estimateTimeList.get(stopId));
	  }
		if (est == null)
		{
			sInfo.estimateTime = -99;
			sInfo.platform = "";
			sInfo.plateNum = null;
			return;
		}
		
		sInfo.platform = est.platformNum;
		sInfo.estimateTime = est.estimateTime;
		sInfo.plateNum = est.plateNum;
		// For -98 the platform field carries the data time. If any of the three
		// DownloadEstimateTime checks accepts the route, it becomes dataTime + "@@" + platformNum,
		// for example "T@@2".
		if (est.estimateTime == -98)
		{
			if (DownloadEstimateTime.isSupportedGFTSCity(sInfo.routeId) == false && DownloadEstimateTime.isCTAGroupCity(sInfo.routeId) == false
					&& DownloadEstimateTime.isOCTGroupCity(sInfo.routeId) == false)
			{
				sInfo.platform = est.dataTime;
			}
			else
			{
				sInfo.platform = est.dataTime + "@@" + est.platformNum;
			}
		}
	}
	
	/**
	 * Returns the stored object itself, so changes made by the caller alter shared data outside
	 * the lock.
	 */
	static public EstimateTimeStructure getEstimateTimeStructure(String routeId, String stopId)
	{
	 synchronized (syncKey)	{
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
			return null;
		
		EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
		if (est == null)
			return null;
		
		return est;
	  }
	}
	
	static synchronized public String getRouteEvent(String routeId) {
		return (String) routeEvent.get(routeId);
	}
	
	static public String getRouteUpdateTime(String routeId) {
	 synchronized (syncKey)	{
		return (String)routeUpdateTime.get(routeId);
	  }
	}
	
	static public String getStopIdPlateNum(String routeId, String stopId) {
	 synchronized (syncKey)	{
		HashMap stopIdPlateNum = (HashMap) estimatePlateNum.get(routeId);
		if (stopIdPlateNum == null)
			return null;
		
		// Scans the keys for an equal id, which gives the same result as a direct get.
		Iterator itr = stopIdPlateNum.keySet().iterator();
		while (itr.hasNext())
		{
			String sId = (String) itr.next();
			if (sId.equals(stopId) == false)
				continue;
			
			return (String) stopIdPlateNum.get(sId);
			
		}
		
		return null;
	  }
	}
	
	/**
	 * Times are compared with String.compareTo, so a later time must sort higher character by
	 * character. A strictly newer reading replaces the time, estimate and platform but keeps the
	 * old plate. A reading with an equal time also replaces the plate, but only if it carries a
	 * real plate (not "-1" or empty) and either the stored plate is "-1" or the new estimate is
	 * lower.
	 */
	static public void insertEstimateTime(
			String routeId,
			String stopId,
			String plateNum,
			String kmbDataTime,
			String retrevalTime,
			int estimateTime,
			String platformNum)
	{
	 synchronized (syncKey)	{
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
		{
			estimateTimeList = new HashMap();
			estimateTimeList.put(stopId, new EstimateTimeStructure(plateNum, kmbDataTime, retrevalTime, estimateTime, platformNum));
			arrivalTime.put(routeId, estimateTimeList);
		}
		else
		{
			EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
			if (est == null)
			{
				estimateTimeList.put(stopId, new EstimateTimeStructure(plateNum, kmbDataTime, retrevalTime, estimateTime, platformNum));
			}
			else {
					// Older readings fall through both branches and are ignored.
					if (kmbDataTime.compareTo(est.dataTime) > 0)
					{
						est.dataTime = kmbDataTime;
						est.estimateTime = estimateTime;
						// "null" or an empty platform becomes null only on the update paths, while
						// new entries store platformNum unchanged.
						if (platformNum != null && (platformNum.equals("null") || platformNum.isEmpty()))
							platformNum = null;
						est.platformNum = platformNum;
					}
					else if (kmbDataTime.compareTo(est.dataTime) == 0 && plateNum.equals("-1") == false && !plateNum.isEmpty()
								&& ("-1".equals(est.plateNum) || ("-1".equals(est.plateNum) == false && estimateTime < est.estimateTime)))
					{
						//duplicated
						est.dataTime = kmbDataTime;
						// Example with equal times: stored "-1" at 300 and new "X" at 420 means
						// "X" wins, but stored "Y" at 300 and new "X" at 420 means "X" is ignored.
						est.estimateTime = estimateTime;
						est.plateNum = plateNum;
						if (platformNum != null && (platformNum.equals("null") || platformNum.isEmpty()))
							platformNum = null;
						est.platformNum = platformNum;
					}
			}
		}
	  }
	}
	
	/**
	 * Keeps the smallest estimate for each stop, and a larger reading is dropped however recent it
	 * is.
	 */
	static public void insertLondonEstimateTime(
			String routeId,
			String stopId,
			String plateNum,
			String dataTime,
			String retrevalTime,
			int estimateTime,
			String platformNum)
	{
	 synchronized (syncKey)	{
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
		{
			estimateTimeList = new HashMap();
			estimateTimeList.put(stopId, new EstimateTimeStructure(plateNum, dataTime, retrevalTime, estimateTime, platformNum));
			arrivalTime.put(routeId, estimateTimeList);
		}
		else
		{
			EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
			if (est == null)
			{
				estimateTimeList.put(stopId, new EstimateTimeStructure(plateNum, dataTime, retrevalTime, estimateTime, platformNum));
			}
			else {
					if (estimateTime < est.estimateTime)
					{
						// On replacement the time field takes retrevalTime, while a new entry
						// stores the dataTime argument.
						est.dataTime = retrevalTime;
						est.estimateTime = estimateTime;
						est.plateNum = plateNum;
						if (platformNum != null && (platformNum.equals("null") || platformNum.isEmpty()))
							platformNum = null;
						est.platformNum = platformNum;
					}
			}
		}
	  }		
	}
	
	/**
	 * The last write wins outright, retrevalTime is used only when the entry is created, and the
	 * platform is stored as given.
	 */
	static public void insertSingaporeEstimateTime(
			String routeId,
			String stopId,
			String plateNum,
			String dataTime,
			String retrevalTime,
			int estimateTime,
			String platformNum)
	{
	 synchronized (syncKey)	{
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
		{
			estimateTimeList = new HashMap();
			estimateTimeList.put(stopId, new EstimateTimeStructure(plateNum, dataTime, retrevalTime, estimateTime, platformNum));
			arrivalTime.put(routeId, estimateTimeList);
		}
		else
		{
			EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
			if (est == null)
			{
				estimateTimeList.put(stopId, new EstimateTimeStructure(plateNum, dataTime, retrevalTime, estimateTime, platformNum));
			}
			else {
				est.dataTime = dataTime;
				est.estimateTime = estimateTime;
				est.plateNum = plateNum;
				est.platformNum = platformNum;
			}
		}
	  }		
	}
	
	static public boolean isExistRouteArrivalTime(String routeId)
	{
		// Reads without syncKey.
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
			return false;
		return true;
	}
	
	// Appends plates from the list whose time is within two minutes after estimateTime and not yet assigned.
	static public String modifyStopPlateNum(HashSet assignedPlateNums, String winPlate, String winPlateList, int estimateTime)
	{		
		try {
			// A negative estimate, an empty list or an empty winner returns the winner unchanged.
			if (estimateTime < 0 || winPlateList == null || winPlateList.isEmpty() || winPlate == null || winPlate.isEmpty())
			{
				return winPlate;
			}
			// With estimate 5, winner "X" and list "X@5@@Y@7@@Z@8": X is skipped as the winner, Y
			// (7-5=2) is appended, and Z (8-5=3) is skipped, which gives "X\nY".
			String[] winPlateStr = winPlateList.split("@@");
			for (int i = 0; i < winPlateStr.length; i++)
			{
				String[] s = winPlateStr[i].split("@");
				if (s.length != 2)
					continue;
				
				int thisEstimatedTime = -1;
				// An unparseable number stays at -1, and the check below skips it.
				try {
				thisEstimatedTime = Integer.parseInt(s[1]);
				} catch (Exception e)
				{
				}
				
				if (thisEstimatedTime < 0 || estimateTime > thisEstimatedTime || thisEstimatedTime - estimateTime > 2)
					continue;
				
				if (s[0].equals(winPlate))
					continue;
				if (assignedPlateNums.contains(s[0]) == true)
					continue;
				
				// Adds the plate to the caller's set, so later stops in adjustPlateNum cannot take
				// it.
				assignedPlateNums.add(s[0]);
				
				winPlate += "\n" + s[0];
			}
		}
		catch (Exception e)
		{
			
		}
		return winPlate;
	}
	
	static public void printEstimateTime()
	{
		printEstimateTime(false);
	}
	
	/**
	 * Prints every stop in stop-list order with non-negative estimates shown as minutes and
	 * negative codes shown raw, and marks stops that have no entry as not found.
	 */
	static public void printEstimateTime(boolean isPrintCSVFormat)
	{
	 synchronized (syncKey)	{
		
		System.out.println("EstimateTime Info----------");
		Iterator itr = arrivalTime.keySet().iterator();
		while (itr.hasNext())
		{
			String routeId = (String) itr.next();
			String rEvent = getRouteEvent(routeId);
			
			System.out.println("RouteEvent: " + rEvent);
			
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			
			for (int i = 0; i < stopInfoList.size(); i++)
			{
				StopInfo sInfo = (StopInfo) stopInfoList.get(i);
				
				HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
				
				boolean isFound = false;
				Iterator itr2 = estimateTimeList.keySet().iterator();
				while (itr2.hasNext())
				{
					String stopId = (String) itr2.next();
					EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
					
					String sourcheStopId = sInfo.stopId;
					if (sInfo.visit > 0)
						sourcheStopId = sInfo.stopId + "_" + sInfo.visit;
					
					if (stopId.equals(sourcheStopId) == false)
						continue;
					
					int eTime = est.estimateTime;
					if (eTime >= 0)
						eTime = eTime/60;
					
					String toPrint = sInfo.sequenceNo + " " + routeId + " " + stopId + " " + eTime + "\t" + sInfo.name() + " " + est.dataTime + " " + est.plateNum + " " + (est.platformNum == null ? "<>" : est.platformNum);
					
					System.out.println(toPrint);
					isFound = true;
				}
				if (isFound == false)
				{
					System.out.println("********* not found " + sInfo.sequenceNo + " " + sInfo.name() + " " + sInfo.stopId);
				}
			}
		}		
	  }
	}
	
	static public void setEstimatePlateNum(String routeId, HashMap plateNumList)
	{
	 synchronized (syncKey)	{
		HashMap stopIdPlateNum = (HashMap) estimatePlateNum.get(routeId);
		if (stopIdPlateNum == null)
		{
			stopIdPlateNum = new HashMap();
			estimatePlateNum.put(routeId, stopIdPlateNum);
		}
		
		Iterator itr = plateNumList.keySet().iterator();
		while (itr.hasNext())
		{
			String stopId = (String) itr.next();
			stopIdPlateNum.put(stopId, ((String) plateNumList.get(stopId)).replace("@@", ""));
		}
	  }
	}
	
	/**
	 * Stores HashSet.toString(), so {X, Y} becomes "[X, Y]" in set order. Because the result has
	 * no '<>', fillNextBusTime will append to it again.
	 */
	static public void setPlateNum(String routeId, HashMap allPlateNum)
	{
	 synchronized (syncKey)	{
		HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
		if (estimateTimeList == null)
			return;
		
		Iterator itr = allPlateNum.keySet().iterator();
		while (itr.hasNext())
		{
			String stopId = (String) itr.next();
			EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
			if (est == null)
				continue;
			est.plateNum = ((HashSet) allPlateNum.get(stopId)).toString();
		}
	  }
	}
	
	/**
	 * Uses the class monitor, the same lock as getRouteEvent.
	 */
	static synchronized public void setRouteEvent(String routeId, String event) {
		routeEvent.put(routeId, event);
	}
	
	static public void setRouteUpdateTime(String routeId, String updateTime) {
	 synchronized (syncKey)	{
		routeUpdateTime.put(routeId, updateTime);
	  }
	}
	
	/**
	 * Builds a comma-ended list of minute values in stop-list order, where stops without an entry
	 * add nothing; it takes no syncKey.
	 */
	static public String toPrintString() {
		StringBuilder sb = new StringBuilder();
		Iterator itr = arrivalTime.keySet().iterator();
		while (itr.hasNext())
		{
			String routeId = (String) itr.next();
			
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			
			for (int i = 0; i < stopInfoList.size(); i++)
			{
				StopInfo sInfo = (StopInfo) stopInfoList.get(i);
			
				HashMap estimateTimeList = (HashMap) arrivalTime.get(routeId);
				
				String sourcheStopId = sInfo.stopId;
				if (sInfo.visit > 0)
					sourcheStopId = sInfo.stopId + "_" + sInfo.visit;
				
				Iterator itr2 = estimateTimeList.keySet().iterator();
				while (itr2.hasNext())
				{
					String stopId = (String) itr2.next();
					
					EstimateTimeStructure est = (EstimateTimeStructure) estimateTimeList.get(stopId);
					if (stopId.equals(sourcheStopId) == false)
						continue;
					
					int eTime = est.estimateTime;
					if (eTime >= 0)
						eTime = eTime/60;

					sb.append(eTime + ",");
				
				}				
			}
		}		
		return sb.toString();
	}
}
