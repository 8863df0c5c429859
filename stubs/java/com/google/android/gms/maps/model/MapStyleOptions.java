// Stand-in for Google Maps' com.google.android.gms.maps.model.MapStyleOptions (Play services can't run here):
// the JSON style text read from a raw resource.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapStyleOptions {
	public final String json;

	public MapStyleOptions(String json) {
		this.json = json;
	}

	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
		try {
			InputStream in = context.getResources().openRawResource(resourceId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return new MapStyleOptions(out.toString("UTF-8"));
		} catch (IOException e) {
			throw new Resources.NotFoundException("map style " + resourceId + ": " + e);
		}
	}
}
