/*
 * Runs one download of a query to a target on its own thread and stores the result in the owning
 * fetcher.
 */
package com.calretro.busquery.prepareData;

public class FetchThread
	extends Thread
{
final BusDataFetcher owner;

public FetchThread(BusDataFetcher ownerInstance, String url, String dir) {
super();
owner = ownerInstance;
this.query = url;
this.source = dir;
}

@Override
public void run() { this.owner.lastSuccess = this.owner.downloadToFile(this.query, this.source); }

private String query;
private String source;
}
