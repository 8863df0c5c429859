package com.calretro.busquery.prepareData;

// The city table of the offline DB tools: city prefix and DB folder under BASE_PATH, parallel arrays by city index.
public class CityConstants {
	public static String BASE_PATH = "citydb";

	public static String[] cityCodes = {
		// Taiwan special municipalities
		"tpe", "ntp", "tao", "tch", "tan", "ksn",
		// Taiwan cities and counties
		"kee", "hsn", "hsc", "mia", "chc", "nan", "yun", "cyi", "cyc", "pin", "yil", "hua", "tai",
		"kin", "pen", "len", "int", "htp",
		// Taiwan metro and light rail
		"tmr", "tam", "kmr", "klr", "dlr", "tcr",
		// other cities
		"lon", "lot", "sin", "smr", "nyc", "los", "lat", "cta", "ttc", "sfm", "act", "ire", "wil",
		"ptl", "wdc", "wdt", "edb", "hkb", "hkg", "hkt", "hkf", "rom", "bru", "tou", "syd"
	};

	public static String[] cityNames = {
		"busdb", "busnewtpedb", "bustaoyuandb", "bustaichungdb", "bustainan", "busksdb",
		"buskeelungdb", "bushsinchu", "bushsinchucounty", "busmiali", "buschanghuacounty", "busnanto", "busyunlin", "buschiayi", "buschiyicounty", "buspingtong", "busyilancounty", "bushualiencounty", "bustaitung",
		"buskinmeng", "buspenghu", "buslenchiang", "busintercity", "bushsinchutechpark",
		"mrttaipei", "mrttaoyuan", "mrtkaohsung", "busklr", "busdlr", "bustcr",
		"buslondon", "mrtlondon", "bussingapore", "mrtsingapore", "busnewyork", "buslosangel", "buslametrorail", "buschicago", "bustoronto", "bussfmuni", "busactransit", "busireland", "buswellington",
		"busportland", "buswashington", "buswashingtontrain", "busedinburgh", "bushongkongbus", "bushongkonggmb", "bushongkongtram", "bushongkongferry", "busrome", "busbrussel", "bustoulouse", "bussydney"
	};

	// the six special municipalities, listed first
	public static int[] specialCityIndexes = {0, 1, 2, 3, 4, 5};

	// the inter-city (highway bus) DB
	public static int[] interCityIndexes = {22};

	// the Taiwan city bus DBs
	public static int[] cityIndexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};

	// the same table under the names IntercityExporter and BusDataDiff use
	public static String[] CITY_CODES = cityCodes;
	public static String[] CITY_FOLDERS = cityNames;
	public static String[] CITY_TOKENS = cityCodes;
	public static String[] cityDbNames = cityNames;
}
