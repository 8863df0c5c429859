package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Google's Places web service and the Street View image (maps.googleapis.com):
 * /maps/api/place/{nearbysearch,textsearch,radarsearch}/json, /place/details/json, /place/autocomplete/json,
 * /place/photo and /maps/api/streetview. Every answer is computed from the places of stubs/data/nearby/places.json
 * and the request: the places within the radius of the location that have the type, or whose name, type or address
 * holds the keyword or query, nearest first, in pages of PAGE (Google's are 20; the file is small) joined by a
 * next_page_token that carries the query and the offset; names and addresses in English when the language asks.
 * A photo or street view is a blank placeholder picture of the size asked. Any key is taken.
 */
public class GooglePlaces implements HttpHandler {

	static final int PAGE = 5;
	File placesFile;

	public GooglePlaces(File data) {
		placesFile = new File(data, "nearby/places.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		HashMap<String, String> q = OutsideServer.query(exchange);
		JSONArray places = new JSONArray(MakerServer.read(placesFile));
		if (path.startsWith("/maps/api/place/photo") || path.startsWith("/maps/api/streetview")) {
			int width = 400, height = 400;
			String size = q.get("size");
			if (size != null && size.matches("\\d+x\\d+")) {
				width = Integer.parseInt(size.split("x")[0]);
				height = Integer.parseInt(size.split("x")[1]);
			}
			if (q.get("maxwidth") != null)
				width = Integer.parseInt(q.get("maxwidth"));
			if (q.get("maxheight") != null)
				height = Integer.parseInt(q.get("maxheight"));
			OutsideServer.reply(exchange, 200, "image/png", blank(Math.min(width, 1600), Math.min(height, 1600)));
			return;
		}
		JSONObject reply;
		if (path.matches("/maps/api/place/(nearbysearch|textsearch|radarsearch)/json"))
			reply = search(places, path.split("/")[4], q);
		else if (path.equals("/maps/api/place/details/json"))
			reply = details(places, q);
		else if (path.equals("/maps/api/place/autocomplete/json"))
			reply = autocomplete(places, q);
		else {
			OutsideServer.reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}

	static boolean english(HashMap<String, String> q) {
		return ("" + q.get("language")).toLowerCase().startsWith("en");
	}

	static String text(JSONObject place, String key, boolean english) {
		return english && place.has(key + "_en") ? place.getString(key + "_en") : place.optString(key, "");
	}

	// metres between two points (haversine)
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static boolean holds(JSONObject place, String word) {
		word = word.toLowerCase();
		String all = (place.optString("name") + " " + place.optString("name_en") + " " + place.optString("address") + " "
				+ place.optString("address_en") + " " + place.getJSONArray("types").join(" ").replace("\"", "")).toLowerCase();
		return all.contains(word);
	}

	// the places around the location that fit the type / keyword / query, nearest first, one page of them
	JSONObject search(JSONArray places, String kind, HashMap<String, String> q) {
		if (q.get("pagetoken") != null) {
			// the token carries the first page's query and the offset of the next page
			String[] saved = new String(Base64.getUrlDecoder().decode(q.get("pagetoken").trim()), java.nio.charset.StandardCharsets.UTF_8).split("\n", -1);
			HashMap<String, String> first = new HashMap<String, String>();
			for (String line : saved) {
				String[] kv = line.split("=", 2);
				if (kv.length == 2)
					first.put(kv[0], kv[1]);
			}
			first.put("language", q.containsKey("language") ? q.get("language") : first.get("language"));
			q = first;
		}
		if (q.get("location") == null || !q.get("location").contains(","))
			return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
		final double lat = Double.parseDouble(q.get("location").split(",")[0]);
		final double lng = Double.parseDouble(q.get("location").split(",")[1]);
		double radius = q.get("radius") == null ? 50000 : Double.parseDouble(q.get("radius"));
		String type = q.get("types") != null ? q.get("types") : q.get("type");
		String keyword = q.get("keyword") != null ? q.get("keyword") : q.get("query");
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			if (distance(lat, lng, place.getDouble("lat"), place.getDouble("lng")) > radius)
				continue;
			if (type != null && !type.isEmpty()) {
				boolean hasType = false;
				JSONArray types = place.getJSONArray("types");
				for (String t : type.split("\\|"))
					for (int k = 0; k < types.length(); k++)
						hasType |= types.getString(k).equals(t);
				if (!hasType)
					continue;
			}
			if (keyword != null && !keyword.isEmpty() && !holds(place, keyword))
				continue;
			found.add(place);
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(distance(lat, lng, a.getDouble("lat"), a.getDouble("lng")), distance(lat, lng, b.getDouble("lat"), b.getDouble("lng")));
			}
		});
		boolean english = english(q);
		int offset = q.get("offset") == null ? 0 : Integer.parseInt(q.get("offset"));
		int count = kind.equals("radarsearch") ? 200 : PAGE;
		JSONArray results = new JSONArray();
		for (int i = offset; i < found.size() && i < offset + count; i++) {
			JSONObject place = found.get(i);
			JSONObject result = new JSONObject().put("place_id", place.getString("place_id"))
					.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"))));
			if (!kind.equals("radarsearch")) {
				result.put("name", text(place, "name", english)).put("rating", place.optDouble("rating", 0)).put("types", place.getJSONArray("types"))
						.put("photos", new JSONArray().put(new JSONObject().put("photo_reference", "photo-" + place.getString("place_id")).put("width", 400).put("height", 300)));
				result.put(kind.equals("textsearch") ? "formatted_address" : "vicinity", text(place, "address", english));
			}
			results.put(result);
		}
		JSONObject reply = new JSONObject().put("status", found.size() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
		if (offset + count < found.size()) {
			StringBuilder token = new StringBuilder();
			for (String key : new String[] { "location", "radius", "types", "type", "keyword", "query", "language" })
				if (q.get(key) != null)
					token.append(key).append('=').append(q.get(key)).append('\n');
			token.append("offset=").append(offset + count);
			reply.put("next_page_token", Base64.getUrlEncoder().encodeToString(token.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		}
		return reply;
	}

	static JSONObject find(JSONArray places, String placeId) {
		for (int i = 0; i < places.length(); i++)
			if (places.getJSONObject(i).getString("place_id").equals(placeId))
				return places.getJSONObject(i);
		return null;
	}

	JSONObject details(JSONArray places, HashMap<String, String> q) {
		String placeId = q.get("placeid") != null ? q.get("placeid") : q.get("place_id");
		if (placeId == null)
			return new JSONObject().put("status", "INVALID_REQUEST");
		JSONObject place = find(places, placeId);
		if (place == null)
			return new JSONObject().put("status", "NOT_FOUND");
		boolean english = english(q);
		JSONObject result = new JSONObject().put("place_id", placeId).put("name", text(place, "name", english))
				.put("formatted_address", text(place, "address", english)).put("rating", place.optDouble("rating", 0))
				.put("types", place.getJSONArray("types"))
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"))))
				.put("photos", new JSONArray().put(new JSONObject().put("photo_reference", "photo-" + placeId).put("width", 400).put("height", 300)))
				.put("url", "https://maps.google.com/?cid=" + placeId);
		if (!place.optString("phone").isEmpty())
			result.put("formatted_phone_number", place.getString("phone"));
		if (!place.optString("website").isEmpty())
			result.put("website", place.getString("website"));
		if (place.optJSONArray("hours") != null && place.getJSONArray("hours").length() > 0)
			result.put("opening_hours", new JSONObject().put("weekday_text", place.getJSONArray("hours")));
		JSONArray reviews = new JSONArray();
		JSONArray given = place.optJSONArray("reviews");
		for (int i = 0; given != null && i < given.length(); i++) {
			JSONObject review = new JSONObject(given.getJSONObject(i).toString());
			review.put("author_url", "https://www.google.com/maps/contrib/" + placeId + "-" + i);
			reviews.put(review);
		}
		result.put("reviews", reviews);
		return new JSONObject().put("status", "OK").put("result", result);
	}

	// the places whose name starts with or holds the input, in the country of components=country:xx
	JSONObject autocomplete(JSONArray places, HashMap<String, String> q) {
		String input = "" + q.get("input");
		String country = null;
		if (q.get("components") != null && q.get("components").startsWith("country:"))
			country = q.get("components").substring(8);
		boolean english = english(q);
		JSONArray predictions = new JSONArray();
		for (int i = 0; i < places.length() && !input.isEmpty(); i++) {
			JSONObject place = places.getJSONObject(i);
			if (country != null && !place.optString("country").equalsIgnoreCase(country))
				continue;
			String name = text(place, "name", english);
			if (!place.optString("name").contains(input) && !place.optString("name_en").toLowerCase().contains(input.toLowerCase()))
				continue;
			JSONArray terms = new JSONArray().put(new JSONObject().put("value", name)).put(new JSONObject().put("value", place.optString("district")))
					.put(new JSONObject().put("value", place.optString("city"))).put(new JSONObject().put("value", place.optString("country")));
			predictions.put(new JSONObject().put("description", name + ", " + text(place, "address", english)).put("place_id", place.getString("place_id")).put("terms", terms));
		}
		return new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
	}

	// a light grey picture as the photo / street view stand-in
	static byte[] blank(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, 0xdddddd);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
