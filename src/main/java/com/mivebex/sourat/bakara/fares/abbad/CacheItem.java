package com.mivebex.sourat.bakara.fares.abbad;

/**
 * One entry of the cache: where the file lies, how far its download got, its status and whether
 * the file is there to be played.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public String filePath = "";
    public int progress;
    public Status status = Status.NONE;
    public boolean available;

    public static CacheItem empty(){
        return new CacheItem();
    }
}
