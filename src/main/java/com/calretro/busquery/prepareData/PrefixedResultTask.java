/*
 * Downloads one task through BusArrivalFetcher and tags the text with its task: task "X" and
 * result "R" give "X@@@R", so results can be matched back.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class PrefixedResultTask implements Callable {
	final BusArrivalFetcher source;
	String task;
	public PrefixedResultTask(BusArrivalFetcher source, String task) {
		this.source = source;
		this.task = task;
	}
	public String fetchLabeled() {
		String fetched_result = null;
		try {
			fetched_result = source.download(task);
			
			// prefix the result with the task it belongs to
			fetched_result = task + "@@@" + fetched_result;
			
		} catch (Exception e) {}
		// If download throws, the exception is swallowed and null is returned instead of a tagged
		// string.
		return fetched_result;
	}
	@Override
	public Object call() {
		return fetchLabeled();
	}
}
