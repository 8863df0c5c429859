// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus (no ad service here):
// the result of MobileAds.initialize; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
