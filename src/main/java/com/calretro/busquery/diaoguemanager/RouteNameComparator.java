package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

// StopInfo by the name of its route
class RouteNameComparator implements Comparator {
	final DialogueManager owner;

	RouteNameComparator(DialogueManager owner) {
		this.owner = owner;
	}

	public int compare(Object o1, Object o2) {
		return ((StopInfo)o1).routeName().compareTo(((StopInfo)o2).routeName());
	}
}
