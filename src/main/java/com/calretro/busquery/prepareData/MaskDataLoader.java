package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyQueryInfo;

// Face-mask stock at Taiwan pharmacies for the nearby map.
public class MaskDataLoader {
	public static String dateCode = "";
	public static String version = "";
	public static String downloadSource = "";

	public static void setDownloadSource(String s) {
		downloadSource = s;
	}

	public NearbyQueryInfo loadRealtimeMask(String dir) {
		throw new UnsupportedOperationException("not written yet: MaskDataLoader.loadRealtimeMask");
	}
}
