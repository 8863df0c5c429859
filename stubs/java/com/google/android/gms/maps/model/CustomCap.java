// Stand-in for Google Maps' com.google.android.gms.maps.model.CustomCap (Play services can't run here): a polyline end drawn with an image.
package com.google.android.gms.maps.model;

public final class CustomCap extends Cap {
	public final float refWidth;

	public CustomCap(BitmapDescriptor bitmapDescriptor, float refWidth) {
		super(bitmapDescriptor);
		// No positive-refWidth check, unlike Google Maps, which throws.
		if (bitmapDescriptor == null) {
			throw new NullPointerException("bitmapDescriptor");
		}
		this.refWidth = refWidth;
	}
}
