/*
 * Defines what a bound client can do with the audio cache. Lookups and setters mirror
 * AudioCacheMap's methods, and further calls request a download, a queued download or a delete for
 * a URI.
 */
package com.lanvodex;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService gets through its ServiceBinder.
 */
public interface CacheManager {

    /**
     * AudioCacheMap.setState calls this after releasing the map's lock.
     */
    interface CacheStateListener {
        void onStateChanged(String key, CacheItem.State state);
    }

    String getCacheDirectory();
    CacheItem getCacheItem(String key);
    boolean isStored(String id);
    boolean hasCacheEntry(String id);
    void setKeep(String key, boolean keep);
    void setPriority(String key, int pri);
    void setState(String key, CacheItem.State state);
    void setStateAndPriority(String key, int pri, CacheItem.State state);
    String getCachePath(String key);
    String getCacheFileName(String key);
    boolean download(String fromURI);
    /**
     * overwrite, autoplay and autoplayIntent match the extras that FileDownloader and
     * AudioCacheUpdater pass along in their broadcasts.
     */
    boolean queueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean delete(String fromURI);
}
