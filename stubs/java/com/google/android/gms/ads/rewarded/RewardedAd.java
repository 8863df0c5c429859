// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd (no ad service here).
// With no test reward set (the default) every load fails with "no fill", so no ad is shown and nothing is
// granted. A test that calls setTestReward gets loads that succeed and a show() that grants that reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
	static final int ERROR_CODE_NO_FILL = 3;
	static final int ERROR_CODE_NOT_READY = 1;

	private static volatile RewardItem testReward;

	private final String adUnitId;
	private boolean loaded;

	public RewardedAd(Context context, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** For tests only: the reward the next loaded ad grants when shown; null (the default) means no ad ever loads. */
	public static void setTestReward(RewardItem reward) {
		testReward = reward;
	}

	public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
		if (testReward == null || adUnitId == null || adUnitId.isEmpty()) {
			loaded = false;
			callback.onRewardedAdFailedToLoad(ERROR_CODE_NO_FILL);
			return;
		}
		loaded = true;
		callback.onRewardedAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show(Activity activity, RewardedAdCallback callback) {
		RewardItem reward = testReward;
		if (!loaded || reward == null) {
			callback.onRewardedAdFailedToShow(ERROR_CODE_NOT_READY);
			return;
		}
		loaded = false;
		callback.onRewardedAdOpened();
		callback.onUserEarnedReward(reward);
		callback.onRewardedAdClosed();
	}
}
