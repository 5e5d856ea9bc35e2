/*
 * Checks splashScreen against stub servers built with "DE", the country the geolocation lookup
 * should return. Online, the splash shows its version, saves the country code and opens
 * MainActivity after two seconds. Failed or unusable lookups fall back to "TR". Offline, it shows
 * retry buttons and polls until the network returns, unless the user has left. wentOn pops each
 * started activity into next, so later asserts read the intent from there.
 */
package com.melsalin.indirme.activities;

import static com.melsalin.indirme.TestSupport.prefs;
import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.melsalin.indirme.R;

import java.util.Arrays;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Rule
    public StubServers servers = new StubServers("DE");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the intent most recently popped by wentOn; getNextStartedActivity removes it from the
     * queue, so it is kept here for the asserts.
     */
    private Intent next;

    private splashScreen start() {
        // The splash is launched with the package's launcher intent, as a tap on the app icon
        // would launch it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(splashScreen.class, launch).setup().get();
    }

    /** Moves the clock up to millis until the splash starts the next screen (getNextStartedActivity pops it). */
    private boolean wentOn(splashScreen splash, long millis) throws InterruptedException {
        return run(millis, () -> (next = shadowOf(splash).getNextStartedActivity()) != null);
    }

    @Test
    public void onlineStoresCountryAndOpensMainAfterTwoSeconds() throws Exception {
        // The start time is taken before setup so the 2000 ms check covers the whole startup.
        long t0 = SystemClock.uptimeMillis();
        splashScreen splash = start();
        assertEquals(splash.getString(R.string.version) + " v5.1",
                ((TextView) splash.findViewById(R.id.splash_app_name_version)).getText().toString());
        assertFalse("nothing opens before 2 s", wentOn(splash, 1900));
        // The country code is already saved before the 2 s delay ends.
        assertEquals("DE", prefs().getString("ccode", null));
        assertTrue(wentOn(splash, 1000));
        assertTrue(SystemClock.uptimeMillis() - t0 >= 2000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(servers.requests().contains("GET http://www.geoplugin.net/json.gp HTTP/1.1"));
    }

    @Test
    public void countryIsTrOnFailureBadJsonOrEmptyCode() throws Exception {
        // Four bad replies: a server error, a connection dropped before any reply, a body cut off
        // mid-stream and an empty code. Each round first writes "XX", so reading "TR" proves this
        // run wrote it; the 15 s limit leaves room for network timeouts.
        for (Supplier<MockResponse> reply : Arrays.<Supplier<MockResponse>>asList(
                () -> new MockResponse().setResponseCode(500).setBody("Internal Server Error"),
                () -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START),
                () -> new MockResponse().setBody("{\"geoplugin_countryCode\":\"DE\"}")
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY),
                () -> new MockResponse().setBody("{\"geoplugin_countryCode\":\"\"}"))) {
            prefs().edit().putString("ccode", "XX").commit();
            servers.override("/json.gp", reply);
            assertTrue(wentOn(start(), 15000));
            assertEquals("TR", prefs().getString("ccode", null));
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void offlineShowsButtonsAndGoesOnOnceOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the splash treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        splashScreen splash = start();
        assertFalse(wentOn(splash, 2500));
        assertEquals(splash.getString(R.string.noSignal), ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.offline_buttons, R.id.retry_button, R.id.offline_player, R.id.spaceBetween}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        // Offline, the splash sends no request at all.
        assertTrue(servers.requests().isEmpty());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The splash polls every 3 s of real time on its own thread.
        assertTrue(wentOn(splash, 60000));
        assertEquals("DE", prefs().getString("ccode", null));
        assertTrue(splash.isFinishing());

        // A splash the user leaves while offline polls no more, and opens nothing once online.
        shadowOf(cm).setActiveNetworkInfo(null);
        // A second splash is built offline, then finished and destroyed before the network
        // returns. After 30 s it has opened nothing, and the lookup count stays at the single
        // request from the first splash.
        ActivityController<splashScreen> left = Robolectric.buildActivity(splashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        left.get().finish();
        left.pause().stop().destroy();
        shadowOf(cm).setActiveNetworkInfo(online);
        assertFalse(wentOn(left.get(), 30000));
        assertEquals(1, servers.hits("/json.gp"));
    }
}
