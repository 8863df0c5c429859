package com.calretro.busquery.prepareData;

// City code lookups: app city prefix -> TDX/PTX city name, Chinese name, and TDX metro operator id.
public class CityCodeMapper {
	// prefix, TDX city, Chinese name
	static String[][] cities = {
		{"tpe", "Taipei", "臺北市"},
		{"ntp", "NewTaipei", "新北市"},
		{"kee", "Keelung", "基隆市"},
		{"tao", "Taoyuan", "桃園市"},
		{"hsn", "Hsinchu", "新竹市"},
		{"hsc", "HsinchuCounty", "新竹縣"},
		{"mia", "MiaoliCounty", "苗栗縣"},
		{"tch", "Taichung", "臺中市"},
		{"chc", "ChanghuaCounty", "彰化縣"},
		{"nan", "NantouCounty", "南投縣"},
		{"yun", "YunlinCounty", "雲林縣"},
		{"cyi", "Chiayi", "嘉義市"},
		{"cyc", "ChiayiCounty", "嘉義縣"},
		{"tan", "Tainan", "臺南市"},
		{"ksn", "Kaohsiung", "高雄市"},
		{"pin", "PingtungCounty", "屏東縣"},
		{"yil", "YilanCounty", "宜蘭縣"},
		{"hua", "HualienCounty", "花蓮縣"},
		{"tai", "TaitungCounty", "臺東縣"},
		{"kin", "KinmenCounty", "金門縣"},
		{"pen", "PenghuCounty", "澎湖縣"},
		{"len", "LienchiangCounty", "連江縣"},
		{"int", "InterCity", "公路客運"},
		{"trp", "TaiwanTrip", "台灣好行"},
		{"lon", "London", "倫敦"},
	};

	// prefix, TDX rail operator of /Rail/Metro/...
	static String[][] metros = {
		{"tmr", "TRTC"},
		{"kmr", "KRTC"},
		{"tam", "TYMC"},
		{"klr", "KLRT"},
		{"dlr", "NTDLRT"},
		{"tcr", "TMRT"},
	};

	private static String lookup(String[][] table, String code, int column) {
		for (int i = 0; i < table.length; i++) {
			if (table[i][0].equals(code))
				return table[i][column];
		}
		return "";
	}

	public static String cityCodeOf(String code) {
		return lookup(cities, code, 1);
	}

	public static String cityName(String code) {
		return lookup(cities, code, 1);
	}

	public static String toTdxCityCode(String code) {
		return lookup(cities, code, 1);
	}

	public static String getChineseName(String code) {
		return lookup(cities, code, 2);
	}

	public static String getCityId(String code) {
		return lookup(metros, code, 1);
	}
}
