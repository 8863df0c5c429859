package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Barcelona bus arrival-time client (city bar).
public class BusDataFetcher2 {
	public boolean debug = false;
	public String lastUrl = "";

	public boolean fetchStopEstimate(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: BusDataFetcher2.fetchStopEstimate");
	}
}
