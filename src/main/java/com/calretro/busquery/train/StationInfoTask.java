package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 非同步下載任務，實現 Callable 介面供 ExecutorService 使用。
 *
 * 包裝 GetTRAInfo.downloadJsonObject() 呼叫。
 */
class StationInfoTask implements Callable {
    /** 查詢名稱 */
    String name;
    /** 查詢索引 */
    int index;

    /**
     * 建構下載任務。
     * @param specName 查詢名稱
     * @param index    查詢索引
     */
    public StationInfoTask(String specName, int index) {
        this.name = specName;
        this.index = index;
    }

    /**
     * 執行下載。
     * @return 下載到的 JSONObject
     */
    public JSONObject download()
    {
        return GetTRAInfo.downloadJsonObject(name, index);
    }

    /**
     * The class uses the raw Callable, so call() returns Object and a Future over this task must
     * be cast to JSONObject by the caller.
     */
    @Override
    public Object call() {
        return download();
    }
}
