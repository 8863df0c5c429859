// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (no ad service here): an ad request with nothing in it.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
