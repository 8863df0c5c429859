/*
 * Background loop that keeps downloading every queued route that is not paused, through the owner,
 * until the owner's exitFlag is set. It shares exitFlag, pauseFlag, downloadQueue, pauseQueue and
 * syncKey with the owner, and copies route names under the syncKey lock so the download itself
 * runs without holding it.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ScheduledDownloadThread2 extends Thread {
	final DownloadEstimateTime owner;

	public ScheduledDownloadThread2(final DownloadEstimateTime owner, String tag, int intervalSeconds)
	{
		super();this.owner = owner;

		this.intervalSeconds=intervalSeconds;
		this.tag=tag;
	}

	int intervalSeconds = 60;
	String tag;

	public void run()  {

		// exitFlag is reset when the loop starts, so a stop request only takes effect if it is set
		// after run begins.
		this.owner.exitFlag=false;

		ReadBusInfoDB.log("Scheduled Thread is started!");
		while(this.owner.exitFlag==false)
		{
			try {

				if(this.owner.pauseFlag==true)
				{
					Thread.sleep(100);
					continue;
				}

				HashSet downloadRouteNames = new HashSet();
				synchronized(this.owner.syncKey)
				{
					Set<String> routeNameSet = this.owner.downloadQueue.keySet();
				
					for(Iterator iterator = routeNameSet.iterator(); iterator.hasNext();){			

						String routeName = (String)iterator.next();
						
						// skip routes that are paused
						Boolean aPause = (Boolean)this.owner.pauseQueue.get(routeName);
						
						if(aPause!=null && aPause==true)
							continue;
						
						downloadRouteNames.add(routeName);
					}
				}

				boolean isGood = true;
				if(downloadRouteNames.size()>0)
				{
					ReadBusInfoDB.log("Scheduled Download...."+downloadRouteNames);

					isGood = this.owner.downloadRouteGroups(downloadRouteNames,this.tag,false);
				}

				
				// After a failed download the loop waits 1000 ms before retrying; after success it
				// waits intervalSeconds, for example 60 becomes 60000 ms, slept as 240 slices of
				// 250 ms.
				int sleepTime = 1000;

				//normal sleep time
				if(isGood) sleepTime = this.intervalSeconds*1000;

				// Sleeping in 250 ms slices lets a set exitFlag end the wait within about a
				// quarter second.
				for(int i=0; i<sleepTime ; i+= 250)
				{
					if(this.owner.exitFlag==true)
						break;

					Thread.sleep(250);

				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		ReadBusInfoDB.log("Scheduled Thread is terminated!");
	}



}
