/*
 * Callable that fills a fresh list through the owner's fetchRouteBusPositions for one stop id, so
 * several stops can be submitted to an executor and collected as futures.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class StopListFetchTask implements Callable{
	final BusDataPreparer owner;

	String stopId;
	
	public StopListFetchTask(BusDataPreparer owner,String stopId){
		this.owner=owner;		
		this.stopId=stopId;
	}
	
	public ArrayList collectStops(){
		ArrayList list = new ArrayList();	
		owner.fetchRouteBusPositions(stopId,list);
		return list;
	}

    public Object call(){
        return collectStops();
    }
}
