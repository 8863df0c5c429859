package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.FontFace;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.NewMenuItem;
import com.calretro.busquerysystemsfm.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemsfm.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentRouteColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowMainSubFunc;

import java.util.ArrayList;

// Settings list of SettingActivity (rows from the raw "setting" file, in the order SettingActivity's clicks use):
// each row shows its current value, read from the Recent* stores, and a 'new' mark for a new menu item
public class AdaptorSetting extends BaseAdapter {
	static final int DOWNLOADDB = 1, FONTSIZE = 3, DISPLAYUNIT = 4, DISPLAYFONT = 5, ROUTECOLOR = 6,
			FAVORITESTOPONMAIN = 7, AUTOHORIZONTAL = 8, MAINSUBFUNC = 9;

	Activity activity;
	Context mContext;
	ArrayList<String> mItems;
	String mLanguage;

	public AdaptorSetting(Activity activity, Context context, ArrayList<String> items, String lang) {
		this.activity = activity;
		mContext = context;
		mItems = (items == null) ? new ArrayList<String>() : items;
		mLanguage = lang;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	String onOff(boolean bOn) {
		return bOn ? Translation.translation(mLanguage, "開啟", "On") : Translation.translation(mLanguage, "關閉", "Off");
	}

	// the current value of the setting in row position ("" when the row is an action)
	String getValue(int position) {
		switch (position) {
		case DOWNLOADDB:
			if (Config.getDBStatus())
				return Translation.translation(mLanguage, "有新的路線資料", "New bus data available");
			return "";
		case FONTSIZE:
			return RecentFontSize.getFontDesc(mLanguage);
		case DISPLAYUNIT: {
			String unit = RecentDisplayUnit.readRecentLanguage();
			if (unit != null && unit.equals("mile"))
				return Translation.translation(mLanguage, "英哩", "Mile");
			return Translation.translation(mLanguage, "公尺", "Meter");
		}
		case ROUTECOLOR: {
			String color = RecentRouteColor.readRecentLanguage();
			if (color != null && color.equals("blackandwhite"))
				return Translation.translation(mLanguage, "黑白", "Black and white");
			return Translation.translation(mLanguage, "彩色", "Colorful");
		}
		case FAVORITESTOPONMAIN: {
			String value = RecentShowFavoriteStopOnMain.readRecentLanguage();
			return onOff(value != null && value.equals("1"));
		}
		case AUTOHORIZONTAL: {
			String value = RecentAutoHorizontal.readRecentMode();
			return onOff(value == null || value.equals("1"));
		}
		case MAINSUBFUNC: {
			String value = RecentShowMainSubFunc.readRecentLanguage();
			return onOff(value == null || value.equals("1"));
		}
		default:
			return "";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adaptor_setting_item, null);
			try {
				FontFace.setFont(mLanguage, mContext, (TextView) view.findViewById(R.id.tvAdaptorSettingTitle));
				FontFace.setFont(mLanguage, mContext, (TextView) view.findViewById(R.id.tvAdaptorSettingValue));
			} catch (Exception ex) {}
		}
		((TextView) view.findViewById(R.id.tvAdaptorSettingTitle)).setText(mItems.get(position));
		TextView tvValue = (TextView) view.findViewById(R.id.tvAdaptorSettingValue);
		String value = "";
		try {
			value = getValue(position);
		} catch (Exception ex) {}
		tvValue.setText(value);
		tvValue.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
		boolean bNew = false;
		try {
			bNew = position == DISPLAYFONT && NewMenuItem.readFile().contains(NewMenuItem.DISPLAYFONT);
		} catch (Exception ex) {}
		view.findViewById(R.id.tvAdaptorSettingNew).setVisibility(bNew ? View.VISIBLE : View.GONE);
		return view;
	}
}
