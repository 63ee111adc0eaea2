/*
 * Stand-in for the mobile-ads SDK (not served): only the members this app calls. No ad network is
 * behind it; a loaded banner is a plain placeholder of the requested size.
 */
package com.google.ads.mediation.admob;

/** Names the AdMob network when extras are added to an ad request. */
public class AdMobAdapter {
}
