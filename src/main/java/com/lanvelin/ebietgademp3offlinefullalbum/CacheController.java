/*
 * AudioCacheMap.setStatus() calls StatusListener outside the map's lock, and only when a uri's
 * status actually changes.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import com.lanvelin.ebietgademp3offlinefullalbum.CacheItem.CacheStatus;

/**
 * What owns the audio cache: where its files go, and who hears of status changes.
 */
public interface CacheController {

    String getCacheDirectory();

    interface StatusListener {
        void onStatusChanged(String uri, CacheStatus status);
    }
}
