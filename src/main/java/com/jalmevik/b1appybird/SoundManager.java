/*
 * Plays the game's three sound effects through a SoundPool built on a background thread. The pool,
 * its loaded samples and a map from the fixed keys to pool ids are filled in that thread.
 * playSound plays at the music stream's current volume and stays silent until a load has
 * completed.
 */
package com.jalmevik.b1appybird;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.melsalin.indirme.R;

import java.util.HashMap;

class SoundManager {

    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;
    private boolean loaded = false;

    /**
     * Keys into soundIds, not SoundPool sample ids.
     */
    int hitSound = 1;
    int loseSound = 2;
    int endGameSound = 3;

    SoundManager(final Context context) {
        // Building the pool and loading samples runs off the caller's thread. soundPool and
        // soundIds stay null until it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, the pool is built with audio attributes

                    SoundPool.Builder spb = new SoundPool.Builder();
                    spb.setMaxStreams(10);
                    AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                    spb.setAudioAttributes(attrBuilder.build());
                    soundPool = spb.build();
                } else {
                    // Older releases use the stream-type constructor, capped at 10 streams like
                    // the builder path.
                    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
                }

                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Set when a sample finishes loading; playSound checks it before touching
                        // the pool.
                        loaded = true;
                    }
                });
                soundIds = new HashMap<>();
                soundIds.put(hitSound, soundPool.load(context, R.raw.hit, 1));
                soundIds.put(loseSound, soundPool.load(context, R.raw.lose, 1));
                soundIds.put(endGameSound, soundPool.load(context, R.raw.endgame, 1));
            }
        }).start();
    }

    void playSound(Context context, int key) {
        // Getting the user sound settings
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume is the music stream's fraction of its maximum; 7 of 15 plays at about 0.47 on
        // both channels.
        float actualVolume = audioManager != null ? (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
        float maxVolume = audioManager != null ? (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
        float volume = actualVolume / maxVolume;

        if (loaded) {
            // Plays at priority 1, no loop, normal rate.
            soundPool.play(soundIds.get(key), volume, volume, 1, 0, 1f);
        }
    }
}
