// Stand-in for ExoPlayer's LoopingMediaSource, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class LoopingMediaSource implements MediaSource {

    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    public long readMedia() throws IOException {
        return childSource.readMedia();
    }
}
