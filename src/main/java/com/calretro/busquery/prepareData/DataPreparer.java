/*
 * Refreshes the local bus-route databases for selected cities, compares them with the current
 * copy, and publishes the result. runUpdate drives the whole run. It stamps the run, downloads
 * fresh city data into todayDbDir through downloadAndDiffCity, and backs up cityDbDir into a
 * timestamped folder before overlaying the new data onto it. It then zips the data and diff
 * folders, shows the differences, and asks on the console whether to keep, restore or upload.
 * Uploads go to every FTP server in the server list, followed by remote unzip and stat commands
 * whose output is checked against local file sizes. The run's shared state lives in static fields
 * (timestamp, backupDbDir, diffNames, the three diff-text builders and dbErrorMessages), so
 * runUpdate must reset and set them before any city is downloaded.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpUploadUtil;
import com.calretro.busquery.util.ZipUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so one JVM holds exactly one run's state; calling helpers from two runs
 * at once would mix their diff lists and texts.
 */
public class DataPreparer {
	/**
	 * Set by runUpdate to the start time in yyyyMMdd-HHmmss form and passed to the city builders
	 * and exporters; it is empty until runUpdate runs.
	 */
	static public String timestamp = "";
	/**
	 * Live data folder: runUpdate backs it up, overlays today's downloads onto it, zips from it,
	 * and copyRouteResources copies zips out of it.
	 */
	static public String cityDbDir = "citydb";
	/**
	 * Scratch folder that runUpdate deletes and recreates on each run; downloadAndDiffCity writes
	 * each city's fresh files into a subfolder named after the city.
	 */
	static public String todayDbDir = "citydbToday";
	/**
	 * runUpdate replaces this with "backupdb_" plus the timestamp, so the default is only seen if
	 * the summary methods run before runUpdate.
	 */
	static public String backupDbDir = "citydbBackup";
	/**
	 * Base that every resource folder in routeResourceTable is resolved against when
	 * copyRouteResources copies zips.
	 */
	static public String svnHomeDir = "D:/ASUS/SVNHOME/BusQuerySystem";
	/**
	 * Each city's diff output goes into a subfolder here named city_routetag; zipDirectories later
	 * bundles those subfolders into allDiff.zip.
	 */
	static public String diffDir= "citydb_diff";
	/**
	 * After a successful diff-only upload, zipAndCopyDiffs copies the uploaded diff folders and
	 * their zips here.
	 */
	static public String uploadedDiffDir = "citydb_diff_uploaded";
	// each group: a resource dir under svnHomeDir, then the zip files copied into it, ended by "0"
	static public String[] routeResourceTable = {
		
		"BusQueryApp/res/raw",  "busdb.zip","busnewtpedb.zip","interbusnewtpedb.zip","mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busdlr.zip", "0",
		"otherCity/BusTwoTPEQuery/res/raw", "busdb.zip","busnewtpedb.zip","interbusnewtpedb.zip","mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busdlr.zip", "0",
		
		"../BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw",  "busdb.zip","busnewtpedb.zip","interbusnewtpedb.zip","mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busdlr.zip", "0",
		
		//chicago
		"otherCity/BusChicago/res/raw", "buschicago.zip","mrtchicago.zip","0",
		
		//hsinchu
		"otherCity/BusQueryHsinChu/res/raw", "bushsinchu.zip","bushsinchucounty.zip","busmiali.zip","interbushsinchu.zip","mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","bushsinchutechpark.zip","0",
		
		//intercity
		"otherCity/BusQueryInterCity/res/raw", "busintercity.zip", "mrtkaohsung.zip","mrttaipei.zip","mrttaoyuan.zip","bustcr.zip","busdlr.zip","busklr.zip","0",
		
		
		//keelung
		"otherCity/BusQueryKeelung/res/raw", "buskeelungdb.zip","buskeelungintercity.zip","interbuskeelungdb.zip","mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip", "0",
		
		//kaohsung
		"otherCity/BusQueryKS/res/raw", "busksdb.zip","buspingtong.zip","interbusksdb.zip","mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busklr.zip", "0",
		
		//london
		"otherCity/BusLondon/res/raw", "buslondon.zip", "mrtlondon.zip", "0",
		//losangel
		"otherCity/BusLosangel/res/raw", "buslosangel.zip", "buslametrorail.zip", "0",
		//newyork
		"otherCity/BusNewyork/res/raw", "busnewyork.zip", "0",
		//singapore
		"otherCity/BusSingaporeQuery/res/raw", "bussingapore.zip", "mrtsingapore.zip", "0",
		
		//taichung
		"otherCity/BusQueryTCH/res/raw", "bustaichungdb.zip","buschanghuacounty.zip","busnanto.zip","interbuschanghuacounty.zip","mrtkaohsung.zip","mrttaipei.zip","mrttaoyuan.zip", "bustcr.zip", "0",
		
		//tainan
		"otherCity/BusQueryTainan/res/raw", "buschiayi.zip","buschiyicounty.zip","bustainan.zip", "busyunlin.zip", "interbustainan.zip","mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","busklr.zip", "0",
		
		//taoyuan
		"otherCity/BusQueryTaoyuan/res/raw", "bustaoyuandb.zip","interbustaoyuandb.zip","bustaoyuanintercity.zip","mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","0",
		
		//toronto
		"otherCity/BusToronto/res/raw", "bustoronto.zip", "0",
		
		//yilan
		"otherCity/BusQueryYilan/res/raw", "bushualiencounty.zip", "bustaitung.zip", "busyilancounty.zip", "busintercity.zip", "mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip","0",
		
		//kinmeng
		"otherCity/BusQueryKinMeng/res/raw", "buskinmeng.zip", "buslenchiang.zip","buspenghu.zip", "mrttaoyuan.zip","mrttaipei.zip","mrtkaohsung.zip", "0",
		
		//san francisco
		"otherCity/BusSFMuni/res/raw", "bussfmuni.zip", "busactransit.zip", "0",
		
		//dublin
		"otherCity/BusIreland/res/raw", "busireland.zip", "0",
		
		//wellington
		"otherCity/BusWillington/res/raw", "buswellington.zip", "0",
		
		
		//hong kong
		"otherCity/BusHongKong/res/raw", "bushongkongbus.zip","bushongkonggmb.zip","bushongkongtram.zip","bushongkongferry.zip","bushongkongkmb.zip", "0",
		
		//portland
		"otherCity/BusPortland/res/raw", "busportland.zip", "0",
		
		//washington
		"otherCity/BusWashington/res/raw", "buswashington.zip","buswashingtontrain.zip", "0",
		
		//taiwan
		"otherCity/BusQueryTaiwan/res/raw", 
		
		"busdb.zip","busnewtpedb.zip","buschanghuacounty.zip","buschiayi.zip","buschiyicounty.zip",
		"bushsinchu.zip","bushsinchucounty.zip","busintercity.zip","buskeelungdb.zip","buskinmeng.zip",
		"busksdb.zip","buslenchiang.zip","busmiali.zip","busnanto.zip",
		"buspenghu.zip","buspingtong.zip","bustaichungdb.zip","bustainan.zip","bustaitung.zip",
		"bustaoyuandb.zip","busyilancounty.zip","busyunlin.zip","bushualiencounty.zip","mrttaipei.zip",
		"mrttaoyuan.zip","mrtkaohsung.zip","bushsinchutechpark.zip","busdlr.zip","busklr.zip",
		"bustcr.zip",
		"0",
		
		"otherCity/TrainQuery/res/raw",
		
		"busdb.zip","busnewtpedb.zip","buschanghuacounty.zip","buschiayi.zip","buschiyicounty.zip",
		"bushsinchu.zip","bushsinchucounty.zip","busintercity.zip","buskeelungdb.zip","buskinmeng.zip",
		"busksdb.zip","buslenchiang.zip","busmiali.zip","busnanto.zip",
		"buspenghu.zip","buspingtong.zip","bustaichungdb.zip","bustainan.zip","bustaitung.zip",
		"bustaoyuandb.zip","busyilancounty.zip","busyunlin.zip","bushualiencounty.zip","mrttaipei.zip",
		"mrttaoyuan.zip","mrtkaohsung.zip","bushsinchutechpark.zip","busdlr.zip","busklr.zip",
		"bustcr.zip",
		"0",
		
		//edinburgh
		"otherCity/BusEdinburgh/res/raw", "busedinburgh.zip", "0",
		
	};
	
	/**
	 * Names of the diff subfolders produced in this run, in creation order; runUpdate resets it,
	 * and downloadAndDiffCity and the intercity loop append to it.
	 */
	static ArrayList diffNames = new ArrayList();
	
	/**
	 * Intercity data folders that are not in CityConstants; they are summarized by both count
	 * summaries and diffed by runUpdate only when "int" is among the requested codes.
	 */
	static private String[] interCityNames = {"interbusnewtpedb", "interbushsinchu", "buskeelungintercity", "interbuskeelungdb", "interbusksdb", "interbuschanghuacounty", 
		"interbustainan", "interbustaoyuandb", "bustaoyuanintercity", "interbusyilancounty"};
	
	/**
	 * Counts the lines of the route, stoplocation and stop files in a city folder. A null read
	 * counts as zero, and an exception leaves the remaining counts at zero. Note that the
	 * constructor takes stop, stop-location and route counts in that order, the reverse of the
	 * reads.
	 */
	static public RouteCounts countRoutes(String cityDir){
		StringBuilder infoBuilder = new StringBuilder();
		int routeNum = 0, stopNum = 0, stopLocNum = 0;
		try{
			String[] lines = FileUtil.readLine(cityDir+"/route");
			routeNum = (lines == null) ? 0 : lines.length;
			
			lines = FileUtil.readLine(cityDir + "/stoplocation");
			stopLocNum = (lines == null) ? 0 : lines.length;
			
			lines = FileUtil.readLine(cityDir+"/stop");
			stopNum = (lines == null) ? 0 : lines.length;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		return new RouteCounts(stopNum, stopLocNum, routeNum);
	}
	
	/**
	 * Builds a tab-separated table with one row per CityConstants city followed by the intercity
	 * folders. Old counts come from backupDbDir and new counts from cityDbDir, and each diff
	 * column is new minus old. For example, 120 old routes and 125 new routes give diffRoute 5.
	 * The row prefix is the position in this combined list, not a city index.
	 */
	static public String buildCountSummary(){
		StringBuilder retBuilder = new StringBuilder();
		
		ArrayList cityDirs = new ArrayList();
		cityDirs.addAll(Arrays.asList(CityConstants.cityNames));
		cityDirs.addAll(Arrays.asList(interCityNames));
		
		retBuilder.append("CityName\tOldRoute\tOldStopsLoc\toldStops\tNewRoute\tNewStopLoc\tNewStops\tdiffRoute\tdiffStopLoc\tdiffStops\n");
		for(int i=0; i<cityDirs.size();i++){
			RouteCounts oldCount = countRoutes(backupDbDir +"/" + cityDirs.get(i));
			RouteCounts newCount = countRoutes(cityDbDir + "/" + cityDirs.get(i));

			retBuilder.append(i+":"+cityDirs.get(i)+"\t"+oldCount.routeCount+"\t"+oldCount.stopLocationCount+"\t"+oldCount.stopCount+"\t"+newCount.routeCount+"\t"+newCount.stopLocationCount+"\t"+newCount.stopCount+"\t"+(newCount.routeCount-oldCount.routeCount)+"\t"+(newCount.stopLocationCount-oldCount.stopLocationCount)+"\t"+(newCount.stopCount-oldCount.stopCount)+"\n");
		}
		
		return retBuilder.toString();
	}
	
	
	/**
	 * Lists the files named in dirName/difffile, then prints each file's lines except its last
	 * one. With ellipsis on, any line longer than 40 characters is cut to its first 40. If the
	 * list or a file comes back null, the resulting exception is swallowed, and the text built so
	 * far is returned without the closing blank line.
	 */
	static public String readDiffText(String dirName, boolean ellipsis){
		String[] diffFiles = FileUtil.readLine(dirName+"/difffile");
		StringBuilder cityBuilder = new StringBuilder();
		cityBuilder.append("---> "+dirName+"\n");
		try{
			for(int i=0; i<diffFiles.length; i++){
				cityBuilder.append(dirName+"/"+diffFiles[i]+"\n");
				String[] lines = FileUtil.readLine(dirName+"/"+diffFiles[i]);
				for(int j=0; j<lines.length-1; j++){
					if(ellipsis && lines[j].length()>40) cityBuilder.append(lines[j].substring(0, 40)+"\n");
					else cityBuilder.append(lines[j]+"\n");
				}
			}
			cityBuilder.append("\n");
		}
		catch(Exception ex){
			
		}
		
		return cityBuilder.toString();
	}
	
	/**
	 * Uploads one bundle (destFname) to every listed server, retrying up to four times. It then
	 * asks the server's runsh endpoint to unzip the bundle and each city zip inside it and to
	 * delete the bundle. A second runsh call prints each zip's size, plus routecount.txt in full
	 * mode, and the output is compared with the same values gathered locally. The return value is
	 * every failure message, one per line; an empty string means every server passed.
	 */
	static public String uploadAndVerifyFiles(ArrayList cityNames, String destDir, String destFname, boolean bDiffOnly){
		// Each server entry must supply domain, ftpserver, user and password; the first element of
		// the "getlog" credentials is sent as userpass on every runsh call.
		JSONArray ja = FtpUploadUtil.getServerList();
		JSONArray jaLog = FtpUploadUtil.getCredentials("getlog");

		final String TEST_DIR = "/public_html/citydb5";
		final String TEST_DIR_DIFF = "/public_html/citydb5_diff";
		
		// Full uploads and diff uploads land in separate remote folders, so a diff run never
		// unpacks over the full data.
		String dataDir = TEST_DIR;
		if(bDiffOnly) dataDir = TEST_DIR_DIFF;
		
		// Each domain gets a trailing "/" before the list is handed to ServerPool; setIndex(i)
		// below keeps the pool's index on the server being processed.
		String[] cDomains = new String[ja.length()];
		for(int i=0; i<ja.length(); i++){
			JSONObject j = ja.getJSONObject(i);
			cDomains[i] = j.getString("domain")+"/";
		}
		ServerPool.setServers(cDomains);
		
		
		String sErrMsg = "";
		for(int i = 0; i<ja.length(); i++){
			ServerPool.setIndex(i);
			JSONObject jj = ja.getJSONObject(i);
			String serverName = jj.getString("ftpserver");
			String user = jj.getString("user");
			String password = jj.getString("password");
			String sServerInfo = serverName+","+user+","+password;
			System.out.println("Upload to "+serverName+","+user);
			boolean bUploadSuccess = false;
			// The post-decrement allows at most four attempts; the printed retry count falls 3, 2,
			// 1, 0.
			int nRetry = 4;
			while(nRetry-- > 0){
			
				String success = FtpUploadUtil.uploadFile(sServerInfo, destDir+"/"+destFname, dataDir);
				
				// Only the exact string "1" counts as a successful upload; any other reply
				// triggers another attempt.
				if(success.equals("1")){
					bUploadSuccess = true;
					break;
				}
				else{
					System.err.println("Upload "+destFname+" to server "+i+" failed");
					System.out.println("Retry: "+nRetry);
				}
			}
			if(bUploadSuccess){
				
				// check file size
				String command = "unzip -o -d ~"+dataDir+" ~"+dataDir+"/"+destFname;
				
				String expectFileStat = "";
				String diffFileStat = "";
				for(int k=0; k<cityNames.size(); k++){
					String cityZip = cityNames.get(k)+".zip";
					File testZipFile = new File(destDir+"/"+cityZip);
					// The expected string concatenates, city by city in list order, the local zip
					// length and then (in full mode) routecount.txt. For example, in diff mode two
					// zips of 2048 and 512 bytes give "2048512". The remote stat output must
					// arrive in the same order to match.
					expectFileStat += testZipFile.length();
					if(!bDiffOnly){
						String routeCountText = "";
						try{
							 routeCountText = FileUtil.read(destDir+"/"+cityNames.get(k)+"/routecount.txt", "UTF-8");
						}
						catch(Exception ex){
							
						}
						// A missing or unreadable routecount.txt adds nothing, so the remote cat
						// must also print nothing for that city to match.
						expectFileStat += routeCountText;
					}
					String unzipCommand = "unzip -o -d ~"+dataDir+" ~"+dataDir+"/"+cityZip;
					// The command always starts with the bundle unzip, so each city unzip is
					// joined by "@@", the separator the runsh calls use between commands.
					if(!command.isEmpty()) command += "@@";
					command += unzipCommand;
					
					String fileStat = "stat --printf=\"%s\" ~"+dataDir+"/"+cityZip; 
					if(!bDiffOnly){
						fileStat += "@@cat ~"+dataDir+"/"+cityNames.get(k)+"/routecount.txt";
					}
					// The first stat command goes in without a separator; each later one is
					// preceded by "@@".
					if( !diffFileStat.isEmpty()) diffFileStat += "@@";
					diffFileStat += fileStat;
				}
				
				// Removing the bundle is appended last so it runs after all the unzips; the whole
				// chain is URL-encoded with the one-argument encode, which uses the platform
				// default charset.
				String unzipCommandCoded = URLEncoder.encode(command+"@@rm -rf  ~"+dataDir+"/"+destFname);
				
				String queryUrl = BusDataFetcher6.getHostPrefix() + "/runsh"+BusDataFetcher6.getPathSuffix() + "?sh="+unzipCommandCoded+"&userpass="+jaLog.getString(0);  
				String ret = BusDataFetcher6.downloadText(queryUrl);
				System.out.println(ret);
				String fileStatCoded = URLEncoder.encode(diffFileStat);
				// This call carries echo=0, and its reply is the only output compared with the
				// expected sizes.
				String queryUrl2 = BusDataFetcher6.getHostPrefix() + "/runsh"+BusDataFetcher6.getPathSuffix() + "?sh="+fileStatCoded+"&echo=0"+"&userpass="+jaLog.getString(0);
				
				ret = BusDataFetcher6.downloadText(queryUrl2);
				// The reply is trimmed and its CR/LF characters are removed so that the
				// per-command outputs join into one string, like expectFileStat.
				ret = ret.trim().replace("\r\n", "").replace("\n", "");
				// A mismatch is recorded, and the loop moves on to the next server rather than
				// stopping.
				if(!ret.equals(expectFileStat)){
					System.err.println("File length not equal: "+ret+" <-> "+expectFileStat+" for server "+i);
					sErrMsg += "File length not equal: "+ret+" <-> "+expectFileStat+" for server "+i;
					sErrMsg += "\n";
				}
			}
			else{
				// After four failed attempts this server gets no unzip or verification, and the
				// message is added to the result.
				String msg = "Still can not ftp "+destFname+" to server "+i;
				System.err.println(msg);
				sErrMsg += msg;
				sErrMsg += "\n";
				
			}
		}
		return sErrMsg;
	}
	

	/**
	 * Like uploadAndVerifyFiles, but each city zip is uploaded, retried and unzipped on its own
	 * for every server. Sizes and routecount.txt are checked only in full mode. A failure affects
	 * just that zip on that server, and all messages are returned together.
	 */
	static public String uploadZipsAndVerify(ArrayList cityNames, String destDir, boolean bDiffOnly){
		JSONArray ja = FtpUploadUtil.getServerList();
		JSONArray jaLog = FtpUploadUtil.getCredentials("getlog");

		final String TEST_DIR = "/public_html/citydb5";
		final String TEST_DIR_DIFF = "/public_html/citydb5_diff";
		String testDir = TEST_DIR;
		if(bDiffOnly) testDir = TEST_DIR_DIFF;
		String[] cDomains = new String[ja.length()];
		for(int i=0; i<ja.length(); i++){
			JSONObject j = ja.getJSONObject(i);
			cDomains[i] = j.getString("domain")+"/";
		}
		ServerPool.setServers(cDomains);
		
		
		String sErrMsg = "";
		for(int i = 0; i<ja.length(); i++){
			ServerPool.setIndex(i);
			JSONObject jj = ja.getJSONObject(i);
			String serverName = jj.getString("ftpserver");
			String user = jj.getString("user");
			String password = jj.getString("password");
			String sServerInfo = serverName+","+user+","+password;
			for(int k=0; k<cityNames.size(); k++){
				String cityZip = cityNames.get(k)+".zip";
				File testZipFile = new File(destDir+"/"+cityZip);
				// The expected value is the local zip length followed by routecount.txt (or
				// nothing); it is only compared when bDiffOnly is false.
				String expectFileStat = ""+testZipFile.length();
				String routeCountText = "";
				try{
					 routeCountText = FileUtil.read(destDir+"/"+cityNames.get(k)+"/routecount.txt", "UTF-8");
				}
				catch(Exception ex){
					
				}
				expectFileStat += routeCountText;
				
				System.out.println("Upload "+cityZip+" to server "+serverName);
				boolean bUploadSuccess = false;
				int nRetry = 4;
				while(nRetry-- > 0){
				
					String success = FtpUploadUtil.uploadFile(sServerInfo, destDir+"/"+cityZip, testDir);
					
					if(success.equals("1")){
						bUploadSuccess = true;
						break;
					}
					else{
						System.err.println("Upload "+cityZip+" to server "+i+" failed");
						System.out.println("Retry: "+nRetry);
					}
				}
				if(bUploadSuccess){
					// One unzip per city right after its upload, so a later failed zip does not
					// block earlier ones from being unpacked.
					String command = "unzip -o -d ~"+testDir+" ~"+testDir+"/"+cityZip;
					String commandCoded = URLEncoder.encode(command);
					String queryUrl = BusDataFetcher6.getHostPrefix() + "/runsh"+BusDataFetcher6.getPathSuffix() + "?sh="+commandCoded+"&userpass="+jaLog.getString(0);  
					String ret = BusDataFetcher6.downloadText(queryUrl);
					System.out.println(ret);
					
					if(!bDiffOnly){
						// check file size
						String testZipFileStat = "stat --printf=\"%s\" ~"+testDir+"/"+cityZip; 
						String testZipFileStatCoded = URLEncoder.encode(testZipFileStat + "@@cat ~"+testDir+"/"+cityNames.get(k)+"/routecount.txt");
						String queryUrl2 = BusDataFetcher6.getHostPrefix() + "/runsh"+BusDataFetcher6.getPathSuffix() + "?sh="+testZipFileStatCoded+"&echo=0"+"&userpass="+jaLog.getString(0);
						
						ret = BusDataFetcher6.downloadText(queryUrl2);
						ret = ret.trim().replace("\r\n", "").replace("\n", "");
						if(!ret.equals(expectFileStat)){
							System.err.println("File length not equal: "+ret+" <-> "+expectFileStat+" for server "+i);
							sErrMsg += "File length not equal: "+ret+" <-> "+expectFileStat+" for server "+i;
							sErrMsg += "\n";
						}
					}	
				}
				else{
					String msg = "Still can not ftp "+cityZip+" to server "+i;
					System.err.println(msg);
					sErrMsg += msg;
					sErrMsg += "\n";
					
				}
			}
		}
		return sErrMsg;
	}
	
	/**
	 * Walks every city code in CityConstants order. A code is downloaded and diffed only if it is
	 * not excluded, not an active region per BusScheduleService, and not one of the special city
	 * indexes; the names of the cities processed are returned.
	 */
	static public ArrayList collectUnchangedCities(ArrayList excludeList){
		ArrayList unchangedCityList = new ArrayList();
		for (int j = 0; j < CityConstants.cityCodes.length; j++) {
			if (!excludeList.contains(CityConstants.cityCodes[j])) {
				if (!BusScheduleService.isActiveRegion(CityConstants.cityCodes[j])) {
					if (!containsCityIndex(j)) {
						downloadAndDiffCity(j);
						unchangedCityList.add(CityConstants.cityNames[j]);
					} 
				} 
			}
		}
		return unchangedCityList;
	}
	
	/**
	 * Covers only the special city indexes that are not excluded. The download and diff happen
	 * only when onlyUnChangedCities is false, but the name is added either way.
	 */
	static public ArrayList collectCityNames(ArrayList excludeList, boolean onlyUnChangedCities){
		ArrayList unchangedCityList = new ArrayList();
		for(int i=0;i<CityConstants.specialCityIndexes.length;i++){
			if(!excludeList.contains(CityConstants.cityCodes[CityConstants.specialCityIndexes[i]])){
				if(!onlyUnChangedCities) downloadAndDiffCity(CityConstants.specialCityIndexes[i]);
				unchangedCityList.add(CityConstants.cityNames[CityConstants.specialCityIndexes[i]]);
			}
		}
		
		return unchangedCityList;
	}
	
	/**
	 * A null includeList admits every code; otherwise only codes equal to an entry are considered.
	 * Exclusion and the active-region test then apply. For example, runUpdate passes
	 * {"sin","cta","nyc"}, so at most those three cities are downloaded and returned, in
	 * CityConstants order rather than list order.
	 */
	static public ArrayList filterCities(ArrayList excludeList, String[] includeList, boolean onlyUnChangedCities){
		ArrayList unchangedCityList = new ArrayList();
		
		for(int j=0; j<CityConstants.cityCodes.length; j++){
			boolean bFound = false;
			if(includeList != null){
				for(int k=0; k<includeList.length;k++){
					if(includeList[k].equals(CityConstants.cityCodes[j])){
						bFound = true;
						break;
					}
				}
				if(!bFound) continue;
			}
			if(!excludeList.contains(CityConstants.cityCodes[j])){
				if(!BusScheduleService.isActiveRegion(CityConstants.cityCodes[j])){
					if(!onlyUnChangedCities) downloadAndDiffCity(j);
					unchangedCityList.add(CityConstants.cityNames[j]);
				}
			}
			
		}
		
		
		return unchangedCityList;
	}
	
	/**
	 * Returns special cities in the order of the given codes. A code that is not a special city
	 * yields nothing, and a code given twice is processed and listed twice.
	 */
	static public ArrayList cityNamesFromCodes(String[] cityCodes, boolean onlyUnChangedCities){
		ArrayList unchangedCityList = new ArrayList();
		for(int i=0;i<cityCodes.length; i++){
			
			for(int j=0; j<CityConstants.specialCityIndexes.length; j++){
				if(CityConstants.cityCodes[CityConstants.specialCityIndexes[j]].equals(cityCodes[i])){
					if(!onlyUnChangedCities) downloadAndDiffCity(CityConstants.specialCityIndexes[j]);
					unchangedCityList.add(CityConstants.cityNames[CityConstants.specialCityIndexes[j]]);
				}
			}
		}
		return unchangedCityList;
	}
	
	/**
	 * Builder error output from every downloadAndDiffCity call is appended here under a city
	 * banner; runUpdate writes it to the dberrmsg file.
	 */
	static private String dbErrorMessages = "";
	/**
	 * oldDiffText and newDiffText take the two halves of each writeDiff result and feed
	 * showDiffReport; allDiffText takes the readable diff listings written to alldiff.txt.
	 */
	static private StringBuilder oldDiffText = new StringBuilder();
	static private StringBuilder newDiffText = new StringBuilder();
	static private StringBuilder allDiffText = new StringBuilder();
	/**
	 * j indexes the parallel CityConstants.cityNames and cityCodes arrays. The city is generated
	 * into todayDbDir, any builder output is logged as errors, and the diff is written between the
	 * current cityDbDir copy and the fresh one. writeDiff's text must hold "@@@": the part before
	 * it goes to newDiffText and the part after it to oldDiffText.
	 */
	static public void downloadAndDiffCity(int j){
		BusDataBuilder db_downloader = new BusDataBuilder();
		
		String newDbDir = todayDbDir+"/"+CityConstants.cityNames[j];
		System.out.println("Downloading "+newDbDir);
		db_downloader.generateCityFiles(newDbDir, CityConstants.cityCodes[j], timestamp);

		String errMsg = db_downloader.getOutput();
		if(!errMsg.isEmpty()){
			dbErrorMessages +=CityConstants.cityNames[j]+"============\n";
			dbErrorMessages +=errMsg;
		}
		String oldDbDir = cityDbDir+"/"+CityConstants.cityNames[j];
		// The tag is read from the live folder before runUpdate overlays it, so it names the old
		// data. For example, busdb with routetag "r17" gives "busdb_r17"; a missing routetag gives
		// "busdb_".
		String oldRouteTag = CityConstants.cityNames[j]+"_"+readRouteTag(oldDbDir);
		
		
		String newCityDiffDir = diffDir+"/"+oldRouteTag;
		String arrDiffText[] = BusDataDiff.writeDiff(oldDbDir, newDbDir, newCityDiffDir).split("@@@");
		newDiffText.append(arrDiffText[0]);
		oldDiffText.append(arrDiffText[1]);
		allDiffText.append(readDiffText(newCityDiffDir, false));
		
		diffNames.add(oldRouteTag);
	}
	
	/**
	 * Copies file f1 into the folder newPath under its own name, creating the folder and its
	 * parents first. An existing target is overwritten. Errors are printed, not thrown, so callers
	 * cannot tell whether the copy happened.
	 */
	static public void copyFile(String f1, String newPath){

		
		File folder = new File(newPath);
		boolean bExists = folder.exists();
		if (!bExists)
			folder.mkdirs();
		try {
			File afile = new File(f1);
			FileInputStream fis = new FileInputStream(afile);
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(new File(newPath+"/"+afile.getName()));
				byte buf[] = new byte[1024];
				int leng = 0;
				// Copies in 1 KB chunks until read returns 0 or -1.
				while ((leng = fis.read(buf)) > 0) {

					fos.write(buf, 0, leng);
				}
			}
			finally{
			// Both streams are closed in finally so that a failed write does not leave them open.
			fis.close();
			if (fos != null) fos.close();
			}
		}

		catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Each line of fname has the form dir@name@name..., which is the format appendRouteHistory
	 * writes. For example, "backupdb_X@busdb@buslondon" diffs busdb and buslondon against
	 * backupdb_X. oldFileList.txt is rewritten for each line, and every line produces and uploads
	 * its own alldiff.zip.
	 */
	static public void processDiffList(String fname, String currentDbDir, final String destDir){
		String[] multDbDirs = FileUtil.readLine(fname);
		int i=0;
		for(i=0;i<multDbDirs.length;i++){
			String[] lines = multDbDirs[i].split("@");
			String[] oldpaths = new String[lines.length-1];
			for(int j=1; j<lines.length; j++){
				oldpaths[j-1]=lines[j];
			}
			FileUtil.writeLine("oldFileList.txt", oldpaths);
			// Here the first field of the line becomes newFileListName and the rewritten
			// oldFileList.txt becomes newFileListName2.
			diffAndZipFiles(currentDbDir, lines[0], destDir, "oldFileList.txt");
		}
	}
	/**
	 * newFileListName is the folder to compare from, and newFileListName2 is a file listing the
	 * city folder names. Each city is diffed with writeDiff(newFileListName side, currentDbDir
	 * side), named with the first side's route tag, then zipped and uploaded as a diff-only
	 * bundle. mkdir creates only one level, so destDir's parent must exist.
	 */
	static public void diffAndZipFiles(String currentDbDir, String newFileListName, String destDir, String newFileListName2){

		File folder = new File(destDir);
		boolean bExists = folder.exists();
		if (!bExists)
			folder.mkdir();
		
		String[] lines = FileUtil.readLine(newFileListName2);
		// This local list hides the static diffNames, so these names stay out of the run's shared
		// list.
		ArrayList diffNames = new ArrayList();
		for(int i=0;i<lines.length;i++){
			System.out.println("Processing "+lines[i]);
			
			
			String oldDbDir = currentDbDir+"/"+lines[i];
			String newDbDir = newFileListName+"/"+lines[i];
			
			String diffName = lines[i]+"_"+readRouteTag(newDbDir);
			String newCityDiffDir = destDir+"/"+diffName;
			BusDataDiff.writeDiff(newDbDir, oldDbDir, newCityDiffDir);
			diffNames.add(diffName);
		}
		
		zipDirectories(diffNames, destDir, "alldiff.zip");
		uploadAndVerifyFiles(diffNames, destDir, "alldiff.zip", true);
		
	}
	
	/**
	 * Appends one history line, recentDirName@name@name..., to dbListText. When the result exceeds
	 * ten lines, exactly one line is dropped from the front. For example, ten existing lines plus
	 * the new one become eleven, and the oldest is removed, leaving ten.
	 */
	static public void appendRouteHistory(String dbListText, String recentDirName, ArrayList newDbList){
		String[] lines = FileUtil.readLine(dbListText);
		String[] newLines = null;
		// A null read is treated as an empty history, so the new line becomes the only one.
		if(lines == null) newLines = new String[1];
		else newLines = new String[lines.length+1];
		
		StringBuilder strbuf = new StringBuilder();
		for(Object db : newDbList){
			
			// "@" goes before each name except the first; names containing "@" would break the
			// format processDiffList splits on.
			if(!strbuf.toString().isEmpty()) strbuf.append("@");
			strbuf.append((String)db);
		}
		int j=0;
		 
		if(lines != null)
			for(int i=0; i<lines.length; i++){
				newLines[j++] = lines[i];
			}
		
		newLines[j++] = recentDirName+"@"+strbuf.toString();
		
		int startLine = (newLines.length> 10) ? 1: 0;
		String[] tempStrs = new String[newLines.length - startLine];
		for(int i=startLine; i<newLines.length; i++){
			tempStrs[i-startLine] = newLines[i];
		}
		FileUtil.writeLine(dbListText, tempStrs);
	}
	
	
	
	/**
	 * Writes the names one per line with no trailing newline; every element must be a String, or
	 * the cast fails.
	 */
	static public void writeListToFile(ArrayList ary, String filename){
		StringBuilder strbuf = new StringBuilder();
		for(Object db : ary){
			
			if(!strbuf.toString().isEmpty()) strbuf.append("\n");
			strbuf.append((String)db);
		}
		FileUtil.writeFile(filename, strbuf.toString());
	}

	
	/**
	 * For each name, reads the diff listing in diffDir as the old side and the one in cityDbDir as
	 * the new side, cut to 40 characters. It runs difffile2.pl over the two temporary files, saves
	 * the script's output as tmp.html, and opens it when the desktop API is available.
	 */
	static public void showDiffInBrowser(ArrayList diffNames, String cityDbDir, String diffDir){
		StringBuilder test_old = new StringBuilder();
		StringBuilder test_new = new StringBuilder();
		for(int i=0; i<diffNames.size(); i++){
			String cityDbName = cityDbDir+"/"+diffNames.get(i);
			String diffDbName = diffDir+"/"+diffNames.get(i);
			test_old.append(readDiffText(diffDbName, true));
			test_new.append(readDiffText(cityDbName, true));
		}
		FileUtil.writeFile("diffOld.txt", test_old.toString());
		FileUtil.writeFile("diffNew.txt", test_new.toString());
		String perlplan = "perl difffile2.pl diffNew.txt diffOld.txt";
		String html = FtpUploadUtil.runCommand(perlplan);
		FileUtil.writeFile("tmp.html", html);
		if(Desktop.isDesktopSupported()){
			Desktop dt = Desktop.getDesktop();
			try {
				dt.browse(new URI("tmp.html"));
			} catch (IOException | URISyntaxException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * The interactive update run, in this order: reset the shared state, download and diff the
	 * requested cities, back up cityDbDir, overlay today's data, optionally export intercity data,
	 * zip, report, then ask whether to keep, restore or upload. The copy and diff steps depend on
	 * the downloads having happened first.
	 */
	static public void runUpdate(String args[]){
		SimpleDateFormat  sdFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date now = new Date();
		DataPreparer.timestamp = sdFormat.format(now);
		// Each run gets its own backup folder named by its timestamp; the summaries read from this
		// folder afterwards.
		backupDbDir = "backupdb_"+timestamp;
		if((new File(backupDbDir)).exists())
			deleteRecursively(backupDbDir, true);
		if((new File(todayDbDir)).exists())
			deleteRecursively(todayDbDir, true);
		(new File(todayDbDir)).mkdirs();
		
		diffNames = new ArrayList();
		
		
		ArrayList lstServers = new ArrayList();
		// The check compares strings, not numbers. For example, "1.7.0_80" sorts before "1.8" and
		// stops the run, while "1.8.0_202" and "11" both pass.
		String packageVersion = Runtime.class.getPackage().getImplementationVersion();
		
		if(packageVersion.compareTo("1.8")<0){
			System.err.println("Java version must be at least 1.8");
			return;
		}
		
		allDiffText = new StringBuilder();
		oldDiffText = new StringBuilder();
		newDiffText = new StringBuilder();
		
		ArrayList exceptcity = new ArrayList();
		exceptcity.add("trp");
		exceptcity.add("htp");
		exceptcity.add("klr");
		

		// The flag is set before any city is generated, so every builder created in this run sees
		// it.
		BusDataBuilder.redownloadIdMap = true;
		
		// Only these codes are refreshed; "int" must be listed for the intercity branch to run.
		String[] update_only_cities = {
				"sin",
				"cta",
				"nyc",
				
		};
		
		// With false, each matching city is downloaded and diffed now, before the copies below, so
		// the diffs compare the fresh data against the still-unchanged cityDbDir.
		ArrayList unchangedCityList = DataPreparer.filterCities(new ArrayList(), update_only_cities, false);   
		
		ArrayList intercityChangedList = new ArrayList();
		ArrayList cityList = new ArrayList();
		cityList.addAll(Arrays.asList(update_only_cities));
		
		// The live folder is copied into the backup first and today's folder is copied over it
		// second; reversing the order would back up the new data. Cities that were not downloaded
		// keep their files in the live folder.
		String oldbackdb = backupDbDir;
		String olddb = cityDbDir;
		String newdb = todayDbDir;
		
		/////////////////
		//Backup olddb
		/////////////////
		DataPreparer.copyDirectory(olddb, oldbackdb);
		//Move todaycities to olddb
		DataPreparer.copyDirectory(newdb, olddb);
		
		// Intercity exports write into cityDbDir and are then diffed from backup to live, with the
		// tag taken from the backup copy.
		if(cityList.contains("int")){
			
			IntercityExporter.computeCenters();
			intercityChangedList.addAll(IntercityExporter.exportIntercity(timestamp));
			intercityChangedList.add(KeelungExporter.exportKeelungRoutes(cityDbDir, timestamp));
			intercityChangedList.add(RouteDataExporter.exportCityRoutes(cityDbDir, timestamp));
	
			for(int i=0; i<interCityNames.length; i++){
				String cityDbName = interCityNames[i];
				String outputName = cityDbName+"_"+readRouteTag(oldbackdb+"/"+interCityNames[i]);
				String arrDiffText[] = BusDataDiff.writeDiff(oldbackdb+"/"+interCityNames[i], olddb+"/"+interCityNames[i], diffDir+"/"+outputName).split("@@@");
				newDiffText.append(arrDiffText[0]);
				oldDiffText.append(arrDiffText[1]);
				allDiffText.append(readDiffText(diffDir+"/"+outputName, false));
				
				diffNames.add(outputName);
			}
		}
		
		// The bundle holds the downloaded cities plus whatever names the intercity exporters
		// return; zipDirectories skips any name without a folder.
		ArrayList zipAry = new ArrayList();
		zipAry.addAll(unchangedCityList);
		zipAry.addAll(intercityChangedList);
		zipDirectories(zipAry, cityDbDir, "all.zip");
		
		
		//zip diff files
		zipDirectories(diffNames, diffDir, "allDiff.zip");
		
		// The error log is written even when it is empty, one file per run.
		String msgFile = "dberrmsg_"+timestamp+".txt";
		FileUtil.writeFile(msgFile, DataPreparer.dbErrorMessages);
		String cstat = DataPreparer.buildCountSummary();
		
		System.out.println(cstat);
		System.out.println("Detail route diff messages are written to "+msgFile);
		FileUtil.writeFile("dbdatalog_"+timestamp+".txt", cstat);
		FileUtil.writeFile("alldiff.txt", allDiffText.toString());
		try{
			// Opening Notepad is best-effort; any failure to start it is ignored, and the run
			// continues.
			ProcessBuilder pb = new ProcessBuilder("Notepad.exe", "alldiff.txt");
		    pb.start();
		}
		catch(Exception ex){
			
		}
	    
		DataPreparer.showDiffReport();
		
		Scanner s = new Scanner(System.in);
		System.out.println("Is the bus data okay?(y/n)");
		// Only answers starting with a lowercase "y" count as yes; anything else, including "Y",
		// takes the other branch.
		String bOkay = s.nextLine();
		if(bOkay.startsWith("y")){
			s = new Scanner(System.in);
			System.out.println("Is save diff file only?(y/n)");
			String bSaveDiffOnly = s.nextLine();
			// Diff-only: the live folder is restored from the backup and the backup is deleted, so
			// only the diff folders and allDiff.zip carry this run's changes.
			if(bSaveDiffOnly.startsWith("y")){
				System.out.println("Diff files are saved in "+DataPreparer.diffDir);
				DataPreparer.copyDirectory(oldbackdb, olddb);
				FileUtil.delete(oldbackdb, true);
				
				DataPreparer.writeListToFile(diffNames, "diffBusList.txt");
				
				s = new Scanner(System.in);
				System.out.println("Upload diff bus data to server?(y/n)");
				String bUploadData = s.nextLine();
				if(bUploadData.startsWith("y")){
					// The diffs are copied to uploadedDiffDir only when no server reported an
					// error.
					String errMsg = DataPreparer.uploadAndVerifyFiles(diffNames, diffDir, "allDiff.zip", true);
					if(errMsg.isEmpty()){
						zipAndCopyDiffs(diffNames, diffDir, uploadedDiffDir);
						System.out.println("Upload Diff Data complete and success!! ( current upload is copied to "+uploadedDiffDir);
					}
					else{
						System.err.println(errMsg);
					}
				}
			}
			else{
				// Keep path: the zips are pushed into the app resource folders, the backup folder
				// and bundle names are added to historyDB.txt, and all.zip may then be uploaded in
				// full mode.
				copyRouteResources();
				appendRouteHistory("historyDB.txt", oldbackdb, zipAry);
				System.out.println("New bus data are copied to "+olddb+" and specific city folder otherCity");
				System.out.println("Old bus data were backup to "+oldbackdb);
				
				s = new Scanner(System.in);
				System.out.println("Upload bus data to server?(y/n)");
				System.out.println("(Before update, you can use setparam.html to set 正式模式 to 0, and 測試模式 to 1, after test okay, then set  正式模式 to 1");
				String bUploadData = s.nextLine();
				// busList.txt is written whether or not the upload is confirmed.
				DataPreparer.writeListToFile(zipAry, "busList.txt");
				if(bUploadData.startsWith("y")){
					String errMsg = DataPreparer.uploadAndVerifyFiles(zipAry, olddb, "all.zip", false);
					if(errMsg.isEmpty()){
						System.out.println("Upload Data complete and success!!");
					}
					else{
						System.err.println(errMsg);
					}
				}
			}
		}
		else{
			// Rejection copies the backup over the live folder and deletes the backup.
			DataPreparer.copyDirectory(oldbackdb, olddb);
			FileUtil.delete(oldbackdb, true);
			System.out.println("Bus Data files are restored to "+olddb);
		}
		
		// Only an exact "1.8" version string prints this reminder.
		if(packageVersion.compareTo("1.8")==0){
			System.err.println("Remember convert java version to 1.7");
		}
	}
	
	/**
	 * Same rows as buildCountSummary but only for the intercity folders and without a header. Here
	 * each diff is old minus new, so 50 old routes and 48 new routes show 2.
	 */
	static public String buildInterCitySummary(){
		StringBuilder statBuilder = new StringBuilder();
		
		ArrayList cityDirs = new ArrayList();
		cityDirs.addAll(Arrays.asList(interCityNames));
		
		for(int i=0; i<cityDirs.size();i++){
			RouteCounts oldCount = countRoutes(backupDbDir +"/" + cityDirs.get(i));
			RouteCounts newCount = countRoutes(cityDbDir + "/" + cityDirs.get(i));

			statBuilder.append(i+":"+cityDirs.get(i)+"\t"+oldCount.routeCount+"\t"+oldCount.stopLocationCount+"\t"+oldCount.stopCount+"\t"+newCount.routeCount+"\t"+newCount.stopLocationCount+"\t"+newCount.stopCount+"\t"+(oldCount.routeCount-newCount.routeCount)+"\t"+(oldCount.stopLocationCount-newCount.stopLocationCount)+"\t"+(oldCount.stopCount-newCount.stopCount)+"\n");
		}
		
		return statBuilder.toString();
		
	}
	
	/**
	 * Returns the routetag file's content, or an empty string on any read failure; callers append
	 * it after "_".
	 */
	static public String readRouteTag(String dirName){
		String routeTag= "";
		try{
			routeTag = FileUtil.read(dirName+"/routetag", "UTF-8");
		}
		catch(Exception ex){
			
		}
		
		return routeTag;
	}
	
	/**
	 * Downloads and diffs every intercity city that is not excluded, with no active-region check.
	 */
	static public ArrayList collectInterCityNames(ArrayList excludeList){
		ArrayList unchangedCityList = new ArrayList();
		for(int i=0;i<CityConstants.interCityIndexes.length;i++){
			if(!excludeList.contains(CityConstants.cityCodes[CityConstants.interCityIndexes[i]])){
				downloadAndDiffCity(CityConstants.interCityIndexes[i]);
				unchangedCityList.add(CityConstants.cityNames[CityConstants.interCityIndexes[i]]);
			}
		}
		
		return unchangedCityList;
	}
	
	/**
	 * Like showDiffInBrowser, but every file in each folder is listed through readDirectoryText
	 * instead of only the files named in difffile.
	 */
	static public void showFileDiffs(ArrayList diffNames, String cityDbDir, String diffDir){
		StringBuilder test_old = new StringBuilder();
		StringBuilder test_new = new StringBuilder();
		for(int i=0; i<diffNames.size(); i++){
			test_old.append(readDirectoryText(diffDir, (String)diffNames.get(i)));
			test_new.append(readDirectoryText(cityDbDir, (String)diffNames.get(i)));
		}
		FileUtil.writeFile("diffOld.txt", test_old.toString());
		FileUtil.writeFile("diffNew.txt", test_new.toString());
		String perlplan = "perl difffile2.pl diffNew.txt diffOld.txt";
		String html = FtpUploadUtil.runCommand(perlplan);
		FileUtil.writeFile("tmp.html", html);
		if(Desktop.isDesktopSupported()){
			Desktop dt = Desktop.getDesktop();
			try {
				dt.browse(new URI("tmp.html"));
			} catch (IOException | URISyntaxException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Recursively merges the source tree into the destination, creating folders as needed and
	 * overwriting same-named files. A missing source makes listFiles return null; the resulting
	 * exception is swallowed, and nothing is copied at that level.
	 */
	public static void copyDirectory(String sourceDirPath, String destDirPath){
		try {

			File sourceDir = new File(sourceDirPath);
			File destDir = new File(destDirPath);
			boolean bExists = destDir.exists();
			if (!bExists)
				destDir.mkdirs();

			final File[] files = sourceDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					copyDirectory(sourceDirPath + "/" + files[i].getName(),
							destDirPath + "/" + files[i].getName());
				} else if (files[i].isFile()) {

					copyFile(sourceDirPath + "/" + files[i].getName(),
							destDirPath);

				}
			}
		} catch (Exception ex) {

		}
	}
	/**
	 * Copies each diff folder and the same-named zip beside it (made by zipDirectories) into
	 * destDir.
	 */
	static public void zipAndCopyDiffs(ArrayList diffNames, String sourceDir, String destDir){
		for(int i=0;i<diffNames.size(); i++){
			String srcPath = sourceDir+"/"+diffNames.get(i);
			String destPath = destDir+"/"+diffNames.get(i);
			copyDirectory(srcPath, destPath);
			copyFile(srcPath+".zip", destDir);
			
		}
	}
	/**
	 * With flag true, a folder's contents are deleted depth-first before the folder itself. It
	 * stops and returns false at the first entry it cannot delete, leaving the rest. A path that
	 * does not exist counts as success. With flag false, a non-empty folder cannot be deleted.
	 */
	public static boolean deleteRecursively(final String path, final boolean flag) {
        final File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (flag && file.isDirectory()) {
            final String[] list;
            final int length = (list = file.list()).length;
            for (int i = 0; i < length; ++i) {
                if (!deleteRecursively(String.valueOf(path) + File.separator + list[i], true)) {
                    return false;
                }
            }
            return file.delete();
        }
        return file.delete();
    }
	
	
	
	/**
	 * Feeds the run's accumulated old and new diff halves to difffile2.pl and opens the resulting
	 * HTML.
	 */
	public static void showDiffReport(){
		FileUtil.writeFile("diffOld.txt", DataPreparer.oldDiffText.toString());
		FileUtil.writeFile("diffNew.txt", DataPreparer.newDiffText.toString());
		String perlplan = "perl difffile2.pl diffNew.txt diffOld.txt";
		String html = FtpUploadUtil.runCommand(perlplan);
		FileUtil.writeFile("tmp.html", html);
		if(Desktop.isDesktopSupported()){
            Desktop dt = Desktop.getDesktop();
            try {
                dt.browse(new URI("tmp.html"));
            } catch (IOException | URISyntaxException e1) {
                e1.printStackTrace();
            }
        }
	}
	
	/**
	 * Zips each existing baseDir/unit folder into baseDir/unit.zip, replacing any old zip, then
	 * packs those zips into baseDir/zipName. The bundle therefore holds zips, not folders, which
	 * is why the upload methods unzip twice on the server. Missing folders and units that fail to
	 * zip are left out; errors while building the bundle are swallowed.
	 */
	static public void zipDirectories(ArrayList lists, String baseDir, String zipName){
		ArrayList zipNames = new ArrayList();
		for(int i=0;i<lists.size();i++){
			String unitDir = (String)lists.get(i);
			String currentUnit = baseDir+"/"+unitDir;
			File test = new File(currentUnit);
			if(test.exists()){
				System.out.println("Zipping ..."+currentUnit);
				
				ZipUtil zu = new ZipUtil();
				try {
					String zipName2 = baseDir + "/"+unitDir+".zip";
					File testZipFile = new File(zipName2);
					if(testZipFile.exists()) testZipFile.delete();
					zu.zipDirectory(currentUnit, zipName2);
					zipNames.add(zipName2);
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}
		
		try {
			String zipPath = baseDir+"/"+zipName;
			File testZipFile = new File(zipPath);
			if(testZipFile.exists()) testZipFile.delete();
			ZipUtil zu = new ZipUtil();
			zu.zipFiles(zipNames, zipPath);
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Prints subDir, a blank line, then each file's name and all of its lines cut to 40
	 * characters; unlike readDiffText, it keeps the last line and always truncates.
	 */
	static public String readDirectoryText(String fileDir, String subDir){
		StringBuilder cityBuilder = new StringBuilder();
		try{
			File sourceDir = new File(fileDir+"/"+subDir);
			File[] listOfFiles = sourceDir.listFiles();
			cityBuilder.append(subDir +"\n\n");
			for(int i=0; i<listOfFiles.length; i++){
				cityBuilder.append(listOfFiles[i].getName()+"\n");
				String[] lines = FileUtil.readLine(listOfFiles[i].getAbsolutePath());
				for(int j=0; j<lines.length; j++){
					if(lines[j].length()>40) cityBuilder.append(lines[j].substring(0, 40)+"\n");
					else cityBuilder.append(lines[j]+"\n");
				}
				cityBuilder.append("\n");
				
			}
		}
		catch(Exception ex){
			
		}
		
		return cityBuilder.toString();
	}
	
	/**
	 * Linear search of specialCityIndexes for an exact index match.
	 */
	static public boolean containsCityIndex(int testIndex){
		boolean bFound = false;
		for(int i=0; i<CityConstants.specialCityIndexes.length;i++){
			if(testIndex == CityConstants.specialCityIndexes[i]){
				bFound = true;
				break;
			}
		}
		
		return bFound;
	}
	
	/**
	 * j points at a folder entry, and the inner loop collects file names until "0". For example,
	 * the first group is a folder, seven zips and "0", so the next group starts at position 9. The
	 * table must begin with a folder and end with "0", and each zip is copied from cityDbDir.
	 */
	static public void copyRouteResources(){
		int j=0;
		do{
			String destDir = routeResourceTable[j++];
			ArrayList srcFiles = new ArrayList();
			
			while(!routeResourceTable[j].equals("0")){
				srcFiles.add(routeResourceTable[j]);
				j++;
			}
			for(Object srcFile : srcFiles){
				copyFile(cityDbDir+"/"+(String)srcFile, svnHomeDir+"/"+destDir);
			}
			
			j++;
		}while(j<routeResourceTable.length);
		
	}
	
	/**
	 * Sends one SQL replace setting updatedbswitch to v to every server in ServerPool. The pool
	 * must already be filled by an upload method, and each request is sent after setIndex selects
	 * that server.
	 */
	static public void setDbSwitch(int v){
		String sql = "replace into realtimemsg values('updatedbswitch','"+v+"','0')";
		for(int i = 0; i<ServerPool.serverCount(); i++){
			ServerPool.setIndex(i);
			System.out.println(sql);
			String updateUrl = ServerPool.current() + BusDataFetcher6.getHostPrefix()+"yy*getdb" + BusDataFetcher6.getPathSuffix() + "?sql="+URLEncoder.encode(sql);
			String response = BusDataFetcher6.downloadText(BusDataFetcher6.toFullUrl(updateUrl));
			System.out.println(response);
			
		}
	}
	/**
	 * Times two loads of the special cities: first from plain cityDbDir folders, then from
	 * "old;diff" pairs after downloading the diff. It prints the time and the route and
	 * stop-location counts for each, then runs computeAndMarkValid for each pair.
	 */
	static public void benchmarkDbLoad(){
		BusDataFetcher6.downloadCityDiff("busdb", "busdiff");
		String oldDbDirNew = "citydb/";
		String newDbDirNew = "citydb_diff/";
		ArrayList arString = new ArrayList();
		ArrayList arRouteInfo = new ArrayList();
		for(int i=0; i<CityConstants.specialCityIndexes.length;i++){
			String name = CityConstants.cityNames[CityConstants.specialCityIndexes[i]];
			arString.add(oldDbDirNew+name);
			arRouteInfo.add(oldDbDirNew+name +";"+newDbDirNew+name);
		}
		long startStm = System.currentTimeMillis();
		ReadBusInfoDB.initialize(arString, "Zh_tw");
		  
		// Polls the ready flag every 10 ms, so the measured time covers the whole load rather than
		// just the initialize call.
		while(!ReadBusInfoDB.bInitialized){
			{
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					
				}
			}
		}
		long finStm = System.currentTimeMillis();
		System.out.println("taking "+(finStm-startStm));
		System.out.println(ReadBusInfoDB.allRouteIdList.size()+" "+ReadBusInfoDB.stopLocationIdMap.size());
		// Both stores are cleared so that the second load's counts and time are not mixed with the
		// first's.
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		
		startStm = System.currentTimeMillis();
		ReadBusInfoDB.initialize(arRouteInfo, "Zh_tw");
		  
		while(!ReadBusInfoDB.bInitialized){
			{
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					
				}
			}
		}
		finStm = System.currentTimeMillis();
		System.out.println("taking "+(finStm-startStm));
		System.out.println(ReadBusInfoDB.allRouteIdList.size()+" "+ReadBusInfoDB.stopLocationIdMap.size());
		
		for(int i=0; i<arString.size(); i++){
	   		// Each pair splits on ";" into the citydb folder and the citydb_diff folder for the
	   		// same city.
	   		boolean bFail = BusDataDiff.computeAndMarkValid(((String)arRouteInfo.get(i)).split(";")[0], ((String)arRouteInfo.get(i)).split(";")[1]);
			System.out.println((String)arString.get(i)+":"+bFail);
		}

	}
	
}
