package com.calretro.busquerysystemsfm;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

// Toast.makeText for the app: on Android 7.1 a toast shown while its window token is gone throws BadTokenException
// from the toast's own handler; there the handler is wrapped so that the toast is dropped instead.
public class ToastCompat {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
			try {
				Field fieldTN = Toast.class.getDeclaredField("mTN");
				fieldTN.setAccessible(true);
				Object tn = fieldTN.get(toast);
				Field fieldHandler = tn.getClass().getDeclaredField("mHandler");
				fieldHandler.setAccessible(true);
				fieldHandler.set(tn, new SafeHandler((Handler) fieldHandler.get(tn)));
			} catch (Exception e) {
			}
		}
		return toast;
	}

	static class SafeHandler extends Handler {
		Handler mHandler;

		SafeHandler(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				mHandler.handleMessage(msg);
			} catch (WindowManager.BadTokenException e) {
			}
		}
	}
}
