/*
 * Sorts route id strings lexicographically with String.compareTo, so "10" comes before "9"; each
 * argument is cast to String.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class RouteIdComparator3 implements Comparator
{
	public int compareStrings(String s1, String s2){
		int result = s1.compareTo(s2);
		return result;
		
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareStrings((String)o1, (String)o2);
	}
}
