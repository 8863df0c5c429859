/*
 * Sorts EstimateEntry objects ascending by their rank field; equal ranks compare as 0, and any
 * other element type throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class RankComparator
  implements Comparator
{
final EstimateFetcher owner;

RankComparator(EstimateFetcher ownerInstance)
{
owner = ownerInstance;
}

public int compareRank(EstimateEntry x, EstimateEntry y) { if (x.rank < y.rank)
return -1;
if (x.rank > y.rank)
return 1;
return 0; } 
public int compare(Object first, Object second) 
{ return compareRank((EstimateEntry)first, (EstimateEntry)second); }
}
