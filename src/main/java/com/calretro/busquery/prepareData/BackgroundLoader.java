/*
 * Thread whose run calls the owning fetcher's downloadToFile(query, dest) once and stores the
 * boolean outcome in the fetcher's shared succeeded field.
 */
package com.calretro.busquery.prepareData;

public class BackgroundLoader extends Thread {
	final BusDataFetcher4 outer;
	private String query="";
	private String dest="";
	
	public BackgroundLoader(BusDataFetcher4 outer,String query,String dest){
		super();
		this.outer=outer;
		this.query=query;
		this.dest=dest;
		
	}
	public void run(){
		outer.succeeded=outer.downloadToFile(query, dest);
	}
}
