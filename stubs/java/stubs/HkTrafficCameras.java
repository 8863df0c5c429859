package stubs;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Hong Kong Transport Department's traffic camera list
 * (static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_En.xml), written as its XML from
 * stubs/data/cities/hkcameras.json.
 */
public class HkTrafficCameras implements HttpHandler {

	CityData city;

	public HkTrafficCameras(File data) throws Exception {
		city = new CityData(data, "hkcameras", "Asia/Hong_Kong");
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/Traffic_Camera_Locations_En.xml")) {
			OutsideServer.reply(exchange, 404, "text/plain", "Not Found".getBytes("UTF-8"));
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<image-list>\n");
		JSONArray cams = city.json().getJSONArray("cameras");
		for (int i = 0; i < cams.length(); i++) {
			JSONObject c = cams.getJSONObject(i);
			xml.append("<image><key>").append(c.getString("key")).append("</key><region>").append(c.getString("region")).append("</region><district>")
				.append(c.getString("district")).append("</district><description>").append(c.getString("description")).append("</description><latitude>")
				.append(c.getDouble("lat")).append("</latitude><longitude>").append(c.getDouble("lon")).append("</longitude><url>https://tdcctv.data.one.gov.hk/")
				.append(c.getString("key")).append(".JPG</url></image>\n");
		}
		xml.append("</image-list>");
		OutsideServer.reply(exchange, 200, "text/xml", xml.toString().getBytes("UTF-8"));
	}
}
