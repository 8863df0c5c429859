/*
 * Fetches one route on a thread, storing it in the static field BusRouteService.result.
 */
package com.calretro.busquery.prepareData;

public class FetchThread3 extends Thread {

	private String line;
	private String mode;

	public FetchThread3(String line_i, String mode_i) {
		line = line_i;
		mode = mode_i;
	}

	public void run() {
		BusRouteService.result = BusRouteService.fetchRoute(line, mode);
	}

}
