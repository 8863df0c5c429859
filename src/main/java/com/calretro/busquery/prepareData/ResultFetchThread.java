/*
 * Thread that calls the owner's downloadFile with a route id and a stop id, and writes the boolean
 * outcome to the owner's succeeded flag.
 */
package com.calretro.busquery.prepareData;

public class ResultFetchThread extends Thread{	
		final BusDataPreparer owner;
		private String RouteId;
		private String StopId;

		public ResultFetchThread(BusDataPreparer owner, String t1,String t2){
		    super();
		    this.owner=owner;
		    RouteId=t1;
		    StopId=t2;
		}
			
		public void run(){		
			owner.succeeded=owner.downloadFile(RouteId, StopId);
		
	}
}
