/*
 * Reads and writes the ad consent status through ConsentInformation and turns it into an
 * AdRequest. Callers can check isPersonalizedAds either from a status or straight from a context,
 * then pass the result to getAdRequest.
 */
package com.belrorio.emailtemplateslite.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

    public static ConsentStatus getConsentStatus(Context context) {
        return ConsentInformation.getInstance(context).getConsentStatus();
    }

    public static void setConsentStatus(Context context, boolean isPersonalized) {
        ConsentStatus consentStatus = (isPersonalized) ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
    }

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        // A null status counts as not personalized, as does NON_PERSONALIZED or any other value.
        return consentStatus != null && consentStatus.equals(ConsentStatus.PERSONALIZED);

    }
    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    public static AdRequest getAdRequest(boolean personalizedAds) {

        AdRequest adRequest;

        if (!personalizedAds) {

            // Request non-personalized ads
            Bundle extras = new Bundle();

            // Setting the npa extra to "1" for the AdMobAdapter asks AdMob for non-personalized
            // ads, while the personalized branch builds a plain request with no extras.
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        } else {
            adRequest = new AdRequest.Builder().build();
        }

        return adRequest;
    }
}
