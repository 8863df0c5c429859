/*
 * Runs a paged download of a URL into a save file on its own thread, passing the token along, and
 * stores the boolean outcome in the owner's fetchSucceeded flag.
 */
package com.calretro.busquery.prepareData;

public class ThreeArgFetchThread extends Thread {
	private String url;
	private String saveFile;
	private String lock;
	final BusDataPreparer2 owner;
	
	public ThreeArgFetchThread(BusDataPreparer2 source_i, String url_i, String saveFile_i, String token_i) {
		this.owner = source_i;
		url = url_i;
		saveFile = saveFile_i;
		lock = token_i;
	}
	@Override
	public void run() {
		owner.fetchSucceeded = owner.downloadPaged(url, saveFile, lock);
	}
}
