package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Arrival-time client of city htp, plus its schedule page URL.
public class HtpBusFetcher {
	public boolean debug = false;

	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: HtpBusFetcher.downloadRoute");
	}

	public String getScheduleUrl() {
		throw new UnsupportedOperationException("not written yet: HtpBusFetcher.getScheduleUrl");
	}
}
