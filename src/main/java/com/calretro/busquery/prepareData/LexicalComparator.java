/*
 * Orders strings with String.compareTo, which is case-sensitive and compares UTF-16 code units, so
 * uppercase letters sort before lowercase ones; a null element throws NullPointerException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class LexicalComparator implements Comparator {
    final PlaceDetailQuery owner;

    LexicalComparator(PlaceDetailQuery owner) {
        this.owner = owner;
    }

    public int compare(Object o1, Object o2) {
    	return compareStrings((String) o1, (String) o2);
    }

    public int compareStrings(String str1, String str2) {
       
        return str1.compareTo(str2);
    }
}
