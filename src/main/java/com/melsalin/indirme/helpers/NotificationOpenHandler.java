/*
 * Handles taps on push notifications. The payload's additionalData is read for the key "arama". A
 * non-empty value goes to handleCallAction. A missing payload, missing key or empty value restarts
 * splashScreen in a fresh task. handleCallAction never reads the id: it reloads sounds in the
 * running MainActivity, or starts splashScreen when there is none.
 */
package com.melsalin.indirme.helpers;

import android.app.Application;
import android.content.Intent;

import com.melsalin.indirme.activities.MainActivity;
import com.melsalin.indirme.activities.splashScreen;
import com.onesignal.OneSignal;
import com.onesignal.OSNotificationOpenResult;

import org.json.JSONObject;

public class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {

    /**
     * An Application context, so any activity started from it needs FLAG_ACTIVITY_NEW_TASK.
     */
    private Application application;

    public NotificationOpenHandler(Application application) {
        this.application = application;
    }

    private void launchSplashScreen() {
        Intent intent = new Intent(application, splashScreen.class);
        // NEW_TASK is required when starting from a non-activity context. CLEAR_TASK removes any
        // existing activities of that task, so the splash screen starts alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        application.startActivity(intent);
    }
    private void handleCallAction(String callId) {
        // MainActivity.instance is a static reference. When it is non-null, the sounds are
        // refreshed in place and no new activity is started.
        if(MainActivity.instance != null) {
            MainActivity.instance.loadSounds();
        } else {
            Intent intent = new Intent(application, splashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            application.startActivity(intent);
        }
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        String callId = null;
        if(data != null) {
            // With the fallback set to null, a missing key gives null instead of an empty string.
            // Both null and "" are then treated as having no call id.
            callId= data.optString("arama", null);
            if(callId!= null && !callId.equals(""))
                handleCallAction(callId);
            else
                launchSplashScreen();
        }else {
            launchSplashScreen();
        }
    }
}
