/*
 * Describes one stop of one route in one direction, with its sequence number, estimate and visit
 * count. Coordinates, bearing and names are not stored. Each call looks them up in
 * ReadBusInfoDB.stopLocationIdMap by stopLocationId, so the results follow that map's contents at
 * the time of the call. Serializable.
 */
package com.calretro.busquery.dbinfo;

import java.io.Serializable;

public class StopInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String routeId;
	public String stopId;
	public String stopLocationId; //for pair stopinfo together
	public String goBack;
	public String transferPlatform;
	public int sequenceNo;
	public int estimateTime;
	public String platform;
	public String plateNum;
	public String nameEng;
	/**
	 * Set by the stop loader: 0 for a stop's first occurrence on its route, n for its (n+1)-th.
	 */
	public int visit = 0; // marks a repeated visit of the same stop in this route
	
	public StopInfo(String routeId, String stopId, String stopLocationId, String goBack, int sequenceNo, 
			 int estimateTime, String platform, String plateNum) {
		this.routeId = routeId;
		this.stopId = stopId;
		this.stopLocationId = stopLocationId;
		this.goBack = goBack;
		this.sequenceNo = sequenceNo;
		this.estimateTime = estimateTime;
		this.platform = platform;
		this.plateNum = plateNum;
		visit = 0;
	}
	/**
	 * When the location id is missing from the map, string accessors return "" and coordinate
	 * accessors return 0.0.
	 */
	public String bearing() {
		StopLocation stopLocation = (StopLocation )ReadBusInfoDB.stopLocationIdMap.get(this.stopLocationId);
		if(stopLocation == null)
			return "";
		else
			return stopLocation.bearing;
	}
	public Double lat() {
		StopLocation stopLocation = (StopLocation )ReadBusInfoDB.stopLocationIdMap.get(this.stopLocationId);
		if(stopLocation == null)
			return 0.0;
		else
			return stopLocation.lat;
	}
	/**
	 * Returns the location's lon field.
	 */
	public Double log() {
		StopLocation stopLocation = (StopLocation )ReadBusInfoDB.stopLocationIdMap.get(this.stopLocationId);
		if(stopLocation == null)
			return 0.0;
		else
			return stopLocation.lon;
	}
	public String name() {
		StopLocation stopLocation = (StopLocation )ReadBusInfoDB.stopLocationIdMap.get(this.stopLocationId);
		if(stopLocation == null)
			return "";
		else
			return stopLocation.name;
	}
	public String nameSrc() {
		StopLocation stopLocation = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get(this.stopLocationId);
		if(stopLocation == null)
			return "";
		else
			return stopLocation.nameSrc;
	}
	/**
	 * Resolved through ReadBusInfoDB from routeId each time it is called.
	 */
	public String routeName() {
		return ReadBusInfoDB.getRouteName(this.routeId);
	}
	public void setVisit(int visit) {
		this.visit = visit;
	}
}
