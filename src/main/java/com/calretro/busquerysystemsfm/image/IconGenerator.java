package com.calretro.busquerysystemsfm.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Map-marker bitmaps: an optional image, an optional head text in a circle, and the text, on a styled bubble
public class IconGenerator {
	// style: 1 default, 2 white, 3 red, 4 blue, 5 green, 6 purple, 7 orange
	static final String[] styleColor = { "#ffffff", "#ffffff", "#ffffff", "#cc0000", "#0099cc", "#669900", "#9933cc", "#ff8800" };

	Context mContext;
	int mStyle = 1;
	boolean bBackgroundSet = false;
	Drawable mBackground = null;
	Drawable mTextHeadBackground = null;
	int[] mPadding = { 4, 2, 4, 2 };
	int mTextSize = 14;
	Integer mTextColor = null;
	int mImageType = 0;
	String mCircleText = null;
	int mCircleTextSize = 12;

	public IconGenerator(Context context) {
		mContext = context;
	}

	public void setStyle(int style) {
		mStyle = style;
	}

	// null: no bubble at all
	public void setBackground(Drawable background) {
		bBackgroundSet = true;
		mBackground = background;
	}

	public void setTextHeadBackground(Drawable background) {
		mTextHeadBackground = background;
	}

	// dp
	public void setContentPadding(int left, int top, int right, int bottom) {
		mPadding = new int[] { left, top, right, bottom };
	}

	// sp
	public void setTextSize(int size) {
		mTextSize = size;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	// a drawable resource shown before the text
	public void setImageType(int drawableId) {
		mImageType = drawableId;
	}

	public void setCircleText(String text) {
		mCircleText = text;
	}

	public void setCircleTextSize(int size) {
		mCircleTextSize = size;
	}

	public Bitmap makeIcon(String text) {
		return makeIcon(mCircleText, text);
	}

	public Bitmap makeIcon(String head, String text) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackground(bBackgroundSet ? mBackground : getStyleBackground());
		layout.setPadding(toPixel(mPadding[0]), toPixel(mPadding[1]), toPixel(mPadding[2]), toPixel(mPadding[3]));

		if (mImageType != 0) {
			ImageView imageView = new ImageView(mContext);
			imageView.setImageResource(mImageType);
			layout.addView(imageView);
		}
		if (head != null && !head.isEmpty()) {
			TextView tvHead = new TextView(mContext);
			tvHead.setText(head);
			tvHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCircleTextSize);
			tvHead.setTextColor(Color.WHITE);
			tvHead.setGravity(Gravity.CENTER);
			tvHead.setPadding(toPixel(3), 0, toPixel(3), 0);
			if (mTextHeadBackground != null) {
				tvHead.setBackground(mTextHeadBackground);
			} else {
				GradientDrawable circle = new GradientDrawable();
				circle.setShape(GradientDrawable.OVAL);
				circle.setColor(Color.parseColor("#0066cc"));
				tvHead.setBackground(circle);
			}
			layout.addView(tvHead);
		}
		TextView tvText = new TextView(mContext);
		tvText.setText(text == null ? "" : text);
		tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		tvText.setTextColor(mTextColor != null ? mTextColor : getStyleTextColor());
		tvText.setPadding(toPixel(2), 0, toPixel(2), 0);
		layout.addView(tvText);

		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		layout.measure(spec, spec);
		int width = Math.max(1, layout.getMeasuredWidth());
		int height = Math.max(1, layout.getMeasuredHeight());
		layout.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		return bitmap;
	}

	Drawable getStyleBackground() {
		GradientDrawable bubble = new GradientDrawable();
		bubble.setCornerRadius(toPixel(4));
		bubble.setColor(Color.parseColor(styleColor[styleIndex()]));
		bubble.setStroke(toPixel(1), Color.parseColor("#888888"));
		return bubble;
	}

	int getStyleTextColor() {
		return styleIndex() <= 2 ? Color.BLACK : Color.WHITE;
	}

	int styleIndex() {
		if (mStyle < 0 || mStyle >= styleColor.length)
			return 1;
		return mStyle;
	}

	int toPixel(int dp) {
		return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
