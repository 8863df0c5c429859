/*
 * Holds one vehicle position report as a serializable record with public, mutable fields. It is
 * built from a plate number, coordinates, direction, speed and azimuth, and optionally a trip id.
 * Both constructors leave routeId empty and stopInfo null, so any later value must be assigned
 * directly to those public fields.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.io.Serializable;

public class BusLocationInfo implements Serializable{
    private static final long serialVersion = 1L;
    public String plateNum;
    public double lat;
    public double log;
    public int direction;
    public String speed;
    public String azimuth;
    public String tripId;
    public String routeId;
    public StopInfo stopInfo;

    /**
     * Used when no trip is known. tripId starts as an empty string rather than null, so toString
     * prints nothing for it instead of "null".
     */
    public BusLocationInfo(String plateNum, double lat, double log, int direction, String speed, String azimuth){
        super();
        this.plateNum = plateNum;
        this.lat = lat;
        this.log = log;
        this.direction = direction;
        this.speed = speed;
        this.azimuth = azimuth;
        tripId = "";
        routeId = "";
        stopInfo = null;
    }

    public BusLocationInfo(String plateNum, double lat, double log, int direction, String speed, String azimuth, String tripId){
        super();
        this.plateNum = plateNum;
        this.lat = lat;
        this.log = log;
        this.direction = direction;
        this.speed = speed;
        this.azimuth = azimuth;
        this.tripId = tripId;
        routeId = "";
        stopInfo = null;
    }

    /**
     * Puts commas after plate, lat and log, and single spaces after the later values. For example,
     * plate "AB1", 25.0, 121.5, direction 0, speed "30", azimuth "90" and trip "" give
     * "AB1,25.0,121.5,0 30 90 " with a trailing space. routeId and stopInfo are not printed.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(plateNum).append(",");
        sb.append(lat).append(",");
        sb.append(log).append(",");
        sb.append(direction).append(" ");
        sb.append(speed).append(" ");
        sb.append(azimuth).append(" ");
        sb.append(tripId);
        return sb.toString();
    }
}
