/*
 * Background loop that repeatedly loads the trip feed and then the vehicle feed through the shared
 * fetcher, pausing between rounds, until the fetcher's stopRequested flag is set.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

class ScheduledDownloadThread
  extends Thread
{
public ScheduledDownloadThread(TransitFeedFetcher feedFetcher, String string, int i)
{
this.feedFetcher = feedFetcher;
_seconds=i;
_feedForm=string;
}

public void run() {
// Clearing the flag here means a stop requested before the thread starts is discarded.
feedFetcher.stopRequested = false;
ReadBusInfoDB.log("Scheduled DownloadFeedThread is started!");
while (!feedFetcher.stopRequested) {
// The same suffixed address is passed to both loads on every round.
feedFetcher.loadTripFeed(_feedForm + "123");
feedFetcher.loadVehicleFeed(_feedForm + "123");
try {
// The pause is sliced into 250 ms steps so a stop is seen within one step; with 60 seconds that is
// up to 240 sleeps.
int sleepTime = this._seconds * 1000;
int sleepStep = 250;
for (int i = 0; (i < sleepTime) && (feedFetcher.stopRequested == false); i += sleepStep)
sleep(sleepStep);
} catch (InterruptedException ex) {
// An interrupt ends only the current pause; the loop goes on until stopRequested is set.
ex.printStackTrace();
}
}
ReadBusInfoDB.log("Scheduled DownloadFeedThread is terminated!");
}

int _seconds = 60;
String _feedForm;
final TransitFeedFetcher feedFetcher;
}
