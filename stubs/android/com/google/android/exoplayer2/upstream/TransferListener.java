// Stand-in for ExoPlayer's TransferListener, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {}
