package com.melsalin.indirme.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.b.d;
import com.google.android.exoplayer2.c.c;
import com.google.android.exoplayer2.c.g;
import com.google.android.exoplayer2.d.z;
import com.google.android.exoplayer2.e.h;
import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.i;
import com.google.android.exoplayer2.m;
import com.google.android.exoplayer2.source.u;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.j;
import com.melsalin.indirme.R;

import java.io.File;

/**
 * Plays the file whose path arrives in the "videoUrl" extra. The a and b overrides at the bottom
 * are the callbacks of h, and they only log or do nothing.
 */
public class VideoPlayerActivity extends AppCompatActivity implements h {

    public boolean initialized = false;
    private String videoUrl = "";
    private ac player;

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

        Bundle extras = getIntent().getExtras();
        // finish() only schedules the close, so the player setup below still runs with videoUrl
        // left at its initial value.
        if (extras == null) {
            finish();
        } else {
            videoUrl = extras.getString("videoUrl");
        }

        com.google.android.exoplayer2.upstream.h bandwidthMeter =
                new com.google.android.exoplayer2.upstream.h();
        final com.google.android.exoplayer2.c.a.a_2 videoTrackSelectionFactory = new com.google.android.exoplayer2.c.a.a_2(bandwidthMeter);
        final c trackSelector = new c(videoTrackSelectionFactory);
        player = i.a(this, trackSelector);

        playerView = new SimpleExoPlayerView(this);
        // This replaces the view built on the line above with the one from the layout, so
        // player_view must be a SimpleExoPlayerView or this cast throws.
        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        // This screen logs under the tag MainActivity, so filter on that tag to follow it.
        Log.v("MainActivity", "height : " + playerView.getResources().getConfiguration().screenHeightDp + " weight: " + playerView.getResources().getConfiguration().screenWidthDp);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);

        // videoUrl is read here as a local filesystem path, not a network address.
        Uri uri = Uri.fromFile(new File(videoUrl));
        j dataSourceFactory = new j(this,  z.a(this,"exoplayer2example"), bandwidthMeter);
        c_2 extractorsFactory = new c_2();
        com.google.android.exoplayer2.source.h videoSource = new com.google.android.exoplayer2.source.h(uri, dataSourceFactory, extractorsFactory, null, null);
        // It is final so the error listener can reach it. Only the error path uses it; the first
        // start uses videoSource.
        final com.google.android.exoplayer2.source.j wrappedSource = new com.google.android.exoplayer2.source.j(videoSource);

        //Prepare the player with the source.
        player.a(videoSource);

        //register listener
        player.a(new com.google.android.exoplayer2.h.a() {
            @Override
            public void a(ExoPlaybackException error) {
                // On an error the player gets j(), then wrappedSource, then a(true), in the same
                // source-then-a(true) order as the first start.
                Log.v("MainActivity", "Listener-onPlayerError...");
                player.j();
                player.a(wrappedSource);
                player.a(true);
            }

            @Override
            public void a(ad timeline, Object manifest, int reason) {

            }

            @Override
            public void a(u trackGroups, g trackSelections) {
                Log.v("MainActivity", "Listener-onTracksChanged... ");
            }

            @Override
            public void a(boolean isLoading) {

            }

            @Override
            public void a(boolean playend, int playbackState) {
                // playerView is assigned before this listener is created, so it is not null here.
                Log.v("MainActivity", "Listener-onPlayerStateChanged..." + playbackState + "|||" + "isDrawingCacheEnabled():" + playerView.isDrawingCacheEnabled());
            }

            @Override
            public void a_(int repeatMode) {

            }

            @Override
            public void b(boolean shuffleModeEnabled) {

            }

            @Override
            public void b(int shuffleMode) {

            }

            @Override
            public void a() {

            }

            @Override
            public void a(t playbackParameters) {

            }
        });

        player.a(true);
        player.a(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("MainActivity", "onDestroy()...");

        // The player is built in every onCreate, and this is the only place player.i() runs, since
        // the other lifecycle overrides only log.
        player.i();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("MainActivity", "onPause()...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("MainActivity", "onResume()...");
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
    public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Only width and height are used; rotation and pixel ratio are ignored.
        Log.v("MainActivity", "onVideoSizeChanged [ width: " + width + " height: " + height + "]");
    }

    @Override
    public void a(Surface surface) {

    }

    @Override
    public void a(d decoderCounters) {

    }

    @Override
    public void b(d decoderCounters) {

    }

    @Override
    public void a(m format) {

    }

    @Override
    public void a(int droppedFrames, long elapsedMs) {

    }

    @Override
    public void a(String decoderName, long elapsedRealtimeMs, long timeToSurfaceRenderedUs) {

    }
}
