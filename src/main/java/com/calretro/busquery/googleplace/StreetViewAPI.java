/*
 * Builds Street View image request URLs for a coordinate, heading and pitch, using one key picked
 * at random from a replaceable static list on each call. A static flag can switch URL building
 * off, and then the empty string is returned instead.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.NameEntryCodec;

public class StreetViewAPI {
	
	public static boolean apiEnableFlag = true;
	private static String[] apiKeys = {"AlIowegjQrkxDwTzUeWkryRkGxqsfiWmnpEtcz0tGqPqyyCc-oRodnrqpjHsYv4wRpJsNrqkIlQwPc",
			"AzIozoaxSgysBbbzseacexIehseucpbjSdjlbdlrdpIh4j1kcd5vIy7lAhLe_igy-elwbuvvhdxpMq",
		    "AyIkzbalSjybCyWm1lko4qzx0swfaglvOfDtAlnzYfSqarmqCfowIystSlXl0pwu9ubjGmEyWgyz0a",
		    "AqIlzlaxSxygBirfhexySmgiwuguYasr1fdd9qyw1p0wzmqjCjMdvg0zyi8trbnseebeZzAn0x4sAm"};
	public static void enableAPI(boolean enable)
	{
		apiEnableFlag = enable;
	}
	public static String getPhotoUrl(int width, int height, double lat, double log, int heading, int pitch) {
		if(apiEnableFlag==false)
		{
			return "";
		}
		int keyIdx = (int)((double)apiKeys.length*Math.random());
		// Coordinates are written with Double's default text form, as in 46.414382,10.013988.
		String params = "size=" + width + "x" + height + "&location=" + lat + "," + log
				+ "&heading=" + heading + "&pitch=" + pitch + "&key="+NearbyAPI.dec(apiKeys[keyIdx]);
		String url = "https://maps.googleapis.com/maps/api/streetview" + "?" + params;
		return url;
	}
	
	 public static void main(String args[]) {
		 String url = getPhotoUrl(300, 600, 46.414382,10.013988, 0, 0);
		 System.out.println(url);
	 }
	
	 /**
	  * Replaces the key list with the comma-separated entries, decoding each with NameEntryCodec
	  * when decodeFlag is set. getPhotoUrl still passes each key through NearbyAPI.dec. An empty
	  * string yields one empty key, and a null string is caught, leaving the old list in place.
	  */
	 public static void setAPI(String strList, boolean decodeFlag)
	 {
		 try
		 {
		 String[] list = strList.split(",");
		 if(list.length > 0)
		 {
			 apiKeys = new String[(int)list.length];
			 for(int i=0;i<list.length;i++)
			 {
				 if(decodeFlag==false)
				 {
					 apiKeys[i] = list[i];
				 }
				 else
				 {
					 apiKeys[i] = NameEntryCodec.decode(list[i]);
				 }
			 }
		 }
		 }catch(Exception e)
		 {
			 
		 }
		 

	 }
}
