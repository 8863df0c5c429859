/*
 * Orders stop-location ids by String.compareTo, so "10" precedes "9"; non-String elements throw
 * ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

//just compare text
class StopLocationIdComparator implements Comparator {
	public int compareText(String first, String second) {
		return (first.compareTo(second));
	}

	@Override
	public int compare(Object a1, Object a2) {
		return compareText((String) a1, (String) a2);
	}

}
