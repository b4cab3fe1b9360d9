/*
 * Handles one save per request on the worker thread and replies SAVED or ERROR through
 * writeAndReply.
 */
package com.fennetro.MohammedAlbanian;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME into the app's private file of that name.
 */
public class AudioCacheSaver extends CacheWorker {

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 1 keeps this worker apart from the updater, which uses 2.
        startForeground(1);
    }

    @Override
    void doWork(Intent request) {
        String filename = request.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            writeAndReply(request, filename, map);
        } else {
            // With no map under that name there is nothing to write.
            reply(request, "ERROR");
        }
    }
}
