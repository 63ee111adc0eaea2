/*
 * Stand-in for the ads consent SDK (not served): only the members this app calls. The consent
 * status is kept on the device, and the form is a plain dialog with the options asked for.
 */
package com.google.ads.consent;

public interface ConsentFormListener {

    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}
