/*
 * Thread that runs one download of a fixed set of route ids: it logs the set, then calls the
 * owner's downloadRouteGroups with its tag and true as the last argument.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.HashSet;

class DownloadThread5 extends Thread {
	final DownloadEstimateTime owner;

	public DownloadThread5(final DownloadEstimateTime owner, HashSet routeIds, String tag)
	{
		super();this.owner = owner;

		this.routeIds=routeIds;
		this.tag=tag;
	}

	HashSet routeIds;
	String tag;

	public void run() {
		ReadBusInfoDB.log("Download now...."+this.routeIds);
		this.owner.downloadRouteGroups(this.routeIds,this.tag,true);
	}

}
