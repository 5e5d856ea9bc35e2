// Stand-in for the Google Mobile Ads SDK's AdLoader (the SDK is not served here): delivers placeholder native ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private int pending;

    private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener) {
        this.nativeListener = nativeListener;
    }

    /**
     * One ad per requested ad, each posted to the main looper after a network-like delay;
     * isLoading() is false during the last one.
     */
    public void loadAds(AdRequest request, int maxNumberOfAds) {
        pending += maxNumberOfAds;
        for (int i = 0; i < maxNumberOfAds; i++) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                pending--;
                if (nativeListener != null) {
                    nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Ad", "Open"));
                }
            }, 500);
        }
    }

    public boolean isLoading() {
        return pending > 0;
    }

    public static final class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeListener);
        }
    }
}
