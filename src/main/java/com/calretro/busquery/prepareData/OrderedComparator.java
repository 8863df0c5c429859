/*
 * Compares String elements ascending when dir is 0 and descending otherwise by swapping the
 * compareTo operands, then clamps the result to -1, 0 or 1.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class OrderedComparator implements Comparator {
	final BusDataFetcher4 outer;
	private final int dir;//0=asc,otherwise desc
	OrderedComparator(BusDataFetcher4 outer,int dir){
		this.outer=outer;
		this.dir=dir;
	}
	public int compareWithOrder(String s0,String s1){
		int answer=0;
		
		if(dir==0){
			answer=s0.compareTo(s1);
		}
		else
			answer=s1.compareTo(s0);
		
		if(answer>0)
			return 1;
		else if(answer<0)
			return -1;
		else
			return 0;
	}
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareWithOrder((String)arg0,(String)arg1);
	}
	
}
