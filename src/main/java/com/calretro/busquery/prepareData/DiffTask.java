/*
 * Callable that runs FileDownloader.download with the two directories given at construction and
 * returns its Boolean result.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileDownloader;

import java.util.concurrent.Callable;

class DiffTask implements Callable
{
    String oldDir;
    String newDir;

    public DiffTask(String oldDir, String newDir)
    {
        this.oldDir = oldDir;
        this.newDir = newDir;
    }

    public Boolean computeDiff()
    {
        return FileDownloader.download(oldDir, newDir);
    }

    public Object call()
    {
        return computeDiff();
    }
}
