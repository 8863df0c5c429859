/*
 * Sorts objects in String.compareTo order after casting each to String; non-strings throw
 * ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

public class StringComparator implements Comparator{
    public int compareStrings(String s, String s1){
        return s.compareTo(s1);
    }

    public int compare(Object obj, Object obj1){
        return compareStrings((String)obj, (String)obj1);
    }
}
