/*
 * Stand-in for the ads consent SDK (not served): only the members this app calls. The consent
 * status is kept on the device, and the form is a plain dialog with the options asked for.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private static final String PERSONALIZED = "Personalized ads";
    private static final String NON_PERSONALIZED = "Non-personalized ads";
    private static final String AD_FREE = "Ad-free";

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final List<String> options;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        options = builder.options;
    }

    public void load() {
        // The form always reports loaded on the next main-loop turn and nothing is fetched, so
        // onConsentFormError is never called, unlike the real SDK, which loads its form over the
        // network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    /** Asks the user to pick one of the options and reports the choice when the dialog closes. */
    public void show() {
        final String[] items = options.toArray(new String[0]);
        new AlertDialog.Builder(context)
                .setTitle(privacyUrl != null ? "Your ads choice (privacy policy: " + privacyUrl + ")" : "Your ads choice")
                .setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String choice = items[which];
                        if (AD_FREE.equals(choice)) {
                            listener.onConsentFormClosed(ConsentStatus.UNKNOWN, true);
                        } else {
                            listener.onConsentFormClosed(PERSONALIZED.equals(choice) ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED, false);
                        }
                    }
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private final List<String> options = new ArrayList<>();

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            options.add(PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            options.add(NON_PERSONALIZED);
            return this;
        }

        public Builder withAdFreeOption() {
            options.add(AD_FREE);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
