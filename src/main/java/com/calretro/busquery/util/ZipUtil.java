package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	// the entries keep the folder's own name, so unzipping next to it gives <folder>/<file>
	public void zipDirectory(String srcDir, String zipFile) throws IOException {
		File dir = new File(srcDir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			addDirectory(zos, dir, dir.getName());
		} finally {
			zos.close();
		}
	}

	// each file goes in under its own name, without its folder
	public static void zipFiles(ArrayList<String> files, String zipFile) {
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				for(int i=0;i<files.size();i++) {
					File f = new File(files.get(i));
					addFile(zos, f, f.getName());
				}
			} finally {
				zos.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	private static void addDirectory(ZipOutputStream zos, File dir, String entryPath) throws IOException {
		File[] children = dir.listFiles();
		if(children == null)
			return;
		for(int i=0;i<children.length;i++) {
			String childPath = entryPath + "/" + children[i].getName();
			if(children[i].isDirectory())
				addDirectory(zos, children[i], childPath);
			else
				addFile(zos, children[i], childPath);
		}
	}

	private static void addFile(ZipOutputStream zos, File f, String entryName) throws IOException {
		zos.putNextEntry(new ZipEntry(entryName));
		InputStream in = new FileInputStream(f);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) > 0)
				zos.write(buffer, 0, n);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}
}
