/*
 * Callable that takes one '@'-separated text line, splits it into four fields and hands them to
 * the owner's collectRouteStops along with collections shared across tasks. Its empty-string
 * result only signals completion.
 */
package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

class LineProcessTask
  implements Callable
{
  final IdMapBuilder owner;
  String line;
  HashSet seenIds;
  HashMap routes;
  HashMap stops;
  HashMap index;

  public LineProcessTask(IdMapBuilder ownerInstance, String raw, HashSet seen, HashMap buckets, HashMap stopMap, HashMap stopLookup)
  {
    this.owner = ownerInstance;
    this.line = raw;
    this.seenIds = seen;
    this.routes = buckets;
    this.stops = stopMap;
    this.index = stopLookup;
  }

  public String processLine()
  {
    // The line needs at least four '@' fields, or indexing throws ArrayIndexOutOfBoundsException;
    // "A@B@-@C" becomes ("A", "B", "", "C").
    String[] parts = line.split("@");
    if (parts[2].equals("-"))
      parts[2] = "";
    owner.collectRouteStops(parts[0], parts[1], parts[2], parts[3], this.seenIds, this.routes, this.stops, this.index);
    return "";
  }

  public Object call() {
    return processLine();
  }
}
