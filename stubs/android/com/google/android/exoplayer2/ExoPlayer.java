// Stand-in for ExoPlayer's ExoPlayer, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    interface EventListener extends Player.EventListener {}

    void prepare(MediaSource mediaSource);
}
