/*
 * Orders String elements ascending by String.compareTo through the raw Comparator interface; an
 * argument that is not a String fails the cast with ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class AscendingComparator implements Comparator {
	final BusDataFetcher4 outer;
	
	AscendingComparator(BusDataFetcher4 outer){
		this.outer=outer;
	}
	public int compareAscending(String s0,String s1){
		return s0.compareTo(s1);
	}
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareAscending((String)arg0,(String)arg1);
	}
	
}
