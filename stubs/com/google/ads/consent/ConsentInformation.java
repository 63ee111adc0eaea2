/*
 * Stand-in for the ads consent SDK (not served): only the members this app calls. The consent
 * status is kept on the device, and the form is a plain dialog with the options asked for.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String CONSENT_FILE = "consent_stand_in";
    private static final String CONSENT_STATUS_KEY = "consent_status";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(CONSENT_FILE, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(CONSENT_STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(CONSENT_STATUS_KEY, consentStatus.name()).commit();
    }

    /** Without a location service every request counts as coming from the EEA or an unknown place. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Answers with the status stored on the device, as the service would after a successful update. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // Publisher IDs are ignored here; the real update sends them to the consent server.
        final ConsentStatus consentStatus = getConsentStatus();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(consentStatus);
            }
        });
    }
}
