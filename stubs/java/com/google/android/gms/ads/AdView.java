// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (no ad service here): a real View usable in
// layouts that never shows an ad; it only keeps the last request the app made.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
	private AdRequest lastRequest;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void loadAd(AdRequest request) {
		lastRequest = request;
	}

	/** The request of the last loadAd call (null if none); no ad is ever shown for it. */
	public AdRequest getLastRequest() {
		return lastRequest;
	}
}
