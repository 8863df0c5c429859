package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

// Face-mask stock at Taiwan pharmacies for the nearby map.
// The pharmacies' positions come from the maker's masklocation0319.zip (downloaded again only when the config's
// maskversion changes) and his /bus/masklocation.csv (pharmacies added since), "code,lat,lng" a line; the stock
// from maskdata.zip, the NHI table "code,name,address,phone,adult,child,time" a line under its header.
public class MaskDataLoader {
	public static String dateCode = "";
	public static String version = "";
	public static String downloadSource = "";

	public static void setDownloadSource(String s) {
		downloadSource = s;
	}

	public NearbyQueryInfo loadRealtimeMask(String dir) {
		if (dir == null)
			return null;
		HashMap locations = new HashMap();
		String versionFile = dir + "/maskversion" + dateCode;
		String locationCsv = null;
		try {
			if (new File(versionFile).exists() && FileUtil.read(versionFile, "UTF-8").equals(version) && new File(dir + "/masklocation.csv").exists())
				locationCsv = FileUtil.read(dir + "/masklocation.csv", "UTF-8");
		} catch (Exception e) {
		}
		if (locationCsv == null || locationCsv.isEmpty()) {
			locationCsv = BusDataFetcher6.loadMaskLocationCsv(dir);
			if (locationCsv != null && !locationCsv.isEmpty())
				FileUtil.writeFile(versionFile, version);
		}
		addLocations(locations, locationCsv);
		addLocations(locations, BusDataFetcher6.getMaskLocation());

		String maskData = BusDataFetcher6.loadMaskData(dir);
		if (maskData == null || maskData.isEmpty())
			return null;
		ArrayList nearbyInfo = new ArrayList();
		String[] lines = maskData.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] p = lines[i].trim().split(",");
			if (p.length < 6)
				continue;
			double[] latLng = (double[]) locations.get(p[0]);
			if (latLng == null)
				continue;    // the header, or a pharmacy whose place is not known yet
			String time = p.length > 6 && !p[6].isEmpty() ? p[6] : "-";
			String address = p[2] + "@@" + p[3] + "@@" + p[4] + "@@" + p[5] + "@@" + time;
			nearbyInfo.add(new NearbyInfo(latLng[0], latLng[1], p[1], "", "MASK:" + p[0], 0.0, address));
		}
		return new NearbyQueryInfo(null, nearbyInfo);
	}

	static void addLocations(HashMap locations, String csv) {
		if (csv == null)
			return;
		String[] lines = csv.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] p = lines[i].trim().split(",");
			if (p.length < 3)
				continue;
			try {
				locations.put(p[0], new double[] { Double.parseDouble(p[1]), Double.parseDouble(p[2]) });
			} catch (NumberFormatException e) {
			}
		}
	}
}
