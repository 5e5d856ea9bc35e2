/*
 * Plays a local video file in a PlayerView that shows on-screen controls, using an ExoPlayer built
 * in onCreate. onCreate reads the path from the intent and wraps it in an extractor media source
 * over a file URI. It prepares the player with that source, attaches an error listener and starts
 * playback. The lifecycle methods then pause, resume and finally release that same player. The
 * activity also registers itself for video renderer events, of which only the size change is
 * logged.
 */
package com.melsalin.indirme.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.melsalin.indirme.R;

import java.io.File;

/**
 * Plays the file whose path arrives in the "videoUrl" extra. The overrides at the bottom are the
 * callbacks of VideoRendererEventListener, and they only log or do nothing.
 */
public class VideoPlayerActivity extends AppCompatActivity implements VideoRendererEventListener {

    public boolean initialized = false;
    /**
     * Holds the path from the intent. It keeps this empty default when the intent has no extras.
     */
    private String videoUrl = "";
    private SimpleExoPlayer player;
    /**
     * Set by the first player error and never cleared, so each activity instance makes at most one
     * retry.
     */
    private boolean retried = false;

    private PlayerView playerView;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        backButton = findViewById(R.id.back_from_video);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // finish() does not return from onCreate. Without extras, the player and source below are
        // still built, using the default videoUrl.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            videoUrl = extras.getString("videoUrl");
        }

        // One bandwidth meter feeds both the adaptive track selection here and the data source
        // factory below, so both see the same transfer measurements.
        DefaultBandwidthMeter bandwidthMeter =
                new DefaultBandwidthMeter();
        final AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // Creates the player that every lifecycle method below drives and that onDestroy releases.
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

        // player_view must be a SimpleExoPlayerView or this cast throws.
        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        // Logs the screen size in dp from the view's configuration.
        Log.v("MainActivity", "height : " + playerView.getResources().getConfiguration().screenHeightDp + " weight: " + playerView.getResources().getConfiguration().screenWidthDp);
        // Shows the built-in playback controls; requesting focus lets them take key events.
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);

        // Uri.fromFile treats videoUrl as a filesystem path and gives a file URI. The extra must
        // therefore be a local path, not a network address.
        Uri uri = Uri.fromFile(new File(videoUrl));
        // The user-agent string only matters for network sources. The bandwidth meter is passed in
        // as the listener for data transfers.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,  Util.getUserAgent(this,"exoplayer2example"), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The two nulls are the event handler and the event listener, so this source reports no
        // load events.
        ExtractorMediaSource videoSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        // Repeats videoSource without end. It is used only when the error listener restarts
        // playback.
        final LoopingMediaSource wrappedSource = new LoopingMediaSource(videoSource);

        //Prepare the player with the source.
        player.prepare(videoSource);

        //register listener
        player.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // On the first error the player gets stop(), then wrappedSource, then
                // setPlayWhenReady(true), in the same order as the first start. A source that
                // fails again stays stopped.
                Log.v("MainActivity", "Listener-onPlayerError...");
                player.stop();
                if (retried)
                    return;
                retried = true;
                player.prepare(wrappedSource);
                player.setPlayWhenReady(true);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v("MainActivity", "Listener-onTracksChanged... ");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Logs the state number and whether the view's drawing cache is on.
                Log.v("MainActivity", "Listener-onPlayerStateChanged..." + playbackState + "|||" + "isDrawingCacheEnabled():" + playerView.isDrawingCacheEnabled());
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        });

        // Playback starts by itself once the prepared source is ready; the controls can pause it
        // afterwards.
        player.setPlayWhenReady(true);
        // Routes video renderer events to this activity's VideoRendererEventListener overrides.
        player.addVideoDebugListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("MainActivity", "onDestroy()...");

        // The player is built in every onCreate, and this is the only place player.release() runs;
        // onPause and onResume only pause and resume it.
        player.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("MainActivity", "onPause()...");
        // Pauses without releasing, so the position and buffer survive until onResume.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("MainActivity", "onResume()...");
        // Resumes the same player. This also starts playback on the first resume after onCreate.
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("MainActivity", "onStart()...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("MainActivity", "onStop()...");
    }


    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Logs the decoded video size in pixels; the rotation and aspect ratio are ignored.
        Log.v("MainActivity", "onVideoSizeChanged [ width: " + width + " height: " + height + "]");
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoEnabled(DecoderCounters decoderCounters) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters decoderCounters) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int droppedFrames, long elapsedMs) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long elapsedRealtimeMs, long timeToSurfaceRenderedUs) {

    }
}
