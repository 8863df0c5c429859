/*
 * Fetches place details on a background thread and stores the parsed JSON object in
 * nearbyApi.placeDetail. When the API is disabled, an empty JSON object is stored instead.
 * placeDetail is not cleared first, so after a download or parse error it keeps its earlier value.
 */
package com.calretro.busquery.googleplace;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//執行緒函式
class PlaceDetailThread extends Thread {
    String placeId, language;
    final NearbyAPI nearbyApi;

    public PlaceDetailThread(NearbyAPI googleStationAPI, String language, String placeId) {
        super();
        this.nearbyApi = googleStationAPI;
        this.placeId = placeId;
        this.language = language;
    }

    public void run() {
        try {
            String data;
            String url;
            if (!nearbyApi.apiEnableFlag) { //Google API 是否被啟用
                nearbyApi.placeDetail = new JSONObject();
            } else {
                url = nearbyApi.buildDetailsUrl(language, placeId);
                data = nearbyApi.fetchUrl(url);

                // Throws JSONException if the response is not a JSON object. The exception is
                // caught below and placeDetail is left unchanged.
                nearbyApi.placeDetail = new JSONObject(data);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
