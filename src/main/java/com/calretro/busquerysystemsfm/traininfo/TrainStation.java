package com.calretro.busquerysystemsfm.traininfo;

// One train (or flight) of the timetable list; childItem is the second leg of a transfer
public class TrainStation {
	public String startStation;
	public String endStation;
	public String trainId;
	public String trainClassName;
	public int direction;
	public int line;
	public String departureTime;
	public String arrivalTime;
	public String note;
	public int iDelay;
	public String sDelay = "";
	public int type; // 0: one train, 1: flight or transfer parent
	public String price = "";
	public String seat = "";
	public String date = "";
	public TrainStation childItem = null;

	public TrainStation(String startStation, String endStation, String trainId, String trainClassName,
			int direction, int line, String departureTime, String arrivalTime, String note, int iDelay, int type) {
		this.startStation = startStation;
		this.endStation = endStation;
		this.trainId = trainId;
		this.trainClassName = trainClassName;
		this.direction = direction;
		this.line = line;
		this.departureTime = departureTime;
		this.arrivalTime = arrivalTime;
		this.note = note;
		this.iDelay = iDelay;
		this.type = type;
	}
}
