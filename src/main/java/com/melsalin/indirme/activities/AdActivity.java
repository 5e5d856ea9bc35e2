/*
 * Displays the activity_ad layout for 950 ms, then finishes itself from a callback posted to the
 * main looper, asking for no enter or exit animation.
 */
package com.melsalin.indirme.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.melsalin.indirme.R;

public class AdActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate so that the anonymous Runnables can call the activity's methods
     * through a plain field.
     */
    AdActivity self;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        self = this;

        // closes itself shortly after opening, without transition animation
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The handler already posts to the main looper, so runOnUiThread runs this block
                // at once instead of queueing it again.
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zero animations are requested both before and after finish(), so the
                        // close shows no transition.
                        self.overridePendingTransition(0, 0);
                        self.finish();
                        self.overridePendingTransition(0, 0);
                    }
                });
            }
        }, 950);
    }
}
