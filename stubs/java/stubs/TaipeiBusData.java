package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Taipei's own bus open data (tcgbusfs.blob.core.windows.net), the file blobbus/GetEstimateTime.gz:
 * the whole city's estimates as a gzipped file, {"EssentialInfo":{...,"UpdateTime"},"BusInfo":[{"RouteID","StopID",
 * "GoBack","EstimateTime"}]}, EstimateTime in seconds or -1 not departed, -3 last bus gone, -4 not in service today.
 * Computed at the request time by the same buses and city DB as the transport API's stand-in (BusEta).
 */
public class TaipeiBusData implements HttpHandler {

	BusEta eta;

	public TaipeiBusData(File data) {
		eta = new BusEta(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/blobbus/GetEstimateTime.gz")) {
			OutsideServer.reply(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		Date now = new Date();
		JSONArray busInfo = new JSONArray();
		for (JSONObject entry : eta.estimates("tpe", now)) {
			JSONObject info = new JSONObject();
			info.put("RouteID", Integer.parseInt(entry.getString("RouteID")));
			info.put("StopID", Integer.parseInt(entry.getString("StopID")));
			info.put("GoBack", "" + entry.getInt("Direction"));
			info.put("EstimateTime", "" + (entry.has("EstimateTime") ? entry.getInt("EstimateTime") : -entry.getInt("StopStatus")));
			busInfo.put(info);
		}
		JSONObject essential = new JSONObject();
		essential.put("Location", new JSONObject().put("name", "臺北市"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(BusEta.TAIPEI);
		essential.put("UpdateTime", format.format(now));
		byte[] json = new JSONObject().put("EssentialInfo", essential).put("BusInfo", busInfo).toString().getBytes("UTF-8");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(file);
		gzip.write(json);
		gzip.close();
		OutsideServer.reply(exchange, 200, "application/x-gzip", file.toByteArray());
	}
}
