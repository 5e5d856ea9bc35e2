package com.melsalin.indirme;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Holder of the native ad layouts. The view may be the ad layout itself or any ancestor of it.
 */
public class NativeAdHolder extends RecyclerView.ViewHolder {
    private final UnifiedNativeAdView adView;

    public NativeAdHolder(View view) {
        super(view);
        adView = view.findViewById(R.id.native_ad_view);
        // The adapters cast these to TextView and Button.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    }

    public UnifiedNativeAdView getAdView() {
        return adView;
    }
}
