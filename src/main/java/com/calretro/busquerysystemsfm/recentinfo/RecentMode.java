package com.calretro.busquerysystemsfm.recentinfo;

// Testing mode: line 1 of the file is "1" when on, line 2 (optional) the index of the server to test
public class RecentMode {
	static final String fileName = "recentMode.txt";

	public static boolean isTestingMode() {
		String mode = RecentFile.readLine(RecentFile.path(fileName));
		return mode != null && mode.equals("1");
	}

	public static String getTestingServer() {
		if (!isTestingMode())
			return null;
		java.util.ArrayList<String> lines = RecentFile.readList(RecentFile.path(fileName));
		if (lines.size() < 2)
			return null;
		return lines.get(1);
	}
}
