package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/*
 * Part of the stand-in for the maker's server: today's log of the buses of stubs/data/eta/buses.txt (the buses on
 * the road of BusEta). A bus has passed the stops of its trip up to the one it has reached now, one stop every
 * <minutes between stops> from the trip's start. The car scripts (getCarInfo, getdb) answer from it.
 */
public class CarLog {

	BusEta buses;

	public CarLog(File data) {
		buses = new BusEta(data, true);
	}

	public static class Pass {
		public String plate, routeId, direction, stopId, time;
		public int seq;
	}

	// the passes of the current trips of the buses, in time order per bus
	public ArrayList<Pass> passes() throws IOException {
		ArrayList<Pass> list = new ArrayList<Pass>();
		int second = BusEta.secondOfDay(new Date());
		for (String[] bus : buses.table("bus")) {
			String prefix = bus[1].substring(0, 3);
			ArrayList<String[]> stops = buses.directions(prefix).get(bus[1] + "," + bus[2]);
			if (stops == null || stops.size() == 0)
				continue;
			// the trip the bus is on, as BusEta places it
			int first = BusEta.minutes(bus[4]) * 60, last = BusEta.minutes(bus[5]) * 60, step = Integer.parseInt(bus[6]) * 60;
			int trip = stops.size() * step;
			int start = first + Math.max(0, second - first) / trip * trip;
			if (second < first || start > last)
				continue;
			for (int k = 0; k <= (second - start) / step; k++) {
				Pass pass = new Pass();
				pass.plate = bus[3];
				pass.routeId = bus[1];
				pass.direction = bus[2];
				pass.stopId = stops.get(k)[3];
				pass.seq = Integer.parseInt(stops.get(k)[1]);
				int at = start + k * step;
				pass.time = String.format("%02d:%02d", at / 3600, at / 60 % 60);
				list.add(pass);
			}
		}
		return list;
	}
}
