/*
 * Orders two objects by String.compareTo after casting each to String, so non-strings throw
 * ClassCastException and nulls throw NullPointerException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class RouteStringComparator implements Comparator{
    final ApiClient apiClient;
    RouteStringComparator(ApiClient apiclient){
        super();
        apiClient = apiclient;
    }

    public int compareStrings(String s, String s1){
        return s.compareTo(s1);
    }

    public int compare(Object obj, Object obj1){
        return compareStrings((String)obj, (String)obj1);
    }
}
