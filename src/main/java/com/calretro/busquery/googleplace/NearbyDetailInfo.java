/*
 * Holds one place's detail record, which the constructor fills in, and turns a photo reference
 * into a photo request URL. The URL uses the enable flag and key list kept in NearbyAPI. The raw
 * ArrayList fields keep whatever lists the caller passes in.
 */
package com.calretro.busquery.googleplace;

import java.util.ArrayList;

public class NearbyDetailInfo {

	public String name;
	public double rating;
	public String address;
	public ArrayList photoReference;
	public double lat;
	public double log;
	public ArrayList openHours;
	public ArrayList reviews;
	public String placeId;
	public String tel;
	public String webSite;  	
	public String url;
	
	public NearbyDetailInfo(double lat, double log, String pid, String name, double rating, String addr,String tel, ArrayList photoref, ArrayList revs,ArrayList openHours,String webSite,String url) {
		placeId = pid;
		this.name = name;
		this.rating = rating;
		this.address = addr;
		this.tel = tel;
		this.photoReference = photoref;
		this.reviews = revs;
		this.openHours=openHours;
		this.lat =lat;
		this.log = log;
		this.webSite=webSite;
		this.url=url;
	}
	
	
	private String buildPhotoUrl(int maxwidth, int maxheight, String photoreference)
	{
		// When NearbyAPI is disabled, this returns the empty string instead of a URL, so callers
		// should treat an empty result as no photo.
		if(NearbyAPI.apiEnableFlag==false)
		{
			return "";
		}
		String url = null;
		// Math.random() is in [0,1), so the index runs from 0 to length-1; for example, with four
		// keys a draw of 0.6 gives index 2.
		int keyIdx = (int)((double)NearbyAPI.getKeyList().length*Math.random());
		url = "https://maps.googleapis.com/maps/api/place/photo?maxwidth="+maxwidth+"&maxheight="+maxheight+"&photoreference="+photoreference+"&key="+NearbyAPI.dec(NearbyAPI.getKeyList()[keyIdx]);
		return url;
	}
	
	public String getPhotoUrl(int maxwidth, int maxheight, String photoreference)
	{
		return buildPhotoUrl(maxwidth, maxheight, photoreference);
	}
}
