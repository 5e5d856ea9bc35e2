// Stand-in for ExoPlayer's AdaptiveTrackSelection, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {}

    public static final class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {}
    }
}
