// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardItem (no ad service here):
// a reward, which only a test's own RewardedAd.setTestReward call ever makes.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
	public final String type;
	public final int amount;

	public RewardItem(String type, int amount) {
		this.type = type;
		this.amount = amount;
	}
}
