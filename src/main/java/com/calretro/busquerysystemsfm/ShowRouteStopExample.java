package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;

// Settings: the display themes of a route's stops, each with its demo picture and its font sizes; a size button
// makes that theme and size the user's (RecentFontSize)
public class ShowRouteStopExample {

	public void showRouteDemo(Activity activity, Context context, String lang, DialogInterface.OnDismissListener onDismissListener) {
		boolean bEn = lang.equals("En");
		String city = (Config.cityId.size() > 0) ? Config.cityId.get(0) : "";
		int current = RecentFontSize.getFontIndex();
		String[] sizeNames = bEn ? new String[]{"S", "M", "L", "XL"} : new String[]{"小", "中", "大", "特大"};

		ScrollView scroll = new ScrollView(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Translation.translation(lang, "字型大小及顯示主題", "Font Size and Theme"));
		builder.setView(scroll);
		builder.setNegativeButton(Translation.translation(lang, "取消", "Cancel"), null);
		final AlertDialog dialog = builder.create();

		for (int theme = 0; theme < RecentFontSize.getNType(); theme++) {
			if (!RecentFontSize.isSupportedCity(city, theme)) {
				continue;
			}
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			int pad = ShowDetailInfo.toPixel(context, 4);
			row.setPadding(pad, pad, pad, pad);

			ImageView photo = new ImageView(context);
			Integer picture = RecentFontSize.getDemoPhoto2(lang, theme);
			if (picture != null) {
				photo.setImageResource(picture);
			}
			photo.setAdjustViewBounds(true);
			row.addView(photo, new LinearLayout.LayoutParams(ShowDetailInfo.toPixel(context, 100), LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView name = new TextView(context);
			name.setText(RecentFontSize.demoText[theme * 2 + (bEn ? 1 : 0)]);
			name.setPadding(pad, 0, pad, 0);
			row.addView(name);

			for (int size = 0; size < sizeNames.length; size++) {
				final int fontIndex = theme * 3 + Math.min(size, 2);
				final boolean bSuperLarge = (size == 3);
				Button btn = new Button(context);
				btn.setText(sizeNames[size]);
				if (fontIndex == current && bSuperLarge == RecentFontSize.bIsSuperLargeFont) {
					btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
					btn.setText("✓" + sizeNames[size]);
				}
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						RecentFontSize.setFontSize(fontIndex, bSuperLarge);
						dialog.dismiss();
					}
				});
				row.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			list.addView(row);
		}

		if (onDismissListener != null) {
			dialog.setOnDismissListener(onDismissListener);
		}
		dialog.show();
	}
}
