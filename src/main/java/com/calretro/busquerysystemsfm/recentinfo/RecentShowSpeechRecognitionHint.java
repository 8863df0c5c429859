package com.calretro.busquerysystemsfm.recentinfo;

public class RecentShowSpeechRecognitionHint {
	/**
	 * This class only deletes the file; nothing in it reads or writes it.
	 */
	static final String fileName = "recentShowSpeechRecognitionHint.txt";

	public static void deleteSettingFile() {
		RecentFile.delete(RecentFile.path(fileName));
	}
}
