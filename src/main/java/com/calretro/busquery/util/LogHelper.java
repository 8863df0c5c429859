package com.calretro.busquery.util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

// appends log lines to one file
public class LogHelper {
	private String filePath;

	public LogHelper(String filePath) {
		this.filePath = filePath;
	}

	// bPrint: also to the console; bTime: the line starts with the time
	public synchronized void writeLog(boolean bPrint, boolean bTime, String msg) {
		String line = msg;
		if(bTime)
			line = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + " " + msg;
		if(bPrint)
			System.out.println(line);
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(filePath, true), "UTF-8");
			out.write(line + "\n");
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
