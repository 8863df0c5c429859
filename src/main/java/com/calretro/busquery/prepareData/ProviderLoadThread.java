/*
 * Fetches a route for an id and mode on its own thread and stores it in the fetcher's result
 * field, readable once the thread ends.
 */
package com.calretro.busquery.prepareData;

public class ProviderLoadThread extends Thread {

	private String id;
	private String mode;
	final WashingtonDcTransitFetcher cache;

	public ProviderLoadThread(WashingtonDcTransitFetcher source, String id,
			String mode) {
		super();
		this.cache = source;
		this.id = id;
		this.mode = mode;
	}

	public void run() {
		cache.result = cache.fetchRoute(id, mode);
	}

}
