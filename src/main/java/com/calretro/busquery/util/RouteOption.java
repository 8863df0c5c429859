package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;

// one route that may take the rider from a start stop to an end stop
public class RouteOption {
	public String routeId;
	public ArrayList startStopInfos;
	public ArrayList endStopInfos;

	public RouteOption(String routeId, ArrayList startStopInfos, ArrayList endStopInfos) {
		this.routeId = routeId;
		this.startStopInfos = startStopInfos;
		this.endStopInfos = endStopInfos;
	}

	// each start/end pair the bus passes in that order: the stops between and,
	// when the DB holds the stops' time offsets (stop file "@@seconds"), the travel time
	public void printTravelTime() {
		for(int x=0;x<startStopInfos.size();x++) {
			StopInfo start = (StopInfo)startStopInfos.get(x);
			for(int y=0;y<endStopInfos.size();y++) {
				StopInfo end = (StopInfo)endStopInfos.get(y);
				if(!start.goBack.equals(end.goBack) || start.sequenceNo >= end.sequenceNo)
					continue;
				String travelTime = "";
				if(start.estimateTime >= 0 && end.estimateTime >= start.estimateTime)
					travelTime = " " + (end.estimateTime - start.estimateTime) / 60 + " min";
				System.out.println(start.routeName() + "(" + start.goBack + ") " + start.name() + " -> " + end.name() + " "
						+ (end.sequenceNo - start.sequenceNo) + " stops" + travelTime);
			}
		}
	}
}
