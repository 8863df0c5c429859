// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (Play services can't run here):
// a real androidx Fragment whose view is an empty frame (no tiles are drawn) and whose map is a stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** Hands this fragment's map to the callback on the main thread, as the real map does once it is ready. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		// Unlike Google Maps, calling this off the main thread does not throw.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
