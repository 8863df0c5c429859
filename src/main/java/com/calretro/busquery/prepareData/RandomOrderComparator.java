package com.calretro.busquery.prepareData;

import java.util.Comparator;

// orders randomly: returns -1, 0 or 1 by chance

class RandomOrderComparator implements Comparator {
	final BusRouteService source;
	RandomOrderComparator(BusRouteService src) {
		source = src;
	}
	public int randomCompare(String left, String right) {
		return (int) (Math.random() * 3) - 1;
	}
	public int compare(Object left, Object right) {
		return randomCompare((String) left, (String) right);
	}
}
