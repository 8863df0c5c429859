package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class ScheduleCrawler {

	public static final String byteOrderMark = "\uFEFF";
	public static String chineseWeekdays="日一二三四五六";
	
	static String routeRowRegex = "<tr.*?><td.*?>(.*?)<\\/td><td.*?>.*?<\\/td><td.*?>(.*?)<\\/td><td.*?>(.*?)<\\/td><td.*?>.*?<\\/td><\\/tr>";
	
	private static final String USER_AGENT = "Mozilla/5.0";
	static Pattern routeRowPattern = Pattern.compile(routeRowRegex);
	static String anchorTextRegex = "<a href=\".*?\".*?>(.*?)<\\/a>";
	static Pattern anchorTextPattern = Pattern.compile(anchorTextRegex);
	static String hrefLinkRegex = "<a href=\"(.*?)\".*?>(.*?)<\\/a>";
	static Pattern hrefLinkPattern = Pattern.compile(hrefLinkRegex);
	static String twoAnchorRegex = "<a .*?>(.*?)<\\/a>.*?<a .*?>(.*?)<\\/a>";
	static Pattern twoAnchorPattern = Pattern.compile(twoAnchorRegex);

	static Pattern wikiTablePattern = Pattern
			.compile("(<table class=\"wikitable\".*?>.*?<\\/table>)");
	static Pattern wikiTableOrHeadingPattern = Pattern.compile("(<table class=\"wikitable\".*?>.*?<\\/table>)|(<h3.*?>.*?<\\/h3>)");
	static Pattern thPattern = Pattern.compile("<th.*?>(.*?)<\\/th>");
	static Pattern tdPattern = Pattern.compile("<td.*?>(.*?)<\\/td>");
	static Pattern trPattern = Pattern.compile("<tr.*?>(.*?)<\\/tr>");
	static Pattern timeRangePattern = Pattern.compile("\\d+:\\d+");

	private static String dbUser = "DB_USER",
			dbPassword = "DB_PASSWORD", dbPort = "3306", dbHost = "127.0.0.1",
			dbName = "bus_db";
	public static String scheduleTestDbName="scheduletest";
	private static HashSet routeIdSet = new HashSet();
	public static StringBuilder diffLog=null;
	
	public static int diffCount=0,newLineCount=0;
	
	private static HashMap hkLineCache = new HashMap();
	private static HashMap hkScheduleCache = new HashMap();
	
	private static HashMap routeSourceCache = new HashMap();
	private static HashMap routeLinkCache = new HashMap();
	private static HashSet processedRouteSet = new HashSet();
	public static String singleRouteId = null;
	public static boolean checkOnly=false;
	/*
	 * Ferry line names mapped to their wiki links, collected from the navbox
	 * lists of the ferry index pages.
	 */
	public static HashMap ferryLinks = new HashMap();
	public boolean verbose = false;

	public static int sharedCharScore(HashMap cc1, HashMap cc2) {
		int score = 0;
		for (Object o : cc1.keySet()) {			
			Character cc = (Character) o;
			Integer count1 = ((Integer) cc1.get(cc)).intValue();
			Integer count2 = (Integer) cc2.get(cc);
			if (count2 != null) {
				Integer minCount = count1;
				if (count2 <= count1) {
					minCount = count2;
				}
				score += minCount;
			}
		}
		return score;
	}

	public static String extractSchedule(String routeId, String html) {
		if (!(routeId.startsWith("hkf")||routeId.startsWith("hkt"))) { 
			int start=html.indexOf(">服務時間及班次<");
			if (start<0) return "";
			int h=html.indexOf("收費<", start);
			if (h<0) {
				h=html.indexOf("費用<", start);
				if (h<0) {
					return "";
				}
			}
			html = html.substring(start, h);
			h=html.indexOf("<div class=\"NavHead\" style=\"\">詳細開車時間表</div>");
			if (h>=0) {
				html=html.substring(0,h);
			}
		}
		html = html.replace("\n", "");
		html = html.replace(">服務時間及班次<",
				"<table class=\"wikitable\"><tr><th><b>服務時間及班次</b></th></tr></table>");
		
		Pattern startPattern = (routeId.startsWith("hkf") || routeId
				.startsWith("hkt")) ? wikiTablePattern : wikiTableOrHeadingPattern;
		
		Matcher m = startPattern.matcher(html);
		String result = "";
		try {
			while (m.find()) {
				String schedule = m.group(1);
				// only the table-or-heading pattern has a second group
				if (!routeId.startsWith("hkt") && m.groupCount() > 1) {
					String heading = m.group(2);
					if (schedule == null) {
						schedule = heading;
					}
				}
				Matcher rowMatcher = trPattern.matcher(schedule);
				while (rowMatcher.find()) {
					String header = parseHeaderCells(rowMatcher.group(1));
					if (header != null && (!header.contains("小時") || !header.contains("分鐘"))) {
						header.contains("服務時間");
					}
				}
				// remove <a xxxx>
				String schedule2 = schedule.replaceAll("<h3.*?>","<h3>");
				schedule2 = schedule2.replaceAll("<a.*?>", "");
				schedule2 = schedule2.replace("</a>", "");
				schedule2 = markDepartHeaders(schedule2);
				schedule2 = schedule2.replaceAll("style=\"background:lightblue;.*?\"","class=\"weekday\"");
				schedule2 = schedule2.replaceAll("style=\"background:lightgreen;.*?\"","class=\"weekday\"");
				schedule2 = schedule2.replaceAll("style=\"background:lightpink;.*?\"","class=\"weekday\"");
				
				result += schedule2;

			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private String downloadHttps(String req_url,String fileName,int nTry) {
		URL url;
		String resp = null;
		while (nTry>0) {
			ByteArrayOutputStream outputStream=null;
			InputStream is=null;
			try {
				if (verbose) {
					System.out.println("[BUS] Downloading ...." + req_url);
				}
				url = new URL(req_url);
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = conn.getResponseCode();
			
				if (responseCode == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					outputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					while ((len = is.read(buffer)) > 0) {
						outputStream.write(buffer, 0, len);
					}
					byte data[] = outputStream.toByteArray();
					resp = new String(data,"UTF-8");
					outputStream.close();
					is.close();
					if (verbose) {
						System.out.println("File downloaded to " + fileName);
					}
				} else {
					if (verbose) {
						System.out
							.println("No file to download. Server replied HTTP code: "
								+ responseCode);
					}
				}
				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resp!=null) {
				break;
			} else {
				nTry--;
				if (verbose) {
					System.err.println("Retry downloading http, nTry=" + nTry);
				}
			}
		}
		if (resp == null) {
			return resp;
		} else {
			return req_url + "@@" + resp;
		}
	}
	
	public static String getLineSource(Connection myConn, String lineno) {
		String src = null;
		try {
			PreparedStatement st = myConn
					.prepareStatement("select src,link from hkline where lineno=?");
			st.setString(1, lineno);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				src = rs.getString("src");
				if (src==null) src="";
				String link  =rs.getString("link");
				
				src+= "@@"+link;
			}
			rs.close();
			st.close();
		} catch (Exception e) {
		}
		return src;

	}

	public static String buildScheduleTable(ArrayList scheduleList) {
		StringBuilder table = new StringBuilder();
		
		for (Object slO : scheduleList) {
			ArrayList sl = (ArrayList) slO;
			
			ArrayList slList=new ArrayList();//use go_back same, H@3@星期日@開出@開出@10分鐘
			boolean isDepartFrom2SameDir=false;
			
			for (Object r : sl) {
				String row = (String) r;
				String[] parts = row.split("@");
				int maxCols=Integer.parseInt(parts[1]);
				if (maxCols==3) {
					//G@3@星期日@開出@開出
					if (parts[2].contains("開出") && parts[3].contains("開出")) {
						isDepartFrom2SameDir=true;	
						break;
					}
				}			
			} 
			if (isDepartFrom2SameDir) {
				ArrayList List1 = new ArrayList();
				ArrayList List2 = new ArrayList();
				
				for (Object r : sl) {
					String row = (String) r;
					String[] parts = row.split("@");
					int maxCols=Integer.parseInt(parts[1]);
					if (maxCols==3) {
						
						String s1 = parts[0]+"@2@"+parts[2]+"@"+parts[4].replaceAll("(^\\d+(-\\d+)?$)", "$1分鐘");
						String s2 = parts[0]+"@2@"+parts[3]+"@"+parts[4].replaceAll("(^\\d+(-\\d+)?$)", "$1分鐘");
						List1.add(s1);
						List2.add(s2);
					} else {
						List1.add(row);
						List2.add(row);
					}
				}
				slList.add(List1);
				slList.add(List2);
			} else {
				slList.add(sl);
			}
			for (Object rl:slList) {
				ArrayList ipl = (ArrayList)rl;
				int maxCols=-1;
				
				for (Object r : ipl) {
					String row = (String) r;
					String[] parts = row.split("@");
					int col = Integer.parseInt(parts[1]);
					if (col > maxCols) {
						maxCols = col;
					}
				}
				StringBuilder tables = new StringBuilder();
				tables.append("<table>");
				for (Object r : ipl) {
					String row = (String) r;
					String[] parts = row.split("@");
					
					String rowType = parts[0];
					
					int cols = Integer.parseInt(parts[1]);
					String out = "<tr>";
					for (int i = 2; i < parts.length; i++) {
						String tag = "", clx = "";
						if (cols < maxCols) {
							tag = "colspan=" + maxCols;
						}
						if (rowType.equals("H")) {
							if (row.contains("開出")) {
								clx = "class=\"depart\"";
							} else if (row.contains("星期") || row.contains("六")
									|| row.contains("假")) {
								clx = "class=\"weekday\"";
							}
							out += "<th "+tag+" "+clx+">"+parts[i]+"</th>";
						} else if (rowType.equals("D")) {
							out += "<td "+tag+">"+parts[i]+"</td>";
						}
	
					}
					tables.append(out+"</tr>");
					
				}
				tables.append("</table>");
				table.append(tables.toString());
			}			
		}
		return table.toString();
	}

	public static HashMap charCounts(String s) {
		HashMap hm = new HashMap();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			Integer count = (Integer) (hm.get(c));
			if (count == null) {
				count = 0;
			}
			hm.put(c, count + 1);
		}
		return hm;
	}

	public static void loadFerryLinks() {
		try {
			System.out.println("Get All Ferry Links");
			ScheduleCrawler sc = new ScheduleCrawler();
			String[] ferryList = { "港內線", "港外線", "Template:街渡航線" };
			for (String fl : ferryList) {
				String req_url = "https://hkferry.fandom.com/zh/wiki/" + fl;
				String src = sc.downloadHttps(req_url,"",1);
				Pattern navBoxPattern = Pattern
						.compile("navbox-list navbox.*?<div.*?>(.*?)<\\/div>");
				Matcher m = navBoxPattern.matcher(src);
				while (m.find()) {
					String navbox = m.group(1);
					Pattern linkPattern = Pattern
							.compile("<a href=\"(.*?)\".*?title=\"(.*?)\".*?>(.*?)<\\/a>");
					Matcher m2 = linkPattern.matcher(navbox);
					while (m2.find()) {
						String link = m2.group(1);
						String title = m2.group(2);
						String linkName = m2.group(3);
						System.out.println(link + " " + title + " -> "
								+ linkName);
						ferryLinks.put(linkName, link);
					}
				}
			}
		} catch (Exception e) {

		}
	}
	
	public static void createTables(Connection myConn) {
		try {
			Statement st = myConn.createStatement();
			st.executeUpdate("CREATE TABLE if not exists hkline (lineno varchar(64) NOT NULL DEFAULT '',src longtext,link varchar(256) DEFAULT NULL, PRIMARY KEY (`lineno`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;");
			st.executeUpdate("CREATE TABLE if not exists hkschedule (  `lineno` varchar(64) NOT NULL DEFAULT '',  `src` longtext,  `link` varchar(256) DEFAULT NULL,  PRIMARY KEY (`lineno`)) ENGINE=InnoDB DEFAULT CHARSET=utf8;");
			st.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void saveRawLine(Connection myConn,String lineno,String src,String link) {
		saveToTable(myConn,lineno, src,"hkline",link);
	}
	
	public static void saveToTable(Connection myConn,String lineno,String src,String tbl,String link) {
		if (src == null) {
			return;
		}

		try {
			PreparedStatement st = myConn.prepareStatement("replace into " + tbl + " values(?,?,?)");
			String s = src.replaceAll("[^\\u0000-\\uFFFF]", "\uFFFD");
			if (tbl.equals("hkschedule")) {
				//only when hkschedule, diffCount++
				String diff = diffSchedule(myConn,tbl,lineno,s);
				if (!diff.isEmpty()) {
					diffLog.append(diff+"\n");
					diffCount++;
				}
			}
			st.setString(1, lineno);
			st.setString(2, s);
			st.setString(3, String.valueOf(link));
			st.executeUpdate();
			st.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		
		String javaVersionStr = Runtime.class.getPackage().getImplementationVersion();
		if (javaVersionStr == null) javaVersionStr = System.getProperty("java.version"); // null on JDK 9 and later
		Connection myConn = connectDb();
		
		ArrayList busdbList = new ArrayList();
		busdbList.add("citydb/bushongkongbus");
		busdbList.add("citydb/bushongkonggmb");
		busdbList.add("citydb/bushongkongferry");
		busdbList.add("citydb/bushongkongtram");
		ReadBusInfoDB.initialize(busdbList, "Zh_tw");		
		while (!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {

			}

		}
		
		diffLog = new StringBuilder();
		diffCount=0;
		createTables(myConn);
		if (checkOnly) {
			reportMissingSchedules(myConn);
			try {
				myConn.close();
			} catch (Exception e) {
				
			}
			return;
		}
		if (javaVersionStr.compareTo("1.8") < 0) {
			System.err.println("Java version must be at least 1.8");
			
		} else {
			String oldCount= TableSnapshot.countRows(myConn, "hkschedule");
			
			ScheduleCrawler.printRouteNames(myConn);
			String newCount= TableSnapshot.countRows(myConn, "hkschedule");
			FileUtil.writeFile("hkschedule_diff.txt", diffLog.toString());
			try {
				if (singleRouteId==null) {
					System.out.println("Line diffs are written to hkschedule_diff.txt total Diff Lineno: "+diffCount+" NewLine: "+newLineCount);
					System.out.println("Old: "+oldCount+"\nNew: "+newCount);
					Scanner sc = new Scanner(System.in);
			    	System.out.println("Is the schedule okay?(y/n)");
			    	String res = sc.nextLine();
			    	if (res.startsWith("y")) {
			    		if (!myConn.getAutoCommit()) {
			    			myConn.commit();
			    		}
			    		System.out.println("Schedule is saved");
			    		sc = new Scanner(System.in);
						System.out.println("Upload schedule to server?(y/n)");
						res = sc.nextLine();
						if (res.startsWith("y")) {
							
							TableSnapshot.exportAndUpload(
									"../HostMonster/dbdata", "new",new String[] {"hkschedule"}, "hkschedule.zip",
									"/public_html/dbdata");
						}
			    	} else {
			    		System.out.println("ByPass Schedule");
			    		
			    	}
				}	    	
				
				myConn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (javaVersionStr.compareTo("1.8") >= 0) {
				System.err.println("Please remember set Java version back to 1.7");			
			}
			
		}
	}

	public static String extractAnchorText(String str) {
		Matcher m = anchorTextPattern.matcher(str);
		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}
	private String downloadHttp(String req_url,String fileName,int nTry) {
		if (req_url.contains("https")) {
			return downloadHttps(req_url,fileName,nTry);
		}
		URL url;
		String resp = null;
		int tries = nTry;
		while (tries > 0) {
			try {
				if (verbose) {
					System.out.println("[BUS] Downloading ...." + req_url);
				}
				url = new URL(req_url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				String redirect = conn.getHeaderField("Location");
				if (redirect != null) {
					if (redirect.contains("https")) {
						return downloadHttps(redirect, fileName, nTry);
					}
					return downloadHttp(redirect, fileName, nTry);
				}

				int responseCode = conn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					while ((len = is.read(buffer)) > 0) {
						outputStream.write(buffer, 0, len);
					}
					byte data[] = outputStream.toByteArray();
					resp = new String(data,"UTF-8");
					outputStream.close();
					is.close();
					if (verbose) {
						System.out.println("File downloaded to " + fileName);
					}
				} else {
					if (verbose) {
						System.out
								.println("No file to download. Server replied HTTP code: "
										+ responseCode);
					}
				}
				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {

			}
			if (resp != null) {
				break;
			} else {
				tries--;
				if (verbose) {
					System.err.println("Retry downloading http, nTry=" + tries);
				}
			}
		}
		if (resp == null) {
			return resp;
		} else {
			return req_url + "@@" + resp;
		}
	}
	
	public static String diffSchedule(Connection myConn,String tbl, String lineno, String newLine) {
		String diffLog="";
		try {			
			PreparedStatement st = myConn
					.prepareStatement("select src from "+tbl+" where lineno=?");
			st.setString(1, lineno);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				String oldLine = rs.getString("src");
				if (!oldLine.equals(newLine)) {
					diffLog = (diffCount+1)+". "+lineno+"\nOld:=======\n"+oldLine+"\nNew:=======\n"+newLine;
				}
			} else {
				newLineCount++;
			}
			rs.close();
			st.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return diffLog;
	}
	private static Connection connectDb() {
		
		Connection myConn = null;
		
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();		
			myConn = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":"
					+ dbPort + "/" +dbName+"?" +"autoReconnect=true&useUnicode=true&characterEncoding=UTF-8", dbUser, dbPassword);
			myConn.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myConn;
	}
	public static void printRouteNames(Connection myConn) {

		ScheduleCrawler sc = new ScheduleCrawler();
		sc.verbose=true;
		HashSet rset = ReadBusInfoDB.allRouteIdList;
		ArrayList rsetList = new ArrayList();
		rsetList.addAll(rset);
		Collections.sort(rsetList, new StringComparator());
		
		loadFerryLinks();
		
		int maxNCount=-1;
		if (singleRouteId!=null) {
			maxNCount=1;
		}
	
		//Preparing source, keep in hkline
		int nCount2=0;
		for (Object rsetO : rsetList) {
			String companyRouteIdKey = (String) rsetO;
			if (singleRouteId != null) {
				companyRouteIdKey = singleRouteId;
			}
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(companyRouteIdKey);
			String routeName=ri.name;
			int current = nCount2 + 1;
			System.out.println(current+"/"+rsetList.size()+": "+ri.name+" "+ri.routeId);
			
			ri.getCompanyName();

			String route_name = routeName.replaceAll("(\\(.*?\\))", "");

			String src = getLineSource(myConn, route_name);
			if (src == null) {
				String req_url = sc.buildUrl("hkbusxx*wikiaxx*comzz*wikizz*")
						+ route_name;
				
				if (companyRouteIdKey.startsWith("hkf")) {
					String lineLink=findFerryLink(route_name);
					if (lineLink==null) {
						continue;
					}
					req_url = sc.buildUrl("hkferryxx*fandomxx*com")+lineLink;
				}
				if (companyRouteIdKey.startsWith("hkt")) {
					req_url = sc.buildUrl("hkrailxx*fandomxx*com")+"/wiki/電車路線";
				}
				src = sc.downloadHttp(req_url, "", 3);
				if (src != null && !src.isEmpty()) {
					String[] parts = src.split("@@");

					req_url = parts[0];
					src = parts[1];
				} else {
					System.err.println("Not found " + req_url);
				}
				saveRawLine(myConn, route_name, src, req_url);
			}
			if (current == maxNCount) {
				break;
			}
			nCount2 = current;
		}
	
		nCount2=0;
		for (Object rsetO : rsetList) {
			String companyRouteIdKey = (String) rsetO;
			if (singleRouteId != null) {
				companyRouteIdKey = singleRouteId;				
			}
			scrapeRoute(myConn, companyRouteIdKey);
			nCount2++;
			if (nCount2==maxNCount) {
				break;
			}
		}
		nCount2=0;
		for (Object rsetO : rsetList) {
			String companyRouteIdKey = (String) rsetO;
			if (singleRouteId != null) {
				companyRouteIdKey = singleRouteId;
			}
			System.out.println((nCount2+1)+" / "+rset.size());
			parseRouteSchedule(myConn, companyRouteIdKey);
			nCount2++;
			if (nCount2==maxNCount) {
				break;
			}
		}
	}
	
	public static void scrapeRoute(Connection myConn, String companyRouteIdKey) {
		try {
			
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(companyRouteIdKey);
			if (ri == null)
				return;
			// already saved under the route id
			String src = getLineSource(myConn, companyRouteIdKey);
			if (src != null && !src.isEmpty()) {
				return;
			}
			
			String route_name = ri.name.replaceAll("(\\(.*?\\))", "");
			
			String companyName = ri.getCompanyName();
			String searchStr = companyName + ri.departure + ri.destination;
			HashMap charCountTarget = charCounts(searchStr);			
			src = getLineSource(myConn, route_name);
			if (src == null || src.isEmpty()) {
				return;
			}
			
			String bestName = null;
			String[] parts = src.split("@@");
			String html = parts[0];
			
			String link = parts[1];
			String bestHref = null;
			int bestScore = -10000;
			if (companyRouteIdKey.startsWith("hkf")||companyRouteIdKey.startsWith("hkt")) {
				saveRawLine(myConn, companyRouteIdKey, html, link);
				
				return;
			}
			
			int startIdx;
			startIdx = html.indexOf("營辦商");
			if (startIdx < 0) {
				startIdx = html.indexOf("營運商");
				if (startIdx < 0) {
					if (html.contains("服務時間及班次")) {
						System.out.println(route_name+" "+companyName+"-"+ri.departure+"-"+ri.destination+"--> "+link);
						
						saveRawLine(myConn, companyRouteIdKey,html,link);
					} else {
						System.err.println("Cant find : " + ri.companyName + " " + route_name);
					}
					
					
					return;
				}
			}
			int endIdx = html.indexOf("</table>", startIdx);
			if (endIdx < 0) {
				if (html.contains("服務時間及班次")) {
					System.out.println(route_name+" "+companyName+"-"+ri.departure+"-"+ri.destination+"--> "+link);
					saveRawLine(myConn, companyRouteIdKey,html,link);
				}
				
				return;
			}
			String table = html.substring(startIdx, endIdx);
			table = table.replace("\n", "");
			Matcher m = routeRowPattern.matcher(table);
			HashMap charCountSource = new HashMap();
			while (m.find()) {

				String col1 = m.group(1);
				String col2 = m.group(2);
				String col3 = m.group(3);
				String col1_text = extractAnchorText(col1);
				String href = extractHref(col2);
				String col2_text = concatTwoAnchors(col3);

				charCountSource = charCounts(col1_text + col2_text);
				int score = sharedCharScore(charCountTarget, charCountSource);
				if (singleRouteId!=null) {
					System.out.println("Similarity="+score+" "+col1_text+" "+col2_text+"<->"+searchStr);
				}
				if (score > 4 && score > bestScore) {
					bestScore = score;
					bestHref = href;
					bestName = col1_text + col2_text;
					
				}
			}
			
			if (bestHref == null||bestHref.isEmpty()) {
				if (html.contains("服務時間及班次")) {
					System.out.println(route_name+" "+companyName+"-"+ri.departure+"-"+ri.destination+"-->"+link);
					saveRawLine(myConn, companyRouteIdKey, html, link);
					
				} else {
					System.err.println("Can't find: " + route_name);
					System.err.println(route_name+" "+companyName+"-"+ri.departure+"-"+ri.destination+"-->"+bestName+" "+bestHref);
				}
				return;
			}
			System.out.println(route_name+" "+companyName+"-"+ri.departure+"-"+ri.destination+"-->"+bestName+" "+bestHref);
			ScheduleCrawler sc = new ScheduleCrawler();
			String req_url = sc.buildUrl("hkbusxx*wikiaxx*com") + bestHref;
			src = sc.downloadHttp(req_url, "", 3);
			if (src != null) {				
				parts = src.split("@@");
				String line = parts[1];
				saveRawLine(myConn, companyRouteIdKey, line,bestHref);
			} else {
				System.err.println(req_url);
			}
			
		} catch (Exception e) {

		}
	}
	
	public static String extractHref(String str) {
		Matcher m = hrefLinkPattern.matcher(str);
		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}
	public static void reportMissingSchedules(Connection myConn) {
		HashSet rset = ReadBusInfoDB.allRouteIdList;
		try {
			Iterator iter = rset.iterator();
			int nExistingSchedule = 0;
			while (iter.hasNext()) {
				String k = (String) iter.next();
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(k);
				
				String sql="select src,link from hkschedule where lineno=?";
				PreparedStatement st = myConn.prepareStatement(sql);
				st.setString(1, k);
				ResultSet rs = st.executeQuery();
				boolean bExist = false;
				if (rs.next()) {
					String src = rs.getString("src");
					String link = rs.getString("link");
					if (!(src.isEmpty()||link.isEmpty())) {
						bExist = true;
					}
				}
				
				rs.close();
				st.close();
				if (bExist) {
					nExistingSchedule++;
				} else {
					ScheduleCrawler sc = new ScheduleCrawler();
					String req_url = sc
							.buildUrl("hkbusxx*wikiaxx*comzz*wikizz*")
							+ ri.name;
					System.out.println(ri.companyName+" "+ri.routeId+" "+ri.name+" "+ri.departure+"->"+ri.destination+" not exist!! "+req_url );
					

				}

			}
			System.out.println("Exist: " + nExistingSchedule + "/Total: "
					+ rset.size());
		} catch (Exception e) {

		}

	}
	public static void parseRouteSchedule(Connection myConn, String companyRouteIdKey) {
		
		try {
			String sql="";
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(companyRouteIdKey);
			System.out.println("Process ... " + ri.routeId + " "+ri.companyName+ " "+ri.name+" : " + ri.departure + " --> "
					+ ri.destination);
			sql="select src,link from hkline where lineno=?";
			PreparedStatement st = myConn.prepareStatement(sql);
			st.setString(1, companyRouteIdKey);
			ResultSet rs = st.executeQuery();
			boolean ok = false;
			while (rs.next()) {				
				ok = true;
				String src = rs.getString("src");
				String link=rs.getString("link");
				String sch = extractSchedule(companyRouteIdKey, src);
				if (!sch.isEmpty()) {
					String scheduleStr = sch;
					saveToTable(myConn,companyRouteIdKey, scheduleStr.replace("\"", "").replace(",", "，"),"hkschedule",link);
				}
				if (sch.isEmpty()) {
					System.err.println("Not Parsed:");
				}
			}
			rs.close();
			st.close();
			if (!ok) {
				System.err.println("Not RouteId Src");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String concatTwoAnchors(String str) {
		Matcher m = twoAnchorPattern.matcher(str);
		if (m.find()) {
			String s1 = m.group(1);
			String s2 = m.group(2);
			return s1 + s2;
		} else {
			return "";
		}
	}	
	public static void printRouteSchedule(Connection myConn, String companyRouteIdKey) {
		
		try {
			String sql="";
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(companyRouteIdKey);
			System.out.println("Process ... " + ri.routeId + " "+ri.companyName+ " "+ri.name+" : " + ri.departure + " --> "
					+ ri.destination);
			sql="select src,link from hkline where lineno=?";
			PreparedStatement st = myConn.prepareStatement(sql);
			st.setString(1, companyRouteIdKey);
			ResultSet rs = st.executeQuery();
			boolean ok = false;
			while (rs.next()) {				
				ok = true;
				String src = rs.getString("src");
				rs.getString("link");

				int start=src.indexOf("服務時間及班次<");
				if (start<0) continue;
				int h=src.indexOf("收費<", start);				
				if (h<0) {
					h=src.indexOf("費用<", start);
					if (h<0) {
						continue;
					}
				}
				src = src.substring(start, h);
				h=src.indexOf("<div class=\"NavHead\" style=\"\">詳細開車時間表</div>");
				if (h>=0) {
					src=src.substring(0,h);
				}
				
				src = src.replace("\n", "");

				Matcher m = wikiTablePattern.matcher(src);
				while (m.find()) {
					String partialSrc=m.group(1);
					
					Matcher m2 = trPattern.matcher(partialSrc);
					ArrayList timeRangeList = new ArrayList();
					String fromTer = "";
					String weekDays = "";
					while (m2.find()) {
						String row = m2.group(1);
						String newTer =extractDepartFrom(row);
						if (newTer!=null) {
							fromTer = newTer;
							continue;
						}
						String newWeekDays =parseWeekdays(row);
						if (newWeekDays!=null) {
							weekDays = newWeekDays;
							continue;
						}
						String newTimeRange = parseTimeRow(row);
						if (newTimeRange!=null) {
							timeRangeList.add(newTimeRange);
						}
					}
					if (!fromTer.isEmpty()&&!weekDays.isEmpty()&&timeRangeList.size()>0) {
						System.out.println(fromTer+" "+weekDays);
						for (Object timeRange: timeRangeList) {
							System.out.println((String)timeRange);
						}
					}

				}
				
			}
			rs.close();
			st.close();
			if (!ok) {
				System.err.println("Not RouteId Src");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String stripTags(String str) {
		
		return str.replaceAll("<.*?>", "").trim();
	}
	// Returns "count@cell@cell..." for the header cells of a row, or null if none
	public static String parseHeaderCells(String rowStr) {
		Matcher m = thPattern.matcher(rowStr);
		String col="";
		int colCount=0;
		while (m.find()) {
			String part = m.group(1);
			String col_str = stripTags(part).replace("公眾假期不設服務", "公眾假期暫停服務");
			if (col_str.startsWith("由")) {
				col_str = col_str.substring(1);
			}
			col_str = col_str.replace("●", " ");
			col_str = col_str.replace("每日", "星期一至五、六日");
			col_str = col_str.replace("#", "");
			col_str = col_str.replace("@", "");
			col_str = col_str.replace("＊", "");
			col_str = col_str.replace(" ", "");
			if (!col.isEmpty()) {
				col+="@";
			}
			col+=col_str;
			colCount++;
			
		}
		if (col.isEmpty()) return null;
		col = colCount+"@"+col;
		return col;
	}

	// Returns "count@cell@cell..." for the data cells of a row, or null if none
	public static String parseDataCells(String rowStr) {
		Matcher m = tdPattern.matcher(rowStr);
		String col="";
		int colCount=0;
		while (m.find()) {
			String part = m.group(1);
			String col_str = stripTags(part);
			col_str = col_str.replace("#", "");
			col_str = col_str.replace("@", "");
			col_str = col_str.replace("＊", "");
			col_str = col_str.replace(" ", "");
			if (!col.isEmpty()) {
				col+="@";
			}
			col+=col_str;
			colCount++;
			
		}
		if (col.isEmpty()) return null;
		col = colCount+"@"+col;
		return col;
	}
	
	public static String markDepartHeaders(String oldS) {
		Pattern pth = Pattern.compile("(<th(.*?)>(.*?)</th>)");
		Matcher m = pth.matcher(oldS);
		String s =oldS;
		while (m.find()) {
			String sTag = m.group(2);
			String sTxt = m.group(3);
			
			sTxt=sTxt.replace(">●<", "><");
			if (sTxt.contains("開出")||sTxt.contains("→")||sTxt.contains("↔")) {
				
				String sNew = "<th"+sTag+" class=\"depart\">"+sTxt+"</th>";
				s=s.replace(m.group(1), sNew);
			}
		}
		
		return s;
	}
	public static String extractDepartFrom(String s) {
		Pattern p = Pattern.compile("由<a.*?>(.*?)<\\/a>開出");
		Matcher m = p.matcher(s);
		int count = 0;
		String depart=null;
		while (m.find()) {
			count++;
			depart=m.group(1).trim();
		}
		return count > 1 ? null : depart;
	}
	
	
	public static String normalizeTime(String s0) {
		if (s0.length()!=5) return s0;
		String s=s0.substring(0, 2);
		String e=s0.substring(3, 5);
		if (s.equals("00")) {
			s="24";
		}
		if (s.equals("01")) {
			s="25";
		}
		return s+":"+e;
	}
	
	public static String parseTimeRow(String s) {
		Pattern p = Pattern.compile("<td.*?>(.*?)<\\/td>");
		Matcher m = p.matcher(s);
		int nCol = 0;
		String sStartTime = "",sEndTime="";
		String sMinFreq = "",sMaxFreq="";
		while (m.find()) {
			String s1 = m.group(1).trim();
			if (nCol == 0) {
				Pattern pTS = Pattern.compile("^(\\d+:\\d+)-(\\d+:\\d+)$");
				Matcher mTS = pTS.matcher(s1);
				if (mTS.find()) {
					sStartTime = normalizeTime(mTS.group(1));
					sEndTime = normalizeTime(mTS.group(2));					
				} else {
					pTS = Pattern.compile("^(\\d+:\\d+)$");
					mTS = pTS.matcher(s1);
					if (mTS.find()) {
						sStartTime = normalizeTime(mTS.group(1));
						sEndTime =normalizeTime(mTS.group(1));	
						
					}
				}

			} else if (nCol == 1) {
				Pattern pF = Pattern.compile("^(\\d+)-(\\d+)$");
				Matcher mF = pF.matcher(s1);
				if (mF.find()) {
					sMinFreq = mF.group(1);
					sMaxFreq = mF.group(2);
				} else {
					pF = Pattern.compile("^(\\d+)$");
					mF = pF.matcher(s1);
					if (mF.find()) {
						sMinFreq = mF.group(1);
						sMaxFreq =mF.group(1);
					}
					
				}
			}
			
			
			nCol++;
		}
		if (sStartTime.isEmpty()||sEndTime.isEmpty()||
				sMinFreq.isEmpty()||sMaxFreq.isEmpty()) {
			return null;
		}
		return sStartTime+"@"+sEndTime+"@"+sMinFreq+"@"+sMaxFreq;
	}
	public static String parseWeekdays(String s) {
		Pattern p = Pattern.compile("<th.*?>(.*?)<\\/th>");
		
		Matcher m = p.matcher(s);
		String weekDays="";
		if (m.find()) {
			String s1 = m.group(1).trim();
			Pattern pPlan = Pattern.compile("星期(一|二|三|四|五|六|日)至(一|二|三|四|五|六|日)");
			Matcher mPlan = pPlan.matcher(s1);
			if (mPlan.find()) {
				int sWeek = chineseWeekdays.indexOf(mPlan.group(1));
				int eWeek = chineseWeekdays.indexOf(mPlan.group(2));
				if (sWeek >= 0 && eWeek >= 0) {
					for (int d = sWeek; d <= eWeek; d++) {
						weekDays += d;
					}
				}
			} else {
				pPlan = Pattern.compile("星期(一|二|三|四|五|六|日)、(一|二|三|四|五|六|日)");
				mPlan = pPlan.matcher(s1);
				if (mPlan.find()) {
					int weekDay = chineseWeekdays.indexOf(mPlan.group(2));
					if (weekDay >= 0) {
						weekDays += weekDay;
					}
					weekDay = chineseWeekdays.indexOf(mPlan.group(1));
					if (weekDay >=0) {
						weekDays += weekDay;
					}
					
				} else {
					pPlan = Pattern.compile("星期(一|二|三|四|五|六|日)");
					mPlan = pPlan.matcher(s1);
					if (mPlan.find()) {
						int weekDay = chineseWeekdays.indexOf(mPlan.group(1));
						if (weekDay >= 0) {
							weekDays += weekDay;
						}
					} else {
						pPlan = Pattern.compile("每日");
						mPlan = pPlan.matcher(s1);
						if (mPlan.find()) {
						
							weekDays += "0123456";
						}
					}
				}
			}

		}
		if (weekDays.isEmpty()) {
			return null;
		} else {
			return weekDays;
		}
	}

	public static String findFerryLink(String line_name) {
		HashMap charCountTarget = charCounts(line_name);
		int maxScore=-1;
		String possibleName = "";
		for (String name : (Set<String>) ferryLinks.keySet()) {
			HashMap charCountSource = charCounts(name);
			int score = sharedCharScore(charCountTarget, charCountSource);
			if (score>maxScore) {
				maxScore=score;
				possibleName=name;
			}
		}
		if (maxScore>=4) {
			String ret_link = (String) ferryLinks.get(possibleName);
			System.out.println("PossibleLink: "+line_name+" -> "+possibleName);
			return ret_link;
		}
		System.err.println("Cant find ferry link: "+line_name);
		return null;
	}

	// Builds an http URL from an encoded host/path: xx*, aa+ and bb- stand for '.', yy* and zz* for '/'
	private String buildUrl(String url) {	
		String scheme="ht"+"tp";
		url=scheme+"://"+url;
		return url.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
	}
	
}
