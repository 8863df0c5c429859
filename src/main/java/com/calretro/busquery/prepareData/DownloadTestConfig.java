package com.calretro.busquery.prepareData;

// Test hook of the download harness: mode 0 uses the normal server DB, any other mode the test DB.
public class DownloadTestConfig {
	public static void setMode(int mode) {
		BusDataFetcher6.testDb = (mode != 0);
	}
}
