package com.calretro.busquerysystemsfm.traininfo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusDataImporter;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.train.FlightInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.MainActivity;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteTrain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

// Train (TRA/THSR) and flight timetable screen; started by MainActivity with TRAILTYPE, Language, lagitude, logitude
public class TrainActivity extends Activity {
	public static boolean bFirstTimePromptMic = false;
	public static List<String> supportedTrainCity = Arrays.asList("kee", "tpe", "ntp", "tao", "hsn", "hsc", "mia",
			"tch", "chc", "nan", "yun", "cyi", "cyc", "tan", "ksn", "pin", "yil", "hua", "tai", "int", "any", "twn");

	static HashMap<String, String> classNameEn = new HashMap<String, String>();
	static {
		classNameEn.put("太魯閣", "Taroko");
		classNameEn.put("普悠瑪", "Puyuma");
		classNameEn.put("自強", "Tze-Chiang");
		classNameEn.put("莒光", "Chu-Kuang");
		classNameEn.put("復興", "Fu-Hsing");
		classNameEn.put("區間快", "Fast Local");
		classNameEn.put("區間", "Local");
		classNameEn.put("普快", "Ordinary");
		classNameEn.put("高鐵", "THSR");
		classNameEn.put("商務", "Business");
		classNameEn.put("標準", "Standard");
		classNameEn.put("自由", "Non-reserved");
	}
	static String[] classNameOrder = { "太魯閣", "普悠瑪", "自強", "莒光", "復興", "區間快", "區間", "普快", "高鐵", "商務", "標準", "自由" };

	// 0: TRA, 1: THSR, 2: flight, -1: not a train route id (bus route ids start with a lower-case city code)
	public static int getTrainType(String routeId) {
		if (routeId == null)
			return -1;
		if (routeId.startsWith("THSR"))
			return 1;
		if (routeId.startsWith("TRA"))
			return 0;
		if (routeId.startsWith("AIR") || routeId.toLowerCase().startsWith("air"))
			return 2;
		return -1;
	}

	// "EN" + class name gives the English class name; other keys are returned as they are
	public static String translation(String key) {
		if (key == null)
			return "";
		if (!key.startsWith("EN"))
			return key;
		String name = key.substring(2);
		for (String zh : classNameOrder) {
			if (name.contains(zh))
				return classNameEn.get(zh);
		}
		return name;
	}

	// airport names without the "International Airport" suffixes; train stations stay as they are
	public static String abbrevAirport(String trailType, String station) {
		if (station == null)
			return "";
		if (trailType == null || !trailType.toLowerCase().contains("air"))
			return station;
		String[] suffix = { "國際機場", "航空站", "機場", "International Airport", "Airport" };
		for (String s : suffix) {
			if (station.endsWith(s) && station.length() > s.length())
				return station.substring(0, station.length() - s.length()).trim();
		}
		return station;
	}

	// the adult (or, with bDiscount, the child/elder) fare of a train class from the ODFare "Fares" array, as "$price"
	public static String getNormalPrice(JSONArray prices, String trailType, String trainClassName, boolean bDiscount) {
		try {
			if (prices == null || prices.length() == 0 || trailType.toLowerCase().contains("air"))
				return "";
			String classKey = "標準";
			if (!trailType.equals("THSR")) {
				classKey = "區";
				if (trainClassName.contains("自強") || trainClassName.contains("太魯閣") || trainClassName.contains("普悠瑪"))
					classKey = "自";
				else if (trainClassName.contains("莒光"))
					classKey = "莒";
				else if (trainClassName.contains("復興"))
					classKey = "復";
			}
			String[] personKey = bDiscount ? new String[] { "孩", "敬", "半" } : new String[] { "成", "全" };
			JSONObject classFare = null;
			JSONObject numberFare = null;
			for (int i = 0; i < prices.length(); i++) {
				JSONObject fare = prices.getJSONObject(i);
				String ticketType = fare.optString("TicketType");
				if (ticketType.contains(classKey)) {
					for (String p : personKey) {
						if (ticketType.contains(p))
							return "$" + fare.getInt("Price");
					}
					if (classFare == null)
						classFare = fare;
				}
				// TDX v3: numeric FareClass, 1 adult, 3 child
				if (numberFare == null && fare.optInt("FareClass", -1) == (bDiscount ? 3 : 1))
					numberFare = fare;
			}
			if (classFare != null)
				return "$" + classFare.getInt("Price");
			if (numberFare != null)
				return "$" + numberFare.getInt("Price");
			return "$" + prices.getJSONObject(0).getInt("Price");
		} catch (Exception ex) {
			return "";
		}
	}


	String mTrailType = "TRA";
	String mLanguage = "Zh_tw";
	double mLatitude = 0;
	double mLongitude = 0;
	AutoCompleteTextView actvFrom;
	AutoCompleteTextView actvTo;
	EditText etDate;
	EditText etTrainNo;
	TextView tvTitle;
	TextView tvInfo;
	ListView lvTrain;
	ListView lvFavorite;
	public AdaptorTrainStation adaptorTrainStation = null;
	public ArrayList<String> stopTimeList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		try {
			mTrailType = getIntent().getStringExtra(MainActivity.TRAILTYPE);
			if (getIntent().getStringExtra(MainActivity.LANGUAGE) != null)
				mLanguage = getIntent().getStringExtra(MainActivity.LANGUAGE);
			mLatitude = getIntent().getDoubleExtra(MainActivity.LAGITUDE, 0);
			mLongitude = getIntent().getDoubleExtra(MainActivity.LOGITUDE, 0);
		} catch (Exception e) {
		}
		if (mTrailType == null)
			mTrailType = "TRA";
		tvTitle = (TextView) findViewById(R.id.tvTrainTitle);
		tvInfo = (TextView) findViewById(R.id.tvTrainInfo);
		actvFrom = (AutoCompleteTextView) findViewById(R.id.actvTrainFrom);
		actvTo = (AutoCompleteTextView) findViewById(R.id.actvTrainTo);
		etDate = (EditText) findViewById(R.id.etTrainDate);
		etTrainNo = (EditText) findViewById(R.id.etTrainNo);
		lvTrain = (ListView) findViewById(R.id.lvTrainStation);
		lvFavorite = (ListView) findViewById(R.id.lvTrainFavorite);
		boolean bAir = mTrailType.toLowerCase().contains("air");
		if (mTrailType.equals("THSR"))
			tvTitle.setText(Translation.translation(mLanguage, "高鐵時刻表", "THSR Timetable"));
		else if (bAir)
			tvTitle.setText(Translation.translation(mLanguage, "航班時刻表", "Flight Timetable"));
		else
			tvTitle.setText(Translation.translation(mLanguage, "台鐵時刻表", "TRA Timetable"));
		actvFrom.setHint(Translation.translation(mLanguage, bAir ? "機場" : "起站", bAir ? "Airport" : "From"));
		actvTo.setHint(Translation.translation(mLanguage, bAir ? "目的地機場" : "迄站", bAir ? "To airport" : "To"));
		etTrainNo.setHint(Translation.translation(mLanguage, bAir ? "航班" : "車次", bAir ? "Flight" : "Train No."));
		etDate.setText(today());
		((Button) findViewById(R.id.btnTrainStation)).setText(Translation.translation(mLanguage, bAir ? "機場航班" : "車站時刻", bAir ? "Airport" : "Station"));
		((Button) findViewById(R.id.btnTrainTwoStation)).setText(Translation.translation(mLanguage, "起迄查詢", "From-To"));
		((Button) findViewById(R.id.btnTrainNo)).setText(Translation.translation(mLanguage, bAir ? "航班查詢" : "車次查詢", bAir ? "Flight" : "Train"));
		((Button) findViewById(R.id.btnTrainFavorite)).setText(Translation.translation(mLanguage, "加入常用", "Favorite"));
		findViewById(R.id.btnTrainStation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryStation();
			}
		});
		findViewById(R.id.btnTrainTwoStation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryTwoStation();
			}
		});
		findViewById(R.id.btnTrainNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryTrain(etTrainNo.getText().toString().trim());
			}
		});
		findViewById(R.id.btnTrainFavorite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFavorite();
			}
		});
		lvTrain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					if (lvTrain.getAdapter() == adaptorTrainStation) {
						TrainStation trainStation = adaptorTrainStation.itemInfo.get(position);
						if (trainStation.childItem != null)
							trainStation = trainStation.childItem;
						if (!trainStation.trainId.isEmpty()) {
							etTrainNo.setText(trainStation.trainId);
							queryTrain(trainStation.trainId);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		lvFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFavorite((String) parent.getItemAtPosition(position));
			}
		});
		showFavoriteList();
		new BasicInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static String today() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return simpleDateFormat.format(new Date());
	}

	public static String nowTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return simpleDateFormat.format(new Date());
	}

	// the id of a station typed in the screen's language or in the other one (Chinese <-> English names)
	public static String findStationId(String name) {
		if (name == null || name.trim().isEmpty())
			return null;
		name = name.trim();
		String stationId = GetTRAInfo.getTrainStationId(name);
		if (stationId != null)
			return stationId;
		String english = GetTRAInfo.getStationTranslation(name);
		stationId = GetTRAInfo.getTrainStationId(english);
		if (stationId != null)
			return stationId;
		for (Object key : GetTRAInfo.stationTranslation.keySet()) {
			if (((String) GetTRAInfo.stationTranslation.get(key)).equalsIgnoreCase(name))
				return GetTRAInfo.getTrainStationId((String) key);
		}
		return null;
	}

	// the stations by their distance from the device, nearest first
	ArrayList<String> stationsByDistance() {
		ArrayList<String> stations = new ArrayList<String>(GetTRAInfo.getAllTrainStation());
		Collections.sort(stations, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return Double.compare(distance(s1), distance(s2));
			}
		});
		return stations;
	}

	double distance(String station) {
		TrainStationInfo info = GetTRAInfo.getTrainStationInfo(station);
		if (info == null)
			return Double.MAX_VALUE;
		return Math.pow(info.lat - mLatitude, 2) + Math.pow((info.lon - mLongitude) * Math.cos(Math.toRadians(mLatitude)), 2);
	}

	// station and class names, the nearest station (the maker's server for TRA and THSR), then its departures
	private class BasicInfoTask extends AsyncTask<String, Void, ArrayList<String>> {
		String nearest = null;

		@Override
		protected ArrayList<String> doInBackground(String... args) {
			GetTRAInfo.TrailType = mTrailType;
			GetTRAInfo.getBasicTrainInfo(mLanguage, Config.rootPath + "/trainbasic");
			ArrayList<String> stations = stationsByDistance();
			try {
				if (!mTrailType.toLowerCase().contains("air")) {
					JSONObject jsonNearest = GetTRAInfo.getNearestStation(mLatitude, mLongitude).getJSONObject(mTrailType);
					nearest = GetTRAInfo.getStationIdName(jsonNearest.getString("StationID"));
				}
			} catch (Exception e) {
			}
			if ((nearest == null || nearest.isEmpty()) && stations.size() > 0)
				nearest = stations.get(0);
			return stations;
		}

		@Override
		protected void onPostExecute(ArrayList<String> stations) {
			if (nearest != null) {
				stations.remove(nearest);
				stations.add(0, nearest);
			}
			actvFrom.setAdapter(new ArrayAdapter<String>(TrainActivity.this, android.R.layout.simple_dropdown_item_1line, stations));
			actvTo.setAdapter(new ArrayAdapter<String>(TrainActivity.this, android.R.layout.simple_dropdown_item_1line, stations));
			if (nearest != null && actvFrom.getText().toString().isEmpty()) {
				actvFrom.setText(nearest);
				queryStation();
			}
		}
	}

	public void queryStation() {
		String stationId = findStationId(actvFrom.getText().toString());
		if (stationId == null) {
			tvInfo.setText(Translation.translation(mLanguage, "查無此站: ", "No such station: ") + actvFrom.getText());
			return;
		}
		new StationTask(stationId, actvFrom.getText().toString().trim(), etDate.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// a station's (airport's) trains of the date with their delays; for flights today, the airport's flight display
	private class StationTask extends AsyncTask<String, Void, JSONArray> {
		String stationId, stationName, date;
		HashMap<String, Integer> delayInfo = new HashMap<String, Integer>();
		ArrayList<FlightInfo> flightInfos = null;

		StationTask(String aStationId, String aStationName, String aDate) {
			stationId = aStationId;
			stationName = aStationName;
			date = aDate;
		}

		@Override
		protected JSONArray doInBackground(String... args) {
			JSONArray jsonArray = GetTRAInfo.downloadStationDateTraInfo(stationId, date, "", "", "", false);
			if (date.equals(today())) {
				try {
					JSONArray delays = GetTRAInfo.downloadDelayInfo(null, null);
					for (int i = 0; i < delays.length(); i++)
						delayInfo.put(delays.getJSONObject(i).getString("TrainNo"), delays.getJSONObject(i).getInt("DelayTime"));
				} catch (Exception e) {
				}
				if (mTrailType.toLowerCase().contains("air"))
					flightInfos = BusRouteFacade.downloadRealtimeFlightSchedule(mTrailType, stationId, date);
			}
			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			adaptorTrainStation = new AdaptorTrainStation(TrainActivity.this, TrainActivity.this, date, jsonArray, mTrailType, "", mLanguage, delayInfo, "", "");
			if (flightInfos != null)
				adaptorTrainStation.mergeRealtimeFlightInfo(flightInfos);
			lvTrain.setAdapter(adaptorTrainStation);
			tvInfo.setText(stationName + " " + date + " " + Translation.translation(mLanguage, "共" + jsonArray.length() + "班", jsonArray.length() + " trains"));
			if (jsonArray.length() == 0)
				tvInfo.setText(stationName + " " + date + " " + Translation.translation(mLanguage, "查無車次", "No available train"));
			if (date.equals(today()))
				lvTrain.setSelection(adaptorTrainStation.getNearNowTrainIndex(nowTime()));
		}
	}

	public void queryTwoStation() {
		String fromId = findStationId(actvFrom.getText().toString());
		String toId = findStationId(actvTo.getText().toString());
		if (fromId == null || toId == null) {
			tvInfo.setText(Translation.translation(mLanguage, "查無此站: ", "No such station: ") + (fromId == null ? actvFrom.getText() : actvTo.getText()));
			return;
		}
		new TwoStationTask(fromId, toId, etDate.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// the trains between two stations on a date, their fares and (THSR today, TRA) their seats
	private class TwoStationTask extends AsyncTask<String, Void, JSONArray> {
		String fromId, toId, date;
		JSONArray prices = new JSONArray();
		HashMap seatInfo = new HashMap();

		TwoStationTask(String aFromId, String aToId, String aDate) {
			fromId = aFromId;
			toId = aToId;
			date = aDate;
		}

		@Override
		protected JSONArray doInBackground(String... args) {
			JSONArray jsonArray = GetTRAInfo.downloadTwoStationDateTraInfo(fromId, toId, date, "", "", "", false);
			prices = GetTRAInfo.downloadTicketInfo(mTrailType, fromId, toId);
			if (mTrailType.equals("THSR") && date.equals(today()))
				seatInfo = GetTRAInfo.getSeatStatus(fromId, date);
			else if (mTrailType.equals("TRA"))
				seatInfo = GetTRAInfo.getAvailableTRASeat(date, fromId, toId);
			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			adaptorTrainStation = new AdaptorTrainStation(TrainActivity.this, TrainActivity.this, date, jsonArray, 0, mTrailType, "", mLanguage);
			adaptorTrainStation.updateTicketInfo(prices);
			adaptorTrainStation.updateSeatStatus(mTrailType, seatInfo);
			lvTrain.setAdapter(adaptorTrainStation);
			tvInfo.setText(actvFrom.getText() + " - " + actvTo.getText() + " " + date + " "
					+ (jsonArray.length() == 0 ? Translation.translation(mLanguage, "查無車次", "No available train") : Translation.translation(mLanguage, "共" + jsonArray.length() + "班", jsonArray.length() + " trains")));
		}
	}

	public void queryTrain(String trainId) {
		if (trainId.isEmpty())
			return;
		new TrainTask(trainId, etDate.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// one train's stops and times and, running today, where it is now; its delay added to the times still to come
	private class TrainTask extends AsyncTask<String, Void, JSONArray> {
		String trainId, date;
		JSONObject position = null;

		TrainTask(String aTrainId, String aDate) {
			trainId = aTrainId;
			date = aDate;
		}

		@Override
		protected JSONArray doInBackground(String... args) {
			JSONArray jsonArray = new JSONArray();
			try {
				jsonArray = GetTRAInfo.downloadTrainIdDateTraInfo(trainId, date, "", "", "", false).getJSONObject(0).getJSONArray("StopTimes");
			} catch (Exception e) {
			}
			if (date.equals(today()))
				position = GetTRAInfo.getTrainPosition(trainId);
			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray stopTimes) {
			String lang = mLanguage.equals("En") ? "En" : "Zh_tw";
			int delay = 0;
			String where = "";
			try {
				if (position != null) {
					delay = position.optInt("DelayTime", 0);
					String[] status = { Translation.translation(mLanguage, "進站中", "arriving"), Translation.translation(mLanguage, "在站上", "at the station"), Translation.translation(mLanguage, "已離站", "left") };
					where = position.getJSONObject("StationName").getString(lang) + " " + status[position.getInt("TrainStationStatus")];
				}
			} catch (Exception e) {
			}
			stopTimeList = new ArrayList<String>();
			boolean bPassed = position != null;
			for (int i = 0; i < stopTimes.length(); i++) {
				try {
					JSONObject stop = stopTimes.getJSONObject(i);
					JSONObject name = stop.has("SN") ? stop.getJSONObject("SN") : stop.getJSONObject("StationName");
					String arrival = stop.has("AT") ? stop.optString("AT") : stop.optString("ArrivalTime");
					String departure = stop.has("DT") ? stop.optString("DT") : stop.optString("DepartureTime");
					String time = arrival.isEmpty() || arrival.equals(departure) ? departure : (departure.isEmpty() ? arrival : arrival + "-" + departure);
					String line = name.getString(lang) + "  " + time;
					if (!bPassed && delay != 0)
						line += "  (" + Translation.translation(mLanguage, "預估 ", "expected ") + BusDataImporter.addMinutes(arrival.isEmpty() ? departure : arrival, delay) + ")";
					if (position != null && name.getString(lang).equals(position.getJSONObject("StationName").getString(lang)))
						bPassed = false;
					stopTimeList.add(line);
				} catch (Exception e) {
				}
			}
			if (stopTimeList.size() == 0)
				stopTimeList.add(Translation.translation(mLanguage, "查無車次", "No available train"));
			lvTrain.setAdapter(new ArrayAdapter<String>(TrainActivity.this, android.R.layout.simple_list_item_1, stopTimeList));
			String info = trainId + " " + date;
			if (!where.isEmpty())
				info += " " + Translation.translation(mLanguage, "目前位置: ", "Now: ") + where;
			if (delay != 0)
				info += " " + Translation.translation(mLanguage, "誤點", "Delay ") + delay + Translation.translation(mLanguage, "分", "m");
			tvInfo.setText(info);
		}
	}

	// a favourite: "from-to" for a station pair, a station, or a train number (the one being shown)
	public void addFavorite() {
		String from = actvFrom.getText().toString().trim();
		String to = actvTo.getText().toString().trim();
		String favorite = etTrainNo.getText().toString().trim();
		if (lvTrain.getAdapter() == adaptorTrainStation || favorite.isEmpty())
			favorite = to.isEmpty() ? from : from + "-" + to;
		if (favorite.isEmpty())
			return;
		FavoriteTrain.addFavoriteStop(mLanguage, favoriteType(), favorite);
		showFavoriteList();
	}

	String favoriteType() {
		return mTrailType.equals("THSR") ? "THSR" : (mTrailType.toLowerCase().contains("air") ? mTrailType : "TRA");
	}

	void showFavoriteList() {
		lvFavorite.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, FavoriteTrain.getFavoriteStopList(mLanguage, favoriteType())));
	}

	public void showFavorite(String favorite) {
		String[] stations = favorite.split("-");
		if (stations.length == 2) {
			actvFrom.setText(stations[0]);
			actvTo.setText(stations[1]);
			queryTwoStation();
		} else if (findStationId(favorite) != null) {
			actvFrom.setText(favorite);
			queryStation();
		} else {
			etTrainNo.setText(favorite);
			queryTrain(favorite);
		}
	}
}
