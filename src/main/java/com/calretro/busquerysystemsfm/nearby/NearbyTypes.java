package com.calretro.busquerysystemsfm.nearby;

import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.Translation;

// The nearby-search categories: the query type (a Google Places type or a NearbyAPI layer), its name and map icon.
// AllTypeName[0] is the whole catalogue (NearbyActivity lists every category).
public class NearbyTypes {
	public static String[] AllTypeName = { "all", "parkinglot", "subway_station", "trafficcamera", "highwaycamera",
			"point_of_interest", "MASK", "bike", "luggage", "speedcamera", "toilet", "TAXISTAND", "BusPosition",
			"restaurant", "convenience_store", "bus_station", "train_station", "hospital", "pharmacy", "gas_station", "atm" };
	static String[] AllTypeNameZh = { "全部", "停車場", "捷運站", "路況攝影機", "國道省道攝影機",
			"景點", "口罩", "公共自行車", "行李寄放", "測速照相", "公廁", "計程車招呼站", "公車位置",
			"餐廳", "便利商店", "公車站", "火車站", "醫院", "藥局", "加油站", "提款機" };
	static int[] AllTypeIcon = { -1, R.drawable.car32, R.drawable.metro32, R.drawable.traffic48, R.drawable.traffic48,
			R.drawable.star32, R.drawable.maskallsmall, R.drawable.bike32, R.drawable.luggage32, R.drawable.traffic48, -1,
			R.drawable.taxistandicon48, R.drawable.bus32, R.drawable.food48, -1, R.drawable.busstop48, R.drawable.train32,
			-1, -1, R.drawable.car32, -1 };

	public static int parkingLotIndex = 1;
	public static int subwayIndex = 2;
	public static int trafficIndex = 3;
	public static int highwayIndex = 4;
	public static int poiIndex = 5;
	public static int maskIndex = 6;

	static int indexOf(String type) {
		if (type == null)
			return -1;
		for (int i = 0; i < AllTypeName.length; i++) {
			if (AllTypeName[i].equals(type))
				return i;
		}
		return -1;
	}

	// drawable of the category's markers, -1 when it has none
	public static int getTypeIcon(String type) {
		int index = indexOf(type);
		if (index < 0)
			return -1;
		return AllTypeIcon[index];
	}

	// the category's name in the current language; null when type is no category (a keyword search)
	public static String getName(String type) {
		int index = indexOf(type);
		if (index < 0)
			return null;
		return Translation.translation(AllTypeNameZh[index]);
	}
}
