/*
 * Holds the per-key cache state that the service and its worker threads share, and every access to
 * the item table goes through the map's own lock. Every setter creates the item it names, so a
 * setter call can evict older items and delete their files on the spot. write and read turn the
 * table into tab-separated lines and back, and mergeFrom copies another map in.
 */
package com.fennetro.MohammedAlbanian;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key (the audio's URI), oldest first. A map holds at most its size: an item
 * added past it drops the oldest items that are not kept and deletes their files. The workers
 * share its file form, one line an item: key, file name, size, status and keep, split by tabs.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted file that existed, with the result of File.delete.
     */
    public interface AudioCacheEventListener {
        void onFileDeleted(String key, String fullPath, boolean deleted);
    }

    /**
     * With size 0, each item added to this map drops every older item that is not kept.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheEventListener eventListener;
    StatusListener statusListener;

    private final int size;
    /**
     * The order is the order of first creation: updating an existing key never moves it, so the
     * oldest item is the first added, not the least recently used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, AudioCacheEventListener eventListener) {
        this.size = size;
        this.eventListener = eventListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a fresh item that is never stored, so changing it leaves the map
        // alone. A present key returns the live item, not a copy.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Kept and with a file name: the file is meant to be in the cache folder, whatever the status.
     */
    public synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep && item.fileName.length() > 0;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getCachePath(), fileName).getPath() : "";
    }

    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public String createFileName(String key) {
        String fileName;
        do {
            fileName = UUID.randomUUID().toString();
        } while (new File(getCachePath(), fileName).exists());
        return fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // The item changes under the lock. The listener is read once into a local and called
        // outside the lock, so a concurrent null-out can't land between the check and the call.
        synchronized (this) {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Copies every item of other into this map, replacing those of the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both locks are held, so neither map changes during the copy. Keys new to this map are
        // created here, so the copy can evict this map's oldest items.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                put(entry.getKey(), item.fileName, item.size, item.status, item.keep);
            }
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Items are written oldest first, so read recreates them in the same order.
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.status.name() + "\t" + item.keep + "\n");
        }
        writer.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Limit -1 keeps trailing empty fields. A line with fewer than five parts fails at the
            // array index below.
            String[] fields = line.split("\t", -1);
            try {
                // NumberFormatException and an unknown status name are both
                // IllegalArgumentExceptions. Any text except true reads as keep false.
                put(fields[0], fields[1], Integer.parseInt(fields[2]), CacheItem.Status.valueOf(fields[3]), Boolean.parseBoolean(fields[4]));
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new IOException("Unreadable cache line: " + line, e);
            }
        }
    }

    private void put(String key, String fileName, int size, CacheItem.Status status, boolean keep) {
        // Creating the item through item() may evict older entries before the fields below are
        // set. This item itself is never evicted.
        CacheItem item = item(key);
        item.fileName = fileName;
        item.size = size;
        item.status = status;
        item.keep = keep;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The item is added before the eviction so that it counts toward the size, and it is
            // passed by key so that it is spared.
            dropOldest(key);
        }
        return item;
    }

    /**
     * Past its size, drops the oldest items that are not kept (never the one just added) and
     * deletes the file of each, where there is one.
     */
    private void dropOldest(String newest) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The loop stops as soon as the count is back to size. For example, with size 2, items a
        // and b, and new item c: a is dropped if it is not kept, otherwise b is. If every older
        // item is kept, the map stays over size.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().keep && !entry.getKey().equals(newest)) {
                iterator.remove();
                File file = new File(getCachePath(), entry.getValue().fileName);
                // Items with no file name, or whose file is already gone, are dropped without a
                // delete or an event.
                if (entry.getValue().fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (eventListener != null) {
                        eventListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }
}
