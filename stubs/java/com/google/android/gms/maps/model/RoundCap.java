// Stand-in for Google Maps' com.google.android.gms.maps.model.RoundCap (Play services can't run here).
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
	public RoundCap() {
		super(null);
	}
}
