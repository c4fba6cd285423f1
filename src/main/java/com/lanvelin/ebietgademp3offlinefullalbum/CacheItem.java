/*
 * Plain public fields that AudioCacheMap changes under its lock. A new item is READY, with
 * progress 0, no path, and not retained.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

/**
 * One entry of an AudioCacheMap: the state of an audio uri in the cache.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /** Path of the cached file, relative to the cache directory or absolute; null for the default. */
    public String path;
    /** True once the file is downloaded and kept. */
    public boolean retained;

    /**
     * A fresh item for a uri that the cache does not hold.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so callers may change it without affecting any map.
        return new CacheItem();
    }
}
