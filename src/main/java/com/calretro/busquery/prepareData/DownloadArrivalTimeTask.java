/*
 * Callable that runs one arrival-time download through the owner's downloadArrivalTimeKernel,
 * passing its route name, data path and refresh flag unchanged.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class DownloadArrivalTimeTask implements Callable {
	
	final DownloadEstimateTime owner;
	
	public DownloadArrivalTimeTask(final DownloadEstimateTime owner, String routeName, String dataPath, boolean forceRefresh)
	{
		super();this.owner = owner;
		
		this.routeName = routeName;
		this.dataPath = dataPath;
		this.forceRefresh = forceRefresh;
	}
	
	String routeName;
	String dataPath;
	boolean forceRefresh;
	
	public Boolean downloadArrivalTimes()
	{
		boolean isGood = true;;
		// Catching Throwable turns any failure, errors included, into a false result, so the
		// Future holding this task's result carries no exception from the download.
		try{
		 isGood = this.owner.downloadArrivalTimeKernel(this.routeName,this.dataPath,this.forceRefresh);
		}catch(Throwable t)
		{
			t.printStackTrace();
			isGood = false;
		}
		return isGood;
		
	}
	
	@Override
	public Object call() 
	{

		return downloadArrivalTimes();

	}
}
