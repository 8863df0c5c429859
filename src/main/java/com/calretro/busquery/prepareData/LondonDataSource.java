package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.GPSDistance;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// London traffic cameras (TfL JamCams, the Unified API's api.tfl.gov.uk/Place/Type/JamCam, JSON) and speed cameras
// for the nearby map.
public class LondonDataSource {
	public static double cameraRadius = 5000;

	// the JamCams within cameraRadius metres of the point, each with its picture's URL
	public NearbyQueryInfo getTrafficCameras(double lat, double lng, String rawData, String pageToken) {
		ArrayList list = new ArrayList();
		try {
			String str = BusDataFetcher6.downloadText("https://api.tfl.gov.uk/Place/Type/JamCam");
			if( str == null )
				return null;
			JSONArray cams = new JSONArray(str);
			for( int i = 0; i < cams.length(); i++ ) {
				JSONObject c = cams.getJSONObject(i);
				if( GPSDistance.GetDistance(lat, lng, c.getDouble("lat"), c.getDouble("lon")) > cameraRadius )
					continue;
				String image = "";
				JSONArray props = c.optJSONArray("additionalProperties");
				for( int k = 0; props != null && k < props.length(); k++ )
					if( props.getJSONObject(k).optString("key").equals("imageUrl") )
						image = props.getJSONObject(k).optString("value");
				list.add(new NearbyInfo(c.getDouble("lat"), c.getDouble("lon"), c.optString("commonName"), image, "trafficcamera:" + c.optString("id"), 0.0, image));
			}
		} catch( Exception ex ) {}
		return new NearbyQueryInfo(null, list);
	}

	// London's speed cameras from the camera list the nearby map downloaded (CSV)
	public NearbyQueryInfo parseSpeedCameras(String raw) {
		return ChicagoBusDownloader.parseCameraCsv(raw);
	}
}
