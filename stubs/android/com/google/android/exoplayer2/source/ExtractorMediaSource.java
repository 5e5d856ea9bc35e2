// Stand-in for ExoPlayer's ExtractorMediaSource, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts nothing, unlike ExoPlayer's: readMedia only counts the bytes of the whole stream, and
 * the extractors factory, event handler and listener passed in are ignored.
 */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {}

    public static final class Factory {

        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
        }
    }

    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long readMedia() throws IOException {
        try (InputStream in = dataSourceFactory.open(uri)) {
            long length = 0;
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                length += read;
            }
            return length;
        }
    }
}
