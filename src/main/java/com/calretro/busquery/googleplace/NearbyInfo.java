/*
 * A serializable summary of one nearby place (coordinates, name, rating, address and a single
 * photo reference) that can turn its stored reference into a photo request URL.
 */
package com.calretro.busquery.googleplace;

import java.io.Serializable;

public class NearbyInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public double lat;
	public double log;
	public String placeId;
	public String name;
	public String photoReference;
	public double rating;
	public String address;
 	
	public NearbyInfo(double lat, double log, String n, String pr,String pid,double rating,String addr) {
		this.lat = lat;
		this.log = log;
		this.name = n;
		this.photoReference = pr;
		this.placeId = pid;
		this.rating = rating;
		this.address = addr;
	}

	public String getPhotoUrl(int maxwidth,int maxheigh)
	{
		if(NearbyAPI.apiEnableFlag==false)
		{
			return "";
		}
		String url = null;
		// One key is picked at random on each call, so two calls may return URLs that differ only
		// in the key.
		int keyIdx = (int)((double)NearbyAPI.getKeyList().length*Math.random());
		url = "https://maps.googleapis.com/maps/api/place/photo?maxwidth="+maxwidth+"&maxheight="+maxheigh+"&photoreference="+photoReference+"&key="+NearbyAPI.dec(NearbyAPI.getKeyList()[keyIdx]);
		return url;
	}
	
}
