/*
 * Marks a finished download as kept and DOWNLOADED in the map for AUDIO_CACHE_FILENAME, then
 * writes that map back to the private file. The map used is the registered one or, when none is
 * registered, one read from the file.
 */
package com.fennetro.MohammedAlbanian;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download as done in the cache file it was started for (AUDIO_CACHE_FILENAME), when
 * that file is no longer the service's current one, and saves that file.
 */
public class AudioCacheUpdater extends CacheWorker {

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2);
    }

    @Override
    void doWork(Intent request) {
        String filename = request.getStringExtra("com.fennetro.MohammedAlbanian.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.fennetro.MohammedAlbanian.extra.KEY");
        String path = request.getStringExtra("com.fennetro.MohammedAlbanian.extra.PATH");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            // A map built here serves only this write and is never registered.
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            File file = getFileStreamPath(filename);
            // If there is no file yet, the map starts empty and the file is created holding only
            // this item.
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    map.read(in);
                } catch (IOException e) {
                    reply(request, "ERROR");
                    return;
                }
            }
        }
        // Only the file's name is stored; getFilePath rebuilds the full path against the cache
        // folder.
        map.setFileName(key, new File(path).getName());
        map.setKeep(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        writeAndReply(request, filename, map);
    }
}
