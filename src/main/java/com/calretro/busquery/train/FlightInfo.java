package com.calretro.busquery.train;

// one realtime row of a flight information display (FIDS)
public class FlightInfo
{
	public String airLineId = "";
	public String flightNo = "";
	public String departureAirport = "";
	public String arrivalAirport = "";
	public String departureTime = "";
	public String arrivalTime = "";
	public String actualDeparture = "";
	public String actualArrival = "";
	public String departureMark = "";
	public String arrivalMark = "";
	public String departureTerminal = "";
	public String arrivalTerminal = "";
	public String departureGate = "";
	public String arrivalGate = "";
	public String belt = "";
}
