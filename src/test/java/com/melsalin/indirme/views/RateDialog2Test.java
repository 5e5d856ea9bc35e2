/*
 * Checks when MainActivity.incrementDownloadCountAndPrompt raises RateDialog2, and what its stars
 * and button do. The stored downloadCount and rated_already flag are seeded through
 * TestSupport.prefs. prompt calls the method, idles the main looper and compares the number of
 * shown RateDialog2 instances before and after. The first test reaches the counter through a real
 * MP3 click on a row instead.
 */
package com.melsalin.indirme.views;

import static com.melsalin.indirme.TestSupport.prefs;
import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.melsalin.indirme.R;
import com.melsalin.indirme.TestSupport;
import com.melsalin.indirme.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RateDialog2Test {
    @Rule
    public StubServers servers = new StubServers("TR");
    private MainActivity main;

    @Before
    public void setUp() throws InterruptedException {
        // Granted up front so the MP3 click in the first test downloads without the permission
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main = TestSupport.startMain("TR");
    }

    @After
    public void tearDown() {
        MainActivity.instance = null;
    }

    /**
     * getShownDialogs keeps dialogs that have since been closed, so callers compare counts before
     * and after.
     */
    private int rateDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof RateDialog2) n++;
        return n;
    }

    /** Calls the app's counter with the stored count and rated flag; returns whether a RateDialog2 came up. */
    private boolean prompt(int count, boolean rated) {
        prefs().edit().putInt("downloadCount", count).putBoolean("rated_already", rated).commit();
        int before = rateDialogs();
        main.incrementDownloadCountAndPrompt();
        shadowOf(Looper.getMainLooper()).idle();
        // Every call raises the count by one, whether or not a dialog comes up.
        assertEquals(count + 1, prefs().getInt("downloadCount", 0));
        // A new RateDialog2 must have appeared, and the latest dialog must still be showing.
        return rateDialogs() > before && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void thirdDownloadAsksForARating() throws Exception {
        // Seeded to 2 so that the click's finished download is the third.
        prefs().edit().putInt("downloadCount", 2).commit();
        RecyclerView list = main.findViewById(R.id.result_list);
        run(500, () -> false);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof DownloadViewHolder) {
                ((DownloadViewHolder) h).mp3Layout.performClick();
                break;
            }
        }
        // The download must finish within 8 s and raise exactly one rate dialog.
        assertTrue(run(8000, () -> rateDialogs() == 1 && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(3, prefs().getInt("downloadCount", 0));
    }

    @Test
    public void promptsOnThe3rdAnd23rdUnlessRated() {
        // From seeded counts: 22 becomes the 23rd and prompts, while the 4th and 13th do not;
        // rated_already suppresses the 3rd and 23rd.
        assertTrue("23rd", prompt(22, false));
        assertFalse("4th", prompt(3, false));
        assertFalse("13th", prompt(12, false));
        assertFalse("3rd, rated", prompt(2, true));
        assertFalse("23rd, rated", prompt(22, true));
    }

    @Test
    public void lowStarsThank() {
        // One or two stars close the rate dialog and show the thanks MessageDialog, without
        // setting rated_already or opening the store.
        for (int star : new int[]{R.id.star_1, R.id.star_2}) {
            assertTrue(prompt(2, false));
            Dialog rate = ShadowDialog.getLatestDialog();
            rate.findViewById(star).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(rate.isShowing());
            MessageDialog thanks = (MessageDialog) ShadowDialog.getLatestDialog();
            assertTrue(thanks.isShowing());
            assertEquals(main.getString(R.string.thanks_for_rating), thanks.messageView.getText().toString());
            assertFalse(prefs().getBoolean("rated_already", false));
            assertNull(shadowOf(main).getNextStartedActivity());
            // Dismissed so that the next loop's latest dialog is the new rate dialog.
            thanks.dismiss();
        }
    }

    @Test
    public void highStarsAndTheButtonOpenTheStore() {
        // Three to five stars and the rate button open the store through an ACTION_VIEW market URI
        // for the app's package.
        for (int id : new int[]{R.id.star_3, R.id.star_4, R.id.star_5, R.id.rate_button}) {
            assertTrue(prompt(2, false));
            Dialog rate = ShadowDialog.getLatestDialog();
            rate.findViewById(id).performClick();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.melsalin.indirme", store.getDataString());
            // Each loop's prompt(2, false) resets the flag, so this check sees the effect of this
            // click only.
            assertTrue(prefs().getBoolean("rated_already", false));
            assertFalse(rate.isShowing());
        }
    }
}
