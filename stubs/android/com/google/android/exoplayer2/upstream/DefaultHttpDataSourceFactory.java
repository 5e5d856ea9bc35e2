// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory {

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    /**
     * The transfer listener is ignored, so it gets no transfer events, unlike ExoPlayer's, which
     * reports each transfer's start, bytes and end to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setInstanceFollowRedirects(!allowCrossProtocolRedirects);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (allowCrossProtocolRedirects && code / 100 == 3 && location != null && redirects < 20) {
                connection.disconnect();
                url = new URL(url, location);
            } else if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("Response code: " + code + " for " + url);
            } else {
                return connection.getInputStream();
            }
        }
    }
}
