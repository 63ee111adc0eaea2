/*
 * Stand-in for the ads consent SDK (not served): only the members this app calls. The consent
 * status is kept on the device, and the form is a plain dialog with the options asked for.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
