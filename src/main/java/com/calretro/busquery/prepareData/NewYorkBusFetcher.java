package com.calretro.busquery.prepareData;

import java.util.HashMap;

// New York bus arrival-time client (city nyc).
public class NewYorkBusFetcher {
	public boolean debug = false;
	public String lastUrl = "";

	public boolean refreshStopEstimates(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: NewYorkBusFetcher.refreshStopEstimates");
	}
}
