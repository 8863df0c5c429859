package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;

import java.util.ArrayList;

// The dialog that adds a stop to the favourite stops, in one of the folders (or none)
public class SelectFavoriteStopFolder {

	// stopIdRouteId: "stopId:routeId", the key of the favourite
	public void showFavoriteStopFolder(Activity activity, final Context context, final String lang, final String stopIdRouteId,
			final String stopLocationId, DialogInterface.OnDismissListener onDismissListener) {
		final ArrayList<FavoriteStop.FavoriteStopFolderInfo> folders = FavoriteStop.getFolder();
		String[] names = new String[folders.size() + 1];
		names[0] = Translation.translation(lang, "不分類", "No Folder");
		for (int i = 0; i < folders.size(); i++) {
			names[i + 1] = lang.equals("En") ? folders.get(i).getEnglish() : folders.get(i).getChinese();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Translation.translation(lang, "加入常用站牌", "Add to Favorite Stops"));
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String folder = (which == 0) ? "" : folders.get(which - 1).getFolder();
				FavoriteStop.add(stopIdRouteId, stopLocationId, folder);
				ToastCompat.makeText(context, Translation.translation(lang, "已加入常用站牌", "Added to favorite stops"), Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(Translation.translation(lang, "取消", "Cancel"), null);
		AlertDialog dialog = builder.create();
		if (onDismissListener != null) {
			dialog.setOnDismissListener(onDismissListener);
		}
		dialog.show();
	}
}
