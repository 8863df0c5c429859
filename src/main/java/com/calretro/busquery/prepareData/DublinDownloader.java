package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Dublin Bus and Irish Rail arrival-time client (cities dub, iri, ire).
public class DublinDownloader {
	public boolean debug = false;
	public String lastUrl = "";

	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: DublinDownloader.downloadRoute");
	}
}
