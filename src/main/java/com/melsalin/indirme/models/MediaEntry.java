package com.melsalin.indirme.models;

/**
 * Status flags start false. extra starts as "" rather than null.
 */
public class MediaEntry {
    public String title;
    public String url;
    public boolean completed, paused, failed, cancelled;
    public String path;
    public long sizeBytes;
    public String name, extra;

    /**
     * Argument order is title, url, name, path, sizeBytes. name and path are easy to swap.
     */
    public MediaEntry(String title, String url, String name, String path, long sizeBytes) {
        this.title = title;
        this.url = url;
        this.path = path;
        this.name = name;
        this.sizeBytes = sizeBytes;
        completed = false;
        paused = false;
        failed = false;
        cancelled = false;
        extra = "";
    }
}
