/*
 * Runs one download on a separate thread and records its boolean outcome in the shared object's
 * bHttpDownloadOk flag, readable once the thread ends.
 */
package com.calretro.busquery.prepareData;

class BusDataDownloadThread extends Thread {

	private String url_string;
	private String source;

	final GetWillingtonBusData data;

	public BusDataDownloadThread(GetWillingtonBusData source, String url_string,
			String source_string) {
		super();
		this.data = source;
		this.url_string = url_string;
		this.source = source_string;
	}
	public void run() {
		data.bHttpDownloadOk = data.download(url_string, source);
	}	
	
}
