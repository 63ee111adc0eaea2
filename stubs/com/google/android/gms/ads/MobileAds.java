/*
 * Stand-in for the mobile-ads SDK (not served): only the members this app calls. No ad network is
 * behind it; a loaded banner is a plain placeholder of the requested size.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** There is no network adapter to start, so initialization completes at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back synchronously, unlike the SDK.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
