// Stand-in for OneSignal 3.x's OSNotificationPayload (the SDK is not served here).
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
