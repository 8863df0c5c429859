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
 * BusArrivalv2 of a stop (each service's next three buses still to come, in Singapore time) from
 * stubs/data/cities/singapore.json; the nearby layers' paths go to LtaNearbyLayers.
 */
public class LtaDataMall implements HttpHandler {

	File data;
	LtaNearbyLayers layers;

	public LtaDataMall(File data) {
		this.data = data;
		layers = new LtaNearbyLayers(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestHeaders().getFirst("AccountKey") == null) {
			OutsideServer.reply(exchange, 401, "application/json", "{\"fault\":{\"faultstring\":\"Invalid AccountKey\"}}".getBytes("UTF-8"));
			return;
		}
		CityData city = new CityData(data, "singapore", "Asia/Singapore");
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
		} else {
			layers.handle(exchange);
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json;odata.metadata=minimal", reply.toString().getBytes("UTF-8"));
	}
}
