/*
 * Tests that a download begun for one cache file is recorded in that file even after the service
 * switches to another, and that autoplay still fires.
 */
package com.fennetro.MohammedAlbanian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class AudioCacheUpdaterTest extends CacheTestBase {

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        HttpServer server = FileDownloaderTest.serve(new CountDownLatch(0));
        try {
            String key = FileDownloaderTest.url(server, "/audio.mp3");
            service.switchCache("a.cache", false);
            PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
            assertTrue(service.download(key, false, true, autoplay));
            // The switch comes before the downloader runs, so the download ends while b.cache is
            // current.
            service.switchCache("b.cache", false);
            runStarted(FileDownloader.class);
            // The service is expected to start the updater once the download has ended, and the
            // updater writes a.cache.
            runStarted(AudioCacheUpdater.class);

            assertEquals(key, waitForBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
            // The autoplay PendingIntent shows up as the first broadcast the app sent.
            assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
            assertTrue(shadowOf(service).isForegroundStopped());
            // A fresh map reads the written file, so the check does not depend on any registered
            // map.
            AudioCacheMap fileA = new AudioCacheMap(10, null);
            try (InputStream in = new FileInputStream(app.getFileStreamPath("a.cache"))) {
                fileA.read(in);
            }
            assertTrue(fileA.isSaved(key));
            assertEquals(CacheItem.Status.DOWNLOADED, fileA.getItem(key).getStatus());
        } finally {
            server.stop(0);
            // Registrations go through a static method and outlive this service, so they are
            // cleared for later tests.
            AudioCacheService.registerCacheMap("a.cache", null);
            AudioCacheService.registerCacheMap("b.cache", null);
        }
    }
}
