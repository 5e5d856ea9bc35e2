// Stand-in for Google's Consent SDK ConsentInformation (its service is not reachable here): status kept in prefs.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final SharedPreferences prefs;
    private final ConnectivityManager connectivity;

    private ConsentInformation(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        prefs = context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    /** All state is in the prefs file, so a fresh object per call behaves as one shared instance. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers on the main looper with the stored status; without a network the update fails, as the SDK's request does. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (network == null || !network.isConnected()) {
                listener.onFailedToUpdateConsentInfo("No network");
            } else {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    /** No service can tell the location, so it counts as unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("consent_status", status.name()).apply();
    }
}
