package com.calretro.busquerysystemsfm;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.calretro.busquerysystemsfm.recentinfo.RecentLanguage;

// The main screen of the nearby-places app (raw config whose first DB is "nearby"), shown by MainActivity
// instead of the bus screen
public class NearbyPOI {
	String mLanguage = "Zh_tw";

	public void setupLayout(MainActivity activity, Context context) {
		throw new UnsupportedOperationException("not written yet: NearbyPOI.setupLayout");
	}

	public void setupLanguage(String lang) {
		mLanguage = lang;
	}

	public void showMainScreen() {
		throw new UnsupportedOperationException("not written yet: NearbyPOI.showMainScreen");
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
		throw new UnsupportedOperationException("not written yet: NearbyPOI.onOptionsItemSelected");
	}
}
