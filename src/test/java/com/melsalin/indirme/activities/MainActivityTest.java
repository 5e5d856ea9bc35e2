/*
 * Drives MainActivity under Robolectric against stub servers, checking song and sound playback,
 * the exit dialog and the double-Back exit, the drawer's actions and the ad-consent form. Most
 * tests start the activity through TestSupport.startMain and wait a second before they pick a row
 * by position. The two consent tests build the activity directly and stop at the unanswered form.
 * Playback is judged on three signals together: the player's state, the player view's visibility
 * and the notification posted under MainActivity.notificationId. Server traffic is checked by
 * counting requests per path.
 */
package com.melsalin.indirme.activities;

import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;


import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.exoplayer2.Player;
import com.melsalin.indirme.R;
import com.melsalin.indirme.TestSupport;
import com.melsalin.indirme.models.DownloadEntry;
import com.melsalin.indirme.models.MediaEntry;
import com.melsalin.indirme.views.DownloadViewHolder;
import com.melsalin.indirme.views.DownloadViewHolder2;
import com.melsalin.indirme.views.PurchaseDialog;
import com.melsalin.indirme.views.RateDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/** Jobs 6 (play), 10 (exit), 11 (drawer) and 14 (consent) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORE = "play.google.com/store/apps/details?id=com.melsalin.indirme";
    /**
     * JUnit rule that runs the stub servers around each test; tests reroute a single path with
     * override, build addresses with url and count requests with hits.
     */
    @Rule
    public StubServers servers = new StubServers("TR");
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * MainActivity keeps instance and selectedIndex in static fields, which outlive a test in the
     * same JVM. Clearing them stops one test's activity or selection from carrying into the next.
     */
    @After
    public void reset() {
        MainActivity.instance = null;
        MainActivity.selectedIndex = 0;
    }

    /**
     * Tests address rows by index, so they must wait until the list has its final order; without
     * the one-second pause, row 0 could still be a different item than the asserted song.
     */
    private MainActivity start(String country) throws InterruptedException {
        MainActivity main = TestSupport.startMain(country);
        run(1000, () -> false); // native ads land and shift the rows
        return main;
    }

    /** MainActivity up to the consent form, unanswered. */
    private MainActivity open() throws InterruptedException {
        TestSupport.setupPicasso();
        // The activity is built directly here rather than through the splash screen, so the
        // country code the splash would have saved is written first.
        TestSupport.prefs().edit().putString("ccode", "TR").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The form is shown asynchronously, so the helper waits up to 5 s for a showing dialog
        // before handing the activity back.
        assertTrue(run(5000, () -> form() != null && form().isShowing()));
        return main;
    }

    /**
     * Returns whichever AlertDialog was shown last; tests compare instances to tell a freshly
     * shown consent form from the first one.
     */
    private static AlertDialog form() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The trailing space ends the path as it appears in a request line such as "GET /path
     * HTTP/1.1", so a longer path sharing the same prefix is not counted.
     */
    private long hits(String path) {
        return servers.hits(path + " ");
    }

    /**
     * Returns the title of the notification posted under MainActivity.notificationId, or null when
     * none is posted, so the same helper proves a notification appears on play and disappears on
     * stop.
     */
    private String notificationTitle() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(MainActivity.notificationId);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static boolean snackbar(View v, String text) {
        return TestSupport.snackbars(v).contains(text);
    }

    /**
     * Both parts are needed: a ready player whose view is hidden, or a visible view over a player
     * still buffering, does not count as playing.
     */
    private static boolean playing(MainActivity main) {
        return main.player.getPlaybackState() == Player.STATE_READY && main.playerView.getVisibility() == View.VISIBLE;
    }

    private void assertStopped(MainActivity main) throws InterruptedException {
        // With a condition that is never true, run just lets 100 ms pass so the stop handling
        // finishes before the three checks.
        run(100, () -> false);
        assertEquals(View.GONE, main.playerView.getVisibility());
        assertEquals(Player.STATE_IDLE, main.player.getPlaybackState());
        assertNull(notificationTitle());
    }

    @Test
    public void songPlaysResolvedStreamWithTitleAndNotificationAndCloseResetsRows() throws Exception {
        MainActivity main = start("TR");
        DownloadViewHolder row = TestSupport.row(main, DownloadViewHolder.class, 0);
        String title = row.item.title;
        assertEquals("Night Train to Nowhere", title);
        // The first song's address now answers 302 pointing at another file, so the request counts
        // show which address the player ends up streaming.
        servers.override("/media/night-train-to-nowhere.mp3",
                () -> new MockResponse().setResponseCode(302).setHeader("Location", servers.url("media/glass-river.mp3")));
        row.mp3Play.performClick();
        assertTrue(run(5000, () -> playing(main) && title.equals(notificationTitle())));
        assertEquals(title, main.songNameView.getText().toString());
        assertTrue(row.item.playing);
        // the resolver follows the redirect; the player streams the address it ended at
        assertEquals(1, hits("/media/night-train-to-nowhere.mp3"));
        assertEquals(2, hits("/media/glass-river.mp3"));

        // Closing must also clear the playing flag on every DownloadEntry and bring back the play
        // button that was hidden while the row played.
        main.findViewById(R.id.close_tv).performClick();
        assertStopped(main);
        for (Object o : main.songAdapter.items) assertFalse(o instanceof DownloadEntry && ((DownloadEntry) o).playing);
        assertEquals(View.VISIBLE, TestSupport.row(main, DownloadViewHolder.class, 0).mp3Play.getVisibility());
    }

    @Test
    public void playbackEndAndSourceErrorHidePlayer() throws Exception {
        MainActivity main = start("TR");
        DownloadViewHolder first = TestSupport.row(main, DownloadViewHolder.class, 0), second = TestSupport.row(main, DownloadViewHolder.class, 1);
        first.mp3Play.performClick();
        assertTrue(run(5000, () -> playing(main)));
        // the stand-in media plays 1 s
        assertTrue(run(1500, () -> main.playerView.getVisibility() == View.GONE));
        assertStopped(main);
        assertFalse(first.item.playing);

        // The first request to the second row's audio succeeds and every later one answers 404, so
        // the row resolves its address but the player's own fetch fails; reaching two calls means
        // both happened and the error path then runs.
        AtomicInteger calls = new AtomicInteger();
        servers.override(new URL(second.item.audioUrl).getPath(),
                () -> new MockResponse().setResponseCode(calls.getAndIncrement() == 0 ? 200 : 404));
        second.mp3Play.performClick();
        assertTrue(run(5000, () -> calls.get() == 2));
        assertTrue(run(1000, () -> main.playerView.getVisibility() == View.GONE));
        assertStopped(main);
        assertFalse(second.item.playing);
    }

    @Test
    public void streamUrlRetriesAfter4sOnEmptyReplyAndGivesUpOnNotFound() throws Exception {
        MainActivity main = start("TR");
        DownloadViewHolder row = TestSupport.row(main, DownloadViewHolder.class, 0);
        AtomicInteger calls = new AtomicInteger();
        // Slot 0 holds the time of the first request, slot 1 the second, and slot 2 any later one,
        // so the gap between the first two can be measured.
        long[] at = new long[3];
        servers.override(new URL(row.item.audioUrl).getPath(), () -> {
            int n = calls.get();
            at[Math.min(n, 2)] = SystemClock.uptimeMillis();
            calls.incrementAndGet();
            // An empty 204 reply triggers a retry; the 404 that follows ends the attempts.
            return new MockResponse().setResponseCode(n == 0 ? 204 : 404);
        });
        row.mp3Play.performClick();
        View screen = main.getWindow().getDecorView();
        // The snackbar text is the row's title joined directly to the preparing string, with no
        // separator.
        assertTrue(run(2000, () -> snackbar(screen, row.item.title + main.getString(R.string.mp3_preparing))));
        assertTrue(run(6000, () -> calls.get() == 2));
        // The retry must come at least 4000 ms after the first request, proving the delay rather
        // than an immediate repeat.
        assertTrue(at[1] - at[0] >= 4000);
        assertTrue(run(2000, () -> snackbar(screen, row.item.title + main.getString(R.string.mp3_couldnt_play))));
        assertFalse(row.item.playing || row.item.resolvingStream);
        assertEquals(View.VISIBLE, TestSupport.row(main, DownloadViewHolder.class, 0).mp3Play.getVisibility());
        // Letting a further 4.5 s pass with still two calls shows no third attempt follows the
        // 404.
        run(4500, () -> false);
        assertEquals(2, calls.get());
        assertEquals(View.GONE, main.playerView.getVisibility());
    }

    @Test
    public void downloadedSongPlaysFromDisk() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file sits under the public Music directory in the app's music folder and is named
        // after the first song's title, which is how the row finds it as its mp3Path.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), app.getString(R.string.foldermusics));
        dir.mkdirs();
        File mp3 = new File(dir, "Night Train to Nowhere.mp3");
        Files.write(mp3.toPath(), new byte[40000]);
        MainActivity main = start("TR");
        DownloadViewHolder row = TestSupport.row(main, DownloadViewHolder.class, 0);
        assertEquals(mp3.getAbsolutePath(), row.item.mp3Path);
        assertEquals(View.VISIBLE, row.downloadedMp3Layout.getVisibility());
        // Both the play button and the downloaded-file layout must start the local file with the
        // song's title in the notification and on screen.
        for (View play : new View[]{row.mp3Play, row.downloadedMp3Layout}) {
            play.performClick();
            assertTrue(run(3000, () -> playing(main) && "Night Train to Nowhere".equals(notificationTitle())));
            assertEquals(row.item.title, main.songNameView.getText().toString());
        }
        // No request for the song's remote address means playback came from disk.
        assertEquals(0, hits("/media/night-train-to-nowhere.mp3"));
    }

    @Test
    public void soundRowPlaysItsAudioAndCloseResetsRows() throws Exception {
        // With country "US", row 0 is a DownloadViewHolder2, whose item is held in song rather
        // than item.
        MainActivity main = start("US");
        DownloadViewHolder2 row = TestSupport.row(main, DownloadViewHolder2.class, 0);
        String title = row.song.title;
        row.playText.performClick();
        assertTrue(run(5000, () -> playing(main) && title.equals(notificationTitle())));
        assertEquals(title, main.songNameView.getText().toString());
        // The sound's audio is fetched exactly once; there is no separate resolving request before
        // the player's fetch.
        assertEquals(1, hits(new URL(row.song.audioUrl).getPath()));
        assertTrue(row.song.playing);
        main.findViewById(R.id.close_tv).performClick();
        assertStopped(main);
        for (Object o : main.soundAdapter.items) assertFalse(o instanceof MediaEntry && ((MediaEntry) o).playing);
    }

    @Test
    public void backShowsExitDialogWhoseBackKeepsAndExitFinishes() throws Exception {
        MainActivity main = start("TR");
        // Each pass presses Back once: the first closes the RateDialog with backBt and the
        // activity stays; the second closes it with exit, which finishes the activity.
        for (int id : new int[]{R.id.backBt, R.id.exit}) {
            main.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof RateDialog && dialog.isShowing());
            assertFalse(main.isFinishing());
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateInExitDialogOpensStoreThenTwoBacksWithin2800msExit() throws Exception {
        MainActivity main = start("TR");
        main.onBackPressed();
        RateDialog dialog = (RateDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rating opens the store app's details link for this package and sets dontShowAgain, so
        // later Back presses skip the dialog.
        assertEquals("market://details?id=com.melsalin.indirme", store.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(TestSupport.prefs().getBoolean("dontShowAgain", false));

        View screen = main.getWindow().getDecorView();
        String hint = main.getString(R.string.exit_tap);
        main.onBackPressed();
        assertFalse(dialog.isShowing());
        // The exit hint is absent 600 ms after the press but appears within the next 400 ms. The 2
        // s wait that follows puts the next press about 3 s after the first, past the 2800 ms
        // window, so only the press after it exits.
        run(600, () -> false);
        assertFalse(snackbar(screen, hint));
        assertTrue(run(400, () -> snackbar(screen, hint)));
        run(2000, () -> false);
        main.onBackPressed();
        assertFalse("a Back 3 s after the first is a new first press", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerSharesOpensPrivacyContactAndRatesWithWebFallback() throws Exception {
        MainActivity main = start("TR");
        Menu menu = main.navigationView.getMenu();
        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Sharing sends the store page as plain text, with the http scheme prepended to STORE.
        assertEquals("http://" + STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.nav_contact, 0);
        assertEquals(Contact.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        menu.performIdentifierAction(R.id.nav_privacy, 0);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy screen is built from the intent the drawer produced and must end up loading
        // privacy.html from the stub server.
        WebView web = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get().findViewById(R.id.webView1);
        assertTrue(run(5000, () -> shadowOf(web).getLastLoadedUrl() != null));
        assertEquals(servers.url("privacy.html"), shadowOf(web).getLastLoadedUrl());
        // An error page or an empty reply names no page: nothing loads, nothing breaks.
        for (String body : new String[]{"<html>Internal Server Error</html>", ""}) {
            // PrivacyActivity reads the page to load from /static/contact.js. The count is taken
            // before each build so the wait below sees this build's own request.
            servers.override("/static/contact.js", 500, body);
            long asked = hits("/static/contact.js");
            WebView none = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get().findViewById(R.id.webView1);
            assertTrue(run(5000, () -> hits("/static/contact.js") > asked));
            // Waiting another 500 ms after the request lets a late load show up before asserting
            // none happened.
            run(500, () -> false);
            assertNull(shadowOf(none).getLastLoadedUrl());
        }

        menu.performIdentifierAction(R.id.nav_rateus, 0);
        assertEquals("market://details?id=com.melsalin.indirme", shadowOf(main).getNextStartedActivity().getDataString());
        // no store app: the market link is unresolvable and the web page opens instead
        Intent web2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + STORE));
        // Only the web intent gets a resolver. With checkActivities on, starting an intent that no
        // activity resolves throws ActivityNotFoundException, so the market link fails and the web
        // intent is what must start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web2, new ResolveInfo());
        shadowOf(app).checkActivities(true);
        menu.performIdentifierAction(R.id.nav_rateus, 0);
        assertEquals(web2.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void consentChoiceIsStoredAdsGoOnAndRevokeAsksAgain() throws Exception {
        MainActivity main = open();
        AlertDialog first = form();
        // The consent form offers three items; item 1 gives non-personalised consent and item 2
        // leads to the purchase dialog.
        assertEquals(3, shadowOf(first).getItems().length);
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_revoke_consent).isVisible());
        // The content list is not requested while consent is unanswered; it is fetched once only
        // after a choice is made.
        assertEquals(0, hits("/static/sounds.js"));
        shadowOf(first).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
        assertTrue(run(7000, () -> main.resultList.isShown() && main.songAdapter != null));
        assertEquals(1, hits("/static/sounds.js"));

        // Revoking resets the stored status to UNKNOWN and must show a new form instance, not the
        // first one again.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_revoke_consent, 0);
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(main).getConsentStatus());
        assertTrue(run(2000, () -> form() != first && form().isShowing()));
    }

    @Test
    public void adFreeChoiceOpensPurchaseDialogWhoseDismissalAsksAgain() throws Exception {
        MainActivity main = open();
        AlertDialog first = form();
        // Choosing the ad-free item shows the purchase dialog and leaves consent UNKNOWN; backing
        // out of it brings a new form, and content is still not fetched.
        shadowOf(first).clickOnItem(2);
        Dialog purchase = ShadowDialog.getLatestDialog();
        assertTrue(purchase instanceof PurchaseDialog && purchase.isShowing());
        assertTrue(purchase.findViewById(R.id.monthly_plan) != null);
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(main).getConsentStatus());
        purchase.onBackPressed();
        assertTrue(run(2000, () -> form() != first && form().isShowing()));
        assertEquals(0, hits("/static/sounds.js"));
    }
}
