package com.calretro.busquerysystemsfm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquerysystemsfm.nearby.NearbyTypes;
import com.calretro.busquerysystemsfm.recentinfo.RecentLanguage;

import java.util.ArrayList;

// The main screen of the nearby-places app (raw config whose first DB is "nearby"), shown by MainActivity
// instead of the bus screen: the categories of NearbyTypes and a keyword box over the main layout; each opens
// NearbyActivity around the device's position
public class NearbyPOI {
	String mLanguage = "Zh_tw";
	MainActivity mActivity;
	Context mContext;
	View mView;
	ArrayList<String> types = new ArrayList<String>();

	public void setupLayout(MainActivity activity, Context context) {
		mActivity = activity;
		mContext = context;
		mView = LayoutInflater.from(context).inflate(R.layout.nearby_poi_main, null);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(mView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ListView list = (ListView) mView.findViewById(R.id.lvNearbyPoi);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				searchNearby(types.get(position));
			}
		});
		mView.findViewById(R.id.btnNearbyPoiSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyword = ((EditText) mView.findViewById(R.id.edNearbyPoiKeyword)).getText().toString().trim();
				if (!keyword.isEmpty())
					searchNearby(NearbyAPI.KEYWORDPREFIX + keyword);
			}
		});
	}

	public void setupLanguage(String lang) {
		mLanguage = lang;
	}

	public void showMainScreen() {
		if (mView == null)
			return;
		((TextView) mView.findViewById(R.id.tvNearbyPoiTitle)).setText(Translation.translation(mLanguage, "搜尋附近商店", "Nearby places"));
		((Button) mView.findViewById(R.id.btnNearbyPoiSearch)).setText(Translation.translation(mLanguage, "搜尋", "Search"));
		((EditText) mView.findViewById(R.id.edNearbyPoiKeyword)).setHint(Translation.translation(mLanguage, "輸入商店名稱或關鍵字", "Shop name or keyword"));
		types.clear();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 1; i < NearbyTypes.AllTypeName.length; i++) {
			types.add(NearbyTypes.AllTypeName[i]);
			names.add(NearbyTypes.getName(NearbyTypes.AllTypeName[i]));
		}
		((ListView) mView.findViewById(R.id.lvNearbyPoi)).setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, names));
	}

	// a category or keyword around the device
	void searchNearby(String type) {
		mActivity.reGetGPS();
		mActivity.nearbySight(type, 1000);
	}

	// MainActivity switched the language: the texts and the menu follow
	public void changeLanguage(Menu menu, String lang) {
		mLanguage = lang;
		Translation.setLanguage(lang);
		RecentLanguage.writeRecentLanguage(lang);
		if (menu != null) {
			MenuItem switchItem = menu.findItem(R.id.mainmenu_languageswitch);
			if (switchItem != null) {
				switchItem.setTitle(lang.equals("En") ? "中文" : "English");
			}
			MenuItem more = menu.findItem(R.id.mainmenu_itemlist);
			if (more != null && more.getSubMenu() != null) {
				Translation.translateMenu(more.getSubMenu());
			}
		}
		showMainScreen();
	}

	// the items of the nearby screen's own menu; false leaves the item to MainActivity
	public boolean onOptionsItemSelected(Menu menu, MenuItem item) {
		if (item.getItemId() == R.id.mainmenu_nearbypoi && mView != null) {
			// the shops: the keyword box on this screen
			EditText keyword = (EditText) mView.findViewById(R.id.edNearbyPoiKeyword);
			if (keyword.getText().toString().trim().isEmpty()) {
				keyword.requestFocus();
				return true;
			}
			searchNearby(NearbyAPI.KEYWORDPREFIX + keyword.getText().toString().trim());
			return true;
		}
		return false;
	}
}
