/*
 * Puts raw String elements in ascending compareTo order, which is case-sensitive and goes by
 * character code rather than by numeric value.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
class StopOrderComparator implements Comparator {
	final HongKongBusDataBuilder owner;

	StopOrderComparator(HongKongBusDataBuilder ownerInstance) {
		owner = ownerInstance;
	}

	public int compareStrings(String x, String y) {
		return x.compareTo(y);
	}

	public int compare(Object first, Object second) {
		return compareStrings((String) first, (String) second);
	}
}
