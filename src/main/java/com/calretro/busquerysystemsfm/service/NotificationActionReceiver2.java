package com.calretro.busquerysystemsfm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calretro.busquerysystemsfm.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemsfm.recentinfo.CarTracking;

import java.util.HashMap;

// The buttons of the BusArrivalNotification and CarTrackingNotification notifications (registered by ServiceUtil)
public class NotificationActionReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (action.equals(BusArrivalNotification.ACTION_CALCELSTOP)) {
				String routeId = intent.getStringExtra("RouteID");
				String stopId = intent.getStringExtra("StopID");
				BusArrivalTimeStop.remove(stopId + ":" + routeId);
				notificationManager.cancel(intent.getIntExtra(BusArrivalNotification.CANCELSTOP, -1));
				// the service drops the alarm, and stops when none is left
				BusArrivalNotification.startService(context);
			} else if (action.equals(BusArrivalNotification.ACTION_CANCELALL)) {
				HashMap<String, String> map = BusArrivalTimeStop.readBusArrivalStop();
				for (String key : map.keySet()) {
					cancelNotification(notificationManager, BusArrivalNotification.startNotificationID, map.get(key));
					BusArrivalTimeStop.remove(key);
				}
				context.stopService(new Intent(context, BusArrivalNotification.class));
			} else if (action.equals(BusArrivalNotification.ACTION_SOUND)) {
				BusArrivalNotification.bSoundEffect = !BusArrivalNotification.bSoundEffect;
				Notification notification = BusArrivalNotification.prepareNotificationHead(context, notificationManager);
				if (notification != null)
					notificationManager.notify(BusArrivalNotification.ONGOING_NOTIFICATION_ID, notification);
			} else if (action.equals(BusArrivalNotification.ACTION_STARTBUSARRIVALSERVICE)) {
				BusArrivalNotification.startService(context);
			} else if (action.equals(CarTrackingNotification.ACTION_CANCELCARTRACKING)) {
				CarTracking.remove(intent.getStringExtra("RouteID"));
				notificationManager.cancel(intent.getIntExtra(CarTrackingNotification.CANCELCARTRACKING, -1));
				CarTrackingNotification.startService(context);
			} else if (action.equals(CarTrackingNotification.ACTION_CANCELALLCARTRACKING)) {
				HashMap<String, String> map = CarTracking.readBusArrivalStop();
				for (String key : map.keySet()) {
					cancelNotification(notificationManager, CarTrackingNotification.startNotificationID, map.get(key));
					CarTracking.remove(key);
				}
				context.stopService(new Intent(context, CarTrackingNotification.class));
			} else if (action.equals(CarTrackingNotification.ACTION_SAYSTOPNAME)) {
				CarTrackingNotification.bSayStopName = !CarTrackingNotification.bSayStopName;
				Notification notification = CarTrackingNotification.prepareNotificationHead(context, notificationManager);
				if (notification != null)
					notificationManager.notify(CarTrackingNotification.ONGOING_NOTIFICATION_ID, notification);
			} else if (action.equals(CarTrackingNotification.ACTION_STARTCARTRACKINGSERVICE)) {
				CarTrackingNotification.startService(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// a stored value ends with the notification index
	void cancelNotification(NotificationManager notificationManager, int startNotificationID, String value) {
		try {
			notificationManager.cancel(startNotificationID + Integer.parseInt(value.substring(value.lastIndexOf(':') + 1)));
		} catch (Exception e) {}
	}
}
