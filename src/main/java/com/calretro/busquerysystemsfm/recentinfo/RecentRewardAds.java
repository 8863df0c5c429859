package com.calretro.busquerysystemsfm.recentinfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// Reward-ads state: server flag, reward duration (seconds, server config "rewardsec") and the watch records
public class RecentRewardAds {
	static final String enableFileName = "recentRewardAdsEnable.txt";
	static final String durationFileName = "recentRewardAdsDuration.txt";
	static final String recordFileName = "recentRewardAdsRecord.txt";
	static final int defaultRewardSeconds = 24 * 3600;

	public static String readEnable() {
		return RecentFile.readLine(RecentFile.path(enableFileName));
	}

	public static void writeEnable(String enable) {
		RecentFile.writeLine(RecentFile.path(enableFileName), enable);
	}

	public static void setRewardDuraton(String seconds) {
		try {
			Integer.parseInt(seconds.trim());
			RecentFile.writeLine(RecentFile.path(durationFileName), seconds.trim());
		} catch (Exception ex) {}
	}

	static int getRewardDurationInSeconds() {
		try {
			String seconds = RecentFile.readLine(RecentFile.path(durationFileName));
			if (seconds != null)
				return Integer.parseInt(seconds);
		} catch (Exception ex) {}
		return defaultRewardSeconds;
	}

	public static int getRewardDurationInHours() {
		int hours = getRewardDurationInSeconds() / 3600;
		if (hours < 1)
			hours = 1;
		return hours;
	}

	// 1: reward earned, -1: declined, -9999: declined and asked not to be asked again
	public static void addWatchRecord(int record) {
		String file = RecentFile.path(recordFileName);
		ArrayList<String> records = RecentFile.readList(file);
		records.add(System.currentTimeMillis() + ":" + record);
		RecentFile.writeList(file, records);
	}

	// the time until which the last reward keeps ads off, null when no reward is running
	public static String getLatestNoAdsTime() {
		long lastReward = -1;
		for (String line : RecentFile.readList(RecentFile.path(recordFileName))) {
			String[] terms = line.split(":");
			try {
				if (terms.length == 2 && terms[1].equals("1"))
					lastReward = Math.max(lastReward, Long.parseLong(terms[0]));
			} catch (Exception ex) {}
		}
		if (lastReward < 0)
			return null;
		long edge = lastReward + getRewardDurationInSeconds() * 1000L;
		if (edge <= System.currentTimeMillis())
			return null;
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(edge));
	}
}
