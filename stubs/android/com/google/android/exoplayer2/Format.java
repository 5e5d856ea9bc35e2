// Stand-in for ExoPlayer's Format, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2;

public final class Format {}
