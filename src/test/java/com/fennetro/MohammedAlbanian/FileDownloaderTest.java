/*
 * Tests FileDownloader end to end against a local HTTP server that listens on a loopback port the
 * system picks. serve answers every path with headers declaring AUDIO.length bytes and sends the
 * body in two halves. On /slow it blocks between the halves until the release latch is counted
 * down, so a test can act in the middle of a download. Each test uses the URL as the cache key and
 * queues it on the service, then runs the started FileDownloader. It then checks the broadcasts,
 * the statuses the listener recorded, the files under the cache path, and the foreground state.
 */
package com.fennetro.MohammedAlbanian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FileDownloaderTest extends CacheTestBase {

    /**
     * serve refills this on every call, so every test compares against the same contents.
     */
    static final byte[] AUDIO = new byte[20000];
    private HttpServer server;
    /**
     * Counted down once, either by a test or by stopServer. Until then /slow withholds the second
     * half of its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled in call order by the status listener, so tests can assert the exact sequence.
     */
    private final List<CacheItem.Status> statuses = new ArrayList<>();

    /** Serves /audio.mp3, /page (text/html), /slow (half now, half once released); anything else is 404. */
    static HttpServer serve(CountDownLatch release) throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and url reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.equals("/page");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still declares and sends a full AUDIO.length body, so the error test depends
            // on the status code rather than on an empty response.
            exchange.sendResponseHeaders(page || path.equals("/audio.mp3") || path.equals("/slow") ? 200 : 404, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                // Flushing makes the first half reach the client before /slow blocks, so a .part
                // file can grow while the rest is held back.
                out.flush();
                if (path.equals("/slow")) {
                    release.await();
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (InterruptedException e) {
                // The handler cannot throw the checked InterruptedException, so it is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void startServer() throws Exception {
        server = serve(release);
        service.setStatusListener((key, status) -> statuses.add(status));
    }

    @After
    public void stopServer() {
        // Releasing first lets any handler blocked on /slow return; stop(0) then closes the server
        // without waiting.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileAndReportsEachStep() throws Exception {
        String key = url(server, "/audio.mp3");
        // The test checks later that this broadcast was sent once the download finished.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        // registered after the service's receiver, so it sees the notification that PROGRESS left
        IntentFilter progressFilter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures whatever notification is showing under the download id at each PROGRESS
                // broadcast.
                shown.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        // download returns true and has already posted a foreground notification before the
        // downloader runs.
        assertTrue(service.download(key, false, true, autoplay));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        runStarted(FileDownloader.class);
        Intent downloaded = waitForBroadcast("DOWNLOADED");

        String path = service.getFilePath(key);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The listener saw exactly QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
        assertTrue(service.isItemSaved(key));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last PROGRESS notification shows the file name and a progress of 20000, the full
        // AUDIO length.
        Notification progress = shown.get(shown.size() - 1);
        assertEquals(new File(path).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void aSavedKeyWhoseFileExistsIsAlreadyInCache() throws Exception {
        String key = url(server, "/audio.mp3");
        // A saved key whose file is already present is answered with ALREADY_IN_CACHE, with no
        // service started and no foreground notification.
        service.cacheMap.setFileName(key, "present");
        service.setKeepInCache(key, true);
        new File(service.getCachePath()).mkdirs();
        new File(service.getFilePath(key)).createNewFile();

        assertTrue(service.queueDownload(key));
        Intent inCache = waitForBroadcast("ALREADY_IN_CACHE");
        assertEquals(key, inCache.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getFilePath(key), inCache.getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorIsAnErrorAndKeepsNoFile() throws Exception {
        for (String path : new String[] {"/page", "/missing"}) {
            // Clears the recorded broadcasts so that the ERROR checked belongs to this path and
            // not the previous one.
            broadcasts.clear();
            String key = url(server, path);
            assertTrue(service.queueDownload(key));
            runStarted(FileDownloader.class);
            Intent error = waitForBroadcast("ERROR");
            assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
            // The message names the cause: the text/html content type for /page and the 404 status
            // for /missing.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.equals("/page") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).getStatus());
            assertFalse(service.isItemSaved(key));
            assertFalse(new File(service.getFilePath(key)).exists());
        }
        // The cache folder is empty, so neither a final file nor a partial one was kept.
        assertEquals(0, new File(service.getCachePath()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aStoppedDownloaderOrAnExistingTargetIsCancelled() throws Exception {
        String key = url(server, "/slow");
        service.queueDownload(key);
        Intent request = shadowOf(app).getNextStartedService();
        // The downloader is built by hand rather than through runStarted so the test holds its
        // controller and can destroy it mid-download.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request);
        downloader.create().startCommand(0, 1);
        waitFor(() -> statuses.contains(CacheItem.Status.DOWNLOADING) && new File(service.getFilePath(key) + ".part").length() > 0);
        // It is destroyed before the held half is released, so the rest of the body arrives only
        // after the stop. That leads to CANCELLED and an empty cache folder.
        downloader.destroy();
        release.countDown();
        waitFor(() -> service.getItem(key).getStatus() == CacheItem.Status.CANCELLED);
        assertEquals(0, new File(service.getCachePath()).list().length);

        String other = url(server, "/audio.mp3");
        service.queueDownload(other);
        // The target file is created after queueing but before the run, and the download is then
        // cancelled and leaves that empty file unchanged.
        new File(service.getFilePath(other)).createNewFile();
        runStarted(FileDownloader.class);
        waitFor(() -> service.getItem(other).getStatus() == CacheItem.Status.CANCELLED);
        assertEquals(0, new File(service.getFilePath(other)).length());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineADownloadIsRefusedWithoutForeground() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline. queueDownload refuses the URL, as it
        // refuses an empty key, and neither starts a service nor goes foreground.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(url(server, "/audio.mp3")));
        assertFalse(service.queueDownload(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
