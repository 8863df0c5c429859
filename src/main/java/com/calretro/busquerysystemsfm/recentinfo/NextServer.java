package com.calretro.busquerysystemsfm.recentinfo;

// The index of the server to use at the next start (config reply "nextserver")
public class NextServer {
	static final String fileName = "nextServer.txt";

	public static String read() {
		return RecentFile.readLine(RecentFile.path(fileName));
	}

	public static void write(String server) {
		RecentFile.writeLine(RecentFile.path(fileName), server);
	}
}
