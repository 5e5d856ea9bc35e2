/*
 * Lets tests drive GameView's render thread without a real surface. lockCanvas hands out a Canvas
 * over one shared ARGB bitmap and records the calling thread. unlockCanvasAndPost then signals
 * drawn and blocks on next, so the test sees each frame before the loop can draw another. The
 * other SurfaceHolder methods do nothing or return fixed values.
 */
package com.jalmevik.b1appybird;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.Semaphore;

/** A SurfaceHolder over a bitmap; each posted frame waits for the harness to allow the next. */
public class FrameHolder implements SurfaceHolder {
    public final Bitmap frame;
    /**
     * Both start with no permits. drawn gains one per posted frame, and the test releases next to
     * let the loop past its post.
     */
    public final Semaphore drawn = new Semaphore(0), next = new Semaphore(0);
    public volatile boolean stepping = true;
    public volatile Thread loop;

    public FrameHolder(int width, int height) {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Clearing stepping first keeps later posts from blocking, and setRunning(false) lets the loop
     * end. The release wakes a loop already parked in a post. The join is skipped if no frame was
     * ever locked, and it waits at most five seconds.
     */
    public void stop(GameView view) throws InterruptedException {
        stepping = false;
        view.setRunning(false);
        next.release();
        if (loop != null) loop.join(5000);
    }

    @Override
    public Canvas lockCanvas() {
        loop = Thread.currentThread();
        return new Canvas(frame);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        drawn.release();
        if (stepping) next.acquireUninterruptibly();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, frame.getWidth(), frame.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
