// Stand-in for ExoPlayer's DefaultExtractorsFactory, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {}
