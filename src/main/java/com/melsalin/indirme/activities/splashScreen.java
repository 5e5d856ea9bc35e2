/*
 * Startup splash that checks for a network, looks up the device's country and then opens
 * MainActivity. onPostCreate checks connectivity on the UI thread. When offline, it shows a toast
 * and the offline buttons and starts polling every 3 seconds. When online, loadCountryCode saves a
 * country code in shared preferences under "ccode". After a 2-second pause, waitForCountryCode
 * polls every 100 ms until the countryLoaded flag is set, then starts MainActivity and finishes.
 * That flag is written on OkHttp's callback thread and read on the main thread.
 */
package com.melsalin.indirme.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melsalin.indirme.R;
import com.melsalin.indirme.constants.Constants;
import com.melsalin.indirme.helpers.HttpClientFactory;
import com.melsalin.indirme.helpers.RequestBuilder;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

public class splashScreen extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to true on every path of the request callback (success, network failure or parse error).
     * The 100 ms poll therefore ends once the request completes either way.
     */
    boolean countryLoaded = false;
    OkHttpClient httpClient;
    ImageView splashLogo;
    Button retryButton;
    Button offlinePlayerButton;
    /**
     * Points at this instance so the anonymous threads and runnables can reach the activity.
     */
    public splashScreen activity;
    LinearLayout offlineButtons;
    public TextView tipsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        this.httpClient = HttpClientFactory.createClient();
        this.offlineButtons = findViewById(R.id.offline_buttons);
        ((TextView) findViewById(R.id.splash_app_name_version)).setText(getString(R.string.version) + " v5.1");
        this.tipsTextView = findViewById(R.id.tipsandhits);
        this.splashLogo = findViewById(R.id.splash_logo);
        this.retryButton = findViewById(R.id.retry_button);
        this.retryButton.setOnClickListener(this);
        this.offlinePlayerButton = findViewById(R.id.offline_player);
        this.offlinePlayerButton.setOnClickListener(this);
        this.activity = this;
        // The tips area starts hidden, and the offline branches hide it again.
        findViewById(R.id.tipsLayout).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // sleep(0) adds no delay. The thread only hands the connectivity check back to the UI
        // thread through runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    sleep(0);
                    splashScreen.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!splashScreen.this.isOnline().booleanValue()) {
                                splashScreen.this.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(splashScreen.this.activity, R.string.noSignal, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // The first check inside waitForConnection fails again, so it just
                                // starts the 3-second poll. The offline buttons below are shown
                                // right away.
                                splashScreen.this.waitForConnection();
                                splashScreen.this.offlineButtons.setVisibility(View.VISIBLE);
                                splashScreen.this.offlinePlayerButton.setVisibility(View.VISIBLE);
                                splashScreen.this.retryButton.setVisibility(View.VISIBLE);
                                splashScreen.this.activity.findViewById(R.id.spaceBetween).setVisibility(View.VISIBLE);
                                splashScreen.this.findViewById(R.id.tipsLayout).setVisibility(View.GONE);
                                return;
                            }
                            splashScreen.this.loadCountryCode();
                            splashScreen.this.scheduleNextScreen();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The interrupted path repeats the same check and layout changes, but without
                    // the toast.
                    splashScreen.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!splashScreen.this.isOnline().booleanValue()) {
                                splashScreen.this.waitForConnection();
                                splashScreen.this.offlineButtons.setVisibility(View.VISIBLE);
                                splashScreen.this.offlinePlayerButton.setVisibility(View.VISIBLE);
                                splashScreen.this.retryButton.setVisibility(View.VISIBLE);
                                splashScreen.this.activity.findViewById(R.id.spaceBetween).setVisibility(View.VISIBLE);
                                splashScreen.this.findViewById(R.id.tipsLayout).setVisibility(View.GONE);
                                return;
                            }
                            splashScreen.this.loadCountryCode();
                            splashScreen.this.scheduleNextScreen();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * A network that is still connecting counts as online. No active network counts as offline.
     */
    private Boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return false;
        }
        return true;
    }

    // Re-checks the connection every 3 seconds until online, then continues startup, while the
    // splash is not finishing.
    public void waitForConnection() {
        // When the poll thread finds a connection, this branch runs on that background thread.
        // scheduleNextScreen posts to the main looper, so the screen change still happens on the
        // main thread.
        if (isOnline().booleanValue()) {
            loadCountryCode();
            scheduleNextScreen();
            return;
        }
        // Each round starts a new thread that sleeps 3 s and then calls back in, so one chain has
        // only one poll thread alive at a time.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(3000);
                    // A splash the user has left polls no more.
                    if (!splashScreen.this.isFinishing())
                        splashScreen.this.waitForConnection();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // Stores the country code ("TR" on any failure) and marks it as loaded.
    private void loadCountryCode() {
        // The preferences file is named after the app_name string. The editor is created here and
        // applied inside whichever callback runs.
        final SharedPreferences.Editor memory = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit();
        // enqueue is asynchronous: the callbacks run on OkHttp's thread, not the UI thread.
        this.httpClient.newCall(RequestBuilder.buildUrlRequest("http://www.geoplugin.net/json.gp", null, Constants.METHOD.GET)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure stores the fallback "TR".
                memory.putString("ccode", "TR");
                memory.apply();
                splashScreen.this.countryLoaded = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Newlines are removed from the body before it is parsed as JSON.
                    String country = response.body().string().replace("\n", "");
                    country = new JSONObject(country).getString("geoplugin_countryCode");
                    // An empty code falls back to "TR". A missing key makes getString throw, which
                    // the catch below also turns into "TR".
                    if (country.equals("")) {
                        country = "TR";
                    }
                    memory.putString("ccode", country);
                    memory.apply();
                    splashScreen.this.countryLoaded = true;
                } catch (Exception ignored) {
                    memory.putString("ccode", "TR");
                    memory.apply();
                    splashScreen.this.countryLoaded = true;
                }
            }
        });
    }


    private void scheduleNextScreen() {
        // Keeps the splash on screen for at least 2000 ms before it starts waiting for the country
        // code.
        new Handler(getMainLooper()).postDelayed(() -> {
            openNextScreenOnUiThread();
        }, 2000);
    }

    private void openNextScreenOnUiThread() {
        // The delayed task already runs on the main looper, so runOnUiThread runs
        // waitForCountryCode straight away.
        this.activity.runOnUiThread(() -> waitForCountryCode());
    }

    // Polls every 100 ms until the country code is loaded, then opens MainActivity.
    private void waitForCountryCode() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The first check comes after 1 ms and then every 100 ms. For example, if the code arrives
        // 350 ms after the 2 s mark, the checks at about 1, 101, 201 and 301 ms fail and the one
        // at 401 ms opens MainActivity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!countryLoaded) {
                    handler.postDelayed(this, 100);
                    return;
                } else {
                    final Intent intent = new Intent(splashScreen.this, MainActivity.class);
                    splashScreen.this.startActivity(intent);
                    // Finishing the splash keeps Back in MainActivity from returning to it.
                    splashScreen.this.activity.finish();
                }
            }
        }, 1);
    }
}
