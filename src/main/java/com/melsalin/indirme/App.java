/*
 * Sets up the OneSignal push client once per process in Application.onCreate, before any activity
 * runs, with an opened-notification handler built on the application context.
 */
package com.melsalin.indirme;

import android.app.Application;

import com.melsalin.indirme.helpers.NotificationOpenHandler;
import com.onesignal.OneSignal;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened push notifications are routed by NotificationOpenHandler.
        OneSignal.startInit(this).setNotificationOpenedHandler(new NotificationOpenHandler(this)).init();
    }
}
