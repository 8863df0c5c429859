package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;

import org.json.JSONObject;

// Place detail lookup run on a QueryThread: name, address, phone and website of a Google place id.
public class PlaceDetailQuery {
	public StopRecord2 queryResult;

	public StopRecord2 runQuery(String placeId, String language) {
		try {
			JSONObject detail = new NearbyAPI(language).queryPlaceDetail(placeId);
			JSONObject result = detail.getJSONObject("result");
			return new StopRecord2(this, result.optString("name"), result.optString("formatted_address"),
					result.optString("formatted_phone_number"), result.optString("website"));
		} catch (Exception e) {
		}
		return null;
	}
}
