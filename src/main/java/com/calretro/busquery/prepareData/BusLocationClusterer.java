/*
 * Gathers live bus positions and per-route stop locations by sending fetch tasks to fixed thread
 * pools, then turns bus positions into map markers or groups them into distance-based clusters.
 * Bus positions come from CityBusFetchTask results and go into a static cache, which
 * queryNearbyBuses reuses unless a refresh is forced. Stop lists come from RouteStopFetchTask,
 * with a local database fallback sorted by StopInfoComparator. Clustering is a greedy single pass
 * in which each bus joins the first LocationCluster whose centroid is close enough, so the result
 * depends on input order. ReadBusInfoDB is initialized first so that route names can be resolved.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BusLocationClusterer {

	public static void runDemo(String[] args)
	{
		BusLocationClusterer busClusteringTask = new BusLocationClusterer();

		// Must run before the lookups below, since queryNearbyBuses resolves route names through
		// ReadBusInfoDB.
		ReadBusInfoDB.initialize("citydb/busintercity", "Zh_tw");


		//fetch stop locations by route ids
		ArrayList<String> routeIds = new ArrayList<String>(Arrays.asList("int53500", "ntp16183")); // for debug

		HashMap stopLocationsByRouteId = busClusteringTask.getStopLocations(routeIds);

		Set<String> myset = stopLocationsByRouteId.keySet();
		Iterator myiterator = myset.iterator(); 
		while( myiterator.hasNext() ){

			String keyvalue = (String)myiterator.next();

			ArrayList myhashmap = (ArrayList)stopLocationsByRouteId.get(keyvalue);

			// Prints at most the first 10 stops of each route; a route left out of the map prints
			// nothing.
			for(int i=0;i<10 && i< myhashmap.size();i++)
			{
				LocationInfo stop = (LocationInfo)myhashmap.get(i);

				System.out.println(keyvalue+" "+stop.latitude+" "+stop.longitude);
			}
		}


		// Passing false reuses the static cache when it is already filled; on a first call the
		// cache is empty, so buses are fetched.
		NearbyQueryInfo nearbyQuery = busClusteringTask.queryNearbyBuses(new ArrayList<String>(Arrays.asList("cta", "cta12", "cta55", "tpe", "ntp", "kee", "int")), false);
		for(NearbyInfo info : nearbyQuery.nearbyInfoList){


			System.out.println(info.name+" "+info.lat+" "+info.log);
		}
	}

	// data cache
	private static ArrayList cachedBusLocations;

	// ex: filterRouteNames = ["cta","tpe"]; fetching is best-effort, failed cities are skipped
	private ArrayList fetchBusLocations(ArrayList filterRouteNames)
	{
		// One task per city name runs on four threads; results are gathered in submission order,
		// so buses come out grouped city by city in the order of filterRouteNames.
		int threadPoolSize = 4;
		ExecutorService pool = Executors.newFixedThreadPool(threadPoolSize);

		ArrayList<Future<ArrayList>> resultList = new ArrayList<Future<ArrayList>>();		

		for(int i=0;i<filterRouteNames.size();i++)
		{			
			Future<ArrayList> f = pool.submit(new CityBusFetchTask(this, (String)filterRouteNames.get(i)));
			resultList.add(f);
		}

		ArrayList downloadRoutePack = new ArrayList();
		try {
			for(Future<ArrayList> f : resultList){
				// get blocks until that task ends; an exception from any task jumps to the catch,
				// so later results are dropped while those already added are kept.
				ArrayList oneResult = f.get();

				if(oneResult!=null && oneResult.size()>0)
				{
					downloadRoutePack.addAll(oneResult);					
				}				

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The pool is created per call and shut down here, so no threads are shared between calls.
		pool.shutdown();

		return downloadRoutePack;
	}

	// ex: filterRouteIds = ["int53453", "tpe1", "tpe2"]; falls back to the local stop info when fetching fails
	private HashMap fetchStopLocationsByRoute(ArrayList<String> filterRouteIds)
	{

		int threadPoolSize = 3;
		ExecutorService pool = Executors.newFixedThreadPool(threadPoolSize);

		ArrayList<Future<ArrayList>> resultList = new ArrayList<Future<ArrayList>>();		

		for(int i=0;i<filterRouteIds.size();i++)
		{			
			Future<ArrayList> f = pool.submit(new RouteStopFetchTask(this, (String)filterRouteIds.get(i)));
			resultList.add(f);
		}

		HashMap stopLocationsByRouteId = new HashMap();
		try {
			// Index i of resultList matches index i of filterRouteIds, because tasks were
			// submitted in that order; this is how each result is keyed by its route id.
			for(int i=0; i<resultList.size(); i++){


				Future<ArrayList> f =resultList.get(i);

				ArrayList oneResult = f.get();
				ArrayList<LocationInfo> stopLocations = null;

				if(oneResult==null || oneResult.size()<=0)
				{
					String routeId = filterRouteIds.get(i);
					ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);

					// A route with neither fetched nor local stops is left out of the map rather
					// than mapped to an empty list.
					if(stopInfos==null || stopInfos.size()<=0) continue;

					ArrayList sortStopInfos = new ArrayList();
					sortStopInfos.addAll(stopInfos);
					// Sorting a copy orders stops by goBack, then by sequence number, and leaves
					// the list returned by ReadStopInfo in its own order.
					Collections.sort(sortStopInfos,new StopInfoComparator(this));
					stopLocations = new ArrayList<LocationInfo>();

					for(Object oStopInfo:sortStopInfos)
					{
						StopInfo stopInfo = (StopInfo)oStopInfo;

						stopLocations.add(new LocationInfo(stopInfo.lat(), stopInfo.log()));

					}

					stopLocationsByRouteId.put(filterRouteIds.get(i), stopLocations);

				}
				else
				{
					stopLocations = oneResult;

					stopLocationsByRouteId.put(filterRouteIds.get(i), stopLocations);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		pool.shutdown();

		return stopLocationsByRouteId;
	}

	// ex: filterRouteNames = ["cta","tpe"]; uses the cached bus locations unless forceRefresh is set
	public NearbyQueryInfo queryNearbyBuses(ArrayList filterRouteNames, boolean forceRefresh)
	{
		ArrayList nearbyInfoList = new ArrayList();
		try {

			ArrayList fetchedBusLocations = null;
			// The cache is static, so every instance shares it; only a non-empty fetch replaces
			// it, which keeps the last good data when a refresh returns nothing.
			if(forceRefresh==true || this.cachedBusLocations==null)
			{
				fetchedBusLocations = fetchBusLocations(filterRouteNames);

				if(fetchedBusLocations!=null && fetchedBusLocations.size()>0)
					this.cachedBusLocations = fetchedBusLocations;

			}
			else
			{
				fetchedBusLocations = this.cachedBusLocations;
			}

			// no data now and try to use data in the cache
			if((fetchedBusLocations==null || fetchedBusLocations.size()==0)
					&&(this.cachedBusLocations!=null && this.cachedBusLocations.size()>0))
			{
				// Example: with forceRefresh true and every city fetch failing, the fetch is empty
				// and the earlier cached buses are used instead.
				fetchedBusLocations = this.cachedBusLocations;
			}

			// Any exception in this loop is swallowed, and the markers built so far are still
			// returned.
			for(Iterator iterator = fetchedBusLocations.iterator(); iterator.hasNext();){			

				BusLocationInfo aBus = (BusLocationInfo)iterator.next();

				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(aBus.routeId);

				// When the route is unknown to the database the label is the plate number alone;
				// otherwise it is the route name and the plate on two lines.
				String routeName = (routeInfo!=null?routeInfo.name+"\n"+aBus.plateNum:aBus.plateNum);
				// The identifier is BusPosition followed by plate, route id and direction, with
				// colons before the route id and the direction.
				String busName = "BusPosition"+aBus.plateNum+":"+aBus.routeId+":"+aBus.direction;

				nearbyInfoList.add(new NearbyInfo(aBus.lat, aBus.log,routeName,"",busName,5.0,aBus.azimuth));

			}


		} catch (Exception e) {

		}
		return new NearbyQueryInfo(null,nearbyInfoList);

	}

	public ArrayList<LocationCluster> clusterBusLocations(ArrayList<BusLocationInfo> busLocations, double boundRadius)
	{

		long starttime  = System.currentTimeMillis();

		// Example with boundRadius 100: bus A starts a cluster, bus B at 50 from A joins it and
		// moves the centroid, and bus C is then measured against that moved centroid, not against
		// A.
		ArrayList<LocationCluster> clusterer = new ArrayList<LocationCluster>();

		for(int i=0;i<busLocations.size();i++)
		{
			addToCluster(clusterer, (BusLocationInfo)busLocations.get(i), boundRadius);		
		}

		long endtime  = System.currentTimeMillis();

		// Prints the elapsed wall-clock milliseconds on every call.
		System.out.println("Clustering taking ..."+(endtime-starttime));


		return clusterer;
	}

	// filterRouteIds = ["int53453", "tpe1", "tpe2"]
	public HashMap getStopLocations(ArrayList<String> filterRouteIds)
	{
		// Yields a map from route id to a list of LocationInfo; routes with no data at all have no
		// key.
		HashMap routeStopLocations = this.fetchStopLocationsByRoute(filterRouteIds);

		return routeStopLocations;

	}


	/**
	 * Adds the bus to the first cluster, in list order, whose centroid is closer than boundRadius
	 * by GPSDistance.GetDistance, or else appends a new cluster; the list is changed in place.
	 */
	public void addToCluster(ArrayList<LocationCluster> clusterer, BusLocationInfo busLocationInfo, double boundRadius) {

		for(int i=0;i<clusterer.size();i++)
		{
			LocationCluster aCluster = (LocationCluster)clusterer.get(i);

			// A boundRadius below 20 skips every comparison, so each bus gets a cluster of its
			// own.
			if(boundRadius<20) break;

			if(GPSDistance.GetDistance(aCluster.centroid.latitude, aCluster.centroid.longitude, busLocationInfo.lat, busLocationInfo.log)<boundRadius)
			{
				aCluster.addBus(busLocationInfo);
				return;
			}
		}

		clusterer.add(new LocationCluster(this, busLocationInfo));
	}
}
