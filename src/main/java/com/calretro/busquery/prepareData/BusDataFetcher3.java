package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Chicago L train arrival-time client (routes ctaL...).
public class BusDataFetcher3 {
	public boolean verbose = false;
	public String lastUrl = "";

	public boolean fetchArrivalsAndNotify(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: BusDataFetcher3.fetchArrivalsAndNotify");
	}
}
