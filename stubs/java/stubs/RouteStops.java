package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Part of the stand-in for the maker's server: the stops of a route as the city DB it serves holds them
 * (stubs/data/www/citydb5/<db>/stop "goBack,seq,routeId,stopId,locationId" and stoplocation
 * "locationId,lon,name,lat,nameEn,..."), for the scripts that answer about a route's stops.
 */
public class RouteStops {

	File www;

	public RouteStops(File data) {
		www = new File(data, "www/citydb5");
	}

	public static class Stop {
		public String goBack, stopId, locationId, name;
		public int seq;
		public double lat, lon;
	}

	// the stops of the route in one direction ("0"/"1", or null for both), in order
	public ArrayList<Stop> stops(String routeId, String goBack) throws IOException {
		ArrayList<Stop> list = new ArrayList<Stop>();
		File[] dbs = www.listFiles();
		if (dbs == null)
			return list;
		for (File db : dbs) {
			if (!new File(db, "stop").isFile() || !new File(db, "stoplocation").isFile())
				continue;
			HashMap<String, String[]> locations = new HashMap<String, String[]>();
			for (String line : Files.readAllLines(new File(db, "stoplocation").toPath())) {
				String[] f = line.split(",");
				if (f.length >= 4)
					locations.put(f[0], f);
			}
			for (String line : Files.readAllLines(new File(db, "stop").toPath())) {
				String[] f = line.split(",");
				if (f.length < 5 || !f[2].equals(routeId) || goBack != null && !f[0].equals(goBack))
					continue;
				Stop stop = new Stop();
				stop.goBack = f[0];
				stop.seq = Integer.parseInt(f[1]);
				stop.stopId = f[3];
				stop.locationId = f[4];
				String[] location = locations.get(f[4]);
				if (location != null) {
					stop.lon = Double.parseDouble(location[1]);
					stop.name = location[2];
					stop.lat = Double.parseDouble(location[3]);
				}
				list.add(stop);
			}
		}
		list.sort((a, b) -> a.goBack.equals(b.goBack) ? a.seq - b.seq : a.goBack.compareTo(b.goBack));
		return list;
	}
}
