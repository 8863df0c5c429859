package com.calretro.busquery.prepareData;

// One stop's arrival estimate while estimates are merged and sorted (estimateTime in seconds, or the -1/-3/-98 markers).
class EstimateEntry {
	String id;
	String stopId;
	int estimateTime;
	String updateTime;
	String busSign;
	String plateNum;
	String phaseSource;
	String scheduleMessage;
	int sequenceNo;
	int goBack;
	int sortKey;
	int primaryKey;
	int secondaryKey;
	int rank;

	EstimateEntry(String id, int estimateTime, String updateTime, String busSign, String phaseSource, int sequenceNo, int goBack) {
		this(id, estimateTime, updateTime, busSign, phaseSource, sequenceNo);
		this.goBack = goBack;
	}

	EstimateEntry(String id, int estimateTime, String updateTime, String busSign, String phaseSource, int sequenceNo) {
		this.id = id;
		this.stopId = id;
		this.estimateTime = estimateTime;
		this.updateTime = updateTime;
		this.busSign = busSign;
		this.plateNum = busSign;
		this.phaseSource = phaseSource;
		this.sequenceNo = sequenceNo;
		this.sortKey = sequenceNo;
	}
}
