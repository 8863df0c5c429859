package com.calretro.busquery.train;

import org.json.JSONObject;

public class GetTRAOrderInfo
{
	public static TrainTicketInfo parseTrainTicketInfo(JSONObject o)
	{
		return new TrainTicketInfo(o);
	}
}
