/*
 * Drives the notification-open handler that App installs, by calling
 * OneSignal.handleNotificationOpen with different payloads and checking where each one leads. An
 * "arama" value, while MainActivity is running, must cause exactly one more fetch of
 * /static/sounds.js and start no activity. An empty "arama", any other key, null data, or no
 * MainActivity.instance must start splashScreen as a new, cleared task. Activity starts are read
 * from the Application's Robolectric shadow queue, so that queue is drained before the checks
 * begin.
 */
package com.melsalin.indirme.helpers;

import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melsalin.indirme.App;
import com.melsalin.indirme.TestSupport;
import com.melsalin.indirme.activities.MainActivity;
import com.melsalin.indirme.activities.splashScreen;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** Job 16: an opened push notification, through the handler App registers with the push stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationOpenHandlerTest {
    @Rule
    public StubServers servers = new StubServers("TR");
    /**
     * Robolectric's Application, whose shadow records every intent passed to startActivity,
     * including intents sent from outside an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // MainActivity.instance is static, so it is cleared here to keep a later test from seeing
        // this test's main screen.
        MainActivity.instance = null;
    }

    private void assertSplashStarted() {
        // Pops the oldest recorded start; the startMain launches were drained earlier, so this
        // start comes from the notification.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(splashScreen.class.getName(), splash.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }

    @Test
    public void aramaReloadsSoundsInRunningMainScreenOtherDataStartsSplash() throws Exception {
        assertTrue(app instanceof App);
        TestSupport.startMain("TR");
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The hit key carries a trailing space, in the same path-plus-space form that
        // DownloadViewHolderTest builds.
        long before = servers.hits("/static/sounds.js ");
        OneSignal.handleNotificationOpen(new JSONObject().put("arama", "42"));
        // run polls the condition for up to 3000 ms and returns whether it held; exactly one extra
        // fetch is required.
        assertTrue(run(3000, () -> servers.hits("/static/sounds.js ") == before + 1));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Three payloads that must each go to splash instead of reloading: an empty "arama", a
        // foreign key, and no data at all.
        for (JSONObject data : new JSONObject[]{new JSONObject().put("arama", ""), new JSONObject().put("other", "x"), null}) {
            OneSignal.handleNotificationOpen(data);
            assertSplashStarted();
        }
        // A condition that never holds turns run into a plain 1 s wait, which gives a late fetch
        // time to show up before the count is checked again.
        run(1000, () -> false);
        assertEquals(before + 1, servers.hits("/static/sounds.js "));
    }

    @Test
    public void aramaWithoutMainScreenRestartsThroughSplash() throws Exception {
        // Cleared explicitly even though startMain is never called, so the handler surely finds no
        // main screen.
        MainActivity.instance = null;
        OneSignal.handleNotificationOpen(new JSONObject().put("arama", "42"));
        assertSplashStarted();
    }
}
