// Stand-in for ExoPlayer's Timeline, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2;

public final class Timeline {}
