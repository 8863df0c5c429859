// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng (Play services can't run here): a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		double lng = longitude;
		if (lng < -180 || lng >= 180) {
			lng = ((lng + 180) % 360 + 360) % 360 - 180;
		}
		this.longitude = lng;
		this.latitude = Math.max(-90, Math.min(90, latitude));
	}
}
