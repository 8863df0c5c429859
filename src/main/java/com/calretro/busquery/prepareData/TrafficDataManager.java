/*
 * Command-line workflow that refreshes traffic-related data files into a temporary directory and
 * reports line-count differences against the app's raw resource directory. It then asks on
 * standard input whether to copy the new files over and whether to upload them. runUpdateWorkflow
 * runs the steps in order: clear tmpDataDir, write operator info, refresh every source, build the
 * diff report, then the two prompts. The file helpers create missing target directories, and they
 * print or swallow I/O errors instead of throwing.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class TrafficDataManager {

	/**
	 * Both directories are relative paths, resolved against the working directory of the process.
	 */
	static String tmpDataDir = "tmpTrafficData";
	static String rawDataDir = "../BusQueryApp/res/raw";

	public static int countLines(String filePath) {
		StringBuilder fileDataBuilder =new StringBuilder();
		int newData=0;
		try {
			// The count is the length of the array FileUtil.readLine returns; any exception it
			// throws gives 0.
			newData = FileUtil.readLine(filePath).length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newData;

	}

	/**
	 * 將檔案自 srcPath 檔案路徑複製到 destPath 資料夾
	 * @param srcPath 原始檔案完整路徑
	 * @param destPath 目的地資料夾路徑
	 */
	public static void copyFile(String srcPath,String destPath)
	{
		InputStream in = null;
		OutputStream out = null;
		try {
			File resMakePath = new File(destPath);
			// The destination folder is created with its parents if absent, and the copied file
			// keeps its source name.
			boolean isMakePathOk = resMakePath.exists();
			if(isMakePathOk==false)
				isMakePathOk = resMakePath.mkdirs();


			File resfile = new File(srcPath);            // 來源檔
			in = new FileInputStream(resfile);

			File desfile = new File(destPath+"/"+ resfile.getName());                // 目的地檔
			out = new FileOutputStream(desfile);

			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1024-byte chunks until read reports the end of the stream.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}


	public static void runUpdateWorkflow(String[] args)
	{
		// Saves the low-floor bus list with the tmp argument; refreshAllTrafficData later saves it
		// again under tmpDataDir.
		BusRouteService.saveLowFloorBus("tmp","lowfloorbus.txt");

		// 搬檔到 tmpTrafficData
		File resMakePath = new File(tmpDataDir);
		boolean isMakePathOk = resMakePath.exists();
		// Deleting and recreating tmpDataDir means the diff report and the copy only see files
		// written in this run.
		if(isMakePathOk) FileUtil.delete(tmpDataDir, true);
		isMakePathOk = resMakePath.mkdirs();



		File rawPath = new File(rawDataDir);
		boolean isRawPathOk = rawPath.exists();
		if(isRawPathOk==false)
			isRawPathOk = rawPath.mkdirs();


		// Operator info goes into tmpDataDir first, so it is part of the diff report and of the
		// copy.
		new BusDataBuilder().writeAllOperators(tmpDataDir+"/operatorinfo.txt");

		//refresh
		refreshAllTrafficData(tmpDataDir,rawDataDir);
		// Each file in tmpDataDir is compared with the file of the same name in rawDataDir, which
		// holds the previous data.
		String diffResult = buildDiffReport(tmpDataDir,rawDataDir);
		System.out.println("TrafficImage Files\n" + diffResult);

		System.out.println("記得上傳 call GetTpeNtpTrafficImageData.uploadTrafficData()");

		Scanner scUserInput = new Scanner(System.in);
		System.out.println("Is the traffic data okay?(y/n)");
		String sucesseDownload = scUserInput.nextLine();
		// Only an answer starting with a lowercase y copies the files; anything else, an uppercase
		// Y included, leaves rawDataDir unchanged.
		if(sucesseDownload.startsWith("y"))
		{
			copyDirectory(tmpDataDir, rawDataDir);
			System.out.println("New traffic data are copied to "+rawDataDir);
		}
		else
		{
			System.out.println("traffic data is not updated");
		}


		scUserInput = new Scanner(System.in);
		System.out.println("upload traffic data to server?(y/n)");
		sucesseDownload = scUserInput.nextLine();
		// The upload is asked about separately, so data can be uploaded even when the local copy
		// was declined.
		if(sucesseDownload.startsWith("y"))
		{
			GetTpeNtpTrafficImageData.uploadTrafficData();
			System.out.println("New traffic data are uploaded");
		}
		else
		{
			System.out.println("traffic data is not upload");
		}

	}


	/**
	 * 複製整個資料夾內容
	 * @param sourcePath String 原檔路徑如：c:/fqf
	 * @param newPath String 複製後路徑如：f:/fqf/fet
	 */
	public static void copyDirectory(String sourcePath, String newPath) {
		try {
			File resPath = new File(sourcePath);
			File makePath = new File(newPath);

			boolean isMakePathOk = makePath.exists();
			if(isMakePathOk==false)
				isMakePathOk = makePath.mkdirs();



			// listFiles returns null when sourcePath is not a readable directory; the exception
			// that follows is swallowed, so nothing is copied.
			File[] files=resPath.listFiles();
			for (int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()){   //如果是子資料夾
					// Subfolders recurse with matching paths, while files go through copyFile into
					// newPath under their own names.
					copyDirectory(sourcePath+"/"+files[i].getName(),newPath+"/"+files[i].getName());
				}
				else if(files[i].isFile()){
					copyFile(sourcePath+"/"+files[i].getName(),newPath);
				}
			}

		}
		catch (Exception e) {

		}
	}

	public static String buildDiffReport(String tmpFilePath,String rawFilePath)
	{
		StringBuilder diffResult = new StringBuilder();


		File rawPath =new File(tmpFilePath); // 路徑
		File[] rawList = rawPath.listFiles();  	// 取得此路徑的所有檔案名稱

		diffResult.append("File\tNew\tOld\tDiff\n");
		// Each row holds index:path, the new count, the old count and new minus old; for example,
		// 120 new lines against 100 old gives 20, and if reading the old file throws, countLines
		// gives 0 and the diff equals the new count.
		for(int i=0; i<rawList.length; i++)
		{

			int new_rawResDataSize = countLines(rawList[i].getAbsolutePath());
			int old_rawResDataSize = countLines(rawFilePath+"/"+rawList[i].getName());

			diffResult.append(i+":"+rawList[i]+"\t"+new_rawResDataSize+"\t"+old_rawResDataSize+"\t"+(new_rawResDataSize-old_rawResDataSize)+"\n");
		}

		return diffResult.toString();
	}

	/**
	 * Runs the same downloads as refreshAllTrafficData, into resPath.
	 */
	public static void refreshTrafficData(String resPath,String rawPath)
	{

		File resMakePath = new File(resPath);
		boolean isMakePathOk = resMakePath.exists();
		if(isMakePathOk==false)
			isMakePathOk = resMakePath.mkdirs();

		GetTpeNtpTrafficImageData.getAllTrafficImage(resPath); // 取得所有 ntp tpe traffic image
		new GetParkingLot().getTpeParkingLot("tmp",resPath+"/parkinglottpe.csv");  //從台北市 API取回 所有 tpe parkinglot

		// forceDownload is static and stays true after this call, so it also applies to later
		// BusRouteService calls.
		BusRouteService.forceDownload = true;
		BusRouteService.saveLowFloorBus(resPath,"lowfloorbus.txt");


		HongKongBusDataBuilder hkDataBuilder = new HongKongBusDataBuilder();
		hkDataBuilder.downloadTrafficCameras(resPath+"/hktrafficimage.csv");


		new BikeDataLoader().saveStations(resPath+"/motcbike.csv");



	}

	/**
	 * refresh all traffic data into local files under resPath
	 */
	public static void refreshAllTrafficData(String resPath,String rawPath)
	{

		// resPath is created first because every download below writes into it.
		File resMakePath = new File(resPath);
		boolean isMakePathOk = resMakePath.exists();
		if(isMakePathOk==false)
			isMakePathOk = resMakePath.mkdirs();

		GetTpeNtpTrafficImageData.getAllTrafficImage(resPath); // 取得所有 ntp tpe traffic image
		new GetParkingLot().getTpeParkingLot("tmp",resPath+"/parkinglottpe.csv");  //從台北市 API取回 所有 tpe parkinglot

		// Set before saveLowFloorBus so that call downloads anew; the flag stays set afterwards.
		BusRouteService.forceDownload = true;
		BusRouteService.saveLowFloorBus(resPath,"lowfloorbus.txt");


		HongKongBusDataBuilder hkDataBuilder = new HongKongBusDataBuilder();
		hkDataBuilder.downloadTrafficCameras(resPath+"/hktrafficimage.csv");


		new BikeDataLoader().saveStations(resPath+"/motcbike.csv");



	}


}
