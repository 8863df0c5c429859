/*
 * Callable that runs the owner's matchStopsByRoute for one route key and its list, so routes can
 * be handled in parallel by an executor.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class RouteBuildTask
  implements Callable
{
final IdMapBuilder owner;

public RouteBuildTask(IdMapBuilder ownerInstance, String name, ArrayList coords)
{
this.owner = ownerInstance;
this.routeKey = name;
this.stopList = coords;
}

public String buildRoute()
{
// The owning builder does the work; this task only carries the two arguments and returns its
// String unchanged.
return this.owner.matchStopsByRoute(this.routeKey, this.stopList);
}

public Object call()
{
return buildRoute();
}

String routeKey;
ArrayList stopList;
}
