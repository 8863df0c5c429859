/*
 * Runs BusRouteService.saveRouteData with the stored arguments as a Callable and reports
 * completion.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class SaveTask implements Callable {

	String name;
	String line;
	ArrayList list1;
	HashMap map;
	boolean flag;

	public SaveTask(String name_i, String line_i, ArrayList list1_i, HashMap map_i,
			boolean flag_i) {
		name = name_i;
		line = line_i;
		list1 = list1_i;
		map = map_i;
		flag = flag_i;
	}

	public Boolean save() {

		BusRouteService.saveRouteData(name, line, list1, map, flag);

		// True is returned whenever saveRouteData returns normally; an exception from it
		// propagates out of call instead.
		return true;
	}

	@Override
	public Object call() {
		return save();
	}
}
