package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;

// Wellington (Metlink) bus client: arrival times, timetables and the routes to hide today.
public class GetWillingtonBusData {
	public static boolean DEBUG = false;
	public boolean bHttpDownloadOk = false;
	public String mUrl = "";

	public static ArrayList<String> getMaskedRouteIdToday() {
		throw new UnsupportedOperationException("not written yet: GetWillingtonBusData.getMaskedRouteIdToday");
	}

	public String downloadSchedule(String routeId, String date, String arrivalTime, int type) {
		throw new UnsupportedOperationException("not written yet: GetWillingtonBusData.downloadSchedule");
	}

	public boolean downloadEstimateTime(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: GetWillingtonBusData.downloadEstimateTime");
	}

	public boolean download(String url, String source) {
		throw new UnsupportedOperationException("not written yet: GetWillingtonBusData.download");
	}
}
