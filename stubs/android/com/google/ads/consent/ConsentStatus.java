// Stand-in for Google's Consent SDK ConsentStatus (the SDK is not served here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
