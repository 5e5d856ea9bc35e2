// Stand-in for the Google Mobile Ads SDK's NativeAd (the SDK is not served here): only the Image type.
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
    public abstract static class Image {
    }
}
