package com.calretro.busquery.util;

import com.calretro.busquery.prepareData.BusDataFetcher6;
import com.calretro.busquery.prepareData.ServerPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;

// publishes the tools' zip files on the maker's servers
public class FtpUploadUtil {

	// [{domain, ftpserver, user, password}], from the maker's server
	public static JSONArray getServerList() {
		return getCredentials("getftpserver");
	}

	public static JSONArray fetchServers() {
		return getServerList();
	}

	// the JSON array that the maker's script <name>.pl answers ("getlog": the runsh user/password first)
	public static JSONArray getCredentials(String name) {
		try {
			return new JSONArray(runRemoteCommand(name));
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	// runs the maker's script http://<server>/cgi-bin/<name>.pl and returns its reply
	public static String runRemoteCommand(String name) {
		String url = BusDataFetcher6.toFullUrl(ServerPool.current() + BusDataFetcher6.getHostPrefix() + "zz*" + name + BusDataFetcher6.getPathSuffix());
		return BusDataFetcher6.downloadText(url);
	}

	// serverInfo is "host,user,password"; "1" when localFile is stored in remoteDir
	public static String uploadFile(String serverInfo, String localFile, String remoteDir) {
		String[] info = serverInfo.split(",");
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(info[0]);
			if(!ftp.login(info[1], info[2]))
				return "0";
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if(!ftp.changeWorkingDirectory(remoteDir))
				return "0";
			File f = new File(localFile);
			InputStream in = new FileInputStream(f);
			boolean stored = ftp.storeFile(f.getName(), in);
			in.close();
			ftp.logout();
			return stored ? "1" : "0";
		} catch(Exception e) {
			e.printStackTrace();
			return "0";
		} finally {
			try {
				if(ftp.isConnected())
					ftp.disconnect();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	// runs a local program and returns what it prints
	public static String runCommand(String cmdline) {
		StringBuilder sb = new StringBuilder();
		try {
			Process p = Runtime.getRuntime().exec(cmdline);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line;
			while((line = br.readLine()) != null)
				sb.append(line).append("\n");
			br.close();
			p.waitFor();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
