package com.calretro.busquery.prepareData;

import java.util.Comparator;

//just compare text
class StopLocationKeyComparator implements Comparator {
	/**
	 * 
	 * Compares two strings lexographically.
	 * 
	 * @return the integer value is less than, equal to or greater than zero
	 *         depending on if the string is less than, equal to or greater than
	 *         the other.
	 */
	public int compareText(String a, String b) {
		return a.compareTo(b);
	}

	/**
	 * Casts both elements to String, so sorting a list of any other type throws
	 * ClassCastException, and "10" sorts before "9".
	 */
	@Override
	public int compare(Object a1, Object a2) {
		return compareText((String) a1, (String) a2);
	}

}
