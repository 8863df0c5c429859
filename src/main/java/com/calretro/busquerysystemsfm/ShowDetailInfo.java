package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.LalaLockerClient;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystemsfm.nearby.MapSearchActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyTypes;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

// Helpers the screens share: arrival-time texts, HH:MM maths, look-ups in the city DB, small view effects,
// and the launchers of the nearby maps and of the direction plans
public class ShowDetailInfo {
	// metres around a stop to look for MRT stations
	public static double NearestMRTDistance = 1000;

	// words for an estimate below a minute and for the status codes -1 .. -5, then "arriving" and "loading"
	static String[] defaultText = {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"};

	public static int toPixel(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isMiUi() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
	}

	// ---- arrival times (seconds; -1 no bus yet, -2 not stopping, -3 last bus gone, -4 no service today,
	// -5 not operating, -99 no data: still loading unless the queue was downloaded) ----

	static String estimateTimeText(int estimateTime, String queueId, String[] texts) {
		int index;
		if (estimateTime >= 0) {
			index = 5;
		} else if (estimateTime == -99) {
			index = Config.getDownloadComplete(queueId) ? 0 : 6;
		} else if (estimateTime >= -5) {
			index = -estimateTime - 1;
		} else {
			return "";
		}
		if (texts != null && index < texts.length && texts[index] != null) {
			return texts[index];
		}
		return Translation.translation(defaultText[index]);
	}

	public static String convertEstimateTime(int estimateTime, String queueId) {
		if (estimateTime >= 60) {
			return (estimateTime / 60) + Translation.translation("分");
		}
		return estimateTimeText(estimateTime, queueId, null);
	}

	// the minutes with a smaller unit, or the style's word for a status
	public static CharSequence convertEstimateTimeCircle(int estimateTime, String routeId, String[] texts) {
		if (estimateTime >= 60) {
			String minutes = "" + (estimateTime / 60);
			SpannableString text = new SpannableString(minutes + Translation.translation("分"));
			text.setSpan(new RelativeSizeSpan(0.6f), minutes.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return text;
		}
		return estimateTimeText(estimateTime, routeId, texts);
	}

	// for the notifications: "5分鐘" / "5min"
	public static String convertEstimateTimeService(int estimateTime, String routeId) {
		if (estimateTime >= 60) {
			return (estimateTime / 60) + Translation.translation("分鐘");
		}
		return estimateTimeText(estimateTime, routeId, null);
	}

	// ---- HH:MM ----

	static int toSeconds(String hhmm) {
		String[] terms = hhmm.trim().split(":");
		int seconds = Integer.parseInt(terms[0]) * 3600 + Integer.parseInt(terms[1]) * 60;
		if (terms.length > 2) {
			seconds += Integer.parseInt(terms[2]);
		}
		return seconds;
	}

	// seconds from 'from' to 'to', past midnight when 'to' is earlier
	public static int diffHHMM(String from, String to) {
		int diff = toSeconds(to) - toSeconds(from);
		if (diff < 0) {
			diff += 24 * 3600;
		}
		return diff;
	}

	// minutes from 'now' to 'target' on the same day, negative when the target has passed
	public static int diffHHMMReal(String target, String now) {
		return (toSeconds(target) - toSeconds(now)) / 60;
	}

	// a position report ("yyyy-MM-ddTHH:mm:ss[+08:00]") is current when at most 15 minutes old
	public static boolean checkUpdateTime(String updateTime) {
		try {
			SimpleDateFormat format;
			if (updateTime.length() > 19) {
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
			} else {
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			}
			Date time = format.parse(updateTime);
			return Math.abs(System.currentTimeMillis() - time.getTime()) <= 15 * 60 * 1000L;
		} catch (Exception e) {
			return false;
		}
	}

	// ---- the city DB ----

	public static ArrayList<StopInfo> filterStopInfoListByDirection(ArrayList<StopInfo> stopInfoList, String goBack) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		for (StopInfo stopInfo : stopInfoList) {
			if (stopInfo.goBack.equals(goBack)) {
				list.add(stopInfo);
			}
		}
		return list;
	}

	public static int getDirectionStops(String routeId, String goBack) {
		return filterStopInfoListByDirection(ReadStopInfo.getStopInfoByRouteId(routeId), goBack).size();
	}

	public static StopInfo getStopInfoByStopId(String routeId, String stopId) {
		ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
		for (StopInfo stopInfo : stopInfoList) {
			if (stopInfo.stopId.equals(stopId)) {
				return stopInfo;
			}
		}
		return null;
	}

	public static String getRouteDestinationFinal(StopInfo stopInfo) {
		return getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, true);
	}

	// where the bus of that direction goes (the route's end, else its last stop); bTowards: with "往 "/"To "
	public static String getRouteDestinationFinal(String routeId, String goBack, boolean bTowards) {
		String destination = null;
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if (routeInfo != null) {
			boolean bEn = Translation.language.equals("En");
			if (goBack.equals("1")) {
				destination = (bEn && routeInfo.departureEng != null && !routeInfo.departureEng.isEmpty()) ? routeInfo.departureEng : routeInfo.departure;
			} else {
				destination = (bEn && routeInfo.destinationEng != null && !routeInfo.destinationEng.isEmpty()) ? routeInfo.destinationEng : routeInfo.destination;
			}
		}
		if (destination == null || destination.isEmpty()) {
			ArrayList<StopInfo> stops = filterStopInfoListByDirection(ReadStopInfo.getStopInfoByRouteId(routeId), goBack);
			destination = stops.isEmpty() ? "" : stops.get(stops.size() - 1).name();
		}
		return bTowards ? Translation.translation("往") + " " + destination : destination;
	}

	// loads the DB when a screen opens in a process that has not (a notification after the app was closed)
	public static void checkDBStatusAndLoad(Activity activity, Context context, String lang) {
		if (ReadBusInfoDB.isInitialized()) {
			return;
		}
		DBResource.readConfigAndNewVersion(context);
		DBResource.getLanguageAndSetTranslationEncoding(context);
		DBResource.initialKernel(context, lang);
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		if (!ReadBusInfoDB.isInitialized()) {
			ToastCompat.makeText(context, Translation.translation(lang, "路線資料載入中,請稍後再試", "Loading the route data, please try again later"), Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}

	// ---- views ----

	// the route's colour (its own, else its company's) behind tv; false when the route has none or colours are off
	public static boolean formatRouteColor(TextView tv, String routeId) {
		if (!Config.isColorfulRoute()) {
			return false;
		}
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		String background = (routeInfo != null && routeInfo.color != null && !routeInfo.color.isEmpty()) ?
				routeInfo.color : ReadBusInfoDB.getCompanyRouteColor(routeId);
		if (background == null || background.isEmpty()) {
			return false;
		}
		String text = ReadBusInfoDB.getCompanyRouteTextColor(routeId);
		try {
			tv.setBackgroundColor(Color.parseColor(background.startsWith("#") ? background : "#" + background));
			if (text != null && !text.isEmpty()) {
				tv.setTextColor(Color.parseColor(text.startsWith("#") ? text : "#" + text));
			}
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	// a hint picture blinking; bRepeat: until the view goes, else a few times; bFadeOut: hidden afterwards
	public static void animate(final ImageView view, int resId, boolean bRepeat, final boolean bFadeOut) {
		view.setImageResource(resId);
		view.setVisibility(View.VISIBLE);
		AlphaAnimation blink = new AlphaAnimation(0.2f, 1.0f);
		blink.setDuration(600);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(bRepeat ? Animation.INFINITE : 5);
		blink.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (bFadeOut) {
					view.setVisibility(View.GONE);
				}
			}
		});
		view.startAnimation(blink);
	}

	// a hint page or picture of the maker's server, fitted to the view
	public static void showWebView(WebView webView, String url) {
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	// ---- maps and direction plans ----

	// the place a query asks to go to ("到士林的公車" -> "士林"), null when it names none
	public static String reformQueryForDirectionMap(String query) {
		if (query == null) {
			return null;
		}
		String q = query.replace("[", "").replace("]", "").split(",")[0].trim();
		int to = q.indexOf("到");
		if (to < 0) {
			to = q.indexOf("去");
		}
		if (to < 0) {
			return null;
		}
		String destination = q.substring(to + 1);
		String[] ends = {"的公車", "公車", "要搭", "怎麼", "的"};
		for (String end : ends) {
			int at = destination.indexOf(end);
			if (at > 0) {
				destination = destination.substring(0, at);
			}
		}
		destination = destination.trim();
		return destination.isEmpty() ? null : destination;
	}

	static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// the direction plan in the maps app
	static void showDirection(Context context, String origin, String destination, String travelMode) {
		Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + URLEncoder.encode(origin) +
				"&destination=" + URLEncoder.encode(destination) + "&travelmode=" + travelMode);
		startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
	}

	public static void showLocationRoute(Context context, String lang, String address, double lat, double lng, Double destLat, Double destLng) {
		showLocationRoute(context, lang, address, lat, lng, destLat, destLng, null);
	}

	// from (lat,lng) - or its address when the server says so, "USELATLOG" for none - to the destination;
	// without one, the map where the user picks it
	public static void showLocationRoute(Context context, String lang, String address, double lat, double lng,
			Double destLat, Double destLng, String destName) {
		if (destLat == null && destName == null) {
			showDirectionPlanFromCurrentLocationWithFlag(context, lang, lat, lng,
					Translation.translation(lang, "目前位置", "My Location"), true, false);
			return;
		}
		String origin = lat + "," + lng;
		if (Config.bUseAddressInGoogleMap && address != null && !address.isEmpty() && !address.equals("USELATLOG")) {
			origin = address;
		}
		String destination = (destLat != null) ? destLat + "," + destLng : destName;
		showDirection(context, origin, destination, "transit");
	}

	// the map around the place, where a click picks the destination (bSearchLocation: with the choice of the
	// routes at that point or the direction plan; bSearchLocationOnly: the point only)
	public static void showDirectionPlanFromCurrentLocationWithFlag(Context context, String lang, Double lat, Double lng,
			String name, boolean bSearchLocation, boolean bSearchLocationOnly) {
		Intent intent = new Intent(context, BasicMapDemoActivity.class);
		intent.putExtra("Title", Translation.translation(lang, "交通路線規劃", "Direction Planning"));
		intent.putExtra("StopName", new String[]{name});
		intent.putExtra("Lagitude", new double[]{lat});
		intent.putExtra("Logitude", new double[]{lng});
		intent.putExtra("FocusLagitude", (double) lat);
		intent.putExtra("FocusLogitude", (double) lng);
		intent.putExtra("Language", lang);
		intent.putExtra("SearchLocation", bSearchLocation);
		intent.putExtra("SearchLocationOnly", bSearchLocationOnly);
		intent.putExtra("ShowInstruction", Translation.translation(lang, "請點選地圖上的目的地", "Click the destination on the map"));
		startActivity(context, intent);
	}

	// a NearbyTypes category on the map around (lat, lng), radius in metres
	public static void showNearbyInfoOnMap(Context context, int typeIndex, String lang, String title, double lat, double lng,
			int radius, String instruction) {
		Intent intent = nearbyMapIntent(context, lang, title, lat, lng, NearbyTypes.AllTypeName[typeIndex]);
		intent.putExtra(MainActivity.RADIUS, radius);
		intent.putExtra("showInstruction", instruction);
		startActivity(context, intent);
	}

	static Intent nearbyMapIntent(Context context, String lang, String title, double lat, double lng, String type) {
		Intent intent = new Intent(context, MapSearchActivity.class);
		intent.putExtra("Title", title);
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", lng);
		intent.putExtra("address", (Config.cityId.size() > 0) ? Config.cityId.get(0) : "");
		intent.putExtra("Language", lang);
		intent.putExtra("ShowOnMap", "1");
		intent.putExtra("querytype", type);
		intent.putExtra("ALTERNATIVE", NearbyTypes.getName(type));
		return intent;
	}

	public static void showNearbyBikeInfo(Context context, String lang, String title, double lat, double lng) {
		startActivity(context, nearbyMapIntent(context, lang, title, lat, lng, "bike"));
	}

	public static void showNearbyLuggageInfo(Context context, String lang, String title, double lat, double lng) {
		startActivity(context, nearbyMapIntent(context, lang, title, lat, lng, "luggage"));
	}

	public static void showNearbyTrafficInfo(Context context, String lang, String title, double lat, double lng) {
		startActivity(context, nearbyMapIntent(context, lang, title, lat, lng, "highwaycamera"));
	}

	public static void showNearbyTaxiStandInfo(Context context, String lang, String title, double lat, double lng) {
		startActivity(context, nearbyMapIntent(context, lang, title, lat, lng, "TAXISTAND"));
	}

	public static void showNearbyBusPositionInfo(Context context, String lang, String title, double lat, double lng) {
		startActivity(context, nearbyMapIntent(context, lang, title, lat, lng, "BusPosition"));
	}

	// the locker's booking page
	public static void bookingLuggage(Context context, String lang, String placeId, double lat, double lng) {
		String url = new LalaLockerClient().buildStoreDetailUrl(lang, placeId, lat, lng);
		if (!url.isEmpty()) {
			startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	// the nearest MRT, TRA and THSR stations around the stop ({"<system>": {"name", "lat", "lon"}} from the servers);
	// picking one shows the plan from the stop to it (travelMode 0: transit, else walking)
	public void showTrainTransferMenu(final String lang, final Activity activity, final Context context, final Double lat,
			final Double lng, final String stopName, final DialogInterface.OnDismissListener onDismissListener, final int travelMode) {
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<String> names = new ArrayList<String>();
				final ArrayList<double[]> locations = new ArrayList<double[]>();
				try {
					JSONObject mrt = new JSONObject();
					Gr.getMRTNearestStation(lat, lng, mrt, NearestMRTDistance);
					addStations(mrt, names, locations);
				} catch (Exception e) {
				}
				try {
					addStations(GetTRAInfo.getNearestStation(lat, lng), names, locations);
				} catch (Exception e) {
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (names.isEmpty()) {
							ToastCompat.makeText(context, Translation.translation(lang, "附近查無車站", "No station nearby"), Toast.LENGTH_SHORT).show();
							return;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(Translation.translation(lang, "轉乘最近的車站", "Transfer to the nearest station"));
						builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								double[] location = locations.get(which);
								showDirection(context, lat + "," + lng, location[0] + "," + location[1], (travelMode == 0) ? "transit" : "walking");
							}
						});
						AlertDialog dialog = builder.create();
						if (onDismissListener != null) {
							dialog.setOnDismissListener(onDismissListener);
						}
						dialog.show();
					}
				});
			}
		}).start();
	}

	static void addStations(JSONObject stations, ArrayList<String> names, ArrayList<double[]> locations) {
		if (stations == null) {
			return;
		}
		Iterator<String> keys = stations.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject station = stations.optJSONObject(key);
			if (station != null && station.has("lat") && station.has("lon")) {
				names.add(station.optString("name", key));
				locations.add(new double[]{station.optDouble("lat"), station.optDouble("lon")});
			}
		}
	}
}
