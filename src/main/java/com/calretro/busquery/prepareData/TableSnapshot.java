package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpUploadUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// MySQL table utilities of the offline importers: row counts, and the dump of tables to a zip sent to the servers.
public class TableSnapshot {
	// the tools count or describe their tables before exporting them: the export reads through that connection
	static Connection lastConnection = null;

	public static String countRows(Connection conn, String table) {
		lastConnection = conn;
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select count(*) from " + table);
			String count = rs.next() ? rs.getString(1) : "0";
			rs.close();
			st.close();
			return count;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	// "table(col1,col2,...) rows"
	public static String describeTable(Connection conn, String table) {
		lastConnection = conn;
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select * from " + table + " where 1=0");
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder sb = new StringBuilder(table + "(");
			for (int i = 1; i <= md.getColumnCount(); i++)
				sb.append(i > 1 ? "," : "").append(md.getColumnName(i));
			rs.close();
			st.close();
			return sb.append(") ").append(countRows(conn, table)).toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void exportTables(String dir, String tag, String[] tables, String zipName, String remoteDir) {
		exportAndUpload(dir, tag, tables, zipName, remoteDir);
	}

	// writes each table as SQL to dir/tag/<table>.sql, zips them to dir/zipName and uploads the zip to remoteDir on every server
	public static void exportAndUpload(String dir, String tag, String[] tables, String zipName, String remoteDir) {
		if (lastConnection == null) {
			System.err.println("No database connection to export " + zipName);
			return;
		}
		new File(dir + "/" + tag).mkdirs();
		ArrayList<String> files = new ArrayList<String>();
		for (int i = 0; i < tables.length; i++) {
			String path = dir + "/" + tag + "/" + tables[i] + ".sql";
			String sql = dumpTable(lastConnection, tables[i]);
			if (sql == null) {
				System.err.println("Export of " + tables[i] + " failed");
				return;
			}
			FileUtil.writeFile(path, sql);
			files.add(path);
		}
		String zipPath = dir + "/" + zipName;
		ZipUtil.zipFiles(files, zipPath);

		try {
			JSONArray servers = FtpUploadUtil.getServerList();
			for (int i = 0; i < servers.length(); i++) {
				JSONObject server = servers.getJSONObject(i);
				String serverInfo = server.getString("ftpserver") + "," + server.getString("user") + "," + server.getString("password");
				int nRetry = 4;
				while (nRetry-- > 0) {
					if ("1".equals(FtpUploadUtil.uploadFile(serverInfo, zipPath, remoteDir))) {
						System.out.println("Uploaded " + zipName + " to " + server.getString("ftpserver"));
						break;
					}
					System.err.println("Upload " + zipName + " to server " + i + " failed, retry: " + nRetry);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// "delete from t;" then one "insert into t (cols) values (...);" per row
	static String dumpTable(Connection conn, String table) {
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select * from " + table);
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder cols = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); i++)
				cols.append(i > 1 ? "," : "").append(md.getColumnName(i));
			StringBuilder sb = new StringBuilder("delete from " + table + ";\n");
			while (rs.next()) {
				sb.append("insert into " + table + " (" + cols + ") values (");
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String v = rs.getString(i);
					sb.append(i > 1 ? "," : "");
					sb.append(v == null ? "NULL" : "'" + v.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'");
				}
				sb.append(");\n");
			}
			rs.close();
			st.close();
			return sb.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
