package com.melsalin.indirme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What tests and the start harness share: the clock loop and the provider Robolectric does not create. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Advances the main looper's clock while real threads (OkHttp, Picasso, loaders) work, until done or millis of clock have passed. */
    public static boolean run(long millis, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 50) {
            if (t >= millis) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    /** Robolectric 4.18 does not create the manifest's providers; Picasso.get() needs this one. */
    public static void setupPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.melsalin.indirme.com.squareup.picasso");
    }
}
