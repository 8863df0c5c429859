package com.calretro.busquery.dbinfo;

// the realtime estimate of one stop of a route
public class EstimateTimeStructure {
	public String plateNum; // "plate<>plate list"
	public String dataTime;
	public String retrievalTime;
	public int estimateTime; // seconds; -1 and -98 are special
	public String platformNum;

	public EstimateTimeStructure(String plateNum, String dataTime, String retrievalTime, int estimateTime, String platformNum) {
		this.plateNum = plateNum;
		this.dataTime = dataTime;
		this.retrievalTime = retrievalTime;
		this.estimateTime = estimateTime;
		this.platformNum = platformNum;
	}
}
