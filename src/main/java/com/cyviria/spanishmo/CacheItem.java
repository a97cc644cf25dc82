/*
 * Holds a cached file's name, download flag, status and progress; empty() hands every caller the
 * same default instance, so changes to its fields show up for all of them.
 */
package com.cyviria.spanishmo;

public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String filename = "";
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
