// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (Play services can't run here):
// a marker the app put on a stand-in GoogleMap, with what it was given.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> markersOnMap;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private String title;
	private String snippet;
	private float zIndex;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options, List<Marker> markersOnMap) {
		if (options.position == null) {
			throw new IllegalArgumentException("no position in MarkerOptions");
		}
		this.markersOnMap = markersOnMap;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public void showInfoWindow() {
		synchronized (markersOnMap) {
			for (Marker m : markersOnMap) {
				m.infoWindowShown = false;
			}
			infoWindowShown = markersOnMap.contains(this);
		}
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public void remove() {
		synchronized (markersOnMap) {
			markersOnMap.remove(this);
		}
		infoWindowShown = false;
	}
}
