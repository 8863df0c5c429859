// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (Play services can't run here):
// the image of a marker or cap, kept as the app's bitmap or resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	public final Bitmap bitmap;
	public final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
