// Stand-in for Google's Consent SDK ConsentForm (its web form is not reachable here): a plain dialog of the options.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a plain list dialog of the enabled options, not the Consent SDK's web form, and load()
 * reports success at once on the main looper without fetching anything.
 */
public class ConsentForm {
    private final Builder options;
    private boolean loaded;

    private ConsentForm(Builder options) {
        this.options = options;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            options.listener.onConsentFormLoaded();
        });
    }

    /** Not cancelable; a choice stores PERSONALIZED or NON_PERSONALIZED, ad-free stores nothing. */
    public void show() {
        final ConsentFormListener listener = options.listener;
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        boolean tr = "tr".equals(Locale.getDefault().getLanguage());
        final List<ConsentStatus> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (options.personalized) {
            choices.add(ConsentStatus.PERSONALIZED);
            labels.add(tr ? "Kişiselleştirilmiş reklamlar" : "Personalized ads");
        }
        if (options.nonPersonalized) {
            choices.add(ConsentStatus.NON_PERSONALIZED);
            labels.add(tr ? "Kişiselleştirilmemiş reklamlar" : "Non-personalized ads");
        }
        if (options.adFree) {
            choices.add(null);
            labels.add(tr ? "Reklamsız sürüm" : "Ad-free version");
        }
        final ConsentInformation info = ConsentInformation.getInstance(options.context);
        new AlertDialog.Builder(options.context)
                .setTitle(tr ? "Reklam tercihiniz" : "Your ad choice")
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    ConsentStatus chosen = choices.get(which);
                    if (chosen != null) {
                        info.setConsentStatus(chosen);
                    }
                    listener.onConsentFormClosed(info.getConsentStatus(), chosen == null);
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener = new ConsentFormListener() {
        };
        private boolean personalized, nonPersonalized, adFree;

        /**
         * The privacy policy URL is ignored here, whereas the SDK's form links to it.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
