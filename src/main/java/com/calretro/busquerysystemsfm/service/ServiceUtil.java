package com.calretro.busquerysystemsfm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystemsfm.RouteStopActivity;

// Code shared by BusArrivalNotification and CarTrackingNotification
public class ServiceUtil {
	static final String CHANNEL_ID = "busquery_notification";
	static final String[] chineseDigit = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	// a notification on the app's channel (created on Android 8+); the caller sets its content view and sends it
	public static Notification getNotification(Context context, NotificationManager notificationManager,
			String tickerText, int notifyId, int iconRes, long when) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
				CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(iconRes);
		builder.setWhen(when);
		builder.setTicker(tickerText);
		builder.setContentTitle(tickerText);
		builder.setSortKey("" + notifyId);
		return builder.build();
	}

	// one receiver per action, so each can be unregistered on its own
	public static NotificationActionReceiver2[] registerReceiver(Context context, String[] actions) {
		NotificationActionReceiver2[] receivers = new NotificationActionReceiver2[actions.length];
		for (int i = 0; i < actions.length; i++) {
			receivers[i] = new NotificationActionReceiver2();
			IntentFilter filter = new IntentFilter(actions[i]);
			if (Build.VERSION.SDK_INT >= 33)
				context.registerReceiver(receivers[i], filter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(receivers[i], filter);
		}
		return receivers;
	}

	public static void unRegisterReceiver(Context context, NotificationActionReceiver2[] receivers) {
		if (receivers == null)
			return;
		for (NotificationActionReceiver2 receiver : receivers) {
			try {
				if (receiver != null)
					context.unregisterReceiver(receiver);
			} catch (Exception e) {}
		}
	}

	// the route's stop list with the stop highlighted (opened from a notification)
	public static Intent getRouteStopIntent(Context context, String language, String routeId, String goBack,
			String stopId, String stopLocationId, String showSchedule) {
		if (routeId == null)
			return null;
		Intent intent = new Intent(context, RouteStopActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Language", language);
		intent.putExtra("RouteID", routeId);
		try {
			intent.putExtra("GoBack", Integer.parseInt(goBack));
		} catch (Exception e) {
			intent.putExtra("GoBack", 0);
		}
		intent.putExtra("StopID", stopId);
		intent.putExtra("HIGHLIGHTSTOPLO", stopLocationId);
		intent.putExtra("ShowSchedule", showSchedule);
		return intent;
	}

	// the spoken route name put before an arrival text
	public static String composeRouteSayText(String language, String routeId) {
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if (routeInfo == null || routeInfo.name == null)
			return "";
		if (language != null && language.toLowerCase().contains("en")) {
			String name = (routeInfo.nameEng != null && !routeInfo.nameEng.isEmpty()) ? routeInfo.nameEng : routeInfo.name;
			return "Bus " + name + ", ";
		}
		return routeInfo.name + "公車,";
	}

	// digits read one by one (a train or plate number)
	public static String convertDigitToCapital(String language, String text) {
		if (text == null)
			return "";
		boolean bEn = language != null && language.toLowerCase().contains("en");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				if (bEn) {
					if (sb.length() > 0)
						sb.append(' ');
					sb.append(c);
				} else {
					sb.append(chineseDigit[c - '0']);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
