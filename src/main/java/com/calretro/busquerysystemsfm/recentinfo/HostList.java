package com.calretro.busquerysystemsfm.recentinfo;

// The server host list from the config reply ("ddlist", space-separated domains)
public class HostList {
	static final String fileName = "hostList.txt";

	public static String read() {
		return RecentFile.readLine(RecentFile.path(fileName));
	}

	public static void write(String hosts) {
		RecentFile.writeLine(RecentFile.path(fileName), hosts);
	}
}
