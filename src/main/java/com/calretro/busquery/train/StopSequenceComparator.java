/*
 * Sorts JSON stop objects by their integer "Sequence" field in ascending order. An object whose
 * field is missing or not an integer counts as sequence 0.
 */
package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

class StopSequenceComparator implements Comparator
{
	public int compare(Object lO1, Object lO2)
	{
		int leftSeq = 0;
		int rightSeq = 0;
		
		JSONObject leftObj = (JSONObject) lO1;
		JSONObject rightObj = (JSONObject) lO2;
		
		try
		{
			leftSeq = leftObj.getInt("Sequence");
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			rightSeq = rightObj.getInt("Sequence");
		}
		catch(Exception ex)
		{
		}
		
		if (leftSeq > rightSeq)
		{
			return 1;
		}
		
		if (leftSeq < rightSeq)
		{
			return -1;
		}
		
		return 0;
		
	}
}
