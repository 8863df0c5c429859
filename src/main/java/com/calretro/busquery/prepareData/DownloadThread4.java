/*
 * Runs one TransportDataPreparer.downloadFile call on its own thread and stores the boolean result
 * in the preparer's shared downloadOk field, which callers read after join.
 */
package com.calretro.busquery.prepareData;

public class DownloadThread4 extends Thread {
	final TransportDataPreparer outer;
	private String url, path;
	private String method;
	public DownloadThread4(TransportDataPreparer tap, String url, String path, String method) {
		super();
		this.outer = tap;
		this.url = url;
		this.path = path;
		this.method = method;
	}
	@Override
	public void run() {
		outer.downloadOk = outer.downloadFile(url, path, method);
	}
}
