package com.calretro.busquery.dbinfo;

import java.util.Comparator;

class CompanyNameComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		return ((String)o1).compareTo((String)o2);
	}
}
