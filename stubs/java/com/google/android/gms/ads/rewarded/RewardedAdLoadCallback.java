// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (no ad service here).
package com.google.android.gms.ads.rewarded;

/**
 * Both methods are abstract here; in Google Mobile Ads they default to doing nothing.
 */
public abstract class RewardedAdLoadCallback {
	public abstract void onRewardedAdLoaded();

	public abstract void onRewardedAdFailedToLoad(int errorCode);
}
