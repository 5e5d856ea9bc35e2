package com.melsalin.indirme.models;

/**
 * Status flags start false. downloadMark starts as "" rather than null.
 */
public class MediaEntry {
    public String audioUrl;
    public String title;
    public boolean downloadRequested, paused, downloading, playing;
    public String duration;
    public long position;
    public String thumbnail, downloadMark;

    /**
     * Argument order is audioUrl, title, thumbnail, duration, position. thumbnail and duration
     * are easy to swap.
     */
    public MediaEntry(String audioUrl, String title, String thumbnail, String duration, long position) {
        this.audioUrl = audioUrl;
        this.title = title;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.position = position;
        downloadRequested = false;
        paused = false;
        downloading = false;
        playing = false;
        downloadMark = "";
    }
}
