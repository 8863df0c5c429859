// Stand-in for Google Maps' com.google.android.gms.maps.MapView (Play services can't run here):
// an empty frame (no tiles are drawn) that holds a stand-in GoogleMap between onCreate and onDestroy.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GoogleMap map;
	private boolean resumed;

	public MapView(Context context) {
		super(context);
	}

	/**
	 * Unlike Google Maps, onCreate here also counts as resumed.
	 */
	public void onCreate(Bundle savedInstanceState) {
		map = new GoogleMap();
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void onDestroy() {
		if (map != null) {
			map.clear();
		}
		map = null;
		resumed = false;
	}
}
