/*
 * Raw Comparator that casts both arguments to String and orders them with String.compareTo, which
 * compares UTF-16 code units lexicographically.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

//String comparator
class StringComparator4 implements Comparator 
{
	StringComparator4()
	{
		super();
	}
	
    public int compareStrings(String o1, String o2)    
    {
		return o1.compareTo(o2);
    }

    @Override
    public int compare(Object a, Object b) {
    	return compareStrings((String)a,(String)b);
    }
}
