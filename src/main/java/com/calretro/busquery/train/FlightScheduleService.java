package com.calretro.busquery.train;

import java.util.ArrayList;
import java.util.HashMap;

// realtime flight schedules (FlightInfo rows)
public class FlightScheduleService
{
	static HashMap downloadFlags = new HashMap();

	public static ArrayList downloadSchedule(String s, String s1, String s2)
	{
		throw new UnsupportedOperationException("not written yet: FlightScheduleService.downloadSchedule");
	}

	public static void setDownloadFlag(String s, boolean flag)
	{
		downloadFlags.put(s, flag);
	}
}
