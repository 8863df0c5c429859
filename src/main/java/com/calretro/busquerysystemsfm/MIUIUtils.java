package com.calretro.busquerysystemsfm;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

// Xiaomi's MIUI keeps its own switch "display pop-up window" for apps that draw over others (the arrival and
// tracking alerts); it is the app-op SYSTEM_ALERT_WINDOW of the app
public class MIUIUtils {

	public static boolean isFloatWindowOptionAllowed(Context context) {
		try {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
			return mode == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			return false;
		}
	}
}
