// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (Play services can't run here):
// a line the app put on a stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> polylinesOnMap;
	private final List<LatLng> points;
	private final int color;

	public Polyline(PolylineOptions options, List<Polyline> polylinesOnMap) {
		this.polylinesOnMap = polylinesOnMap;
		this.points = new ArrayList<LatLng>(options.points);
		this.color = options.color;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public void remove() {
		synchronized (polylinesOnMap) {
			polylinesOnMap.remove(this);
		}
	}
}
