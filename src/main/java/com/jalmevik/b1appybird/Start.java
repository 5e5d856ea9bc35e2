/*
 * Hosts the game by building a GameView inside the layout frame, along with a banner ad and an
 * interstitial. It loads the lives count from shared preferences into the static lives field that
 * BirdSprite checks when the sprite dies. While resumed it receives the LIVES_TIMER broadcasts
 * from LivesTimerService and passes the time and lives to the view. It stops that service once
 * lives are full, and a back press pauses the game behind an exit dialog.
 */
package com.jalmevik.b1appybird;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melsalin.indirme.R;

public class Start extends Activity {

	private GameView gameView = null;
	private AdView adView;
	public static int lives;
	private int maxLives;
	private SharedPreferences prefs;
	public static boolean isBroadcastRunning;
	private Intent livesIntent;
	public BroadcastReceiver timeReceiver;
	/**
	 * Static and replaced on each onCreate; onAdClosed reloads it, so a new ad starts loading
	 * after each one closes.
	 */
	public static InterstitialAd interstitialAd;

	private void loadAd() {

		AdRequest adRequest = new AdRequest.Builder().build();

		Start.interstitialAd.loadAd(adRequest);

	}

	private void handleTimerUpdate(Intent intent) {
		String time = intent.getStringExtra("time");
		// A missing extra keeps the current count.
		lives = intent.getIntExtra("lives", lives);

		gameView.setLives(lives, time);

		// Clearing the flag keeps later full-lives broadcasts from calling stopService again.
		if (lives >= maxLives && prefs.getBoolean("isBroadcastRunning", false)) {
			stopService(livesIntent);
			prefs.edit().putBoolean("isBroadcastRunning", false).apply();
		}
	}

	/**
	 * Created once, so onPause unregisters the same object that onResume registered.
	 */
	public void ensureReceiver() {
		if (timeReceiver == null) {
			timeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					handleTimerUpdate(intent);
				}
			};
		}
	}

	/**
	 * Uses the same request code and intent as LivesTimerService.showLivesNotification, which lets
	 * cancel match that alarm.
	 */
	public void cancelAlarm() {
		AlarmManager am;
		// Get the AlarmManager Service
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent iAlarmService = new Intent(this, AlarmReceiver.class);

		PendingIntent piAlarmService = PendingIntent.getBroadcast(this,
				13371, iAlarmService,
				PendingIntent.FLAG_UPDATE_CURRENT);

		if (am != null) {
			am.cancel(piAlarmService);
		}
	}

	@Override
	public void onBackPressed() {
		// The loop stops before the dialog shows; only the "no" button restarts it.
		gameView.setRunning(false);

		showExitDialog();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maingame);

		FrameLayout frame = findViewById(R.id.flGameView);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		assert notificationManager != null;

		// Removes this app's posted notifications, such as the lives-full one, when the game
		// opens.
		notificationManager.cancelAll();

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		lives = prefs.getInt("lives", getResources().getInteger(R.integer.lives));
		maxLives = getResources().getInteger(R.integer.lives);
		isBroadcastRunning = prefs.getBoolean("isBroadcastRunning", false);
		livesIntent = new Intent(this, LivesTimerService.class);
		// Created here so onResume has a receiver to register.
		ensureReceiver();

		gameView = new GameView(this, null);
		frame.addView(gameView);

		View adLayout = findViewById(R.id.adView1);

		// Create a new AdView
		adView = new AdView(getApplicationContext());
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

		// Add it to the parent RelativeLayout
		((RelativeLayout) adLayout).addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);

		Start.interstitialAd = new InterstitialAd(this);

		Start.interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

		Start.interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {

				loadAd();

			}

		});

		loadAd();

	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.exit));
		// Not cancelable, so one of the two buttons must decide whether the game resumes.
		builder.setCancelable(false);
		builder.setMessage(getResources().getString(R.string.exitareyousure));
		builder.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						adView.destroy();
						gameView.setRunning(false);
						SplashActivity.exitRequested = true;
						finish();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						gameView.setRunning(true);
					}

				});
		builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();

		if (gameView != null) {
			gameView.setRunning(false);

		}

		// Unregistering a receiver that is not registered throws IllegalArgumentException, hence
		// the catch.
		if (timeReceiver != null)
			try {
				unregisterReceiver(timeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (gameView != null) {
			// Bounds are refreshed before the loop restarts.
			gameView.updateBounds();
			gameView.setRunning(true);
		}

		IntentFilter intentFilter = new IntentFilter(
				"com.envato.b1appybird.LIVES_TIMER");
		registerReceiver(timeReceiver, intentFilter);

		// Shows --:-- until the first broadcast supplies a countdown.
		gameView.setLives(lives, "--:--");

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

}
