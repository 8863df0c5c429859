/*
 * Builds one comma-separated stop record from a JSON API response, for use as a Callable. It
 * downloads through api.downloadWithRetry, using the stop code without its first four characters,
 * and reads the "data" object. The record is code, long, name_tc, lat, title-cased name_en,
 * name_tc.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class StopDetailTask implements Callable {
	final HongKongBusDataBuilder api;
	String stopCode;
	
	public StopDetailTask(HongKongBusDataBuilder api2, String stopCode) {
		this.api = api2;
		this.stopCode = stopCode;
	}

    public String buildStopRecord() {
    	String url = HongKongBusDataBuilder.citybusBaseUrl + "/stop/" + stopCode.substring(4);
    	
        String content = api.downloadWithRetry(url, 10, 1000, 20000);
		JSONObject obj = new JSONObject(content);

		try{
			JSONObject data = obj.getJSONObject("data");
			
			data.getString("stop");
			String nameTc = data.getString("name_tc");
			double lat = 0, lng = 0;
			
			try{
				lat = data.getDouble("lat");
				lng = data.getDouble("long");
			}
			catch (Exception e){
			}
			
			// Commas are stripped from the names so the record keeps a fixed number of fields.
			String remarkTc = nameTc.replace(",", "");
			String nameEn = BusDataImporter.toTitleCase(data.getString("name_en"));
			nameEn = nameEn.replace(",", "");
			
			String info = stopCode + "," + lng + "," + remarkTc + "," + lat + "," + nameEn + "," + remarkTc;
			return info;
		}
		catch (Exception e){
			System.err.println("Failed to download StopID: " + stopCode);
		}
		return null;
    }
    
    @Override
    public Object call() {
        return buildStopRecord();
    }

}
