package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

// Colours and backgrounds of the arrival-time badge. An estimate (seconds; negative: a status code) falls in one of
// four groups: 0 no bus, 1 within 3 minutes, 2 within 10 minutes, 3 later or a timetable time (-98); the drawables of
// a display style (RecentFontSize) are given in that order.
public class ArrivalTimeColor {
	static int[] groupColor = {Color.parseColor("#999999"), Color.parseColor("#ec351b"),
			Color.parseColor("#f27d0c"), Color.parseColor("#2255aa")};

	static int group(int estimateTime) {
		if (estimateTime == -98) {
			return 3;
		}
		if (estimateTime < 0) {
			return 0;
		}
		if (estimateTime < 180) {
			return 1;
		}
		if (estimateTime < 600) {
			return 2;
		}
		return 3;
	}

	public static Integer getArrivalTimeBackgroundColor(int estimateTime) {
		return groupColor[group(estimateTime)];
	}

	// the style's background of the group, none for a style without backgrounds
	public static Drawable getArrivalTimeBackgroundDrawable(Activity activity, int estimateTime, Integer[] drawables) {
		if (drawables == null || drawables[group(estimateTime)] == null) {
			return null;
		}
		return activity.getResources().getDrawable(drawables[group(estimateTime)]);
	}

	// pointerType of the group: 0 none, 1 a triangle pointing at the stop (bubble), 2 a dot
	public static Drawable getArrivalTimePointerBackgroundDrawable(Activity activity, int estimateTime, Integer[] pointerType) {
		if (pointerType == null || pointerType[group(estimateTime)] == null) {
			return null;
		}
		int type = pointerType[group(estimateTime)];
		int color = groupColor[group(estimateTime)];
		int size = ShowDetailInfo.toPixel(activity, 10);
		if (type == 1) {
			Path path = new Path();
			path.moveTo(size, 0);
			path.lineTo(0, size / 2f);
			path.lineTo(size, size);
			path.close();
			ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, size, size));
			triangle.getPaint().setColor(color);
			triangle.setIntrinsicWidth(size);
			triangle.setIntrinsicHeight(size);
			return triangle;
		}
		if (type == 2) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(color);
			dot.setSize(size, size);
			return dot;
		}
		return null;
	}

	// rounded badge filled with the group's colour (the next-arrival line of the stop dialog)
	public static Drawable getArrivalTimeBackgroundDrawable2(Activity activity, int estimateTime) {
		GradientDrawable badge = new GradientDrawable();
		badge.setColor(groupColor[group(estimateTime)]);
		badge.setCornerRadius(ShowDetailInfo.toPixel(activity, 8));
		return badge;
	}

	// circle style: the minutes in big digits on the main line and the unit on the sub line; a status in words alone
	public static void showArrivalTimeTextCircle(Context context, TextView tvMain, TextView tvSub, int estimateTime,
			String queueId, int digitFontSize, String[] texts) {
		if (estimateTime >= 60) {
			tvMain.setText("" + (estimateTime / 60));
			tvMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(digitFontSize));
			tvSub.setText(Translation.translation("分"));
			tvSub.setVisibility(View.VISIBLE);
		} else {
			tvMain.setText(ShowDetailInfo.estimateTimeText(estimateTime, queueId, texts));
			tvMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvSub.getTextSize());
			tvSub.setVisibility(View.GONE);
		}
	}
}
