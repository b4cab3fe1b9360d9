/*
 * Subclasses put their logic in doWork and answer only through reply or writeAndReply, local
 * broadcasts that carry the request's extras back. The volatile stopped flag is the one value
 * shared between the main thread, which sets it, and the work thread, which reads it.
 */
package com.fennetro.MohammedAlbanian;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The base of the worker services that AudioCacheService starts: each start request is done in
 * turn off the main thread, and the service stops itself when the last one ends. A request whose
 * work has not begun when the service is stopped replies CANCELLED.
 */
abstract class CacheWorker extends Service {

    /**
     * One thread, so the requests of one worker never overlap and run in the order they were
     * started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set when the service is destroyed; work that is running checks it and replies CANCELLED.
     */
    volatile boolean stopped;

    abstract void doWork(Intent request);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Requests queued before a destroy still run after shutdown, and they only reply
                // CANCELLED.
                if (stopped) {
                    reply(intent, "CANCELLED");
                } else {
                    doWork(intent);
                }
                // stopSelf with this id stops the service only if no later start has arrived, so
                // the last request to finish ends it.
                stopSelf(startId);
            }
        });
        // Not sticky: if the process is killed, the system does not restart the worker with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // shutdown rather than shutdownNow, so queued runnables still run and reply CANCELLED
        // instead of vanishing.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * For workers started with startForegroundService, which must call startForeground at once.
     */
    final void startForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Sends com.fennetro.MohammedAlbanian.[worker class].broadcast.[event], carrying every extra
     * of the request, which the service's receivers match the reply by.
     */
    final void reply(Intent request, String event) {
        Intent broadcastIntent = new Intent(getClass().getName() + ".broadcast." + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, including any a worker added while working, such as the
        // progress counts.
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the map into the app's private file of that name and replies SAVED, or ERROR when
     * the file can't be written.
     */
    final void writeAndReply(Intent request, String filename, AudioCacheMap map) {
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        } catch (IOException e) {
            reply(request, "ERROR");
            return;
        }
        reply(request, "SAVED");
    }
}
