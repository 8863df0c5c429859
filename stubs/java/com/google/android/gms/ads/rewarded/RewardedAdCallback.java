// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAdCallback (no ad service here).
package com.google.android.gms.ads.rewarded;

/**
 * Every method is abstract here; in Google Mobile Ads only onUserEarnedReward is abstract.
 */
public abstract class RewardedAdCallback {
	public abstract void onRewardedAdOpened();

	public abstract void onRewardedAdClosed();

	public abstract void onUserEarnedReward(RewardItem reward);

	public abstract void onRewardedAdFailedToShow(int errorCode);
}
