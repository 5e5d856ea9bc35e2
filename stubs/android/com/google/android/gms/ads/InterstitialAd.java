// Stand-in for the Google Mobile Ads SDK's InterstitialAd (the SDK is not served here): loads always succeed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        main.postDelayed(() -> {
            loaded = true;
            Log.d("Ads", "interstitial " + adUnitId + " loaded, extras " + request.extras);
            if (listener != null) {
                listener.onAdLoaded();
            }
        }, 500);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reports onAdOpened, then onAdClosed, each posted; the ad is used up at once. */
    public void show() {
        if (!loaded) {
            Log.w("Ads", "interstitial " + adUnitId + " shown before it loaded");
            return;
        }
        loaded = false;
        main.post(() -> {
            if (listener != null) {
                listener.onAdOpened();
            }
            main.post(() -> {
                if (listener != null) {
                    listener.onAdClosed();
                }
            });
        });
    }
}
