// Stand-in for ExoPlayer's MediaSource, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    long readMedia() throws IOException;
}
