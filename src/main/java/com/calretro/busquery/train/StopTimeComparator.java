package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

// stop times of one train by time: departure (DT), or arrival (AT) where a stop has no departure
class StopTimeComparator implements Comparator
{
	final TrainApi owner;

	StopTimeComparator(TrainApi owner)
	{
		this.owner = owner;
	}

	public int compare(Object lO1, Object lO2)
	{
		return stopTime((JSONObject) lO1).compareTo(stopTime((JSONObject) lO2));
	}

	private String stopTime(JSONObject stop)
	{
		String time = stop.optString("DT", "");
		if (time.isEmpty())
		{
			time = stop.optString("AT", "");
		}
		return time;
	}
}
