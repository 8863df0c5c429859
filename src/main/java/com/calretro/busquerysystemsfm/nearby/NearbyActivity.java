package com.calretro.busquerysystemsfm.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.MainActivity;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.Translation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

// Nearby categories (POI, parking, subway, bike, luggage ...) around a place; started by MainActivity,
// BasicMapDemoActivity and AdaptorBusStop (lagitude, logitude, Language, query, RADIUS or Title); it opens MapSearchActivity
public class NearbyActivity extends Activity {
	public static List<String> supportedBikeCity = Arrays.asList("tpe", "ntp", "tao", "tch", "tan", "ksn", "hsn", "mia", "chc", "pin", "kin", "sin");
	public static List<String> supportedLuggageCity = Arrays.asList("tpe", "ntp", "tao", "tch", "tan", "ksn");

	// city traffic-camera files inside the trafficimage download
	static String[][] trafficImageFile = { { "tpe", "tpentptrafficimage.csv" }, { "ntp", "tpentptrafficimage.csv" },
			{ "ksn", "kstrafficimage.csv" }, { "tch", "taichungtrafficimage.csv" }, { "tan", "tainantrafficimage.csv" } };

	// the data MapSearchActivity hands to NearbyAPI.queryNearbyInfo for a layer: the downloaded camera / bike
	// lists, the folder of the mask data, the refresh flag of the bus positions; null for a plain Google Places type
	public static String getNearbySearchParameter(Context context, String cityCode, String type) {
		if (type == null)
			return null;
		String dir = context.getFilesDir().getPath() + "/nearby/" + type;
		try {
			if (type.equals(NearbyAPI.BUSPOSITION))
				return "1";
			if (type.equalsIgnoreCase(NearbyAPI.MASK)) {
				new File(dir).mkdirs();
				return dir;
			}
			if (type.equalsIgnoreCase(NearbyAPI.BIKE)) {
				if ("sin".equals(cityCode))
					return null;
				return GetTpeNtpTrafficImageData.downloadMOTCBikeFile(dir);
			}
			if (type.equalsIgnoreCase(NearbyAPI.PARKINGLOT)) {
				// the Taipei lots ship with the app (res/raw/parkinglottpe, written by TrafficDataManager)
				int id = context.getResources().getIdentifier("parkinglottpe", "raw", context.getPackageName());
				if (!"tpe".equals(cityCode) || id == 0)
					return null;
				return String.join("\n", FileUtil.readLine(context.getResources().openRawResource(id)));
			}
			if (type.equalsIgnoreCase(NearbyAPI.TOILET))
				return GetTpeNtpTrafficImageData.downloadTrafficZipFile(dir, "toilet.zip");
			if (type.equalsIgnoreCase(NearbyAPI.SPEEDCAMERA))
				return GetTpeNtpTrafficImageData.downloadSpeedCameraFile(dir);
			if (type.equals(NearbyAPI.TRAFFICCAMERA)) {
				if ("hkb".equals(cityCode))
					return GetTpeNtpTrafficImageData.downloadHKTrafficFile(dir);
				String all = GetTpeNtpTrafficImageData.downloadTrafficImageFile(dir);
				for (String[] cityFile : trafficImageFile) {
					if (cityFile[0].equals(cityCode) && new File(dir + "/" + cityFile[1]).exists())
						return FileUtil.read(dir + "/" + cityFile[1], "UTF-8");
				}
				return all;
			}
			if (type.equals(NearbyAPI.HIGHWAYCAMERA)) {
				String all = GetTpeNtpTrafficImageData.downloadTrafficImageFile(dir);
				if (new File(dir + "/highwaytrafficimage.csv").exists())
					return FileUtil.read(dir + "/highwaytrafficimage.csv", "UTF-8");
				return all;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	double mLat, mLog;
	String mLanguage, mTitle, mCityCode;
	int mRadius;
	String mType = null;                         // the category or "KEYWORD:" + keyword shown in the list, null: the categories
	String nextToken = null;                     // Google's next_page_token of the list
	ArrayList<String> categoryTypes = new ArrayList<String>();
	ArrayList<NearbyInfo> places = new ArrayList<NearbyInfo>();
	ListView lvNearby;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		try {
			getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {}
		Intent intent = getIntent();
		mLat = intent.getDoubleExtra(MainActivity.LAGITUDE, 0);
		mLog = intent.getDoubleExtra(MainActivity.LOGITUDE, 0);
		mLanguage = intent.getStringExtra(MainActivity.LANGUAGE);
		if (mLanguage == null) mLanguage = "Zh_tw";
		mTitle = intent.getStringExtra(MainActivity.TITLE);
		if (mTitle == null) mTitle = Translation.translation(mLanguage, "目前位置", "MyLocation");
		mRadius = intent.getIntExtra(MainActivity.RADIUS, 1000);
		mCityCode = (Config.cityId != null && Config.cityId.size() > 0) ? Config.cityId.get(0) : "";
		setTitle(mTitle + " - " + Translation.translation(mLanguage, "附近搜尋", "Nearby"));

		lvNearby = (ListView) findViewById(R.id.lvNearby);
		lvNearby.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mType == null) {
					searchNearby(categoryTypes.get(position));
				} else if (position < places.size()) {
					showNearbyDetail(places.get(position));
				} else {
					showPlaces(true);   // more: the next page
				}
			}
		});
		((Button) findViewById(R.id.btnNearbySearch)).setText(Translation.translation(mLanguage, "搜尋", "Search"));
		((EditText) findViewById(R.id.edNearbyKeyword)).setHint(Translation.translation(mLanguage, "輸入商店名稱或關鍵字", "Shop name or keyword"));
		findViewById(R.id.btnNearbySearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyword = ((EditText) findViewById(R.id.edNearbyKeyword)).getText().toString().trim();
				if (!keyword.isEmpty())
					searchNearby(NearbyAPI.KEYWORDPREFIX + keyword);
			}
		});
		Button btnMap = (Button) findViewById(R.id.btnNearbyShowOnMap);
		btnMap.setText(Translation.translation(mLanguage, "在地圖上顯示", "Show on map"));
		btnMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnMap();
			}
		});

		String query = intent.getStringExtra(MainActivity.QUERY);
		if (query == null || query.equals(NearbyTypes.AllTypeName[0]))
			showCategories();
		else
			searchNearby(query);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (mType != null && getIntent().getStringExtra(MainActivity.QUERY) == null) {
			showCategories();
			return;
		}
		super.onBackPressed();
	}

	// the maker's popular types of the city first (/nearbyinfo/populartype.json: [{"type", "name", "nameen"}]), then every category
	void showCategories() {
		mType = null;
		findViewById(R.id.btnNearbyShowOnMap).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvNearbyTitle)).setText(Translation.translation(mLanguage, "請選擇要搜尋的類別", "Choose a category"));
		categoryTypes.clear();
		ArrayList<String> names = new ArrayList<String>();
		try {
			JSONArray popular = new JSONArray(BusQueryFacade.getPopularNearbyTypeJson(mCityCode, mLanguage));
			for (int i = 0; i < popular.length(); i++) {
				JSONObject item = popular.getJSONObject(i);
				String cities = item.optString("city", "");
				if (!cities.isEmpty() && !Arrays.asList(cities.split(",")).contains(mCityCode))
					continue;
				String type = item.getString("type");
				if (NearbyTypes.getName(type) == null)
					type = NearbyAPI.KEYWORDPREFIX + type;
				categoryTypes.add(type);
				names.add("★ " + Translation.translation(mLanguage, item.getString("name"), item.optString("nameen", item.getString("name"))));
			}
		} catch (Exception e) {}
		for (int i = 1; i < NearbyTypes.AllTypeName.length; i++) {
			String type = NearbyTypes.AllTypeName[i];
			if (type.equals(NearbyAPI.BIKE) && !supportedBikeCity.contains(mCityCode)) continue;
			if (type.equals(NearbyAPI.LUGGAGE) && !supportedLuggageCity.contains(mCityCode)) continue;
			categoryTypes.add(type);
			names.add(NearbyTypes.getName(type));
		}
		lvNearby.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	void searchNearby(String type) {
		mType = type;
		nextToken = null;
		places.clear();
		showPlaces(false);
	}

	// the query and the layer's downloads in a thread (NearbyAPI's NearbyQueryThread) into a list of its own, shown on
	// the UI thread only if its type is still the one listed (back or another search may have come meanwhile)
	void showPlaces(final boolean bMore) {
		final String type = mType;
		final String token = bMore ? nextToken : null;
		final ArrayList<NearbyInfo> found = new ArrayList<NearbyInfo>();
		if (bMore)
			found.addAll(places);
		new Thread(new Runnable() {
			public void run() {
				final NearbyQueryInfo info = queryPlaces(type, token, found);
				runOnUiThread(new Runnable() {
					public void run() {
						if (!type.equals(mType))
							return;
						nextToken = info == null ? null : info.nextToken;
						places = info == null ? found : info.nearbyInfoList;
						listPlaces();
					}
				});
			}
		}).start();
	}

	// the places of type within mRadius added to found (token: the next page of Google's answer); the answer with its
	// list replaced by them, nearest first, or null
	NearbyQueryInfo queryPlaces(String type, String token, ArrayList<NearbyInfo> found) {
		NearbyAPI nearbyApi = new NearbyAPI(mLanguage, mCityCode);
		boolean bKeyword = type.startsWith(NearbyAPI.KEYWORDPREFIX);
		String queryType = bKeyword ? type.substring(NearbyAPI.KEYWORDPREFIX.length()) : type;
		NearbyQueryInfo info = nearbyApi.queryNearbyInfo(mLat, mLog, queryType, mRadius, token, bKeyword ? 1 : 0,
				getNearbySearchParameter(this, mCityCode, type));
		if (info == null || info.nearbyInfoList == null)
			return null;
		for (Object o : info.nearbyInfoList) {
			NearbyInfo place = (NearbyInfo) o;
			if (GPSDistance.GetDistance(mLat, mLog, place.lat, place.log) <= mRadius)
				found.add(place);
		}
		info.nearbyInfoList = NearbyAPI.filterNearbyInfoByNear(found, new HashSet(), mLat, mLog);
		return info;
	}

	// the keyword of mType, or its category's name
	String typeName() {
		return mType.startsWith(NearbyAPI.KEYWORDPREFIX) ? mType.substring(NearbyAPI.KEYWORDPREFIX.length()) : NearbyTypes.getName(mType);
	}

	void listPlaces() {
		((TextView) findViewById(R.id.tvNearbyTitle)).setText(mTitle + " " + Translation.translation(mLanguage, "附近的", "nearby ") + typeName()
				+ " (" + places.size() + ")" + (places.isEmpty() ? "\n" + Translation.translation(mLanguage, "找不到符合的地點", "Nothing found") : ""));
		ArrayList<String> lines = new ArrayList<String>();
		for (NearbyInfo place : places) {
			String d = String.format("%.0f", GPSDistance.GetDistance(mLat, mLog, place.lat, place.log));
			String rating = place.rating > 0 && !place.placeId.contains(":") ? " ★" + place.rating : "";
			String address = (place.address == null || place.placeId.startsWith(NearbyAPI.BUSPOSITION)) ? "" : place.address.split("@@")[0];
			lines.add(place.name + rating + "\n" + Translation.translation(mLanguage, "距離:", "Distance:") + d
					+ Translation.translation(mLanguage, "公尺", "m") + "  " + address);
		}
		if (nextToken != null)
			lines.add(Translation.translation(mLanguage, "更多...", "More..."));
		lvNearby.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
		findViewById(R.id.btnNearbyShowOnMap).setVisibility(places.isEmpty() ? View.GONE : View.VISIBLE);
	}

	// the category or keyword on the map (MapSearchActivity reads these extras)
	void showOnMap() {
		boolean bKeyword = mType.startsWith(NearbyAPI.KEYWORDPREFIX);
		String type = bKeyword ? mType.substring(NearbyAPI.KEYWORDPREFIX.length()) : mType;
		Intent intent = new Intent(this, MapSearchActivity.class);
		intent.putExtra(MainActivity.TITLE, mTitle);
		intent.putExtra(MainActivity.LAGITUDE, mLat);
		intent.putExtra(MainActivity.LOGITUDE, mLog);
		intent.putExtra(MainActivity.ADDRESS, mCityCode);
		intent.putExtra(MainActivity.LANGUAGE, mLanguage);
		intent.putExtra(MainActivity.SHOWONMAP, "1");
		intent.putExtra(MainActivity.QUERYTYPE, type);
		intent.putExtra(MainActivity.ALTERNATIVE, typeName());
		startActivity(intent);
	}

	// as MapSearchActivity.showNearbyDetail does
	void showNearbyDetail(NearbyInfo place) {
		if (place.placeId.startsWith(NearbyAPI.LUGGAGE)) {
			ShowDetailInfo.bookingLuggage(this, mLanguage, place.placeId, mLat, mLog);
			return;
		}
		Intent intent = new Intent(this, NearbyDetailActivity.class);
		intent.putExtra(MainActivity.LAGITUDE, mLat);
		intent.putExtra(MainActivity.LOGITUDE, mLog);
		intent.putExtra(MainActivity.PLACELAGITUDE, place.lat);
		intent.putExtra(MainActivity.PLACELOGITUDE, place.log);
		intent.putExtra(MainActivity.SPEECHINPUT, place.placeId);
		intent.putExtra(MainActivity.TITLE, place.name);
		intent.putExtra(MainActivity.ADDRESS, place);
		intent.putExtra(MainActivity.LANGUAGE, mLanguage);
		intent.putExtra(MainActivity.QUERYTYPE, mType);
		intent.putExtra(MainActivity.QUERY, mTitle);
		startActivity(intent);
	}
}
