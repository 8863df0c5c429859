/*
 * Downloads a place's details on a background thread and stores the parsed location in
 * placeApi.placeLocation. There is no enable-flag check and no reset, so an IOException leaves the
 * previous location in place.
 */
package com.calretro.busquery.googleplace;

import java.io.IOException;

//執行緒函式
class PlaceLocationThread extends Thread {
    String placeId, language;
    final PlaceAPI placeApi;

    public PlaceLocationThread(PlaceAPI googlePlaceAPI, String language, String placeId) {
        super();
        this.placeApi = googlePlaceAPI;
        this.placeId = placeId;
        this.language = language;
    }

    public void run() {
        try {
            String url = placeApi.buildDetailsUrl(language, placeId);
            String data = placeApi.downloadText(url);
            placeApi.placeLocation = placeApi.parsePlaceLocationJson(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
