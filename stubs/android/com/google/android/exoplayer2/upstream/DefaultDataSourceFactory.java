// Stand-in for ExoPlayer's DefaultDataSourceFactory, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens only file, schemeless, http and https URIs; ExoPlayer's also reads content and asset URIs,
 * which throw IOException here.
 */
public final class DefaultDataSourceFactory {

    private final DefaultHttpDataSourceFactory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        this(context, listener, new DefaultHttpDataSourceFactory(userAgent, listener, 8000, 8000, false));
    }

    public DefaultDataSourceFactory(Context context, TransferListener listener,
            DefaultHttpDataSourceFactory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return new FileInputStream(uri.getPath());
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            return baseDataSourceFactory.open(uri);
        }
        throw new IOException("Unsupported scheme: " + uri);
    }
}
