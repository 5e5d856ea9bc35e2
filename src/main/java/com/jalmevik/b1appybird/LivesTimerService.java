/*
 * Refills the player's lives over time, keeping its state in default SharedPreferences that Start
 * also reads. After onStartCommand, a tick runs each second on a private HandlerThread. The tick
 * reloads lives and measures what is left of the current timelivesreset-minute interval. When the
 * interval has run out it adds a life and restarts the interval, and each tick broadcasts the time
 * left as mm:ss with the lives count. At full lives the service stops itself, clears its flags and
 * may post a one-off notification.
 */
package com.jalmevik.b1appybird;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.melsalin.indirme.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LivesTimerService extends Service {
	private SharedPreferences prefs;
	
	private Handler handler;
	private HandlerThread timerThread;	
	private int lives;
	private int maxLives;
	private Intent livesIntent;
	/**
	 * Milliseconds: a 5-minute resource gives 300,000.
	 */
	private long resetInterval;
	/**
	 * Wall-clock start of the current interval, mirrored in the "startTime" preference.
	 */
	private long startTime; // ms


	// Runnable to handle each "tick"
	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			 updateLives();
			 handler.postDelayed(this, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.prefs = PreferenceManager
				.getDefaultSharedPreferences(this);


		lives = prefs.getInt("lives", getResources().getInteger(R.integer.lives));
		maxLives = getResources().getInteger(R.integer.lives);
		
		resetInterval = getResources().getInteger(R.integer.timelivesreset) * 60 * 1000;

		timerThread = new HandlerThread("LocalServiceThread");
		timerThread.start();
		handler = new Handler(timerThread.getLooper());
		livesIntent = new Intent("com.envato.b1appybird.LIVES_TIMER");

		// A foreground start needs a notification; this one is low importance, soundless, hidden
		// on the lock screen and untitled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						String channelId = "my_channel_01"; // The ID of the notification channel
						String channelName="Channel human readable title"; // The user-visible name of the channel

						int importance=NotificationManager.IMPORTANCE_LOW; // The user-visible importance level of the channel
						NotificationChannel	notificationChannel = new NotificationChannel(channelId, channelName, importance);

						notificationChannel.setSound(null,null);
						notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notificationManager.createNotificationChannel(notificationChannel);
						Notification notification = new Notification.Builder(this, channelId)
								.setContentTitle("")

								.setContentText("")

								.build();

						startForeground(1, notification);
		    }

	}

	@Override
	public void onDestroy() {
		// Removed before the thread quits so no tick stays queued.
		handler.removeCallbacks(tickTask);
		try {
			timerThread.quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing before posting keeps a single tick chain however often the service is started.
		handler.removeCallbacks(this.tickTask);
		handler.postDelayed(this.tickTask, 1000);
		
		if(prefs == null)
			prefs = PreferenceManager
			.getDefaultSharedPreferences(this);
		
		// The stored "elapsedTime" is read as a timestamp and defaults to now, giving a cadence of
		// 0. Once lives fill it is stored as 0, so on the next start the cadence equals the
		// current epoch time and passes the check below.
		long elapsedTime = prefs.getLong("elapsedTime", System.currentTimeMillis());
		long cadence = System.currentTimeMillis() - elapsedTime;
		
		
		lives = prefs.getInt("lives", getResources().getInteger(R.integer.lives));
		maxLives = getResources().getInteger(R.integer.lives);
		startTime = prefs.getLong("startTime", System.currentTimeMillis());
		


		// With the running flag clear, a fresh interval starts now and is persisted.
		if (!prefs.getBoolean("isBroadcastRunning", false)) {
			startTime = System.currentTimeMillis();
			prefs.edit().putLong("startTime", startTime).apply();
			prefs.edit().putBoolean("isBroadcastRunning", true).apply();
		}

		long elapsed = System.currentTimeMillis() - startTime;
		long reminingTime = resetInterval - elapsed;

		// Grants at most one catch-up life per start: with a 5-minute interval and 12 minutes
		// gone, lives rise by one and a new interval begins now.
		if (cadence >= resetInterval) {

			if (reminingTime <= 0) {

				if (lives < maxLives) {

					lives += 1;
					prefs.edit().putInt("lives", lives).apply();

					startTime = System.currentTimeMillis();
					prefs.edit().putLong("startTime", startTime).apply();
					livesIntent.putExtra("lives", lives);
					// The new interval has just begun, so all of it remains.
					Date date = new Date(resetInterval);
					// 300,000 ms prints 05:00; minutes past 59 wrap because only mm:ss is
					// formatted.
					DateFormat dateFormat = new SimpleDateFormat(
							"mm:ss", Locale.ENGLISH);
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					String strDate = dateFormat.format(date);
					livesIntent.putExtra("time", strDate);
					sendBroadcast(livesIntent);

				}

			}
		}

		// Once full, the count is clamped and stopSelf requests a stop while the rest of this call
		// still runs. The flags are then cleared, the notification shows at most once per
		// notificationShowing flag, and elapsedTime is zeroed.
		if (lives >= maxLives) {
			lives = maxLives;
			
			stopSelf();
			prefs.edit().putBoolean("isBroadcastRunning", false)
			.apply();
			prefs.edit().putBoolean("isElapsedTimeSet", false)
			.apply();
			
			if(!prefs.getBoolean("notificationShowing", false))
			{
				showLivesNotification();
				prefs.edit().putBoolean("notificationShowing", true).apply();
			}
			
			prefs.edit().putLong("elapsedTime", 0).apply();

		}

		// Return START_STICKY so that the service is restarted if it is killed
		return START_STICKY;

	}

	// Called every second: adds a life when the reset interval has passed and
	// broadcasts the remaining time and current lives
	private void updateLives() {
		
	 						// Reloaded every tick so any value stored since the last tick is used;
	 						// defaults to full.
	 						this.lives = prefs.getInt("lives", maxLives);	
  		
	  						long elapsedTime = System.currentTimeMillis() - startTime;
	 						long remainingTime = resetInterval - elapsedTime;

		 					// On expiry the interval restarts and the shown time is the new
		 					// interval less one second: 300,000 becomes 299,000, printed 04:59.
		 					if (remainingTime <= 0) {
		
		 								startTime = System.currentTimeMillis();
	        				
		 								prefs.edit().putLong("startTime", startTime).apply();
	        				
		 								elapsedTime = System.currentTimeMillis() - startTime;
		 								remainingTime = (resetInterval - elapsedTime) - 1000;
	        				
	        						if (lives < maxLives) {
		
		 										lives += 1;
	 										// Cleared first, so if this life fills the count the
	 										// check below passes and the notification shows in
	 										// this same tick; apply updates the in-memory value at
	 										// once.
	 										prefs.edit().putBoolean("notificationShowing", false).apply();
	 										if(lives >= maxLives){
	 												lives = maxLives;
	        								
	 												 startTime = System.currentTimeMillis();
	 												 prefs.edit().putLong("startTime", startTime).apply();
	        								
	 												 prefs.edit().putLong("elapsedTime",0).apply();
	        					
	 												 this.stopSelf ();
	 												 prefs.edit().putBoolean("isBroadcastRunning", false)
	 												 							 .apply();
	 												 prefs.edit().putBoolean("isElapsedTimeSet", false)
	 							 							 .apply();
	 												 
	 												 if(!prefs.getBoolean("notificationShowing", false))
	 												 {
	 													 showLivesNotification();
	 													 
	 													 prefs.edit().putBoolean("notificationShowing", true).apply();
	 												 }
	        			
	 										}
	
	        								prefs.edit().putInt("lives", lives).apply();

		 							}

	        			}

	 					// Without expiry this is the running countdown: 125,000 ms left prints
	 					// 02:05.
	 					Date date = new Date(remainingTime);
		 				DateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
		 				// A duration, not a time of day: UTC keeps the zone's offset out of it.
		 				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		 				String strDate = dateFormat.format(date);
		 				
		 				// Sent every tick, even when no life was added.
		 				livesIntent.putExtra("time", strDate);
			 			livesIntent.putExtra("lives", lives);
			 			sendBroadcast(livesIntent);
		
	}

	/**
	 * Posts the lives-full notification only when the livesnotification resource is 1, and tapping
	 * it opens SplashActivity, reusing an instance already on top. Either way it sets
	 * notificationShowing and cancels the alarm.
	 */
	private void showLivesNotification(){

		if (getResources().getInteger(R.integer.livesnotification) == 1) {

			Intent intent = new Intent(getApplicationContext(),
					SplashActivity.class);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			
			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
			
			String channel_ID = "bblf";

			NotificationManager notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);

			// O and later need a channel, so "bblf" is created at high importance before
			// notifying.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelDescription = "blappy bird lives full";
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel notificationChannel =
						new NotificationChannel(channel_ID, channelDescription, importance);

				if(notificationManager!=null) {
					notificationManager.createNotificationChannel(notificationChannel);
				}

				Notification.Builder builder = new Notification.Builder(getApplicationContext(), channel_ID)
						.setSmallIcon(R.drawable.star)
						.setLargeIcon(largeIcon)
						.setContentTitle(
								getResources().getString(R.string.fulloflifelc))
						.setContentText(
								getResources().getString(R.string.startplaying))
						.setAutoCancel(true)
						.setContentIntent(pendingIntent);

				if(notificationManager!=null) {
					// The fixed id 1337 makes a repeat post replace the earlier notification.
					notificationManager.notify(1337, builder.build());
				}
			}else{
				Notification.Builder builder = new Notification.Builder(
						getApplicationContext())
						.setSmallIcon(R.drawable.star)
						.setLargeIcon(largeIcon)
						.setContentTitle(
								getResources().getString(R.string.fulloflifelc))
						.setContentText(
								getResources().getString(R.string.startplaying))
						.setDefaults(9)
						.setAutoCancel(true)
						.setContentIntent(pendingIntent);
				if(notificationManager!=null) {
					notificationManager.notify(1337, builder.build());
				}
			}

			largeIcon.recycle();

		}

		// Set whether or not a notification was posted.
		prefs.edit().putBoolean("notificationShowing", true).apply();

		// Request code 13371 with the AlarmReceiver intent matches what Start.cancelAlarm builds,
		// so both refer to the same alarm.
		PendingIntent piAlarmService = PendingIntent
				.getBroadcast(
						this,
						13371,
						new Intent(this, AlarmReceiver.class),
						PendingIntent.FLAG_UPDATE_CURRENT);

		// Get the AlarmManager Service
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		if (am != null) {
			am.cancel(piAlarmService);
		}
		
	}


}
