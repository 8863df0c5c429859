/*
 * Runs one RouteDataPreparer.downloadFile call on its own thread and stores the success flag in
 * the preparer's shared downloadOk field, where it can be read once the thread has been joined.
 */
package com.calretro.busquery.prepareData;

public class DownloadThread3 extends Thread {

    final RouteDataPreparer preparer;
    private String url = "";
    private String fileName = "";
    private String method = "";

    public DownloadThread3(RouteDataPreparer preparer, String url, String fileName, String method) {
        super();

        this.preparer = preparer;
        this.url = url;
        this.fileName = fileName;
        this.method = method;
    }

    @Override
    public void run() {
        preparer.downloadOk = preparer.downloadFile(this.url, this.fileName, this.method);
    }
}
