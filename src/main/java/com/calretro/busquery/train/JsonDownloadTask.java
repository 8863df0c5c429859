package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * 非同步 JSON 下載任務，實現 Callable 介面供 ExecutorService 使用。
 *
 * 包裝 TrainApi.downloadJson() 呼叫，支援透過 Future 取得下載結果。
 */
class JsonDownloadTask implements Callable {

    /** API 請求的完整 URL */
    String url;
    /** 格式字串，包含 "csv" 時以 CSV 解析 */
    String format;

    /**
     * 建構 JSON 下載任務。
     * @param url    API 請求 URL
     * @param format 回傳格式字串
     */
    public JsonDownloadTask(String url, String format) {
        this.url = url;
        this.format = format;
    }

    /**
     * 執行下載並回傳解析後的 JSONArray。
     * @return 解析後的 JSONArray
     */
    public JSONArray download()
    {
        // downloadJson ends by replacing null with a new array, so a Future over this task yields
        // an empty JSONArray, not null, when every attempt fails.
        return TrainApi.downloadJson(url, format);
    }

    @Override
    public Object call() {
        return download();
    }
}
