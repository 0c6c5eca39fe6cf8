/*
 * Stand-in for Google Mobile Ads' AdMob network adapter (com.google.android.gms:play-services-ads); the app names
 * its class to hand AdMob an extras bundle.
 */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
