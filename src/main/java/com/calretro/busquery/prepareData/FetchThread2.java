/*
 * Runs MetroDataDownloader.downloadFile for one query and language on a separate thread and stores
 * its result in the owner's downloadOk field, so that field reflects this download only after run
 * completes.
 */
package com.calretro.busquery.prepareData;

public class FetchThread2 extends Thread {
	final MetroDataDownloader owner;
	private String query;
	private String language;
	public FetchThread2(MetroDataDownloader owner, String query, String language) {
    	super();
    	this.owner=owner;
    	this.query=query;
    	this.language=language;
    }
	
	public void run() {
		owner.downloadOk = owner.downloadFile(this.query,this.language);
    }	
}
