package com.calretro.busquerysystemsfm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

// The run-time permissions the app asks for
public class GetPermission {
	static final int REQUEST_PERMISSION = 100;
	static final int REQUEST_WRITE_EXTERNAL_STORAGE = 102;

	// at start: the location (nearby stops) and, from Android 13, posting the arrival alerts
	public void checkPermission(Activity activity, Context context) {
		ArrayList<String> missing = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
			missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (Build.VERSION.SDK_INT >= 33 &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			missing.add(Manifest.permission.POST_NOTIFICATIONS);
		}
		if (missing.size() > 0 && Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSION);
		}
	}

	// the debug log goes to the external storage; onGranted runs when the permission is already there
	public void requestWriteExternalStorage(Context context, final Activity activity, Runnable onGranted) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if (onGranted != null) {
				onGranted.run();
			}
			return;
		}
		if (Build.VERSION.SDK_INT >= 23) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
				}
			});
		}
	}

	// the alerts draw over other apps: true when allowed; else a dialog leads to the system setting, whose
	// answer comes back to the activity's onActivityResult(requestCode)
	public boolean showDisplayOverOtherAppAlertMessage(Context context, final Activity activity, String lang, final int requestCode) {
		if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
			return true;
		}
		final String packageName = context.getPackageName();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Translation.translation(lang, "注意", "Note"));
		builder.setMessage(Translation.translation(lang, "到站提醒需要允許本APP顯示在其他應用程式上層,請在設定中開啟",
				"The arrival alert needs the permission to display over other apps. Please allow it in the settings."));
		builder.setPositiveButton(Translation.translation(lang, "確定", "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
				activity.startActivityForResult(intent, requestCode);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(Translation.translation(lang, "取消", "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
		return false;
	}
}
