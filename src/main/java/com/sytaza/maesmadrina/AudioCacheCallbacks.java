/*
 * Holds the listener type through which an AudioCacheMap reports status changes of its entries.
 */
package com.sytaza.maesmadrina;

/**
 * What the audio cache reports to the ones that use it.
 */
public interface AudioCacheCallbacks {
    /**
     * Told of every change of an entry's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
