/*
 * A mutable record for one key. Only code in this package sets its fields, and other code reads
 * them through the getters.
 */
package com.fennetro.MohammedAlbanian;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache folder, its size, its status and
 * whether the file is kept.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty, never null, until a file name is set; isSaved and getFilePath test its length.
     */
    String fileName = "";
    int size;
    Status status = Status.READY;
    boolean keep;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFileName() {
        return fileName;
    }

    public int getSize() {
        return size;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isKeep() {
        return keep;
    }
}
