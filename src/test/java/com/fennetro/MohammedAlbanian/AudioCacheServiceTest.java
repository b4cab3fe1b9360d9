/*
 * Tests AudioCacheService through its bound API and the local broadcasts it relays: the channel
 * and map it sets up, a worker reply mirrored into item state, status listening, and when an item
 * counts as saved.
 */
package com.fennetro.MohammedAlbanian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends CacheTestBase {

    @Test
    public void startCreatesTheChannelTheMapAndTheReceivers() throws Exception {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        assertNotNull(service.cacheMap);

        // A FileDownloader reply is faked by hand. The service is expected to re-send it under the
        // AudioCache prefix with the same extras, and to mark the key DOWNLOADING.
        Intent downloading = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING");
        downloading.putExtra(EXTRA + "FROM_URI", "http://host/a.mp3");
        downloading.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        assertEquals("http://host/a.mp3", waitForBroadcast("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("http://host/a.mp3").getStatus());
    }

    @Test
    public void bindHandsTheServiceAsItsApi() {
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        assertSame(service, (AudioCacheApi) binder.getService());
    }

    @Test
    public void itemsThroughTheApiReportEachStatusChange() throws Exception {
        AudioCacheApi api = (AudioCacheApi) ((LocalBinder<?>) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        // The listener hears only status changes: setItemSizeAndStatus gives QUEUED and
        // setItemStatus gives ERROR, while setKeepInCache and setItemSize add nothing.
        api.setStatusListener((key, status) -> heard.add(key + "=" + status));

        api.setItemSizeAndStatus("k", 42, CacheItem.Status.QUEUED);
        api.setKeepInCache("k", true);
        api.setItemStatus("k", CacheItem.Status.ERROR);
        api.setItemSize("k", 7);

        assertTrue(api.containsItem("k"));
        assertFalse(api.containsItem("other"));
        assertEquals(7, api.getItem("k").getSize());
        assertEquals(CacheItem.Status.ERROR, api.getItem("k").getStatus());
        assertTrue(api.getItem("k").isKeep());
        assertEquals("[k=QUEUED, k=ERROR]", heard.toString());
        // Two STATUS_CHANGE broadcasts are expected. broadcast returns the first, whose STATUS is
        // QUEUED and whose FILE extra holds the key.
        Intent change = waitForBroadcast("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void anItemIsSavedWhenKeptWithAFileNameAndItsPathIsInTheCacheFolder() {
        AudioCacheApi api = service;
        api.setKeepInCache("k", true);
        // Being kept alone does not make an item saved: its file name is still empty, so
        // getFilePath is empty too.
        assertFalse(api.isItemSaved("k"));
        assertEquals("", api.getFilePath("k"));

        // The file name is set on the map directly because the API has no setter for it.
        service.cacheMap.setFileName("k", "f1");
        api.setItemStatus("k", CacheItem.Status.READY);
        assertTrue(api.isItemSaved("k"));
        assertEquals("f1", api.getFileName("k"));
        assertEquals(new File(api.getCachePath(), "f1").getPath(), api.getFilePath("k"));

        // Dropping keep makes the item unsaved even though its file name stays.
        api.setKeepInCache("k", false);
        assertFalse(api.isItemSaved("k"));
    }
}
