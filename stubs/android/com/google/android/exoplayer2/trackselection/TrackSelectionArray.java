// Stand-in for ExoPlayer's TrackSelectionArray, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {}
