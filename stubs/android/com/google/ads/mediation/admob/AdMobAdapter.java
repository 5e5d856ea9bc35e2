// Stand-in for the Google Mobile Ads SDK's AdMobAdapter (the SDK is not served here): only a key for network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
