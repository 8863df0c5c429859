package com.calretro.busquery.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

// text files of the city DB and the tools: UTF-8, one record a line
public class FileUtil {

	public static void writeFile(String path, String content) {
		write(path, content);
	}

	// lines joined by "\n"
	public static void writeLine(String path, String[] lines) {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<lines.length;i++) {
			if(i > 0)
				sb.append("\n");
			sb.append(lines[i]);
		}
		write(path, sb.toString());
	}

	// every line ends with "\n", so an empty last line (a diff file's list of deleted lines) is read back
	public static void writeLine2(String path, String[] lines) {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<lines.length;i++) {
			sb.append(lines[i]);
			sb.append("\n");
		}
		write(path, sb.toString());
	}

	// null when the file is missing or unreadable
	public static String[] readLine(String path) {
		try {
			return readLine(new FileInputStream(path), "UTF-8");
		} catch(IOException e) {
			return null;
		}
	}

	public static String[] readLine(InputStream in) {
		try {
			return readLine(in, "UTF-8");
		} catch(IOException e) {
			return null;
		}
	}

	public static String read(String path, String charset) throws IOException {
		return new String(readBytes(new FileInputStream(path)), charset);
	}

	public static String[] readBig5String(String path) {
		try {
			return readLine(new FileInputStream(path), "Big5");
		} catch(IOException e) {
			return null;
		}
	}

	public static String readBig5File(String path) {
		try {
			return read(path, "Big5");
		} catch(IOException e) {
			return null;
		}
	}

	public static String readBig5Stream(InputStream in) {
		try {
			return new String(readBytes(in), "Big5");
		} catch(IOException e) {
			return null;
		}
	}

	// recursive: also every file and folder below path
	public static void delete(String path, boolean recursive) {
		File f = new File(path);
		if(recursive && f.isDirectory()) {
			File[] children = f.listFiles();
			if(children != null) {
				for(int i=0;i<children.length;i++)
					delete(children[i].getPath(), true);
			}
		}
		f.delete();
	}

	private static void write(String path, String content) {
		try {
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if(parent != null && !parent.exists())
				parent.mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			out.write(content);
			out.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	private static String[] readLine(InputStream in, String charset) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in, charset));
		ArrayList lines = new ArrayList();
		try {
			String line;
			while((line = br.readLine()) != null)
				lines.add(line);
		} finally {
			br.close();
		}
		return (String[])lines.toArray(new String[lines.size()]);
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
