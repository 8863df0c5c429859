package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * 非同步下載任務，實現 Callable 介面供 ExecutorService 使用。
 *
 * 包裝 GetTRAInfo.downloadArrayAsync() 呼叫，透過查詢字串與頁碼下載資料。
 */
class ScheduleTask implements Callable {

    /** 查詢字串 */
    String query;
    /** 頁碼 */
    int page;

    /**
     * 建構下載任務。
     * @param query 查詢字串
     * @param page  頁碼
     */
    public ScheduleTask(String query, int page) {

        this.query = query;
        this.page = page;
    }

    /**
     * 執行下載。
     * @return 下載到的 JSONArray
     */
    public JSONArray download()
    {
        return GetTRAInfo.downloadJsonArrayWithRetry(query, page);
    }

    /**
     * The class uses the raw Callable, so call() returns Object and whoever reads the Future must
     * cast the result to JSONArray.
     */
    @Override
    public Object call() {
        return download();
    }
}
