// Stand-in for ExoPlayer's DecoderCounters, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {}
