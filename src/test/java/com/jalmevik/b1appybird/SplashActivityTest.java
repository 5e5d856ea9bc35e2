/*
 * Tests SplashActivity's timing on Robolectric's paused main looper, where idleFor advances the
 * clock and runs the delayed posts that fall due. Each pair of idles checks a deadline from 100 ms
 * before and 100 ms after. The static exitRequested flag is reset after each test because it
 * outlives the activity.
 */
package com.jalmevik.b1appybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melsalin.indirme.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
    private final SplashActivity splash = controller.get();

    @After
    public void reset() {
        SplashActivity.exitRequested = false;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void countdownThenSecondBackgroundAt3sThenStartAt6s() {
        TextView countdown = splash.findViewById(R.id.tvCountdown);
        assertEquals(splash.getString(R.string.newlives, 30), countdown.getText().toString());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        View root = splash.findViewById(R.id.rlsplash);
        // At 2.9 s the root still has a plain colour background, and by 3.1 s launch_image has
        // replaced it.
        idle(2900);
        assertTrue(root.getBackground() instanceof ColorDrawable);
        idle(200);
        assertEquals(R.drawable.launch_image, shadowOf(root.getBackground()).getCreatedFromResId());
        // At 5.9 s in total nothing has been started, and by 6.1 s Start has been launched.
        idle(2800);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(200);
        assertEquals(Start.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Reopened by the lives-full notice: Start again after a single delay.
        controller.newIntent(new Intent(splash, SplashActivity.class));
        // After newIntent, one 3 s delay leads to Start, instead of the two stages of the first
        // launch.
        idle(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(200);
        assertEquals(Start.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingBeforeTheTimerOpensNothing() {
        // Back is pressed and the activity is destroyed before any deadline. Idling 7 s, past the
        // 6 s mark, must start nothing.
        splash.onBackPressed();
        controller.pause().stop().destroy();
        idle(7000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void exitRequestFinishesItOnItsNextResumeOnly() {
        // The flag is only read on resume. Set while the activity is stopped, it finishes the
        // activity on restart and is cleared, so a splash built afterwards runs normally.
        controller.pause().stop();
        SplashActivity.exitRequested = true;
        controller.restart().resume();
        assertTrue(splash.isFinishing());
        assertFalse(SplashActivity.exitRequested);
        assertFalse(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
    }
}
