// Stand-in for ExoPlayer's DefaultBandwidthMeter, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements TransferListener {}
