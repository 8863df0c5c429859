// Stand-in for Google Maps' com.google.android.gms.maps.model.Cap (Play services can't run here): the end of a polyline.
package com.google.android.gms.maps.model;

public class Cap {
	public final BitmapDescriptor bitmapDescriptor;

	Cap(BitmapDescriptor bitmapDescriptor) {
		this.bitmapDescriptor = bitmapDescriptor;
	}
}
