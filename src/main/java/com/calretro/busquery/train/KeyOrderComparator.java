package com.calretro.busquery.train;

import java.util.Comparator;

class KeyOrderComparator implements Comparator
{
	public int compare(Object lO1, Object lO2)
	{
		return ((String) lO1).compareTo((String) lO2);
	}
}
