/*
 * Runs one nearby query on a background thread and writes its result into the shared NearbyAPI's
 * nearbyQueryInfo field, which the caller reads after the thread ends. The type string chooses the
 * source: traffic camera feeds chosen by city, highway camera parsing of rawData, per-type
 * branches for speed cameras, toilets, taxi stands, parking lots, bikes, masks, bus positions and
 * luggage, or else a built URL fetched and parsed as nearby JSON. Many branches copy a successful
 * list into a cache field on NearbyAPI and answer later queries with a clone of it. The bike, mask
 * and bus position caches expire after a time limit. An IOException is printed and not rethrown,
 * so the caller then finds nearbyQueryInfo null or holding whatever was set before the failure.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.BikeDataLoader;
import com.calretro.busquery.prepareData.BusDataFetcher5;
import com.calretro.busquery.prepareData.BusDataPreparer;
import com.calretro.busquery.prepareData.BusDataPreparer2;
import com.calretro.busquery.prepareData.BusDepartureFetcher;
import com.calretro.busquery.prepareData.BusLocationClusterer;
import com.calretro.busquery.prepareData.ChicagoBusDownloader;
import com.calretro.busquery.prepareData.GetParkingLot;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.prepareData.GtfsCityFetcher;
import com.calretro.busquery.prepareData.LalaLockerClient;
import com.calretro.busquery.prepareData.LondonDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

//執行緒函式
class NearbyQueryThread extends Thread {
    /**
     * Query parameters. run may rewrite type and pageToken from an SPTOKEN page token. rawData is
     * pre-fetched text handed to the parsers, and in the bus position branch the values "0" and
     * "1" act as flags.
     */
    String type, pageToken, keyword, rawData;
    double latitude, longitude, radius;
    int maxResults;
    /**
     * Shared target. run stores its result and the caches in its fields, so several threads on one
     * NearbyAPI touch the same state.
     */
    final NearbyAPI nearbyApi;

    /**
     * Only stores the arguments. No query runs until run is called.
     */
    public NearbyQueryThread(NearbyAPI nearbyApi, String keyword, double latitude, double longitude, String type,
            double radius, String pageToken, int maxResults, String rawData) {
        super();
        this.nearbyApi = nearbyApi;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.pageToken = pageToken;
        this.maxResults = maxResults;
        this.keyword = keyword;
        this.rawData = rawData;
    }

    public void run() {
        // Cleared first so a result left by an earlier query is not taken as this one's when a
        // branch returns early, finds nothing or throws.
        nearbyApi.nearbyQueryInfo = null;

        try {
            // A token shaped "SPTOKEN:<type>:<token>" overrides type. For example
            // "SPTOKEN:bike:abc" gives type "bike" and pageToken "abc", because substring(8) skips
            // the 8-character prefix. With no further colon, both values stay unchanged and the
            // whole token is passed on.
            if (pageToken != null && pageToken.startsWith("SPTOKEN:")) {
                String sp = pageToken.substring(8);
                int ind = sp.indexOf(":");
                if (ind >= 0) {
                    type = sp.substring(0, ind);
                    pageToken = sp.substring(ind + 1);
                }
            }

            // Traffic cameras come from a source chosen by city code, and the null check guards
            // each equals call. A traffic camera request for a city not listed here falls through
            // to the generic URL branch at the end.
            if (type.equals("trafficcamera") && nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")) {
                BusDataPreparer2 mDataPreparer2 = new BusDataPreparer2();
                nearbyApi.nearbyQueryInfo = mDataPreparer2.getTrafficCameras();
            } else if (type.equals("trafficcamera") && nearbyApi.cityCode != null && nearbyApi.cityCode.equals("syd")) {
                BusDepartureFetcher mBusDepartureFetcher = new BusDepartureFetcher();
                nearbyApi.nearbyQueryInfo = mBusDepartureFetcher.getNearbyCameras();
            } else if (type.equals("trafficcamera") && nearbyApi.cityCode != null && nearbyApi.cityCode.equals("ttc")) {
                GtfsCityFetcher mGtfsCityFetcher = new GtfsCityFetcher();
                nearbyApi.nearbyQueryInfo = mGtfsCityFetcher.getTrafficCameras();
            } else if (type.equals("trafficcamera") && nearbyApi.cityCode != null && nearbyApi.cityCode.equals("lon")) {
                LondonDataSource mLondonDataSource = new LondonDataSource();
                // London's source is the only camera source here that receives the position and
                // the page token.
                nearbyApi.nearbyQueryInfo = mLondonDataSource.getTrafficCameras(latitude, longitude, rawData, pageToken);
            } else if (type.equals("trafficcamera") && nearbyApi.cityCode != null && (nearbyApi.cityCode.equals("hkb")
                    || nearbyApi.cityCode.equals("tan") || nearbyApi.cityCode.equals("tch")
                    || nearbyApi.cityCode.equals("tpe") || nearbyApi.cityCode.equals("ntp")
                    || nearbyApi.cityCode.equals("ksn"))) {
                GetTpeNtpTrafficImageData mGetTpeNtpTrafficImageData = new GetTpeNtpTrafficImageData();
                nearbyApi.nearbyQueryInfo = mGetTpeNtpTrafficImageData.parseTrafficImage(rawData);
            } else if (type.equals("highwaycamera")) {
                GetTpeNtpTrafficImageData mGetTpeNtpTrafficImageData = new GetTpeNtpTrafficImageData();
                nearbyApi.nearbyQueryInfo = mGetTpeNtpTrafficImageData.parseHighwayImage(rawData);
            } else {
                /* Build nearby URL */
                String nearbyUrl = nearbyApi.buildNearbyUrl(keyword, latitude, longitude, type, radius, pageToken, maxResults);
                if (nearbyApi.DEBUG) {
                    System.out.println(nearbyUrl);
                    System.out.println("");
                }

                // Matched ignoring case, unlike the case-sensitive trafficcamera and BusPosition
                // checks.
                if (type.equalsIgnoreCase("speedcamera")) {
                    // A cache hit wraps a clone of the cached list with a null page token, so
                    // adding or removing entries in the returned list leaves the cache as it was.
                    if (nearbyApi.speedCameraCache != null)
                        nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList) nearbyApi.speedCameraCache.clone());
                    else {
                        if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")) {
                            // With no pre-fetched data nothing is parsed, and nearbyQueryInfo
                            // stays null from the reset at the top.
                            if (rawData == null) {
                                return;

                            }
                            BusDataPreparer2 mBusDataPreparer2 = new BusDataPreparer2();
                            nearbyApi.nearbyQueryInfo = mBusDataPreparer2.downloadSpeedCameras(rawData);
                            // The cache is filled only from a non-null result and only while it is
                            // still empty, so the first successful parse is the one kept.
                            if (nearbyApi.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                                nearbyApi.speedCameraCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                            }
                        } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("cta")) {
                            if (rawData == null) {
                                return;
                            }
                            ChicagoBusDownloader mChicagoBusDownloader = new ChicagoBusDownloader();
                            nearbyApi.nearbyQueryInfo = mChicagoBusDownloader.parseSpeedCameras(rawData);
                            if (nearbyApi.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                                nearbyApi.speedCameraCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                            }
                        } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("lon")) {
                            if (rawData == null) {
                                return;
                            }
                            LondonDataSource mLondonDataSource = new LondonDataSource();
                            nearbyApi.nearbyQueryInfo = mLondonDataSource.parseSpeedCameras(rawData);
                            if (nearbyApi.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                                nearbyApi.speedCameraCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                            }
                        } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("nyc")) {
                            if (rawData == null) {
                                return;
                            }
                            BusDataFetcher5 mBusDataFetcher5 = new BusDataFetcher5();
                            nearbyApi.nearbyQueryInfo = mBusDataFetcher5.parseSpeedCameras(rawData);
                            if (nearbyApi.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                                nearbyApi.speedCameraCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                            }
                        } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("wdc")) {
                            if (rawData == null) {
                                return;
                            }
                            BusDataPreparer mBusDataPreparer = new BusDataPreparer();
                            nearbyApi.nearbyQueryInfo = mBusDataPreparer.tryParseNearbyCsv(rawData);
                            if (nearbyApi.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                                nearbyApi.speedCameraCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                            }
                        } else
                            nearbyApi.nearbyQueryInfo = nearbyApi.parseSpeedCameraText(rawData);
                    }
                } else if (type.equalsIgnoreCase("toilet")) {
                    // The toilet cache is read here but never filled in this class.
                    if (nearbyApi.toiletCache != null)
                        nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList) nearbyApi.toiletCache.clone());
                    else
                        nearbyApi.nearbyQueryInfo = nearbyApi.parseToiletData(rawData);
                } else if (type.equalsIgnoreCase("TAXISTAND")) {
                    if (nearbyApi.taxiStandCache != null)
                        nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList) nearbyApi.taxiStandCache.clone());
                    else {
                        // Only Singapore yields taxi stands. For other cities the branch sets
                        // nothing, and nearbyQueryInfo stays null.
                        if (nearbyApi.cityCode.equals("sin")) {
                            BusDataPreparer2 mBusDataPreparer2 = new BusDataPreparer2();
                            nearbyApi.nearbyQueryInfo = mBusDataPreparer2.getTaxiStands();
                            if (nearbyApi.nearbyQueryInfo != null)
                                nearbyApi.taxiStandCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                    }
                } else if (type.equalsIgnoreCase("parkinglot")) {
                    // Parking lots are fetched again on every call. parkingLotCache is written but
                    // not read in this class, and cities not listed get a null result.
                    if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")) {
                        BusDataPreparer2 mBusDataPreparer2 = new BusDataPreparer2();
                        nearbyApi.nearbyQueryInfo = mBusDataPreparer2.getCarParks();
                        // The early return skips the clone, which would fail on a null result.
                        if (nearbyApi.nearbyQueryInfo == null) {
                            return;
                        }
                        nearbyApi.parkingLotCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                    } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("tpe")) {
                        GetParkingLot mGetParkingLot = new GetParkingLot();
                        nearbyApi.nearbyQueryInfo = mGetParkingLot.parseParkingLotTpe(rawData);
                        if (nearbyApi.nearbyQueryInfo == null) {
                            return;
                        }
                        nearbyApi.parkingLotCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                    } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("tao")) {
                        GetParkingLot mGetParkingLot = new GetParkingLot();
                        nearbyApi.nearbyQueryInfo = mGetParkingLot.parseTaoParkingLot();
                        if (nearbyApi.nearbyQueryInfo == null) {
                            return;
                        }
                        nearbyApi.parkingLotCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                    } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("ksn")) {
                        GetParkingLot mGetParkingLot = new GetParkingLot();
                        nearbyApi.nearbyQueryInfo = mGetParkingLot.parseKsnParkingLot();
                        if (nearbyApi.nearbyQueryInfo == null) {
                            return;
                        }
                        nearbyApi.parkingLotCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                    }
                } else if (type.equalsIgnoreCase("bike")) {
                    // Bike data counts as fresh for 60 seconds (60000 ms) after the last
                    // successful load.
                    boolean cacheValid = false;  //快取是否仍在有效期內?
                    if (nearbyApi.bikeCacheTime != null){
                        Date curTime = new Date();
                        if (curTime.getTime() - nearbyApi.bikeCacheTime.getTime() < 60000)
                            cacheValid = true;
                    }

                    // Singapore always reloads, because its data depends on the query position and
                    // radius.
                    if (nearbyApi.bikeCache != null && cacheValid && !nearbyApi.cityCode.equals("sin")) {
                        nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList) nearbyApi.bikeCache.clone());
                    } else {
                        if (nearbyApi.cityCode.equals("sin")) {
                            // Replaces rawData with a fetch around the position. The radius is
                            // divided by 1000, so 500 becomes 0.5.
                            rawData = BusDataPreparer2.fetchBicycleParking(latitude, longitude, radius / 1000);
                        }
                        BikeDataLoader mBikeDataLoader = new BikeDataLoader();
                        // The realtime flag is forced to false for Singapore and otherwise follows
                        // bGetRealtimeMOTCBike.
                        nearbyApi.nearbyQueryInfo = mBikeDataLoader.loadNearbyBikes(rawData, nearbyApi.cityCode.equals("sin") ? false : (nearbyApi.bGetRealtimeMOTCBike ? true : false));

                        if (nearbyApi.nearbyQueryInfo != null) {
                            nearbyApi.bikeCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                            // The timestamp is set only on success, so a failed load leaves the
                            // old expiry in place.
                            nearbyApi.bikeCacheTime = new Date();
                        }

                    }
                } else if (type.equalsIgnoreCase("MASK")) {
                    // Mask data counts as fresh for 40 seconds.
                    boolean cacheValid = false;  //快取是否仍在有效期內?
                    if (nearbyApi.maskCacheTime != null) {
                        Date curTime = new Date();
                        long offset = curTime.getTime() - nearbyApi.maskCacheTime.getTime();
                        if (offset < 40 * 1000) {
                            cacheValid = true;
                        }
                    }

                    if (nearbyApi.maskCache != null && cacheValid) {
                        // The clone is taken while holding the shared NearbyAPI.lock.
                        synchronized (NearbyAPI.lock) {
                            nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList) nearbyApi.maskCache.clone());
                        }
                    } else {
                        // This branch does not assign nearbyQueryInfo itself. Any result comes
                        // from whatever getRealtimeMask does.
                        nearbyApi.getRealtimeMask(rawData);
                    }
                } else if (type.equals("BusPosition")) {
                    ArrayList<String> cityCodeList = new ArrayList<>();
                    // New York uses only its own code. Other positions ask getNearestCity, passing
                    // 3.
                    if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("nyc")) {
                        cityCodeList.add("nyc");
                    } else {
                        cityCodeList = nearbyApi.getNearestCity(latitude, longitude, 3);
                    }

                    //判斷上次存取時間是否已經過期
                    boolean cacheValid = false;
                    if (nearbyApi.busPositionCacheTime != null) {
                        Date curTime = new Date();
                        // busLocationUpdateInterval is in seconds. For example, 10 gives a 10000
                        // ms window.
                        if (curTime.getTime() - nearbyApi.busPositionCacheTime.getTime() < nearbyApi.busLocationUpdateInterval * 1000) {
                            cacheValid = true;
                        }
                    }

                    // rawData "0" serves any existing cache even when it has expired. Without a
                    // cache the query runs anyway.
                    if (nearbyApi.busPositionCache != null && (cacheValid || (rawData != null && rawData.equals("0")))) { //若已經過期, 就重查一次, 除非rawData設為0
                        synchronized (NearbyAPI.lock) {
                            nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList) nearbyApi.busPositionCache.clone());
                        }
                    } else {
                        BusLocationClusterer clusterer = new BusLocationClusterer();
                        NearbyQueryInfo info = clusterer.queryNearbyBuses(cityCodeList,
                                (rawData != null && !rawData.equals("1")) ? false : true);

                        if (info != null) {
                            // Cache, timestamp and result change together under the lock that
                            // cache readers also take, so a reader never sees a new list paired
                            // with an old time.
                            synchronized (NearbyAPI.lock) {
                                nearbyApi.busPositionCache = (ArrayList) info.nearbyInfoList.clone();
                                nearbyApi.busPositionCacheTime = new Date();
                                nearbyApi.nearbyQueryInfo = info;
                            }
                        }
                    }

                } else if (type.equalsIgnoreCase("luggage")) {
                    // The built URL and keyword go to the locker search. The luggage cache is
                    // filled on success but not read in this class.
                    LalaLockerClient mLalaLockerClient = new LalaLockerClient();
                    String data = mLalaLockerClient.searchStores(nearbyUrl, keyword);
                    nearbyApi.nearbyQueryInfo = mLalaLockerClient.parseNearbyCards(keyword, data);
                    if (nearbyApi.nearbyQueryInfo != null) {
                        nearbyApi.luggageCache = (ArrayList) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                        nearbyApi.luggageCacheTime = new Date();
                    }
                } else {
                    // With the API disabled, callers get an empty list instead of null.
                    if (nearbyApi.apiEnableFlag) {
                        String data = nearbyApi.fetchUrl(nearbyUrl);

                        nearbyApi.nearbyQueryInfo = nearbyApi.parseNearbyJson(data);
                    } else {
                        nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
