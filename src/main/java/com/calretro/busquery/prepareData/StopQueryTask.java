/*
 * Downloads the stop data at one URL through BusEstimateDownloader as a Callable and returns the
 * downloaded text.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class StopQueryTask implements Callable {
	String url_stops;

	public StopQueryTask(String url)
	{
		url_stops = url;
	}
	
	public String fetch() {

		String downloaded_utf8_data = "";
		// Each call builds its own downloader, so concurrent tasks share no downloader instance.
		BusEstimateDownloader myPageDownloader = new BusEstimateDownloader();
		downloaded_utf8_data = myPageDownloader.downloadWithRedirect(
		   url_stops, "", 1);

		return downloaded_utf8_data;
	}
	@Override
	public Object call() {
		return fetch();
	}
}
