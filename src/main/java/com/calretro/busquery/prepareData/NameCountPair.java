/*
 * Mutable holder pairing a name with an int count, ordered by NamedCountComparator.
 */
package com.calretro.busquery.prepareData;

public class NameCountPair {
	public String name;
	public int count;
	
	public NameCountPair(String name_i, int count_i) {
		name = name_i;
		count = count_i;
	}
}
