package com.calretro.busquerysystemsfm;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquerysystemsfm.recentinfo.RecentFont;

// The font face the user picked in the settings ("display font"), kept by RecentFont, applied to the texts of the screens
public class FontFace {
	static String[] fontFamily = {null, "sans-serif", "serif", "monospace", "sans-serif-light"};
	static String[] fontDesc = {"預設字型", "黑體", "明體", "等寬字型", "細黑體"};
	static String[] fontDescEn = {"Default Font", "Sans Serif", "Serif", "Monospace", "Sans Serif Light"};
	static int defaultFontFaceIndex = 0;
	static int fontFaceIndex = -1;

	public static void init(Context context, String lang) {
		fontFaceIndex = defaultFontFaceIndex;
		String face = RecentFont.readRecentLanguage();
		if (face != null) {
			try {
				fontFaceIndex = Integer.parseInt(face) % fontFamily.length;
			} catch (NumberFormatException e) {
			}
		}
	}

	static int getFontFaceIndex() {
		if (fontFaceIndex < 0) {
			init(null, null);
		}
		return fontFaceIndex;
	}

	public static void setFont(String lang, Context context, TextView tv) {
		setFont(lang, context, tv, false);
	}

	public static void setFont(String lang, Context context, TextView tv, boolean bBold) {
		String family = fontFamily[getFontFaceIndex()];
		int style = bBold ? Typeface.BOLD : Typeface.NORMAL;
		if (family == null) {
			if (bBold) {
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
			}
			return;
		}
		tv.setTypeface(Typeface.create(family, style));
	}

	// the 'Aller' face of the realtime-schedule button: a condensed bold sans
	public static void setFontAller(String lang, Context context, Button btn) {
		btn.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
	}

	// the next face in the list becomes the user's; returns its name
	public static String getNextFont(String lang) {
		fontFaceIndex = (getFontFaceIndex() + 1) % fontFamily.length;
		RecentFont.writeRecentLanguage("" + fontFaceIndex);
		return getFontDesc(lang);
	}

	static String getFontDesc(String lang) {
		if (lang != null && lang.equals("En")) {
			return fontDescEn[getFontFaceIndex()];
		}
		return fontDesc[getFontFaceIndex()];
	}

	// the face of users who never picked one, from the server's config
	public static void setDefaultFontFaceIndex(String index) {
		defaultFontFaceIndex = Integer.parseInt(index.trim()) % fontFamily.length;
		if (RecentFont.readRecentLanguage() == null) {
			fontFaceIndex = defaultFontFaceIndex;
		}
	}
}
