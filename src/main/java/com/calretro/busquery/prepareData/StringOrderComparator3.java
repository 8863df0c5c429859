/*
 * Orders Objects as Strings by String.compareTo, which is ascending lexicographic order of UTF-16
 * code units; a non-String argument throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringOrderComparator3 implements Comparator
{
    public int compareStrings(String o1, String o2)
    {
        return o1.compareTo(o2);
    }

    public int compare(Object obj1, Object obj2)
    {
        String string1 = (String) obj1;
        String string2 = (String) obj2;
        return compareStrings(string1, string2);
    }
}
