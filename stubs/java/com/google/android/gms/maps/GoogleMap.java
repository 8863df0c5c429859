// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Play services can't run here).
// It draws no tiles: it keeps the markers, polylines, camera, style and listeners the app sets, and
// answers what the app reads back. The camera shows a square of 360/2^zoom degrees around its target.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	private final List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
	private final List<Polyline> polylines = Collections.synchronizedList(new ArrayList<Polyline>());
	private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private MapStyleOptions mapStyle;
	private boolean myLocationEnabled;
	private boolean indoorEnabled = true;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds != null) {
			LatLngBounds b = update.bounds;
			double lngSpan = b.northeast.longitude - b.southwest.longitude;
			if (lngSpan < 0) {
				lngSpan += 360;
			}
			double span = Math.max(b.northeast.latitude - b.southwest.latitude, lngSpan);
			float zoom = span <= 0 ? MAX_ZOOM : (float) (Math.log(360 / span) / Math.log(2));
			LatLng center = new LatLng((b.northeast.latitude + b.southwest.latitude) / 2,
					b.southwest.longitude + lngSpan / 2);
			camera = new CameraPosition(center, clampZoom(zoom));
		} else {
			camera = new CameraPosition(update.target, clampZoom(update.zoom));
		}
		final OnCameraChangeListener listener = onCameraChangeListener;
		final CameraPosition position = camera;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onCameraChange(position);
				}
			});
		}
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public Projection getProjection() {
		CameraPosition c = camera;
		double half = 180 / Math.pow(2, c.zoom);
		double south = Math.max(-90, c.target.latitude - half);
		double north = Math.min(90, c.target.latitude + half);
		LatLng nearLeft = new LatLng(south, c.target.longitude - half);
		LatLng nearRight = new LatLng(south, c.target.longitude + half);
		LatLng farLeft = new LatLng(north, c.target.longitude - half);
		LatLng farRight = new LatLng(north, c.target.longitude + half);
		return new Projection(new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight)));
	}

	public boolean setMapStyle(MapStyleOptions style) {
		if (style != null) {
			try {
				new JSONArray(style.json);
			} catch (JSONException e) {
				return false;
			}
		}
		mapStyle = style;
		return true;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean setIndoorEnabled(boolean enabled) {
		indoorEnabled = enabled;
		return indoorEnabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}
}
