package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getCarInfo.pl (?routeid=&platenum=&date=-<days>&stopid=&direction=&seq=&neartime=):
 * the log of one bus of the route (p: its plate; car: the stops it passed, id without the DB's city prefix, s: seq,
 * t: HH:MM, d: direction) and the plates of all the route's buses (l), from CarLog; the log is today's, an earlier
 * day (date) has none. Without a plate the first bus of the route is taken.
 */
public class CarInfo implements HttpHandler {

	CarLog carLog;

	public CarInfo(CarLog carLog) {
		this.carLog = carLog;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		String routeId = "" + query.get("routeid");
		String plate = query.get("platenum") == null ? "" : query.get("platenum");
		boolean today = query.get("date") == null || query.get("date").equals("0");
		TreeSet<String> plates = new TreeSet<String>();
		JSONArray car = new JSONArray();
		for (CarLog.Pass pass : carLog.passes()) {
			if (!pass.routeId.equals(routeId))
				continue;
			plates.add(pass.plate);
			if (plate.isEmpty())
				plate = pass.plate;
			if (today && pass.plate.equals(plate))
				car.put(new JSONObject().put("id", pass.stopId.startsWith(routeId.substring(0, 3)) ? pass.stopId.substring(3) : pass.stopId)
						.put("s", "" + pass.seq).put("t", pass.time).put("d", pass.direction));
		}
		JSONObject reply = new JSONObject().put("p", plate).put("n", 0).put("car", car).put("l", new JSONArray(plates));
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
