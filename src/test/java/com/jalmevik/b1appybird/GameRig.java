package com.jalmevik.b1appybird;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.melsalin.indirme.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** Start with its game on a FrameHolder: the loop thread draws one frame and waits; tests then step the game themselves. */
final class GameRig {
    final Start start = Robolectric.buildActivity(Start.class).setup().get();
    final GameView view = (GameView) ((FrameLayout) start.findViewById(R.id.flGameView)).getChildAt(0);
    final FrameHolder holder = new FrameHolder(720, 1280);
    private final Canvas canvas = new Canvas();
    private final SoundPool pool;

    /** The three clips load on the sound manager's own thread; the pool then reports them loaded as the system would. */
    GameRig() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the interstitial's load
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        assertTrue("first frame", holder.drawn.tryAcquire(10, TimeUnit.SECONDS));
        for (int i = 0; i < 500 && (get(GameView.soundManager, "soundIds") == null
                || ((Map<?, ?>) get(GameView.soundManager, "soundIds")).size() < 3); i++) {
            Thread.sleep(10);
        }
        pool = (SoundPool) get(GameView.soundManager, "soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.hit, true);
    }

    /** Frames at the target rate (delta 1), as the loop runs them: update, then draw. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            view.update(1);
            view.draw(canvas);
        }
    }

    void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /** Lets the get-ready screen slide in, then taps to start. */
    void play() {
        frames(10);
        tap(360, 640);
    }

    Rect bird() throws Exception {
        return ((BirdSprite) get(view, "bird")).getBounds();
    }

    /** Puts column 1 (moved 5 px by the next frame) over the bird with its gap's lower edge at gapY. */
    void column(int gapY) throws Exception {
        Object c = get(view, "columns1");
        set(c, "columnX", 95);
        set(c, "gapY", gapY);
    }

    /** Flies the bird into column 1's lower part and lets the death screen slide in. */
    void hitColumn() throws Exception {
        column(bird().top);
        frames(12);
    }

    int played(int res) {
        return shadowOf(pool).getResourcePlaybacks(res).size();
    }

    void close() throws Exception {
        holder.stop(view);
        Thread loop = (Thread) get(view, "thread");
        loop.join(5000);
        GameView.surfaceReady = false;
        GameView.soundManager = null;
        Start.lives = 0;
        Start.isBroadcastRunning = false;
        Start.interstitialAd = null;
        SplashActivity.exitRequested = false;
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
