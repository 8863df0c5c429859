/*
 * Orders stop code strings, with plain numeric codes first in numeric order and codes containing a
 * colon after them in string order.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class SequenceComparator implements Comparator{
	public int compareStopCodes(String o1, String o2){
		if(o1.contains(":") && !o2.contains(":")){
			return 1;
		}else if(!o1.contains(":") && o2.contains(":")){
			return -1;
		}else if(o1.contains(":") && o2.contains(":"))
			return o1.compareTo(o2);
		int t1;
		try{
			// If either code fails to parse, the pair counts as equal; otherwise "9" sorts before
			// "10".
			t1 = Integer.parseInt(o1);
		}catch(Exception ex){
			return 0;
		}
		int t2;
		try{
			t2 = Integer.parseInt(o2);
		}catch(Exception ex){
			return 0;
		}
		if(t1 < t2)
			return -1;
		else if(t1 > t2)
			return 1;
		else return 0;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		// Arguments that are not Strings throw ClassCastException.
		return compareStopCodes((String)o1, (String)o2);
	}
	
}
