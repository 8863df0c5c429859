/*
 * Orders EstimateEntry objects ascending by primaryKey, then by secondaryKey on ties, using
 * numeric comparisons, so (2,5) sorts after (1,9) and before (2,7), and equal pairs compare as 0.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class ServiceEntryComparator implements Comparator {
	final GtfsCityFetcher outer;

	ServiceEntryComparator(GtfsCityFetcher of) { super(); outer=of; }
	public int compareKeys(EstimateEntry en1, EstimateEntry en2) {
		if (en1.primaryKey < en2.primaryKey) return -1;
		if (en1.primaryKey > en2.primaryKey) return 1;
		if (en1.secondaryKey < en2.secondaryKey) return -1;
		if (en1.secondaryKey > en2.secondaryKey) return 1;
		return 0;
	}
	@Override
	public int compare(Object a, Object b) {
		return compareKeys((EstimateEntry)a, (EstimateEntry)b);
	}
}
