package com.calretro.busquery.train;

// one train of the timetable import
class TrainRecord
{
	String trainNo;
	String startStation;
	String endStation;
	String carClass;

	TrainRecord(String trainNo, String startStation, String endStation, String carClass)
	{
		this.trainNo = trainNo;
		this.startStation = startStation;
		this.endStation = endStation;
		this.carClass = carClass;
	}
}
