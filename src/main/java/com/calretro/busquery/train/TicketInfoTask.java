package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 非同步車票資訊下載任務，實現 Callable 介面供 ExecutorService 使用。
 *
 * 呼叫 TrainApi.fetchTicketInfo() 取得原始 JSON，再透過 GetTRAOrderInfo.parseTrainTicketInfo()
 * 解析為 TrainTicketInfo 物件。
 */
class TicketInfoTask implements Callable {

    /** 語言代碼 */
    String lang;

    /**
     * 建構車票資訊下載任務。
     * @param lang 語言代碼
     */
    public TicketInfoTask(String lang) {
        this.lang = lang;
    }

    /**
     * 執行車票資訊下載並回傳解析後的 TrainTicketInfo。
     * @return 解析後的 TrainTicketInfo 物件，失敗時回傳 null
     */
    public TrainTicketInfo download()
    {
        // A fresh TrainApi is built on every run; fetchTicketInfo reads ServerPool.current() each
        // time, so the host can differ between runs.
        JSONObject o = new TrainApi().fetchTicketInfo(lang);
        // A failed fetch stops here, so parseTrainTicketInfo is only ever given a non-null object
        // and download() itself returns null.
        if (o==null)
            return null;
        return GetTRAOrderInfo.parseTrainTicketInfo(o);
    }

    @Override
    public Object call() {
        return download();
    }
}
