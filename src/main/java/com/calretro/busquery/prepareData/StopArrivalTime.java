package com.calretro.busquery.prepareData;

// One arrival at a stop (London countdown): seconds to arrival, platform, line and destination.
public class StopArrivalTime {
	public int arrivalTime;
	public String platform;
	public String lineName;
	public String destination;
}
