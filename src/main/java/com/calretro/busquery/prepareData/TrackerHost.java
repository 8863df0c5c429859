package com.calretro.busquery.prepareData;

// Part of the Edinburgh bus tracker host between "ws.mybustracker" and ".co.uk": nothing.
public class TrackerHost {
	public static String suffix() {
		return "";
	}
}
