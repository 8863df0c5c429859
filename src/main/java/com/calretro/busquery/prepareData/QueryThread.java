/*
 * Runs PlaceDetailQuery.runQuery for one query and language on a separate thread and stores its
 * result in the owner's queryResult field, so that field reflects this query only after run
 * completes.
 */
package com.calretro.busquery.prepareData;

public class QueryThread extends Thread {
	final PlaceDetailQuery owner;
	private String query;
	private String language;
	public QueryThread(PlaceDetailQuery owner, String query, String language) {
    	super();
    	this.owner=owner;
    	this.query=query;
    	this.language=language;
    }
	
	public void run() {
		owner.queryResult = owner.runQuery(this.query,this.language);
    }	
}
