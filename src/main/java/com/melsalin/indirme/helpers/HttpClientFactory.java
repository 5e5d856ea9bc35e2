package com.melsalin.indirme.helpers;

import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class HttpClientFactory {

    // Below API 22, limits connections to TLS 1.2/1.1/1.0 with a fixed list of cipher suites.
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder builder) {
        // On API 22 and later the builder is returned untouched.
        if (Build.VERSION.SDK_INT < 22) {
            try {
                // The spec is fully built before connectionSpecs is called. If building it throws,
                // the exception is only logged and the builder keeps its previous specs.
                builder.connectionSpecs(Collections.singletonList(
                        new ConnectionSpec.Builder(ConnectionSpec.c)
                                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                                .cipherSuites(
                                        CipherSuite.aX,
                                        CipherSuite.bb,
                                        CipherSuite.ai,
                                        CipherSuite.az,
                                        CipherSuite.ay,
                                        CipherSuite.aI,
                                        CipherSuite.aJ,
                                        CipherSuite.aw,
                                        CipherSuite.aG,
                                        CipherSuite.G,
                                        CipherSuite.F,
                                        CipherSuite.K
                                )
                                .a()
                ));
            } catch (Exception e) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", e);
            }
        }
        return builder;
    }

    /**
     * Uses 15 seconds for each of the three durations. The two factories differ only in
     * c(true/false) and these durations.
     */
    public static OkHttpClient createClient() {
        return enableTls12(new OkHttpClient.Builder()
                .b(true)
                .a(true)
                .c(true)
                .cache((Cache) null)
                .b(15, TimeUnit.SECONDS)
                .d(15, TimeUnit.SECONDS)
                .c(15, TimeUnit.SECONDS))
                .a();
    }

    /**
     * Uses shorter limits than createClient: 5 seconds for b and 10 seconds for d and c.
     */
    public static OkHttpClient createLightClient() {
        return enableTls12(new OkHttpClient.Builder()
                .b(true)
                .a(true)
                .c(false)
                .cache((Cache) null)
                .b(5, TimeUnit.SECONDS)
                .d(10, TimeUnit.SECONDS)
                .c(10, TimeUnit.SECONDS))
                .a();
    }
}
