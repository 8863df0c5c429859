/*
 * Exports the routes of a bus database that touch certain place names. Routes are picked by
 * departure, destination, name or stop names; their route, stop and stop-location lines, plus the
 * sub-route CSV and id map, are written into one sub-directory, which is then zipped.
 * exportCityRoutes drives the steps. writeRouteSummary must follow the route, stoplocation and
 * stop writes because it counts their lines, and zipFolder runs last.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class RouteDataExporter{
	/**
	 * IOException is only printed, so callers cannot tell whether the archive was written.
	 */
	public static void zipFolder(String dirPath, String zipPath) {
		// create a new instance of the ZipUtil class
		
		System.out.println("Zipping ..." + dirPath);
		ZipUtil zipUtil = new ZipUtil();

		// source folder to be zipped
		String sourceDirectory = dirPath;

		// path of the zip file to be created
		String zipFile = zipPath;

		
		try {
			// zip the source directory using the zipDirectory()
			// method
			zipUtil.zipDirectory(sourceDirectory, zipFile);
		} catch (IOException ioe) {
			System.err.println(ioe);
		}
	}
	
	
	public static void main(String[] args){
		// The tag uses local time in yyyyMMdd-HHmmss form; citydb2 is resolved from the working
		// directory.
		String timestamp=new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());

		exportCityRoutes("citydb2", timestamp);
	}
	
	/**
	 * Writes "routes-stoplocations-stops", the lengths of the arrays FileUtil.readLine returns,
	 * into routecount.txt, and the tag into routetag. A failure in any read skips both writes.
	 */
	public static void writeRouteSummary(String fileDir, String timeStamp){
		try{
			 String routeFilePath = fileDir+"/route";
			 String stoplocationFilePath = fileDir+"/stoplocation";
			 String stopIdFilePath = fileDir+"/stop";
			 String [] routeLines=FileUtil.readLine(routeFilePath);
			 String [] stoplocationLines=FileUtil.readLine(stoplocationFilePath);
			 String [] stopIdLines=FileUtil.readLine(stopIdFilePath);
			 int routecount=routeLines.length;
			 int stoplocationcount=stoplocationLines.length;
			 int stopcount=stopIdLines.length;
			 String countLine=routecount+"-"+stoplocationcount+"-"+stopcount;
			 FileUtil.writeFile(fileDir+"/routecount.txt", countLine);
			 FileUtil.writeFile(fileDir+"/routetag", timeStamp);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * export the Taoyuan related routes of the bus database
	 * @param outDir directory which database files are read from and stored into 
	 * @param timeStamp tag written into the routetag file
	 * @return name of the sub directory holding the export files
	 */
	public static String exportCityRoutes(final String outDir, final String timeStamp){
		// Both readers are cleared; then the database under outDir/busnewtpedb is loaded, and the
		// sub-route CSV and route id set come from that load.
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		String BUS_DB_PATH=outDir+"/busnewtpedb";
		ReadBusInfoDB.initialize(BUS_DB_PATH, null);
		String subRouteIdCsv=ReadBusInfoDB.makeSubRouteIdCsv();
		HashSet <String> allRouteIdList=ReadBusInfoDB.allRouteIdList;
		HashSet <String> stopLocationIdSet=new HashSet <String>();
		StringBuilder routeInfoSb=new StringBuilder();
		StringBuilder stopInfoSb=new StringBuilder();
		
		ArrayList <String> allRouteIdArrayList=new ArrayList<String>();
		allRouteIdArrayList.addAll(allRouteIdList);
		// Sorting the HashSet contents fixes the output order.
		Collections.sort(allRouteIdArrayList, new RouteIdComparator3());
		
		for(String routeId : allRouteIdArrayList){
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList <StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			boolean isHitFlag=false;
			
			if(routeInfo.departure.contains("桃園")||routeInfo.destination.contains("桃園")||routeInfo.name.contains("桃園")){
				isHitFlag=true;
			}
			for(StopInfo sinfo : stopInfoList){
				String stopName=sinfo.nameSrc();
				
				// Names containing "樹林口" or "龜山路" are excluded, even though they contain "林口" and
				// "龜山".
				if((stopName.contains("楊梅")||stopName.contains("桃園")||stopName.contains("南崁")||stopName.contains("林口")
						||stopName.contains("龜山") || stopName.contains("蘆竹")||stopName.contains("大園"))){
					if(!stopName.contains("樹林口") && !stopName.contains("龜山路")){
						System.out.println(stopName);
						isHitFlag=true;
						break;
					}
				}
			}
			
			
			if(isHitFlag){
				System.out.println(routeInfo.name+" : "+routeInfo.departure+"-"+routeInfo.destination);
				for(StopInfo sinfo : stopInfoList){
					// A newline goes before every record except the first.
					if(!stopInfoSb.toString().isEmpty()){
						stopInfoSb.append("\n");
					}

					// Line layout: goBack,sequenceNo,routeId,stopId,stopLocationId; each location
					// id is also collected for the stoplocation file.
					stopInfoSb.append(new StringBuilder()
							.append(sinfo.goBack).append(",")
							.append(sinfo.sequenceNo).append(",")
							.append(sinfo.routeId).append(",")
							.append(sinfo.stopId).append(",")
							.append(sinfo.stopLocationId));
					
					stopLocationIdSet.add(sinfo.stopLocationId);
				}
				if(!routeInfoSb.toString().isEmpty()){
					routeInfoSb.append("\n");
				}
				// The company name is appended to the English name after "##" only when it is
				// non-empty. The route name fills both the third and the last field.
				String comapnyName = routeInfo.companyName.isEmpty() ? "" : "##"+routeInfo.companyName;
				routeInfoSb.append(new StringBuilder().append(routeInfo.destination)
						.append(",").append(routeInfo.departure).append(",")
						.append(routeInfo.name).append(",")
						.append(routeInfo.routeId).append(",")
						.append(routeInfo.nameEng).append(comapnyName).append(",")
						.append(routeInfo.destinationEng).append(",").append(routeInfo.departureEng).append(",")
						.append(routeInfo.name));
			}
		}
		
		StringBuilder stopLocationCsv= new StringBuilder();
		
		ArrayList<String> stopLocationIdArrayList = new ArrayList<String> ();
		stopLocationIdArrayList.addAll(stopLocationIdSet);
		
		Collections.sort(stopLocationIdArrayList, new StopLocationIdComparator2());
		
		for(String stopLocationId : stopLocationIdArrayList){
			StopLocation stopLocation=(StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
			if(!stopLocationCsv.toString().isEmpty()){
				stopLocationCsv.append("\n");
			}
			// Longitude comes before latitude in each line.
			stopLocationCsv.append(new StringBuilder().append(stopLocation.locationId)
					.append(",").append(stopLocation.lon)
					.append(",").append(stopLocation.name)
					.append(",").append(stopLocation.lat)
					.append(",").append(stopLocation.nameEng)
					.append(",").append(stopLocation.nameSrc));
		}

		String partialFileDirName="bustaoyuanintercity";
		String partialFileDir=outDir+"/"+partialFileDirName;
		File fdir=new File(partialFileDir);
		if(!fdir.exists()){
			fdir.mkdirs();
		}
		FileUtil.writeFile(partialFileDir+"/stoplocation", stopLocationCsv.toString());
		FileUtil.writeFile(partialFileDir+"/stop", stopInfoSb.toString());
		FileUtil.writeFile(partialFileDir+"/route", routeInfoSb.toString());
		FileUtil.writeFile(partialFileDir+"/subroute", subRouteIdCsv);
		// Runs after route, stoplocation and stop are written; the idmap copy that follows only
		// prints a failure and the export goes on.
		writeRouteSummary(partialFileDir, timeStamp);
		try {
			String idmapString=FileUtil.read(outDir+"/busnewtpedb/idmap", "UTF-8");
			FileUtil.writeFile(partialFileDir+"/idmap", idmapString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The archive sits beside the directory; the return value is the directory name, not its
		// path.
		zipFolder(partialFileDir, partialFileDir+".zip");
		
		return partialFileDirName;
	}

}
