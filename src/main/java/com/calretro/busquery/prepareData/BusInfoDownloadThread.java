/*
 * Thread that makes one downloadBusInfoInside call on its owner for a route/stop key and a bus
 * number, and stores the outcome in the owner's bHttpDownloadOk flag.
 */
package com.calretro.busquery.prepareData;

public class BusInfoDownloadThread extends Thread{	
	final GetTpeNtpTrafficImageData owner;
	private String RouteIdStopId;
	private String BusNO;

	public BusInfoDownloadThread(GetTpeNtpTrafficImageData owner, String t1,String t2){
	    super();
	    this.owner=owner;
	    RouteIdStopId=t1;
	    BusNO=t2;
	}
		
	public void run(){		
		owner.bHttpDownloadOk=owner.downloadBusInfoInside(RouteIdStopId, BusNO);
	}
}
