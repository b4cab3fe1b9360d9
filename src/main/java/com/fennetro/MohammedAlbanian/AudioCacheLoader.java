/*
 * Runs on a CacheWorker thread. It reads the private file into a map, filling the already
 * registered map in place when there is one, then registers that map and replies LOADED.
 */
package com.fennetro.MohammedAlbanian;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into the map registered under that name, registering a
 * new one when there is none.
 */
public class AudioCacheLoader extends CacheWorker {

    @Override
    void doWork(Intent request) {
        String filename = request.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // A missing file replies FILE_NOT_FOUND and leaves the registry untouched.
        if (!file.exists()) {
            reply(request, "FILE_NOT_FOUND");
            return;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        try (InputStream in = new FileInputStream(file)) {
            // On a bad line this replies ERROR and registers nothing, but the lines read before
            // the bad one are already in the map.
            map.read(in);
        } catch (IOException e) {
            reply(request, "ERROR");
            return;
        }
        AudioCacheService.registerCacheMap(filename, map);
        reply(request, "LOADED");
    }
}
