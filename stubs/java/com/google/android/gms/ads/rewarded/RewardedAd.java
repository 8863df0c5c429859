// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd (no ad service here):
// every load fails with "no fill" and every show fails, so no ad is shown and no reward is granted.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
	static final int ERROR_CODE_NO_FILL = 3;
	static final int ERROR_CODE_NOT_READY = 1;

	public RewardedAd(Context context, String adUnitId) {
	}

	public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
		// The failure comes before loadAd returns; the real SDK calls back later.
		callback.onRewardedAdFailedToLoad(ERROR_CODE_NO_FILL);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show(Activity activity, RewardedAdCallback callback) {
		callback.onRewardedAdFailedToShow(ERROR_CODE_NOT_READY);
	}
}
