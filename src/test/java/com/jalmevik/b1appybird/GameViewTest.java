/*
 * Robolectric tests of the mini-game's rules, run through GameRig. Each test stores its starting
 * lives in the default shared preferences and builds a rig whose loop thread is parked after its
 * first frame. The test then runs update and draw itself and taps at coordinates of the 720×1280
 * frame. Assertions read GameView fields (private ones by reflection), saved preferences and
 * SoundPool playback counts. close tears down the rig and resets the static state shared by Start,
 * GameView and SplashActivity, so one test cannot leak into the next.
 */
package com.jalmevik.b1appybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melsalin.indirme.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameViewTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private GameRig rig;

    /**
     * The lives are written before the rig exists, so they are in place when Start is built. The
     * field keeps the rig so close can reach it even if the test fails.
     */
    private GameRig open(int lives) throws Exception {
        prefs.edit().putInt("lives", lives).commit();
        return rig = new GameRig();
    }

    @After
    public void close() throws Exception {
        if (rig != null) rig.close();
    }

    @Test
    public void tapStartsAfterGetReadyThenGravityJumpColumnsAndStarScore() throws Exception {
        GameView view = open(5).view;
        // No frames have run yet, so the get-ready screen has not finished sliding in and this tap
        // is ignored.
        rig.tap(360, 640);
        assertFalse("get-ready still sliding in", view.started);
        rig.play();
        assertTrue(view.started);
        Column first = (Column) GameRig.get(view, "columns1");
        int x = first.getTopRect().left;
        int y = rig.bird().top;
        rig.frames(5);
        assertTrue("falls", rig.bird().top > y);
        // Five frames at delta 1 move the column 25 px, that is 5 px per frame.
        assertEquals("columns move left", x - 25, first.getTopRect().left);
        y = rig.bird().top;
        rig.tap(360, 640);
        rig.frames(1);
        assertTrue("jumps", rig.bird().top < y);

        // The gap's lower edge sits 160 px below the bird's top, so the bird passes through the
        // gap and takes the star within two frames.
        rig.column(rig.bird().top + 160);
        rig.frames(2);
        assertFalse(view.dead);
        assertEquals("star scores once", 1, view.score);
        assertEquals(1, prefs.getInt("highscore", 0));
        assertEquals(1, rig.played(R.raw.hit));
        // At x -255 the column is past the left edge. The next frames wrap it beyond the right
        // edge at 720 and clear firstColumnPassed, so its star can score again.
        GameRig.set(first, "columnX", -255);
        rig.frames(2);
        assertTrue("a column gone left comes back from the right", first.getTopRect().left > 720);
        assertFalse("with its star", view.firstColumnPassed);
    }

    @Test
    public void columnTopAndGroundKillEachTakingALife() throws Exception {
        GameView view = open(5).view;
        // There is one round per cause of death. Kill 1 flies into column 1, kill 2 taps every
        // frame until the bird reaches the top, and kill 3 lets it fall to the ground. Each death
        // costs one life, saved to preferences, and plays the lose sound once more.
        for (int kill = 1; kill <= 3; kill++) {
            rig.play();
            if (kill == 1) {
                rig.hitColumn();
            }
            for (int i = 0; i < 120 && !view.dead; i++) {
                if (kill == 2) rig.tap(360, 640);
                rig.frames(1);
            }
            assertTrue(view.dead);
            if (kill == 2) assertTrue("top", rig.bird().top <= 0);
            if (kill == 3) assertTrue("ground", rig.bird().bottom >= view.groundRect.top);
            // Lives are checked only after the death screen has had 11 frames to slide in. The tap
            // at (200, 900) is its continue button.
            rig.frames(11);
            assertEquals(5 - kill, view.lives);
            assertEquals(5 - kill, prefs.getInt("lives", 0));
            assertEquals(kill, rig.played(R.raw.lose));
            rig.tap(200, 900);
            assertFalse(view.dead);
        }
    }

    @Test
    public void continueKeepsScoreQuitEndsAndEveryThirdRetryShowsTheInterstitial() throws Exception {
        GameView view = open(5).view;
        rig.play();
        view.score = 3;
        rig.column(rig.bird().top);
        // With the gap's lower edge at the bird's top, the bird is inside the lower column, and
        // two frames are enough to die.
        rig.frames(2);
        rig.tap(200, 900);
        assertTrue("continue waits for the death screen", view.dead);
        rig.frames(10);
        rig.tap(200, 900);
        assertFalse(view.dead || view.started);
        assertEquals(3, view.score);
        // Each retry dies, taps (500, 900) to quit into game-over (which plays endgame once), then
        // after ten frames taps (360, 860) to retry. Only the third retry consumes the
        // interstitial, and idling the main looper afterwards lets the next one load.
        for (int retry = 1; retry <= 3; retry++) {
            rig.play();
            rig.hitColumn();
            rig.tap(500, 900);
            assertTrue("quit", view.outOfLives);
            assertEquals(retry, rig.played(R.raw.endgame));
            rig.tap(360, 860);
            assertTrue("retry waits for the game-over screen", view.dead);
            rig.frames(10);
            assertTrue(Start.interstitialAd.isLoaded());
            rig.tap(360, 860);
            assertFalse(view.dead || view.started);
            assertEquals(0, view.score);
            assertEquals("interstitial shown on retry " + retry, retry == 3, !Start.interstitialAd.isLoaded());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the next one loads once it closes", Start.interstitialAd.isLoaded());
    }

    @Test
    public void outOfLivesIsGameOverWhereOnlyRetryAnswers() throws Exception {
        // With one life, the first death brings lives to 0 and goes straight to game-over.
        GameView view = open(1).view;
        rig.play();
        rig.hitColumn();
        assertEquals(0, prefs.getInt("lives", -1));
        rig.tap(200, 900);
        assertTrue("only retry answers", view.dead);
        rig.tap(360, 860);
        assertFalse(view.dead);
        // This has the same action and extras as the tick LivesTimerService broadcasts. Idling
        // delivers it to Start on the main thread and sets its lives to 0.
        rig.start.sendBroadcast(new Intent("com.envato.b1appybird.LIVES_TIMER").putExtra("lives", 0).putExtra("time", "29:59"));
        shadowOf(Looper.getMainLooper()).idle();
        rig.play();
        for (int i = 0; i < 120 && !view.dead; i++) rig.frames(1);
        rig.frames(11);
        assertTrue("ground death once Start has 0 lives", view.outOfLives);
    }

    @Test
    public void extraLifeEveryTenStarsUnlessADeathComesBetween() throws Exception {
        // Starting with 3 lives leaves room for the extra life to show as 4.
        GameView view = open(3).view;
        rig.play();
        // scoreFirstColumn is called directly ten times to make ten stars. The extra life appears
        // after the next frame.
        for (int i = 0; i < 10; i++) view.scoreFirstColumn();
        rig.frames(1);
        assertEquals(4, view.lives);
        assertEquals(4, prefs.getInt("lives", 0));
        // Nine more stars are followed by a death, which restarts the count. After continuing, the
        // next star is only the first of a new ten, so lives stay at 3 (4 minus the death).
        for (int i = 0; i < 9; i++) view.scoreFirstColumn();
        rig.hitColumn();
        rig.tap(200, 900);
        rig.play();
        view.scoreFirstColumn();
        rig.frames(1);
        assertEquals(3, view.lives);
    }

    @Test
    public void pauseFreezesPlayAndSoundButtonIsSavedAndSilencesTheGame() throws Exception {
        GameView view = open(5).view;
        rig.play();
        // (40, 40) is the pause button in the top-left corner, and a second tap there resumes.
        rig.tap(40, 40);
        assertTrue(view.paused);
        Rect bird = new Rect(rig.bird());
        int column = ((Column) GameRig.get(view, "columns1")).getTopRect().left;
        // Five paused frames must leave both the bird and the column exactly where they were.
        rig.frames(5);
        assertEquals(bird, rig.bird());
        assertEquals(column, ((Column) GameRig.get(view, "columns1")).getTopRect().left);
        rig.tap(40, 40);
        rig.frames(1);
        assertFalse(view.paused);
        assertTrue(rig.bird().top > bird.top);

        // (670, 40) is the sound button in the top-right corner. Its state is saved under soundon.
        rig.tap(670, 40);
        assertFalse(view.soundOn);
        assertFalse(prefs.getBoolean("soundon", true));
        rig.column(rig.bird().top + 160);
        rig.frames(1);
        assertEquals(1, view.score);
        rig.hitColumn();
        rig.tap(500, 900);
        assertTrue(view.outOfLives);
        // With sound off, scoring, dying and quitting all play nothing.
        assertEquals(0, rig.played(R.raw.hit) + rig.played(R.raw.lose));
        assertEquals("sound off: no end-game sound on quit", 0, rig.played(R.raw.endgame));
    }
}
