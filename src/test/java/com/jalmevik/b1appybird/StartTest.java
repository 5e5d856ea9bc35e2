/*
 * Tests the game activity Start through a GameRig. One test checks what it shows on launch: the
 * game drawn on the FrameHolder bitmap, a loaded banner and interstitial, and no leftover notices.
 * The other follows back: the game pauses and a non-cancelable exit dialog appears. No resumes the
 * game on a new loop thread; Yes ends it, finishes Start and flags the splash.
 */
package com.jalmevik.b1appybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.melsalin.indirme.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private GameRig rig;

    @After
    public void close() throws Exception {
        if (rig != null) rig.close();
    }

    @Test
    public void showsTheRunningGameWithABannerAndClearsNotices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notice 1337 is posted before Start opens, and Start must cancel it so none are left.
        notices.notify(1337, new Notification.Builder(app, "bblf").setSmallIcon(R.drawable.star).build());
        rig = new GameRig();
        // A non-zero pixel at (360, 300) of the bitmap shows the loop drew on the FrameHolder.
        assertNotEquals("game drawn on its surface", 0, rig.holder.frame.getPixel(360, 300));
        AdView banner = (AdView) ((ViewGroup) rig.start.findViewById(R.id.adView1)).getChildAt(0);
        // A single child inside the AdView is taken as the sign that the banner loaded.
        assertEquals("banner loaded", 1, banner.getChildCount());
        assertTrue(Start.interstitialAd.isLoaded());
        assertEquals(0, shadowOf(notices).size());
    }

    @Test
    public void backPausesAndAsksToExitNoResumesYesFinishesAndFlagsTheSplash() throws Exception {
        rig = new GameRig();
        rig.start.onBackPressed();
        // Back pauses the game. Releasing next frees the loop parked after its last post, and it
        // must then end within the join instead of drawing on.
        rig.holder.next.release();
        rig.holder.loop.join(5000);
        assertFalse("paused", rig.holder.loop.isAlive());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(rig.start.getString(R.string.exit), shadowOf(dialog).getTitle());
        assertEquals(rig.start.getString(R.string.exitareyousure), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // No closes the dialog and resumes on a new loop thread, so the thread is read again from
        // the view's field.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Thread loop = (Thread) GameRig.get(rig.view, "thread");
        assertTrue("resumed", loop.isAlive());

        rig.start.onBackPressed();
        // Yes ends the loop, finishes Start and sets SplashActivity.exitRequested, which makes the
        // splash finish on its next resume.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(rig.start.isFinishing());
        assertTrue(SplashActivity.exitRequested);
    }
}
