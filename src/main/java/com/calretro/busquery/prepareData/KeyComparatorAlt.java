/*
 * Orders String keys by natural lexicographic order; the raw compare casts both arguments to
 * String, so any other type throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class KeyComparatorAlt implements Comparator {
    public int compareKeys(String stop1, String stop2) {
    	return stop1.compareTo(stop2);
    }
	KeyComparatorAlt(ChicagoBusDownloader down) {
		downloader = down;
	}
	final ChicagoBusDownloader downloader;
	public int compare(Object o1, Object o2)
	{
		String p1 = (String) (o1);
		String p2 = (String) (o2);
		return compareKeys(p1, p2);
	}
}
