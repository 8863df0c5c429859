package com.calretro.busquery.prepareData;

import java.util.HashMap;

// London Underground arrival-time client (city lot).
public class LondonTubeFetcher {
	public boolean debug = false;
	public String lastUrl = "";

	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: LondonTubeFetcher.downloadRoute");
	}
}
