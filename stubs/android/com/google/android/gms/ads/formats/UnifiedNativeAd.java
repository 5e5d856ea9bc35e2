// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd (the SDK is not served here): a placeholder ad.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {
    private final String headline;
    private final String callToAction;

    public UnifiedNativeAd(String headline, String callToAction) {
        this.headline = headline;
        this.callToAction = callToAction;
    }

    public String getHeadline() {
        return headline;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /** The placeholder has no icon. */
    public NativeAd.Image getIcon() {
        return null;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
