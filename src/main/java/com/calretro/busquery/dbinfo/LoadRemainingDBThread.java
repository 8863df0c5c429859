package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

// loads the other city DBs after the first one, then marks the DB as ready
class LoadRemainingDBThread extends Thread {
	ArrayList cityDbPaths;
	String lang;
	ArrayList companies;

	LoadRemainingDBThread(ArrayList cityDbPaths, String lang, ArrayList companies) {
		this.cityDbPaths = cityDbPaths;
		this.lang = lang;
		this.companies = companies;
	}

	// under ReadBusInfoDB's lock, as initialize and clear are (initialize waits for this thread without holding it)
	public void run() {
		synchronized (ReadBusInfoDB.class) {
			try {
				for(int i=1;i<cityDbPaths.size();i++) {
					ReadBusInfoDB.loadDatabase((String)cityDbPaths.get(i), lang, companies);
					ReadBusInfoDB.log("ReadBusInfoDB initial finish " + (String)cityDbPaths.get(i));
				}
			} finally {
				ReadBusInfoDB.mIsReadingDB = false;
				// a clear since the first DB was loaded emptied it: the DB stays marked not loaded
				ReadBusInfoDB.bInitialized = !ReadBusInfoDB.allRouteIdList.isEmpty();
			}
		}
	}
}
