/*
 * Comparator that orders elements by String.compareTo, so elements sort lexicographically by
 * UTF-16 code unit; any non-String element throws ClassCastException at the cast.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringOrderComparator implements Comparator{
	final BusDataPreparer owner;

	StringOrderComparator(BusDataPreparer owner){
	    this.owner=owner;
	}

	public int compareStrings(String str1,String str2){
	    return str1.compareTo(str2);
	}

	public int compare(Object obj1,Object obj2){
	    return compareStrings((String)obj1,(String)obj2);
	}
}
