// Stand-in for ExoPlayer's SimpleExoPlayer, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Decodes and plays nothing, unlike ExoPlayer: prepare reads the whole source on a loader thread,
 * then a main-looper timer stands in for playback and ends or loops after a length derived from
 * the byte count.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private static final long BYTES_PER_SECOND = 16000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endOfMedia = this::onEndOfMedia;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean looping;
    private int generation;
    private long durationMs;
    private long positionMs;
    private long playingSinceMs = -1;

    protected SimpleExoPlayer() {}

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoDebugListener(VideoRendererEventListener listener) {
        // No video renderer here, so there are no video events to report.
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        pauseClock();
        final int loadGeneration = ++generation;
        looping = mediaSource instanceof LoopingMediaSource;
        positionMs = 0;
        setPlaybackState(STATE_BUFFERING);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                long length = 0;
                IOException failure = null;
                try {
                    length = mediaSource.readMedia();
                } catch (IOException e) {
                    failure = e;
                }
                final long mediaLength = length;
                final IOException error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadGeneration == generation) {
                            onLoaded(mediaLength, error);
                        }
                    }
                });
            }
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onLoaded(long length, IOException error) {
        if (error != null) {
            ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(exception);
            }
            setPlaybackState(STATE_IDLE);
            return;
        }
        // Duration assumes 16000 bytes per second with a one-second floor, so 480000 bytes give
        // 30000 ms and an empty file gives 1000 ms.
        durationMs = Math.max(1000, length * 1000 / BYTES_PER_SECOND);
        setPlaybackState(STATE_READY);
        resumeClock();
    }

    private void onEndOfMedia() {
        playingSinceMs = -1;
        positionMs = 0;
        if (looping) {
            resumeClock();
            for (Player.EventListener listener : listeners) {
                listener.onPositionDiscontinuity(0);
            }
        } else {
            setPlaybackState(STATE_ENDED);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            pauseClock();
            this.playWhenReady = playWhenReady;
            resumeClock();
            notifyPlayerState();
        }
    }

    @Override
    public void stop() {
        pauseClock();
        generation++;
        positionMs = 0;
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        listeners.clear();
        stop();
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            notifyPlayerState();
        }
    }

    private void notifyPlayerState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void pauseClock() {
        if (playingSinceMs >= 0) {
            positionMs += SystemClock.uptimeMillis() - playingSinceMs;
            playingSinceMs = -1;
            handler.removeCallbacks(endOfMedia);
        }
    }

    private void resumeClock() {
        if (playWhenReady && playbackState == STATE_READY && playingSinceMs < 0) {
            playingSinceMs = SystemClock.uptimeMillis();
            handler.postDelayed(endOfMedia, Math.max(0, durationMs - positionMs));
        }
    }
}
