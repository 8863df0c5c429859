// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (no ad service here): a real View usable in
// layouts that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// no ad service here: no ad is ever loaded or shown
	}
}
