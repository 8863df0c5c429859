package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FtpServerStart;
import stubs.OutsideServer;

// The data tools that fill MySQL tables and publish them, each run from its main as the README runs it: in its own JVM,
// from a copy of src/main/workdir, its y/n answers on stdin, against MariaDB on 127.0.0.1:3306 (src/main/mysql),
// the replacement server and the maker's FTP server.
public class DataToolsTest {

	static File work;
	static File ftpData;

	@BeforeClass
	public static void start() throws Exception {
		if (System.getProperty("busquery.ftproot") == null)
			System.setProperty("busquery.ftproot", Files.createTempDirectory("busquery-ftp").toString());
		OutsideServer.startOnce();
		FtpServerStart.start();
		ftpData = new File(FtpServerStart.ROOT, "public_html/dbdata");
		work = new File(Files.createTempDirectory("busquery-tools").toFile(), "work");
		copy(new File("src/main/workdir"), work);
	}

	@Test
	public void busFareImporterReplacesTheRoutesOnTheFarePagesAddsTheHeaderRowAndPublishesTheTable() throws Exception {
		Connection db = connect("transit_bus", "fare_user", "DB_PASSWORD");
		update(db, "delete from tchfare2");
		update(db, "insert into tchfare2 (citycode,src,dstrouteid,dststopid,dst,normal) values ('tch','舊站','tch0033','0','舊站','99'),('tch','x','tch9999','0','y','15')");
		new File(ftpData, "tchfare2.zip").delete();

		String out = run("com.calretro.busquery.prepareData.BusFareImporter", "n");
		assertTrue(out, out.contains("ByPass Schedule"));
		assertEquals("a no commits nothing", "2", query(db, "select count(*) from tchfare2"));
		assertFalse(new File(ftpData, "tchfare2.zip").exists());

		out = run("com.calretro.busquery.prepareData.BusFareImporter", "y");
		assertTrue(out, out.contains("Can't find routeinfo: 35路 35"));
		// 4 stops of route 33, each way: 6 pairs a way; the fare from the stops' distance (11.2 km: 20 + 7.2 x 2.43)
		assertEquals("12", query(db, "select count(*) from tchfare2 where dstrouteid='tch0033'"));
		assertEquals("37,19,11,6,001", query(db, "select concat_ws(',',normal,easy,discount,traveltime,traintype) from tchfare2 where src='臺中車站' and dst='榮民總醫院'"));
		assertEquals("6", query(db, "select count(*) from tchfare2 where dstrouteid='tch0300'"));
		assertEquals("the route not on the fare pages keeps its fares", "15", query(db, "select normal from tchfare2 where dstrouteid='tch9999'"));
		assertEquals("全票,半票,刷卡全,刷卡半", query(db, "select concat_ws(',',normal,easy,discount,traveltime) from tchfare2 where dstrouteid='tchHEADER'"));
		run("com.calretro.busquery.prepareData.BusFareImporter", "y");
		assertEquals("one header row", "1", query(db, "select count(*) from tchfare2 where dstrouteid='tchHEADER'"));
		assertEquals("20", query(db, "select count(*) from tchfare2"));
		assertPublished("tchfare2", "20");
		db.close();
	}

	@Test
	public void metroFareImporterReplacesEachMetrosFaresAndPublishesTheTable() throws Exception {
		Connection db = connect("example_bus", "example_train2", "DB_PASSWORD");
		update(db, "delete from mrtfare");
		update(db, "insert into mrtfare (citycode,src,dst,normal) values ('kmr','舊站','舊站','99'),('tcr','舊站','舊站','99'),('xyz','a','b','30')");
		new File(ftpData, "mrtfare.zip").delete();

		String out = run("com.calretro.busquery.prepareData.MetroFareImporter", "y");
		assertTrue(out, out.contains("NewMRTFares: mrtfare(citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) 220"));
		// Taipei: the 6 stops of direction 0 asked, each to the 6 stops of both lines; the destination found by line and name
		assertEquals("36", query(db, "select count(*) from mrtfare where citycode='tmr'"));
		assertEquals("tmrR,tmrR-R02_1,30,18,12,14", query(db, "select concat_ws(',',dstrouteid,dststopid,normal,easy,discount,traveltime) from mrtfare where citycode='tmr' and src='龍山寺' and dst='淡水信義線 象山'"));
		// Kaohsiung: 4 x 4 pairs, 3 fares each; Taoyuan: express pairs twice
		assertEquals("48", query(db, "select count(*) from mrtfare where citycode='kmr'"));
		assertEquals("0", query(db, "select count(*) from mrtfare where src='舊站'"));
		assertEquals("kmrR,kmrR11_0,單程票,敬老,10,", query(db, "select concat_ws(',',dstrouteid,dststopid,normal,easy,discount,traintype) from mrtfare where citycode='kmr' and src='美麗島' and dst='高雄車站' and easy='敬老'"));
		// each metro's own fares: the light rail's 3 x 3 pairs, Taichung's 2 x 2
		assertEquals("27", query(db, "select count(*) from mrtfare where citycode='klr' and src in ('凱旋公園','衛生局','籬仔內')"));
		assertEquals("12", query(db, "select count(*) from mrtfare where citycode='tcr' and src in ('北屯總站','高鐵臺中站')"));
		assertEquals("直達", query(db, "select traintype from mrtfare where citycode='tam' and src='臺北車站' and dst='機場第二航廈' and traveltime<40 and normal='單程票' and easy='成人'"));
		assertEquals("the other cities' fares stay", "30", query(db, "select normal from mrtfare where citycode='xyz'"));
		assertPublished("mrtfare", "220");
		db.close();
	}

	@Test
	public void routeFareUpdaterReplacesTheRouteFaresOfTheTransportApiAndJoinsTicketsOfOnePrice() throws Exception {
		Connection db = connect("busapp_bus", "busapp_train2", "CHANGE_ME");
		update(db, "delete from mrtfare");
		update(db, "insert into mrtfare (citycode,src,dstrouteid,dst,normal,easy) values ('tan','舊站','tan5','舊站','一般票成人','99'),('tan','x','tan2','y','一般票成人','18')");

		run("com.calretro.busquery.prepareData.RouteFareUpdater", "n");
		assertEquals("a no commits nothing", "2", query(db, "select count(*) from mrtfare"));

		run("com.calretro.busquery.prepareData.RouteFareUpdater", "y");
		// route 5: 4 stops, 6 pairs a way, 3 rows each (adult; child and senior of one price joined; e-ticket)
		assertEquals("36", query(db, "select count(*) from mrtfare where dstrouteid='tan5'"));
		assertEquals("TNN0504,27,002", query(db, "select concat_ws(',',dststopid,easy,traintype) from mrtfare where dstrouteid='tan5' and src='赤崁樓' and dst='安平港' and normal='一般票孩童敬老'"));
		assertEquals("the way back boards at its own stop", "TNN0501,52,001", query(db, "select concat_ws(',',dststopid,easy,traintype) from mrtfare where dstrouteid='tan5' and src='安平港' and dst='臺南火車站' and normal='電子票證成人'"));
		assertEquals("6", query(db, "select count(*) from mrtfare where dstrouteid='tan88'"));
		assertEquals("a route the API has no fares for is emptied", "0", query(db, "select count(*) from mrtfare where dstrouteid='tan2'"));
		db.close();
	}

	@Test
	public void scheduleCrawlerSavesTheWikiPagesAndTheSchedulesAndPublishesThem() throws Exception {
		Connection db = connect("bus_db", "DB_USER", "DB_PASSWORD");
		update(db, "delete from hkline");
		update(db, "delete from hkschedule");
		new File(ftpData, "hkschedule.zip").delete();

		String out = run("com.calretro.busquery.prepareData.ScheduleCrawler", "y", "y");
		assertTrue(out, out.contains("Old: 0\nNew: 7"));
		// two routes named 1: each takes the page of its own operator and ends from the wiki's list
		assertTrue(query(db, "select src from hkschedule where lineno='hkbKMB1'").contains("由竹園邨開出</th></tr><tr><th>日期</th><th>服務時間</th><th>班次(分鐘)</th></tr><tr><td>星期一至五</td><td>05:50-00:30</td><td>8-15</td>"));
		assertTrue(query(db, "select src from hkschedule where lineno='hkbCTB1'").contains("由跑馬地(下)開出"));
		assertEquals("/wiki/%E5%9F%8E%E5%B7%B41%E7%B7%9A", query(db, "select link from hkschedule where lineno='hkbCTB1'"));
		assertTrue(query(db, "select src from hkschedule where lineno='hkg1A'").contains("07:00-22:00"));
		// a ferry line: the page its index lists under the nearest name; a tram route: the tram page (whose path is sent unescaped)
		assertTrue(query(db, "select src from hkschedule where lineno='hkfNWFF1'").contains("由中環開出"));
		assertTrue(query(db, "select src from hkschedule where lineno='hktKTT'").contains("由堅尼地城開出"));
		assertEquals("the page of a name is kept under the name", "https://hkbus.fandom.com/wiki/1", query(db, "select link from hkline where lineno='1'"));
		assertPublished("hkschedule", "7");
		assertTrue(new File(work, "hkschedule_diff.txt").isFile());
		db.close();
	}

	@Test
	public void trainDbImporterWritesTheStationListAndNoRows() throws Exception {
		Connection db = connect("train_ind", "train_user", "<DB_PASSWORD>");
		run("com.calretro.busquery.train.TrainDbImporter");
		ArrayList<String> stations = new ArrayList<String>(Files.readAllLines(new File(work, "IndiaTrain/indiatrainstationlist.csv").toPath()));
		java.util.Collections.sort(stations);
		assertEquals("[AGC,AGRA CANTT, BPL,BHOPAL JN, BRC,VADODARA JN, KOTA,KOTA JN, MMCT,MUMBAI CENTRAL, NDLS,NEW DELHI]", stations.toString());
		assertEquals("0", query(db, "select count(*) from timeinfo"));
		db.close();
	}

	// the zip in ../HostMonster/dbdata holds the table as SQL, one insert a row; the same zip is on the FTP server
	static void assertPublished(String table, String rows) throws Exception {
		File zip = new File(work, "../HostMonster/dbdata/" + table + ".zip");
		ZipFile file = new ZipFile(zip);
		String sql = new String(file.getInputStream(file.getEntry(table + ".sql")).readAllBytes(), "UTF-8");
		file.close();
		assertEquals(rows, "" + (sql.split("\ninsert into " + table + " ").length - 1));
		assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(ftpData, table + ".zip").toPath()));
	}

	// java <tool> in the working folder; each answer is typed when the tool asks its next (y/n) question
	static String run(String tool, String... answers) throws Exception {
		String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(),
				"-Dbusquery.fixedIpHost=127.0.0.1", "-Djavax.net.ssl.trustStore=" + OutsideServer.KEYSTORE, "-Djavax.net.ssl.trustStorePassword=" + OutsideServer.PASSWORD,
				"-cp", classpath, tool).directory(work).redirectErrorStream(true).start();
		final StringBuffer out = new StringBuffer();
		final InputStream in = process.getInputStream();
		Thread reader = new Thread() {
			public void run() {
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0)
						out.append(new String(buffer, 0, n, "UTF-8"));
				} catch (Exception e) {
				}
			}
		};
		reader.start();
		OutputStream stdin = process.getOutputStream();
		long end = System.currentTimeMillis() + 120000;
		for (int i = 0; i < answers.length; i++) {
			while (out.toString().split("\\(y/n\\)", -1).length <= i + 1 && process.isAlive() && System.currentTimeMillis() < end)
				Thread.sleep(100);
			stdin.write((answers[i] + "\n").getBytes("UTF-8"));
			stdin.flush();
		}
		stdin.close();
		if (!process.waitFor(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
			process.destroyForcibly();
			fail(tool + " did not end: " + out);
		}
		reader.join();
		return out.toString();
	}

	static Connection connect(String db, String user, String password) throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + db + "?useUnicode=true&characterEncoding=UTF-8", user, password);
	}

	static void update(Connection db, String sql) throws Exception {
		Statement st = db.createStatement();
		st.executeUpdate(sql);
		st.close();
	}

	static String query(Connection db, String sql) throws Exception {
		Statement st = db.createStatement();
		ResultSet rs = st.executeQuery(sql);
		String value = rs.next() ? rs.getString(1) : null;
		st.close();
		return value;
	}

	static void copy(File from, File to) throws Exception {
		to.mkdirs();
		for (File file : from.listFiles())
			if (file.isDirectory())
				copy(file, new File(to, file.getName()));
			else
				Files.copy(file.toPath(), new File(to, file.getName()).toPath());
	}
}
