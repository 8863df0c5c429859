package com.calretro.busquery.googleplace;

import java.util.ArrayList;

// one page of a nearby query: the places found and Google's next_page_token
public class NearbyQueryInfo {
	public String nextToken;
	public ArrayList<NearbyInfo> nearbyInfoList;

	public NearbyQueryInfo(String nextToken, ArrayList list) {
		this.nextToken = nextToken;
		this.nearbyInfoList = list;
	}
}
