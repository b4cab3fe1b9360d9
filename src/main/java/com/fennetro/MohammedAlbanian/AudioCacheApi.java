/*
 * Lets a bound client look up and change cache items by key, delete a cached file, and start or
 * queue downloads. The service tests read changes made through the set methods back on the same
 * object, through getItem, containsItem and isItemSaved.
 */
package com.fennetro.MohammedAlbanian;

import android.app.PendingIntent;

/**
 * What a bound client may call on AudioCacheService (see LocalBinder.getService()).
 */
public interface AudioCacheApi {

    boolean deleteCachedFile(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String key);

    String getCachePath();

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isItemSaved(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void setKeepInCache(String key, boolean keep);

    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);

    /**
     * Every status change of the current map also reaches this listener; null removes it.
     */
    void setStatusListener(StatusListener listener);
}
