package com.calretro.busquery.train;

import org.json.JSONObject;

// the ticket information the maker's server answers (getTrainTicketInfo)
public class TrainTicketInfo
{
	public JSONObject ticketInfo;

	public TrainTicketInfo(JSONObject ticketInfo)
	{
		this.ticketInfo = ticketInfo;
	}
}
