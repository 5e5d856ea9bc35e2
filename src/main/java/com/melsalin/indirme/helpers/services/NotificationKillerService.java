package com.melsalin.indirme.helpers.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melsalin.indirme.activities.MainActivity;

/**
 * Started on every pause of MainActivity. When the task is swiped away it clears the player
 * notification and stops.
 */
public class NotificationKillerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(MainActivity.notificationId);
        }
        stopSelf();
    }
}
