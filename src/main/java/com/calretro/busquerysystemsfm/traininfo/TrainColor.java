package com.calretro.busquerysystemsfm.traininfo;

import android.graphics.Color;

// Text colour of a train class name in the timetable
public class TrainColor {
	static String[] className = { "太魯閣", "普悠瑪", "自強", "莒光", "復興", "區間快", "區間", "普快", "商務", "標準", "自由" };
	static String[] classColor = { "#cc6600", "#cc0066", "#cc0000", "#ff6600", "#0066cc", "#008800", "#0000aa", "#666666", "#996600", "#ff6600", "#336699" };

	public static int getTrainColor(String trainClassName) {
		if (trainClassName != null) {
			for (int i = 0; i < className.length; i++) {
				if (trainClassName.contains(className[i]))
					return Color.parseColor(classColor[i]);
			}
		}
		return Color.parseColor("#000000");
	}
}
