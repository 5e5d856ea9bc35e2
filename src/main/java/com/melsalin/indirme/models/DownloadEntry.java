package com.melsalin.indirme.models;

/**
 * All status flags start false. mp4CancelRequested and mp3CancelRequested get their default only
 * from the field declaration.
 */
public class DownloadEntry {
    public String title;
    public String duration;
    public String thumbnail;
    public String audioUrl;
    public String videoUrl;
    public long position;
    public boolean resolvingStream, mp4Downloading, mp3Downloading, downloaded, downloadRunning, playing, mp4CancelRequested, mp3CancelRequested;
    public String mp4Path, mp3Path;
    /**
     * Parameter order differs from field order: thumbnail comes before duration, and mp3Path before
     * mp4Path. Positional callers must follow this order.
     */
    public DownloadEntry(String title, String thumbnail, String duration, String audioUrl, String videoUrl, long position, String mp3Path, String mp4Path) {
        this.title = title;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.position = position;
        this.audioUrl = audioUrl;
        this.videoUrl = videoUrl;
        resolvingStream = false;
        mp4Downloading = false;
        mp3Downloading =false;
        downloaded = false;
        downloadRunning = false;
        playing = false;
        this.mp4Path = mp4Path;
        this.mp3Path = mp3Path;
    }
}
