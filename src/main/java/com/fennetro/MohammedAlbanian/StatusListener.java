/*
 * Told of each status set through AudioCacheMap.setStatus, on the thread that set it.
 */
package com.fennetro.MohammedAlbanian;

public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
