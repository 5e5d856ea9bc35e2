// Stand-in for ExoPlayer's DefaultTrackSelector, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {}
}
