package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileDownloader {

	// true when the server answered 200 and the body is saved at localPath
	public static boolean download(String url, String localPath) {
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// A non-200 answer leaves localPath untouched.
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return false;
			}
			// The absolute form gives a bare file name a parent. Missing directories are made
			// first.
			File parent = new File(localPath).getAbsoluteFile().getParentFile();
			if(parent != null && !parent.exists())
				parent.mkdirs();
			// copy closes both streams, even when reading fails.
			copy(conn.getInputStream(), new FileOutputStream(localPath));
			conn.disconnect();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean unzip(String zip, String outDir) {
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
			try {
				ZipEntry entry;
				// Canonical paths resolve ".." and links. An entry outside outDir, such as "../x",
				// stops the unzip, and files already written stay.
				String dest = new File(outDir).getCanonicalPath();
				while((entry = zis.getNextEntry()) != null) {
					File f = new File(outDir, entry.getName());
					String path = f.getCanonicalPath();
					// The separator is appended so a sibling such as "/out2" does not pass as
					// inside "/out".
					if(!path.equals(dest) && !path.startsWith(dest + File.separator))
						throw new IOException("Entry outside target directory: " + entry.getName());
					if(entry.isDirectory()) {
						f.mkdirs();
						continue;
					}
					// The parent is made for entries whose directory entry comes later or not at
					// all.
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					byte[] buffer = new byte[8192];
					int n;
					while((n = zis.read(buffer)) > 0)
						out.write(buffer, 0, n);
					out.close();
				}
			} finally {
				zis.close();
			}
			// true only when every entry was extracted.
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
