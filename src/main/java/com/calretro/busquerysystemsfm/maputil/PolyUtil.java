package com.calretro.busquerysystemsfm.maputil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

// Google's encoded polyline format (decoding written from the published algorithm) and line simplification
public class PolyUtil {
	static final double EARTH_RADIUS = 6371009;

	// each value: 5-bit chunks (+63), low chunk first, 0x20 set while more follow; zig-zag sign; 1e5 degrees, delta to the previous point
	public static List<LatLng> decode(String encodedPath) {
		List<LatLng> path = new ArrayList<LatLng>();
		int len = encodedPath.length();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < len) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int result = 0;
				int shift = 0;
				int b;
				do {
					b = encodedPath.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20 && index < len);
				value[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			path.add(new LatLng(lat * 1e-5, lng * 1e-5));
		}
		return path;
	}

	// Douglas-Peucker: drops the points closer than tolerance (meters) to the line kept around them
	public static List<LatLng> simplify(List<LatLng> poly, int tolerance) {
		int n = poly.size();
		if (n < 3 || tolerance <= 0)
			return poly;
		boolean[] keep = new boolean[n];
		keep[0] = true;
		keep[n - 1] = true;
		ArrayList<int[]> stack = new ArrayList<int[]>();
		stack.add(new int[] { 0, n - 1 });
		while (!stack.isEmpty()) {
			int[] range = stack.remove(stack.size() - 1);
			double maxDist = 0;
			int maxIdx = -1;
			for (int i = range[0] + 1; i < range[1]; i++) {
				double d = distanceToSegment(poly.get(i), poly.get(range[0]), poly.get(range[1]));
				if (d > maxDist) {
					maxDist = d;
					maxIdx = i;
				}
			}
			if (maxIdx >= 0 && maxDist > tolerance) {
				keep[maxIdx] = true;
				stack.add(new int[] { range[0], maxIdx });
				stack.add(new int[] { maxIdx, range[1] });
			}
		}
		List<LatLng> simplified = new ArrayList<LatLng>();
		for (int i = 0; i < n; i++) {
			if (keep[i])
				simplified.add(poly.get(i));
		}
		return simplified;
	}

	// meters, on a local flat projection around the segment start (fine for route-sized segments)
	static double distanceToSegment(LatLng p, LatLng a, LatLng b) {
		double cosLat = Math.cos(Math.toRadians(a.latitude));
		double bx = Math.toRadians(b.longitude - a.longitude) * cosLat * EARTH_RADIUS;
		double by = Math.toRadians(b.latitude - a.latitude) * EARTH_RADIUS;
		double px = Math.toRadians(p.longitude - a.longitude) * cosLat * EARTH_RADIUS;
		double py = Math.toRadians(p.latitude - a.latitude) * EARTH_RADIUS;
		double len2 = bx * bx + by * by;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
		double dx = px - t * bx;
		double dy = py - t * by;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
