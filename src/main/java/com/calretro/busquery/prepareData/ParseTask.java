/*
 * Callable wrapper that runs the static BusDataFetcher.fetchVehicles for one query and shared map,
 * so calls can run on an executor.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class ParseTask
  implements Callable
{
public ParseTask(String query, HashMap dataMap) {
this.query = query;
this.dataMap = dataMap;
}

public ArrayList parseEntries() { return BusDataFetcher.fetchVehicles(this.query, this.dataMap); }
public Object call() { return parseEntries(); }

String query;
HashMap dataMap;
}
