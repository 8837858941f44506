package com.mivebex.sourat.bakara.fares.abbad;

/**
 * The cache table of audio files, kept per URI. AudioCacheService serves it to bound clients.
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String uriName, CacheItem.Status status);
    }

    String getCacheDirPath();
    void setProgress(String uriName, int newProgress);
    void setProgress(String uriName, int newProgress, CacheItem.Status status);
    CacheItem getItem(String uriName);
    void setStatusListener(StatusListener listener);
    void setStatus(String uriName, CacheItem.Status status);
    void setFilePath(String uriName, String filePath);
    void setAvailable(String uriName, boolean isAvailable);
    boolean contains(String uriName);
    boolean isCached(String uriName);
    CacheItem.Status getStatus(String uriName);
    String getFilePath(String uriName);
    String getTempPath(String uriName);
    String createPath(String uriName);
}
