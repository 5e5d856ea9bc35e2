/*
 * Repeatedly updates and draws the GameView onto the SurfaceHolder at a rate set by the
 * overallgamespeed resource. Each pass runs only while GameView.surfaceReady is set. It measures
 * the real time since the previous pass and passes it to update as a multiple of the nominal
 * frame. It then draws, posts the canvas and sleeps out the rest of the frame.
 */
package com.jalmevik.b1appybird;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

import com.melsalin.indirme.R;

class GameLoop extends Thread {

	private long frameNanos;
	private long elapsedNanos;
	private GameView gameView;
	private final SurfaceHolder surfaceHolder;
	// volatile, so a setRunning(false) from the UI thread is seen by the loop thread.
	private volatile boolean running = false;

	GameLoop(GameView gameView, SurfaceHolder holder) {
		this.gameView = gameView;
		this.surfaceHolder = holder;

		// Nominal frame length: a resource of 60 gives 16,666,666 ns.
		frameNanos = 1000000000
				/ gameView.getResources().getInteger(R.integer.overallgamespeed);
	}

	void setRunning(boolean run) {
		this.running = run;
	}

	@Override
	public void run() {
		Canvas c = null;
		long frameStartTime = System.nanoTime(), time;
		long deltaNanos;

		while (running) {
			if (GameView.surfaceReady) {
				time = System.nanoTime();
				deltaNanos = time - frameStartTime;
				// 1.0 for an on-time frame; a 33 ms pass at 60 per second gives about 2.
				double deltaModifier = deltaNanos / (double) frameNanos;

				elapsedNanos += deltaNanos;

				if (elapsedNanos >= 1000000000)
					elapsedNanos = 0;

				gameView.update(deltaModifier);

				c = surfaceHolder.lockCanvas();

				try {
					synchronized (surfaceHolder) {

						if (c != null)
							gameView.draw(c);

					}
				} finally {

					// Inside finally, so a failing draw still posts and releases the locked
					// canvas.
					if (c != null) {
						try {
							surfaceHolder.unlockCanvasAndPost(c);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

				try {
					// Sleep for whatever is left of this frame's time slot
					long sleepMillis = (time - System.nanoTime() + frameNanos) / 1000000;
					if (sleepMillis > 0)
						sleep(sleepMillis);
				} catch (InterruptedException e) {

					Log.e("error", "" + e);
				}

				// Taken before update, so the next delta covers update, draw and sleep.
				frameStartTime = time;

			}
		}

	}
}
