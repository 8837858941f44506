package com.mivebex.sourat.bakara.fares.abbad;

/**
 * The cache table of audio files, kept per URI. AudioCacheService serves it to bound clients.
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String filepath, CacheItem.Status status);
    }

    String getCacheDirPath();
    void setProgress(String filePath, int newProgress);
    void setProgress(String filePath, int newProgress, CacheItem.Status status);
    CacheItem getItem(String filePath);
    void setStatusListener(StatusListener listener);
    void setStatus(String filePath, CacheItem.Status status);
    void setFilePath(String filePath, String newFilePath);
    void setAvailable(String filePath, boolean isAvailable);
    boolean contains(String filePath);
    boolean isCached(String filePath);
    CacheItem.Status getStatus(String filePath);
    String getFilePath(String filePath);
    String getTempPath(String filePath);
    String createPath(String filePath);
}
