// Stand-in for Google Maps' com.google.android.gms.maps.model.PolylineOptions (Play services can't run here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10f;
	Cap startCap;
	Cap endCap;
	int jointType = JointType.DEFAULT;

	public PolylineOptions add(LatLng... newPoints) {
		for (LatLng p : newPoints) {
			points.add(p);
		}
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> newPoints) {
		for (LatLng p : newPoints) {
			points.add(p);
		}
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions startCap(Cap startCap) {
		this.startCap = startCap;
		return this;
	}

	public PolylineOptions endCap(Cap endCap) {
		this.endCap = endCap;
		return this;
	}

	public PolylineOptions jointType(int jointType) {
		this.jointType = jointType;
		return this;
	}
}
