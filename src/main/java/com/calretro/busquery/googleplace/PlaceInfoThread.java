/*
 * Runs a place autocomplete request on a background thread and stores the parsed PlaceInfo list in
 * placeApi.placeInfoList. The field is set to an empty list first, so a disabled API or a failed
 * download leaves an empty list rather than an earlier result.
 */
package com.calretro.busquery.googleplace;

import java.io.IOException;
import java.util.ArrayList;

//執行緒函式
class PlaceInfoThread extends Thread {
    String placeId, language, keyword;
    final PlaceAPI placeApi;

    public PlaceInfoThread(PlaceAPI googlePlaceAPI, String language, String placeId, String keyword) {
        super();
        this.placeApi = googlePlaceAPI;
        this.placeId = placeId;
        this.language = language;
        this.keyword = keyword;
    }

    public void run() {
        try {
            placeApi.placeInfoList = new ArrayList<PlaceInfo>();
            // The enable flag is read statically from NearbyAPI, not from placeApi.
            if (!NearbyAPI.apiEnableFlag)
                return;
            String url1 = placeApi.buildAutocompleteUrl(language, placeId, keyword);
            String data = placeApi.downloadText(url1);
            // Debug output prints both the request URL and the raw response.
            if (placeApi.DEBUG) {
                System.out.println(url1);
                System.out.println(data);
            }
            placeApi.placeInfoList = placeApi.parseJson(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
