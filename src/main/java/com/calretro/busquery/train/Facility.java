package com.calretro.busquery.train;

// a station facility and its link; the entry named "na" carries the country code in url
public class Facility
{
	public String name;
	public String url;

	public Facility(String name, String url)
	{
		this.name = name;
		this.url = url;
	}
}
