// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardItem (no ad service here):
// the type of a reward, which the stand-in RewardedAd never grants.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
}
