// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (Play services can't run here):
// a line the app put on a stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final List<Polyline> polylinesOnMap;

	public Polyline(PolylineOptions options, List<Polyline> polylinesOnMap) {
		this.polylinesOnMap = polylinesOnMap;
	}

	public void remove() {
		synchronized (polylinesOnMap) {
			polylinesOnMap.remove(this);
		}
	}
}
