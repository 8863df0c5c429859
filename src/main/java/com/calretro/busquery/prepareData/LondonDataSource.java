package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyQueryInfo;

// London traffic cameras (TfL JamCams) and speed cameras for the nearby map.
public class LondonDataSource {

	public NearbyQueryInfo getTrafficCameras(double lat, double lng, String rawData, String pageToken) {
		throw new UnsupportedOperationException("not written yet: LondonDataSource.getTrafficCameras");
	}

	public NearbyQueryInfo parseSpeedCameras(String raw) {
		throw new UnsupportedOperationException("not written yet: LondonDataSource.parseSpeedCameras");
	}
}
