package com.melsalin.indirme.models;

/**
 * All status flags start false. favorite and selected get their default only from the field
 * declaration.
 */
public class DownloadEntry {
    public String title;
    public String url;
    public String artist;
    public String thumbnailUrl;
    public String audioUrl;
    public long durationMs;
    public boolean hidden, downloading, completed, failed, cancelled, playing, favorite, selected;
    public String filePath, videoUrl;
    /**
     * Parameter order differs from field order: artist comes before url, and videoUrl before
     * filePath. Positional callers must follow this order.
     */
    public DownloadEntry(String title, String artist, String url, String thumbnailUrl, String audioUrl, long durationMs, String videoUrl, String filePath) {
        this.title = title;
        this.url = url;
        this.artist = artist;
        this.durationMs = durationMs;
        this.thumbnailUrl = thumbnailUrl;
        this.audioUrl = audioUrl;
        hidden = false;
        downloading = false;
        completed =false;
        failed = false;
        cancelled = false;
        playing = false;
        this.filePath = filePath;
        this.videoUrl = videoUrl;
    }
}
