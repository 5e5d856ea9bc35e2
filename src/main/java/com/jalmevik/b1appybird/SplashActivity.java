/*
 * Shows the splash layout, and hides the lives-reset countdown text when lives are turned off. It
 * then runs a Handler chain: after delayMs the background switches to the launch image, and after
 * another delayMs the Start activity opens. onNewIntent posts the chain again. onDestroy removes
 * pending posts. The static exitRequested flag makes the splash finish itself on its next resume.
 */
package com.jalmevik.b1appybird;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsalin.indirme.R;

public class SplashActivity extends Activity{

    /**
     * Static, so it can be set from elsewhere; onResume consumes it.
     */
    public static boolean exitRequested = false;
    private int delayMs = 3000; // delay in milliseconds before switching to the second image
    private int splashImageRes = R.drawable.launch_image;
    private boolean imageShown = false;
    private final Handler handler = new Handler();
    private void setupSplash(){
        int livesOnOffState = getResources().getInteger(R.integer.livesonoroff);
        final TextView tvCountdown = findViewById(R.id.tvCountdown);
        // The text is formatted with timelivesreset, and the view is hidden when livesonoroff is
        // 0.
        tvCountdown.setText(getResources().getString(R.string.newlives,getResources().getInteger(R.integer.timelivesreset)));
        if(livesOnOffState == 0){tvCountdown.setVisibility(View.GONE);}
        Log.d("trad","Calling onCreate");

        // The same Runnable reposts itself once, so Start opens about 2×delayMs (6000 ms) after
        // setup.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(imageShown){
                    openStartScreen();
                    // Clearing stops any duplicate chain that onNewIntent posted.
                    handler.removeCallbacksAndMessages(null);
                }
                else{
                    RelativeLayout splash = findViewById(R.id.rlsplash);
                    splash.setBackgroundResource(splashImageRes);
                    imageShown = true;
                    handler.postDelayed(this,delayMs);
                }
            }
        },delayMs);
    }

    private void openStartScreen(){
        startActivity(new Intent(SplashActivity.this, Start.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        setupSplash();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("trad","Calling onNewIntent");
        // imageShown may already be true, so this new chain opens Start after a single delay.
        setupSplash();
    }

    @Override
    protected void onDestroy() {
        // A splash left before its timer fires opens nothing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(exitRequested){
            // The flag is reset before finish, so it closes only this one resume.
            exitRequested = false;
            finish();
        }
    }

}
