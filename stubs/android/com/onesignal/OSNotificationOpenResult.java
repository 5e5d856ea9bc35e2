// Stand-in for OneSignal 3.x's OSNotificationOpenResult (the SDK is not served here).
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
