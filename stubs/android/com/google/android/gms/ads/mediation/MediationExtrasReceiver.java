/*
 * Stand-in for Google Mobile Ads' marker for ad network adapters that take an extras bundle
 * (com.google.android.gms:play-services-ads).
 */
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
