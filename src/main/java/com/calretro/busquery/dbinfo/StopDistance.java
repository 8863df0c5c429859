package com.calretro.busquery.dbinfo;

// index of a stop location in ReadBusInfoDB.stopLocationList, and its distance in metres
public class StopDistance {
	public int stopLocationIndex;
	public double distance;

	public StopDistance(int stopLocationIndex, double distance) {
		this.stopLocationIndex = stopLocationIndex;
		this.distance = distance;
	}
}
