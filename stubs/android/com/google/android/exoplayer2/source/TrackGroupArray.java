// Stand-in for ExoPlayer's TrackGroupArray, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {}
