/*
 * Holds a group of nearby buses, their positions and a centroid that every addBus recomputes from
 * all member positions with GPSDistance.GetCentralGeoCoordinate.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;

public class LocationCluster
{
	final BusLocationClusterer owner;
	
	public LocationCluster(final BusLocationClusterer owner, BusLocationInfo busLocationInfo)
	{
		super();
		this.owner = owner;
		
    	this.centroid = new LocationInfo(busLocationInfo.lat,busLocationInfo.log);
    	this.locations = new ArrayList();
    	
    	// The first entry is the initial centroid object itself; addBus assigns a new object to
    	// centroid, so this entry stays the first bus's position.
    	this.locations.add(this.centroid);    	
    	this.buses = new ArrayList();
    	this.buses.add(busLocationInfo);
    }
    
    public void addBus(BusLocationInfo busLocationInfo)
    {
    	this.locations.add(new LocationInfo(busLocationInfo.lat,busLocationInfo.log));
    	
    	this.centroid = GPSDistance.GetCentralGeoCoordinate(this.locations);
    	this.buses.add(busLocationInfo);
    }
    
    LocationInfo centroid;
    ArrayList locations;
    ArrayList buses;
}
