package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

// The route-number input (keypad and speech) leading to the route's stops.
// Extras: lagitude/logitude, Language
public class RouteInputActivity extends Activity {
	// the example the speech input shows, from the server's config ("speechrecognitionhint")
	static String speechRecognitionHint = null;

	public static void setSpeechRecognitionHint(String hint) {
		speechRecognitionHint = hint;
	}

	EditText etRouteName;
	double lag;
	double log;
	String mLanguage = "Zh_tw";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_input);

		getActionBar().setBackgroundDrawable( new ColorDrawable( Config.getTitleColor(this) ) );
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		lag = intent.getDoubleExtra(MainActivity.LAGITUDE, 0);
		log = intent.getDoubleExtra(MainActivity.LOGITUDE, 0);
		mLanguage = intent.getStringExtra(MainActivity.LANGUAGE);
		if ( mLanguage == null )
			mLanguage = "Zh_tw";

		getActionBar().setTitle(Translation.translation(mLanguage, "路線查詢", "Route Search"));

		ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);

		etRouteName = (EditText) findViewById(R.id.etRouteInputName);
		etRouteName.setHint(speechRecognitionHint != null && !speechRecognitionHint.isEmpty() ? speechRecognitionHint :
			Translation.translation(mLanguage, "請輸入路線名稱,例如:307", "Enter a route name, e.g. 307"));
		etRouteName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
					searchRoute(etRouteName.getText().toString());
					return true;
				}
				return false;
			}
		});

		Button btnSearch = (Button) findViewById(R.id.btnRouteInputSearch);
		btnSearch.setText(Translation.translation(mLanguage, "查詢", "Search"));
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchRoute(etRouteName.getText().toString());
			}
		});

		TextView tvHint = (TextView) findViewById(R.id.tvRouteInputHint);
		tvHint.setText(Translation.translation(mLanguage, "輸入路線名稱或其開頭,可查詢該路線各站的預估到站時間",
			"Enter a route name or its beginning to see the arrival times at its stops"));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if ( item.getItemId() == android.R.id.home )
			finish();
		return true;
	}

	// the routes whose name starts with the typed text: one opens its stops, several are listed (RouteListActivity)
	public void searchRoute(String name) {
		name = name.trim();
		if ( name.isEmpty() ) {
			ToastCompat.makeText(this, Translation.translation(mLanguage, "請輸入路線名稱", "Please enter a route name"), Toast.LENGTH_SHORT).show();
			return;
		}

		ArrayList<RouteInfo> routes = new ArrayList<RouteInfo>();
		Iterator it = ReadBusInfoDB.getRouteInfoMap().values().iterator();
		while ( it.hasNext() ) {
			RouteInfo routeInfo = (RouteInfo) it.next();
			if ( routeInfo.name == null )
				continue;
			if ( routeInfo.name.toLowerCase().startsWith(name.toLowerCase()) ||
				(routeInfo.nameEng != null && routeInfo.nameEng.toLowerCase().startsWith(name.toLowerCase())) )
				routes.add(routeInfo);
		}

		if ( routes.size() == 0 ) {
			ToastCompat.makeText(this, Translation.translation(mLanguage, "查無此路線", "No such route") + ": " + name, Toast.LENGTH_SHORT).show();
			return;
		}

		Collections.sort(routes, new Comparator<RouteInfo>() {
			public int compare(RouteInfo a, RouteInfo b) {
				if ( a.name.length() != b.name.length() )
					return a.name.length() - b.name.length();
				return a.name.compareTo(b.name);
			}
		});

		if ( routes.size() == 1 ) {
			Intent routeStopIntent = new Intent(this, RouteStopActivity.class);
			routeStopIntent.putExtra("GoBack", 0);
			routeStopIntent.putExtra("RouteID", routes.get(0).routeId);
			routeStopIntent.putExtra("Lagitude", lag);
			routeStopIntent.putExtra("Logitude", log);
			routeStopIntent.putExtra("Language", mLanguage);
			startActivity(routeStopIntent);
			return;
		}

		// each route by its stop nearest to the user
		ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
		for ( int i = 0; i < routes.size(); i++ ) {
			ArrayList stops = Util.getRouteStopById(routes.get(i).routeId);
			StopInfo nearest = null;
			double nearestDistance = Double.MAX_VALUE;
			for ( int j = 0; stops != null && j < stops.size(); j++ ) {
				StopInfo stopInfo = (StopInfo) stops.get(j);
				double distance = GPSDistance.GetDistance(lag, log, stopInfo.lat(), stopInfo.log());
				if ( nearest == null || distance < nearestDistance ) {
					nearest = stopInfo;
					nearestDistance = distance;
				}
			}
			if ( nearest != null )
				stopInfoList.add(nearest);
		}

		Intent intent = new Intent(this, RouteListActivity.class);
		intent.putExtra("StopInfoList", stopInfoList);
		intent.putExtra("Lagitude", lag);
		intent.putExtra("Logitude", log);
		intent.putExtra("Language", mLanguage);
		intent.putExtra("Query", name);
		startActivity(intent);
	}
}
