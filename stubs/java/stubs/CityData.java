package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The data of the city API stand-ins (stubs/data/cities/<city>.json): the vehicles a city runs ("vehicles") and
 * when each reaches a stop ("arrivals": route, stop, dir, vehicle, minutes from now). A stand-in picks the
 * arrivals its request asks for and writes their times from the clock of the moment in the API's own form.
 */
public class CityData {

	JSONObject data;
	String zone;

	public CityData(File dataFolder, String city, String zone) throws IOException {
		data = new JSONObject(new String(Files.readAllBytes(new File(dataFolder, "cities/" + city + ".json").toPath()), "UTF-8"));
		this.zone = zone;
	}

	// The arrivals of the data whose fields equal the given values (a null value matches all), soonest first.
	public ArrayList<JSONObject> arrivals(String field1, String value1, String field2, String value2) {
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("arrivals");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			if ((value1 == null || value1.equals(a.optString(field1))) && (value2 == null || value2.equals(a.optString(field2))))
				found.add(a);
		}
		found.sort((a, b) -> Double.compare(a.getDouble("minutes"), b.getDouble("minutes")));
		return found;
	}

	public ArrayList<JSONObject> vehicles(String field, String value) {
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = data.optJSONArray("vehicles");
		for (int i = 0; all != null && i < all.length(); i++)
			if (value == null || value.equals(all.getJSONObject(i).optString(field)))
				found.add(all.getJSONObject(i));
		return found;
	}

	public JSONObject json() {
		return data;
	}

	// the time of an arrival (minutes from now) in epoch milliseconds
	public static long at(JSONObject arrival) {
		return System.currentTimeMillis() + (long) (arrival.getDouble("minutes") * 60000);
	}

	// a time in the city's zone in the given pattern
	public String format(long millis, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone(zone));
		return f.format(new Date(millis));
	}
}
