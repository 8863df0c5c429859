package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import stubs.FtpServerStart;
import stubs.OutsideServer;

// GetTpeNtpTrafficImageData's job: its main, run as the README says from a working folder that holds the shipped
// CSVs (tmpTrafficData), zips them and uploads each zip with its version to the maker's FTP server
public class GetTpeNtpTrafficImageDataTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static final String[] ZIPS = { "trafficimage.zip", "motcbikeimage.zip", "speedcamera.zip", "hktrafficimage.zip" };
	static File work;
	static File uploaded;
	static String output;

	@BeforeClass
	public static void runTool() throws Exception {
		OutsideServer.startOnce();
		FtpServerStart.start();
		work = tmp.getRoot();
		ToolProcess.copy("tmpTrafficData", work);
		uploaded = new File(FtpServerStart.ROOT, "public_html/DownloadBusData");
		for (String zip : ZIPS) {
			new File(uploaded, zip).delete();
			new File(uploaded, zip + ".version").delete();
		}
		output = ToolProcess.run(GetTpeNtpTrafficImageData.class, work, "-Dbusquery.trafficImagePath=tmpTrafficData/");
	}

	@Test
	public void eachZipAndItsVersionLandOnTheFtpServer() throws Exception {
		for (String zip : ZIPS) {
			assertTrue(output, output.contains("Uploading " + zip + "\n"));
			assertArrayEquals(zip, Files.readAllBytes(new File(work, zip).toPath()), Files.readAllBytes(new File(uploaded, zip).toPath()));
			String version = new String(Files.readAllBytes(new File(uploaded, zip + ".version").toPath()), "UTF-8");
			assertTrue(version, version.matches("\\d{8}-\\d{6}"));
			assertEquals(version, new String(Files.readAllBytes(new File(work, zip + ".version").toPath()), "UTF-8"));
		}
		assertEquals("[highwaytrafficimage.csv, kstrafficimage.csv, taichungtrafficimage.csv, tainantrafficimage.csv, taopinhsctrafficimage.csv, tpentptrafficimage.csv]",
				entries(new File(uploaded, "trafficimage.zip")).toString());
		assertEquals("[motcbike.csv]", entries(new File(uploaded, "motcbikeimage.zip")).toString());
		assertEquals("[speedcameratw.csv]", entries(new File(uploaded, "speedcamera.zip")).toString());
		assertEquals("[hktrafficimage.csv]", entries(new File(uploaded, "hktrafficimage.zip")).toString());
	}

	// the camera CSVs keep a URL's commas as @@; the app's layer, reading the CSVs of the uploaded zip one after the
	// other, gets them back
	@Test
	public void aCameraUrlWithCommasComesBackWhole() throws Exception {
		StringBuilder all = new StringBuilder();
		ZipFile zip = new ZipFile(new File(uploaded, "trafficimage.zip"));
		for (ZipEntry entry : Collections.list(zip.entries())) {
			if (all.length() > 0)
				all.append("\n");
			all.append(new String(readAll(zip.getInputStream(entry)), "UTF-8").trim());
		}
		zip.close();
		NearbyQueryInfo cameras = new GetTpeNtpTrafficImageData().parseTrafficImage(all.toString());
		assertEquals(10, cameras.nearbyInfoList.size());
		ArrayList<String> urls = new ArrayList<String>();
		for (NearbyInfo camera : cameras.nearbyInfoList)
			urls.add(camera.photoReference);
		assertTrue(urls.toString(), urls.contains("https://cctv.bote.taipei.gov.tw/jpg/camera?id=C000127,q=80"));
		assertTrue(urls.toString(), urls.contains("https://atis.ntpc.gov.tw/cctv/snapshot?cam=N0311,size=640,480"));
	}

	static ArrayList<String> entries(File file) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		ZipFile zip = new ZipFile(file);
		for (ZipEntry entry : Collections.list(zip.entries()))
			names.add(entry.getName());
		zip.close();
		Collections.sort(names);
		return names;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
