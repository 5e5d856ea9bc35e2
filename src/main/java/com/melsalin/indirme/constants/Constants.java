/*
 * Shared constants: the UTF-8 JSON media type for request bodies, the HTTP verbs that
 * RequestBuilder switches on, and ad unit ids.
 */
package com.melsalin.indirme.constants;

import okhttp3.MediaType;

public class Constants {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public enum METHOD {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * These ids are static but not final, so any code can reassign them at runtime.
     */
    public static String bannerAdId = "YOUR_BANNER_AD_UNIT_ID";
    public static String interstitialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String rewardedAdId = "YOUR_REWARDED_AD_UNIT_ID";
    public static String nativeAdId = "YOUR_NATIVE_AD_UNIT_ID";

}
