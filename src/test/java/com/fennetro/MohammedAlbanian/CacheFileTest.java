/*
 * Tests cache files across service instances: a save read back by a new service, a load that
 * merges an old file into the current map, and a load held behind a save of the same name.
 */
package com.fennetro.MohammedAlbanian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.OutputStream;

public class CacheFileTest extends CacheTestBase {

    private Intent request(String action, String filename) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    @Test
    public void aSavedMapIsLoadedBackByANewInstance() throws Exception {
        service.switchCache("saved.cache", false);
        runStarted(AudioCacheLoader.class);
        // With no file yet, this first load is expected to be relayed as ERROR and never as
        // LOADED.
        waitForBroadcast("ERROR");
        assertNull(broadcast("LOADED"));
        Intent save = request("SAVE_CACHE", "saved.cache");
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED set and no item changed yet, the service must start no worker at
        // all.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).peekNextStartedService());

        service.cacheMap.setFileName("k", "f");
        service.setKeepInCache("k", true);
        service.setItemSizeAndStatus("k", 5, CacheItem.Status.DOWNLOADED);
        // The item 'other' is not kept, but it is still written and must read back with its ERROR
        // status.
        service.setItemStatus("other", CacheItem.Status.ERROR);
        // Sent again after the changes, the same request must now start the saver.
        service.onStartCommand(save, 0, 3);
        runStarted(AudioCacheSaver.class);
        assertEquals("saved.cache", waitForBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

        service.onDestroy();
        // Clearing the registration makes the second service read saved.cache from disk instead of
        // reusing the live map.
        AudioCacheService.registerCacheMap("saved.cache", null);
        AudioCacheService second = startCacheService(new Intent(PREFIX + "AudioCache.action.START"));
        second.switchCache("saved.cache", false);
        runStarted(AudioCacheLoader.class);
        assertEquals("saved.cache", waitForBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isItemSaved("k"));
        assertEquals("f", second.getFileName("k"));
        assertEquals(5, second.getItem("k").getSize());
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem("k").getStatus());
        assertEquals(CacheItem.Status.ERROR, second.getItem("other").getStatus());
        AudioCacheService.registerCacheMap("saved.cache", null);
    }

    @Test
    public void aMergeLoadTakesInTheCurrentMapAndDeletesTheOldFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("old", CacheItem.Status.DOWNLOADED);
        // Mode 0 is MODE_PRIVATE, the same mode writeAndReply uses.
        try (OutputStream out = app.openFileOutput("old.cache", 0)) {
            old.write(out);
        }
        service.setItemStatus("current", CacheItem.Status.QUEUED);

        Intent merge = new Intent(app, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "old.cache");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Started through the app, so runStarted finds it among the started services.
        app.startService(merge);
        runStarted(AudioCacheLoader.class);

        assertEquals("old.cache", waitForBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old").getStatus());
        assertEquals(CacheItem.Status.QUEUED, service.getItem("current").getStatus());
        // After a merge, the old name is expected to count as not found and to have no registered
        // map.
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        // The deletion is polled for instead of checked once, because it may finish after LOADED.
        waitFor(() -> !app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void aLoadAskedDuringASaveOfThatNameStartsWhenTheSaveEnds() throws Exception {
        service.onStartCommand(request("SAVE_CACHE", "busy.cache"), 0, 2);
        service.onStartCommand(request("LOAD_CACHE", "busy.cache"), 0, 3);
        // The load is held back while a save of the same name is pending, so only the saver has
        // been started.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        runStarted(AudioCacheSaver.class);

        waitForBroadcast("SAVED");
        // The load starts only once the save has replied SAVED.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AudioCacheService.registerCacheMap("busy.cache", null);
    }
}
