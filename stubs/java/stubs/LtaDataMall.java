package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Singapore LTA's DataMall (datamall2.mytransport.sg/ltaodataservice, an AccountKey header needed):
 * BusArrivalv2 of a stop (each service's next three buses still to come, in Singapore time) and
 * Traffic-Imagesv2 (the cameras, each image link named by its camera and the minute it is asked), from
 * stubs/data/cities/singapore.json.
 */
public class LtaDataMall implements HttpHandler {

	File data;

	public LtaDataMall(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestHeaders().getFirst("AccountKey") == null) {
			OutsideServer.reply(exchange, 401, "application/json", "{\"fault\":{\"faultstring\":\"Invalid AccountKey\"}}".getBytes("UTF-8"));
			return;
		}
		CityData city;
		try {
			city = new CityData(data, "singapore", "Asia/Singapore");
		} catch (Exception e) {
			throw new IOException(e);
		}
		JSONObject reply = new JSONObject().put("odata.metadata", "http://datamall2.mytransport.sg/ltaodataservice/$metadata");
		if (path.startsWith("/ltaodataservice/BusArrivalv2")) {
			String stop = OutsideServer.query(exchange).get("BusStopCode");
			LinkedHashMap<String, ArrayList<JSONObject>> services = new LinkedHashMap<String, ArrayList<JSONObject>>();
			for (JSONObject a : city.arrivals("stop", stop, null, null))
				if (a.getDouble("minutes") >= 0) {
					if (!services.containsKey(a.getString("service")))
						services.put(a.getString("service"), new ArrayList<JSONObject>());
					services.get(a.getString("service")).add(a);
				}
			JSONArray list = new JSONArray();
			for (String service : services.keySet()) {
				JSONObject item = new JSONObject().put("ServiceNo", service).put("Operator", "SBST");
				ArrayList<JSONObject> buses = services.get(service);
				for (int i = 0; i < 3 && i < buses.size(); i++) {
					JSONObject a = buses.get(i);
					item.put(i == 0 ? "NextBus" : "NextBus" + (i + 1), new JSONObject().put("OriginCode", a.getString("origin"))
							.put("DestinationCode", a.getString("destination")).put("EstimatedArrival", city.format(CityData.at(a), "yyyy-MM-dd'T'HH:mm:ssXXX"))
							.put("Latitude", "" + a.getDouble("lat")).put("Longitude", "" + a.getDouble("lon")).put("VisitNumber", a.getString("visit"))
							.put("Load", a.getString("load")).put("Feature", a.getString("feature")).put("Type", a.getString("type")));
				}
				list.put(item);
			}
			reply.put("BusStopCode", stop).put("Services", list);
		} else if (path.startsWith("/ltaodataservice/Traffic-Imagesv2")) {
			JSONArray cameras = new JSONArray();
			String taken = city.format(System.currentTimeMillis(), "yyyyMMddHHmmss");
			for (JSONObject camera : city.vehicles("CameraID", null))
				cameras.put(new JSONObject().put("CameraID", camera.getString("CameraID")).put("Latitude", camera.getDouble("lat")).put("Longitude", camera.getDouble("lon"))
						.put("ImageLink", "https://images.data.gov.sg/api/traffic-images/" + taken.substring(0, 4) + "/" + taken.substring(4, 6) + "/"
								+ camera.getString("CameraID") + "_" + taken.substring(8, 12) + "_" + taken + "_0a1b.jpg"));
			reply.put("value", cameras);
		} else {
			OutsideServer.reply(exchange, 404, "application/json", "{\"fault\":{\"faultstring\":\"Resource not found\"}}".getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json;odata.metadata=minimal", reply.toString().getBytes("UTF-8"));
	}
}
