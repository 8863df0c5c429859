package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;

// OC Transpo (Ottawa) arrival-time client (city oct).
public class NextBusFetcher {
	public static ArrayList extraKeys = new ArrayList();
	public boolean debug = false;

	public static void addKeys(String keys) {
		ChicagoBusDownloader.appendKeys(extraKeys, keys);
	}

	public boolean queryStop(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: NextBusFetcher.queryStop");
	}
}
