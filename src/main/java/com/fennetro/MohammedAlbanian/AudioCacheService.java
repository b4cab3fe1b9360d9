/*
 * Keeps an in-memory audio cache map for the current cache file and runs downloads, saves and
 * loads of that map through separate services, reacting to their local broadcasts. Requests arrive
 * either as direct calls on the bound service or as action intents in onStartCommand. download()
 * marks a key QUEUED, starts the downloader and records the key in pendingDownloads and
 * activeDownloadCount. Four inner receivers turn downloader, loader, saver and updater broadcasts
 * into status changes on the current map and into this service's own broadcasts, and leave the
 * foreground state once the count reaches zero. Maps are shared by cache file name through a
 * static registry, and lastChangeTime compared with lastSaveTime decides whether a save is due.
 */
package com.fennetro.MohammedAlbanian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final accessors below delegate to cacheMap and return a neutral value ("", false or
 * CacheItem.empty()) when cacheMap is null, which is the state onDestroy leaves behind.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file that cacheMap belongs to; empty until switchCache sets it. It is the
     * fallback name for the SAVE_CACHE and LOAD_CACHE actions, it is sent with each download as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares it with that extra to decide
     * whether a download is this file's own.
     */
    String currentFileName = "";
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Capacity handed to every AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Both times start at 0 and come from System.currentTimeMillis(). lastChangeTime is stamped by
     * the status listener and by completed loads, lastSaveTime only by a SAVED result. Example: a
     * change at 5000 and a save at 4000 give true; a SAVED at 6000 then makes it false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the same notification id as the PROGRESS handler, so progress updates replace the
     * content of this foreground notification instead of posting a second one.
     */
    private void startForegroundNotification(Notification notificationToUse) {
        // Every call raises the count by one; download() calls it only where a downloader starts.
        // Only the finish, cancel and error handlers lower it. They clamp it at zero and leave the
        // foreground state when it gets there.
        activeDownloadCount++;
        // Calling startForeground again while already in the foreground only replaces the
        // notification shown under this id.
        startForeground(R.id.audio_download_notification, notificationToUse);
    }

    /**
     * Built once and then reused, so text and progress set by earlier callers stay on the builder
     * until overwritten; download() resets the text to "" before each new start.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            // Must match the channel id created in onCreate; on API 26 and later, a notification
            // posted to a channel that does not exist is not shown.
            String notificationChannelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE; it is used where no key or
     * message is at hand: downloader errors without text, loader failures and saver failures.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same ERROR action as broadcastError, but carrying the key in FILE and a readable message, so
     * listeners must accept both forms.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * CANCELLED and LOADED carry the cache file name in FILENAME, unlike ERROR, which uses FILE.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * DELETED, DOWNLOADED and ALREADY_IN_CACHE all use FROM_URI for the cache key and TO_PATH for
     * the local path, the same extras the downloader receives.
     */
    final void broadcastDeleted(String fileName, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fileName, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false with no effect when there is no map, the key is null or empty, there is no
     * connectivity, or the item is not marked saved. Otherwise it returns true at once: the delete
     * runs in the background and its result arrives later as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null || key == null || key.length() == 0
                || !ConnectivityUtil.isConnected() || !cacheMap.isSaved(key)) {
            return false;
        }

        // A null or empty path skips all the work below, yet the method still returns true.
        final String filePath = cacheMap.getFilePath(key);

        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                // The map is updated only in the callback, after the delete has finished; a failed
                // delete leaves keep and status unchanged and reports an ERROR naming the path.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteComplete(boolean deleted) {
                        if (deleted) {
                            cacheMap.setKeep(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);

                            // Sent after both map updates, so the STATUS_CHANGE for READY is
                            // queued ahead of DELETED.
                            broadcastDeleted(key, filePath);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });

                deleteTask.execute(filePath);
            } else {
                // The file is already gone, so the item is reset at once with no delete task and
                // no DELETED broadcast.
                cacheMap.setKeep(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Saves the current map under currentFileName; startSaver ignores an empty name, so nothing is
     * saved before the first switchCache.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Returns true when the key is already pending, already on disk, or newly queued, and false
     * when there is no map, the key is null or empty, or there is no connectivity. The pending
     * check comes first, so a repeated request for a running download neither starts a second
     * downloader nor raises activeDownloadCount again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // unless overwriting, respond immediately with an in-cache message if the file is still in cache
            if (!overwrite && cacheMap.isSaved(key)) {
                String filePath = cacheMap.getFilePath(key);
                // The saved flag alone is not enough: if the file has been removed from disk,
                // control falls through to a fresh download.
                if (new File(filePath).exists()) {
                    // Setting READY before the broadcast keeps the map in line with the reply;
                    // this path starts no downloader and no notification.
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filePath);
                    return true;
                }
            }

            // When offline, the map is not touched and the method returns false.
            if (ConnectivityUtil.isConnected()) {
                // queue download task intent
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                String localPath = cacheMap.getCachePath();
                // Creates the cache directory if needed; the result is not checked and an existing
                // directory is fine.
                new File(localPath).mkdirs();
                String filePath = cacheMap.createFileName(key);
                // The new name is stored before the intent is built, because TO_PATH is read back
                // through getFilePath(key).
                cacheMap.setFileName(key, filePath);

                // Set up intent with extras
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI", key);
                downloadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.AUTOPLAY", autoplay);
                // Ties this download to the current cache file. If the service switches to another
                // file before it finishes, the receiver sees a different name and hands the result
                // to the updater instead.
                downloadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.OVERWRITE", false);
                // The downloader needs to know what mime types not to save
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.fennetro.MohammedAlbanian.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground start raises activeDownloadCount, and trackDownload adds the key,
                // before the result can arrive; the receivers that end a download undo both.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                trackDownload(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same extras as DOWNLOADED, so a listener can read the path the same way in both
     * cases.
     */
    private void broadcastAlreadyInCache(String fileName, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The set is created lazily and reset to null by the receivers once it becomes empty, so null
     * means nothing is pending. ArraySet ignores duplicates, so the same key tracked by download()
     * and again on DOWNLOADING is held only once.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Null-tolerant on both the set and the key; a null key is never pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * With no map registered under filename, creates an empty map, registers it, starts an async
     * load and drops the previous map without merging it. With a registered map, rewires its
     * listeners to this service and, when saveCurrent is set and it is a different object, merges
     * the current entries into it first. Example: current "a" has three items, "b" is registered,
     * switchCache("b", true) merges them into b and b becomes current. currentFileName changes in
     * both branches.
     */
    final void switchCache(String filename, boolean saveCurrent) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            // The map was registered just above, so the LOADED handler's later
            // switchCache(filename, true) finds it and takes the reuse branch.
            loadFile(filename);
        } else {
            cache.eventListener = cacheEventListener;
            cache.statusListener = cacheStatusListener;
            if (saveCurrent
                    && cacheMap != null
                    && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = filename;
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager is assigned first because every receiver registration below goes through
     * it, and ConnectivityUtil is initialised before download or delete can query it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26: low importance, hidden on the lock screen,
        // and with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    notificationChannelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this only replaces a null map or the
        // shared EMPTY one; the status listener is attached in either case.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Set up internal broadcast intent filter to receive the FileDownloader's broadcast messages
        if (downloaderReceiver == null) {
            IntentFilter incomingIntentFilter = new IntentFilter("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.DOWNLOADED");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.DOWNLOADING");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.PROGRESS");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.CANCELLED");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.ERROR");
            incomingIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, incomingIntentFilter);
            }
        }

        // Set up internal broadcast intent filter to receive the AudioCacheSaver's broadcast messages
        if (saverReceiver == null) {
            IntentFilter incomingIntentFilter = new IntentFilter("com.fennetro.MohammedAlbanian.AudioCacheSaver.broadcast.SAVED");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.AudioCacheSaver.broadcast.CANCELLED");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.AudioCacheSaver.broadcast.ERROR");
            incomingIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, incomingIntentFilter);
                // Before this, savingFileName is null; equals(null) is false, so comparisons
                // against it behave the same as with "".
                savingFileName = "";
            }
        }

        // Set up internal broadcast intent filter to receive the AudioCacheLoader's broadcast messages
        if (loaderReceiver == null) {
            IntentFilter incomingIntentFilter = new IntentFilter("com.fennetro.MohammedAlbanian.AudioCacheLoader.broadcast.LOADED");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.AudioCacheLoader.broadcast.CANCELLED");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.AudioCacheLoader.broadcast.ERROR");
            incomingIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, incomingIntentFilter);
                loadingFileName = "";
            }
        }

        // Set up internal broadcast intent filter to receive the AudioCacheUpdater's broadcast messages
        if (updaterReceiver == null) {
            IntentFilter incomingIntentFilter = new IntentFilter("com.fennetro.MohammedAlbanian.AudioCacheUpdater.broadcast.SAVED");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.AudioCacheUpdater.broadcast.CANCELLED");
            incomingIntentFilter.addAction("com.fennetro.MohammedAlbanian.AudioCacheUpdater.broadcast.ERROR");
            incomingIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, incomingIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so broadcasts that arrive late no longer reach a service
        // that is shutting down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Unsaved changes are handed to the saver before the map is detached below.
        if (hasChanges()) {
            saveIfChanged();
        }

        // The map can stay in the static registry after this service is gone, so its listeners are
        // cleared to stop it calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        // From here on the public accessors return their neutral values.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only keep the service started, and any
     * other action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.fennetro.MohammedAlbanian.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.fennetro.MohammedAlbanian.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current cache file.
            String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
            if (key == null || key.length() == 0) {
                key = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, which means an unconditional save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveFile(key);
            }
        } else if (action.equals("com.fennetro.MohammedAlbanian.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFileName;
            }
            if (filename.equals(savingFileName)) {
                // Started by the saver receiver once the save of this name ends.
                pendingLoadFileName = filename;
            } else {
                // loadFile itself skips a name that is already loading, so repeated LOAD_CACHE
                // requests start at most one loader per name.
                loadFile(filename);
            }
        } else if (action.equals("com.fennetro.MohammedAlbanian.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.fennetro.MohammedAlbanian.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent back to this service on
            // DOWNLOADED when autoplay is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennetro.MohammedAlbanian.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.fennetro.MohammedAlbanian.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind on later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Ignores null or empty names and the name already loading. loadingFileName is cleared again
     * by the loader receiver on LOADED for the current file, on CANCELLED, and on the non-merge
     * FILE_NOT_FOUND and ERROR results.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FILENAME", filename);
            loadingFileName = filename; // set now, to prevent re-loading when the async task has not finished yet
            startService(loadIntent);

            // Clearing the deferred name here stops the saver receiver from starting the same load
            // a second time.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * No change check here; the saver starts unless a save of the same name is already running.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    /**
     * Same as download with overwrite and autoplay off and no PendingIntent.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * With no map, returns an empty item rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isItemSaved(String key) {
        if (cacheMap != null) {
            return cacheMap.isSaved(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * The same keep flag is set by the DOWNLOADED handler and cleared by deleteCachedFile.
     */
    public final void setKeepInCache(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, keep);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * Holds a single listener; each call replaces it and null removes it. It is called after the
     * STATUS_CHANGE broadcast for each status change.
     */
    public final void setStatusListener(StatusListener listener) {
        externalListener = listener;
    }

    /**
     * Private preferences file that holds one boolean per cache file, stored under the key
     * "notfound_" followed by the file name.
     */
    private static final String SERVICE_PREFERENCE_NAME = "AudioCacheService";
    private static final String SERVICE_PREFERENCE_NOTFOUND_PREFIX = "notfound_";
    /**
     * Static, so maps outlive service instances and can be looked up by name through getCacheMap.
     * As a ConcurrentHashMap it can be read and written from several threads without outer
     * locking.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloadCount;
    /**
     * Both are milliseconds from System.currentTimeMillis() and are compared only by hasChanges.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the save in progress, or "" when none; a save or load of the same name is held back
     * while it is set.
     */
    private String savingFileName;
    /**
     * A load asked for while a save of the same name was running; the saver receiver starts it
     * when that save ends, whatever the outcome.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the load in progress, or "" when none.
     */
    private String loadingFileName;
    /**
     * Keys whose download this service started or saw reported as DOWNLOADING; null when none are
     * pending.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // Forwarding listeners to register with the child cache object that is managed by this service
    private StatusListener externalListener;

    /**
     * Reports the result of deleting a cached file.
     */
    private AudioCacheMap.AudioCacheEventListener cacheEventListener = new AudioCacheMap.AudioCacheEventListener() {
        @Override
        public void onFileDeleted(String key, String fullPath, boolean deleted) {
            // Same outcome broadcasts as deleteCachedFile's callback, but the map's keep flag and
            // status are not changed here.
            if (deleted) {
                broadcastDeleted(key, fullPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * Field initializers run in source order, so cacheEventListener is already set when this map
     * is built; moving this line above it would pass null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);

    private StatusListener cacheStatusListener = new StatusListener() {
        // Each status change on a map wired to this listener stamps lastChangeTime, which is what
        // hasChanges and saveIfChanged rely on; it then broadcasts the status name with the key in
        // FILE and forwards it to the external listener.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // Status events are broadcast and forwarded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Empty or null names are ignored. A null map removes the entry, which is required because
     * ConcurrentHashMap rejects null values. Example: registerCacheMap("x", null) removes "x".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, the registry has not been created yet, or nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Checks whether the given cache file has been marked as "not found"
     * @return boolean true if the file is marked, false otherwise
     */
    static boolean isNotFound(Context context, String filename) {
        // The flag defaults to false; this class only ever writes true to these keys and never
        // clears them.
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREFERENCE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(SERVICE_PREFERENCE_NOTFOUND_PREFIX + filename, false);
            }
        }

        return notFound;
    }

    /**
     * A file may be reported as "not found" after it has been merged with the current cache map
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREFERENCE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(SERVICE_PREFERENCE_NOTFOUND_PREFIX + filename, true);
                    // apply() stores the value in memory at once and writes it to disk in the
                    // background.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name first, so it can be reached through getCacheMap by that
     * name. A save of a different name replaces savingFileName, after which the earlier save's
     * result no longer matches and the receiver ignores it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // save only if not already saving
            if (!filename.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                saveIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FILENAME", filename);
                savingFileName = filename; // set now, to prevent re-saving when the async task has not finished yet
                // On API 26 and later this starts the saver as a foreground service; on older
                // versions it is a plain startService.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Maps downloader broadcasts onto the current cache map. A result is handled when it belongs
     * to the current file or when the current map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mine;

            // A download belongs to this service when it was started for the current cache file
            String extraFilename = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while "a" was current finishes after a switch to "b". It
            // is not mine, so it changes the current map only if b holds the key, and on
            // DOWNLOADED the updater records it in "a".
            mine = (extraFilename != null && extraFilename.equals(currentFileName));

            if ("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mine || cacheMap.contains(key)) {
                        String filePath = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH");

                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Tracks the key so that the later end of this download finds it pending
                        // and lowers the count.
                        trackDownload(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mine || cacheMap.contains(key)) {
                        String filePath = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH");

                        // Marks the item to keep, the same flag deleteCachedFile clears.
                        cacheMap.setKeep(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennetro.MohammedAlbanian.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Fires the caller's PendingIntent; a CanceledException means
                                    // its creator cancelled it and is ignored, so the bookkeeping
                                    // below still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be read before the key is removed below; afterwards isPending would
                        // always be false and a download that is not mine would never lower the
                        // count.
                        boolean wasPending = (!mine && isPending(key));
                        // remove key from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);

                        // decrement active downloads
                        if (mine || wasPending) {
                            // Example: two downloads started gives 2; the first DOWNLOADED makes
                            // it 1 and the service stays in the foreground; the second makes it 0,
                            // saves pending changes and removes the notification.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!mine) {
                        String filePath = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH");
                        // Forwarded only when the cache file name, key and path are all non-empty.
                        // This runs even when the current map lacks the key, and also after the
                        // block above has already handled it.
                        if (extraFilename != null && !extraFilename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.fennetro.MohammedAlbanian.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and its
                                // PendingIntent, then sets the cache file name, key and path under
                                // the names the updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.fennetro.MohammedAlbanian.extra.AUDIO_CACHE_FILENAME", extraFilename);
                            updateIntent.putExtra("com.fennetro.MohammedAlbanian.extra.KEY", key);
                            updateIntent.putExtra("com.fennetro.MohammedAlbanian.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; the item's status is not changed.
            if ("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mine || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("com.fennetro.MohammedAlbanian.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fennetro.MohammedAlbanian.extra.TOTAL_BYTES", 0);

                        // Display: file name only.
                        String fileName = "";
                        String pathName = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH");
                        if (pathName != null) {
                            fileName = pathName;
                            // Example: "/cache/a.mp3" becomes "a.mp3" and "x\\y.ogg" becomes
                            // "y.ogg"; a path with neither separator is shown whole.
                            int slash = fileName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = fileName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileName = fileName.substring(slash + 1);
                            }
                        }
                        Notification note = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground id updates the foreground notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }

            // A cancelled download gets the CANCELLED status, and its STATUS_CHANGE is the only
            // broadcast this handler sends for it.
            if ("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mine || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // Read before removal for the same reason as on DOWNLOADED.
                        boolean wasPending = (!mine && isPending(key));
                        // remove key from pending downloads
                        if (mine || wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        // decrement active downloads
                        if (mine || wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.fennetro.MohammedAlbanian.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mine || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // With a message, listeners get the key and the text; without one,
                            // only the bare ERROR with an empty FILE.
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Read before removal, as in the other handlers, so a pending download
                        // that is not mine still lowers the count.
                        boolean wasPending = (!mine && isPending(key));
                        // remove key from pending downloads
                        if (mine || wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        // decrement active downloads
                        if (mine || wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load applies a loaded file to the current one. A
     * MERGE_AND_DELETE load absorbs the current map into another file's map, deletes that file and
     * flags it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennetro.MohammedAlbanian.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merge = false;
                        // Merge the current map into the loaded one and make it current
                        if (loadedFileName.length() > 0 && !loadedFileName.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getCacheMap(loadedFileName);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.eventListener = cacheEventListener;
                                    loadedMap.statusListener = cacheStatusListener;
                                    if (loadedMap != cacheMap
                                        && cacheMap != null) {
                                        // The loaded map becomes current but is registered under
                                        // the current name, so currentFileName stays the same.
                                        // Example: current "main" holds A and B, loaded "old"
                                        // holds C; afterwards "main" maps to one map holding A, B
                                        // and C.
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File fileToDelete = getFileStreamPath(loadedFileName);
                                String filePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean deleted) {
                                            // the result is not used
                                        }
                                    });

                                    deleteTask.execute(filePath);
                                }

                                // Flags the name for isNotFound and drops it from the registry, so
                                // getCacheMap no longer returns the merged map under the old name.
                                markNotFound(AudioCacheService.this, loadedFileName);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(loadedFileName);
                                }
                                merge = true;
                            }
                        }

                        if (merge) {
                            // Merged content counts as a change, so the next saveIfChanged writes
                            // it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                        }
                    } else {
                        // A LOADED result for a name that is no longer current is not applied.
                        if (loadedFileName.equals(currentFileName)) {
                            // When the registry holds a map other than the current one under this
                            // name, the current entries are merged into it before it becomes
                            // current.
                            switchCache(loadedFileName, true);
                            if (loadedFileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                            // Cleared last, after the switch and broadcast, so a new load of this
                            // name can start.
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.fennetro.MohammedAlbanian.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                    broadcastCancelled(loadedFileName);
                    loadingFileName = "";
                }
            }

            if ("com.fennetro.MohammedAlbanian.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file in a merge load is only flagged for isNotFound; no broadcast
                    // is sent.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.fennetro.MohammedAlbanian.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are not reported; only a failure of the current plain
                // load sends ERROR.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Every outcome is applied only to the name in savingFileName; each clears it and starts any
     * deferred load. Only SAVED stamps lastSaveTime, so after a cancelled or failed save
     * hasChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennetro.MohammedAlbanian.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
                if (savedFileName != null
                        && savedFileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fennetro.MohammedAlbanian.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fennetro.MohammedAlbanian.extra.FILENAME", savedFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // Example: LOAD_CACHE "a" arrives while "a" is saving, so "a" is deferred;
                    // SAVED "a" then clears savingFileName and calls loadFile("a"), which starts
                    // the loader.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.fennetro.MohammedAlbanian.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(savingFileName)) {
                    broadcastCancelled(savedFileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.fennetro.MohammedAlbanian.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFileName = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results of the updater, which records downloads that belong to a cache file other than the
     * current one. They never touch the current map; only keys still pending lower the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennetro.MohammedAlbanian.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennetro.MohammedAlbanian.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the downloader receiver already handled this key because the current map
                    // held it, the key is no longer pending, so the count is not lowered a second
                    // time.
                    boolean wasPending = isPending(key);
                    // remove key from pending downloads
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    // DOWNLOADED is sent whether or not the key was pending here.
                    broadcastDownloaded(key, filePath);

                    // decrement active downloads
                    if (wasPending) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.fennetro.MohammedAlbanian.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error results of the updater send no broadcast of their own; they
                    // only settle the pending set and the count.
                    boolean wasPending = isPending(key);
                    // remove key from pending downloads
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // decrement active downloads
                    if (wasPending) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.fennetro.MohammedAlbanian.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fennetro.MohammedAlbanian.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    // remove key from pending downloads
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // decrement active downloads
                    if (wasPending) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
