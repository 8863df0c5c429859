/*
 * Gives each distinct string a fixed rank in a map, so every later comparison of the same pair
 * agrees.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

// orders randomly: each string keeps a random key drawn on first use

class RandomOrderComparator implements Comparator {
	final BusRouteService source;
	/**
	 * Keys last as long as the comparator, so reusing one instance repeats the same order; the
	 * HashMap is not synchronized.
	 */
	private final Map<String, Double> keys = new HashMap<String, Double>();
	RandomOrderComparator(BusRouteService src) {
		source = src;
	}
	public int randomCompare(String left, String right) {
		// With keys 0.7 for "a" and 0.2 for "b", comparing "a" to "b" returns a positive value.
		return Double.compare(keyOf(left), keyOf(right));
	}
	private double keyOf(String s) {
		Double k = keys.get(s);
		if (k == null) {
			k = Math.random();
			keys.put(s, k);
		}
		return k;
	}
	public int compare(Object left, Object right) {
		return randomCompare((String) left, (String) right);
	}
}
