/*
 * Creates OkHttp clients that follow redirects, including between http and https, and keep no
 * response cache. Both factories pass their configured builder through enableTls12 before build().
 * On API 22 and up that method returns the builder unchanged. Each call makes a new client with
 * its own connection pool and dispatcher, so callers that want to share connections must keep the
 * instance.
 */
package com.melsalin.indirme.helpers;

import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class HttpClientFactory {

    // Below API 22, limits connections to TLS 1.2/1.1/1.0 with a fixed list of cipher suites.
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder builder) {
        // LOLLIPOP_MR1 is API 22, so devices on 22 or newer keep OkHttp's default connection
        // specs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // The list holds one spec and no CLEARTEXT entry, so on these devices plain http
                // URLs are refused. MODERN_TLS is only the starting point: tlsVersions and
                // cipherSuites replace both of its lists.
                builder.connectionSpecs(Collections.singletonList(
                        new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                                .cipherSuites(
                                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                                        CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                                        CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
                                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                                        CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                                )
                                .build()
                ));
            } catch (Exception e) {
                // The error is only logged, and the builder keeps whatever specs it already had.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", e);
            }
        }
        // Returning the same builder lets the factories chain build() onto the call.
        return builder;
    }

    /**
     * Uses 15 seconds for each of the three durations. The two factories differ only in
     * retryOnConnectionFailure(true/false) and these durations.
     */
    public static OkHttpClient createClient() {
        // With retryOnConnectionFailure(true), OkHttp may retry a failed connection itself before
        // the caller sees an error.
        return enableTls12(new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS))
                .build();
    }

    /**
     * Uses shorter limits than createClient: 5 seconds to connect and 10 seconds to read and write.
     */
    public static OkHttpClient createLightClient() {
        // With retryOnConnectionFailure(false), a failed connection reaches the caller at once
        // with no retry.
        return enableTls12(new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(false)
                .cache(null)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS))
                .build();
    }
}
