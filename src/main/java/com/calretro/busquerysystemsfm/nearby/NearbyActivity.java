package com.calretro.busquerysystemsfm.nearby;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

// Nearby categories (POI, parking, subway, bike, luggage ...) around a place; started by MainActivity,
// BasicMapDemoActivity and AdaptorBusStop (lagitude, logitude, Language, query, RADIUS or Title); it opens MapSearchActivity
public class NearbyActivity extends Activity {
	public static List<String> supportedBikeCity = Arrays.asList("tpe", "ntp", "tao", "tch", "tan", "ksn", "hsn", "mia", "chc", "pin", "kin", "sin");
	public static List<String> supportedLuggageCity = Arrays.asList("tpe", "ntp", "tao", "tch", "tan", "ksn");

	// city traffic-camera files inside the trafficimage download
	static String[][] trafficImageFile = { { "tpe", "tpentptrafficimage.csv" }, { "ntp", "tpentptrafficimage.csv" },
			{ "ksn", "kstrafficimage.csv" }, { "tch", "taichungtrafficimage.csv" }, { "tan", "tainantrafficimage.csv" } };

	// the data MapSearchActivity hands to NearbyAPI.queryNearbyInfo for a layer: the downloaded camera / bike
	// lists, the folder of the mask data, the refresh flag of the bus positions; null for a plain Google Places type
	public static String getNearbySearchParameter(Context context, String cityCode, String type) {
		if (type == null)
			return null;
		String dir = context.getFilesDir().getPath() + "/nearby/" + type;
		try {
			if (type.equals(NearbyAPI.BUSPOSITION))
				return "1";
			if (type.equalsIgnoreCase(NearbyAPI.MASK)) {
				new File(dir).mkdirs();
				return dir;
			}
			if (type.equalsIgnoreCase(NearbyAPI.BIKE)) {
				if ("sin".equals(cityCode))
					return null;
				return GetTpeNtpTrafficImageData.downloadMOTCBikeFile(dir);
			}
			if (type.equalsIgnoreCase(NearbyAPI.SPEEDCAMERA))
				return GetTpeNtpTrafficImageData.downloadSpeedCameraFile(dir);
			if (type.equals(NearbyAPI.TRAFFICCAMERA)) {
				if ("hkb".equals(cityCode))
					return GetTpeNtpTrafficImageData.downloadHKTrafficFile(dir);
				String all = GetTpeNtpTrafficImageData.downloadTrafficImageFile(dir);
				for (String[] cityFile : trafficImageFile) {
					if (cityFile[0].equals(cityCode) && new File(dir + "/" + cityFile[1]).exists())
						return FileUtil.read(dir + "/" + cityFile[1], "UTF-8");
				}
				return all;
			}
			if (type.equals(NearbyAPI.HIGHWAYCAMERA)) {
				String all = GetTpeNtpTrafficImageData.downloadTrafficImageFile(dir);
				if (new File(dir + "/highwaytrafficimage.csv").exists())
					return FileUtil.read(dir + "/highwaytrafficimage.csv", "UTF-8");
				return all;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not written yet: NearbyActivity.onCreate");
	}
}
