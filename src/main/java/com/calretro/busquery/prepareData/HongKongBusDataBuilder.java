package com.calretro.busquery.prepareData;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Builder of the Hong Kong bus DB from the Citybus/NWFB open API, plus the HK traffic-camera list.
public class HongKongBusDataBuilder {
	static String citybusBaseUrl = IdMapBuilder.ctbNwfbApiUrl;

	public String downloadWithRetry(String url, int nTry, int connTimeout, int readTimeout) {
		return new IdMapBuilder().fetchUrlWithTimeout(url, nTry, connTimeout, readTimeout);
	}

	// the Transport Department's traffic camera list (static.data.gov.hk, XML) into the CSV the nearby map reads:
	// "description,picture URL,lat,lng" a line (commas in the URL as "@@", as the reader restores them)
	public void downloadTrafficCameras(String csvPath) {
		String xml = downloadWithRetry("https://static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_En.xml", 3, 10000, 20000);
		if (xml == null)
			return;
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("<image>(.*?)</image>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			String image = m.group(1);
			String description = DublinDownloader.xmlValue(image, "description");
			if (description.isEmpty())
				description = DublinDownloader.xmlValue(image, "district");
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(description.replace(", ", " - ").replace(",", " ")).append(",").append(DublinDownloader.xmlValue(image, "url").replace(",", "@@")).append(",")
				.append(DublinDownloader.xmlValue(image, "latitude")).append(",").append(DublinDownloader.xmlValue(image, "longitude"));
		}
		try {
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(csvPath), "UTF-8");
			out.write(sb.toString());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
