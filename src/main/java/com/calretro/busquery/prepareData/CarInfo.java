package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

// One row of the vehicle-trip list (AdaptorCarInfo): a stop of the trip and the time the car reaches it.
public class CarInfo {
	public String seq;
	public String direction;
	public String stopName;
	public String arrivalName;
	public int color;
	public StopInfo stopInfo;
	public String travelTimeMin = "-";
	public boolean bHasAlarm = false;

	public CarInfo(String seq, String direction, String stopName, String arrivalName, int color, StopInfo stopInfo) {
		this.seq = seq;
		this.direction = direction;
		this.stopName = stopName;
		this.arrivalName = arrivalName;
		this.color = color;
		this.stopInfo = stopInfo;
	}
}
