package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Stand-in for the maker's FTP servers (the HostMonster hosts the tools upload their zips to): a real FTP server,
 * Apache FtpServer, on 127.0.0.1 port 21, with each user of stubs/data/tools/ftpservers.json (the list that
 * getftpserver.pl answers) and one root folder ROOT (property busquery.ftproot, default /tmp/busquery-ftp) that
 * holds public_html/dbdata, public_html/citydb5, public_html/citydb5_diff and public_html/DownloadBusData.
 * Start: java -Djdk.net.hosts.file=stubs/hosts -cp target/classes:$(cat target/classpath.txt) stubs.FtpServerStart &
 * Tests: FtpServerStart.start() (once per JVM).
 */
public class FtpServerStart {

	public static final int PORT = 21;
	public static final File ROOT = new File(System.getProperty("busquery.ftproot", new File(System.getProperty("java.io.tmpdir"), "busquery-ftp").getPath()));
	static FtpServer server;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("FTP server on 127.0.0.1:" + PORT + ", root " + ROOT);
	}

	// Starts the server once in this JVM; the upload folders are made in ROOT.
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		for (String folder : new String[] { "dbdata", "citydb5", "citydb5_diff", "DownloadBusData" })
			new File(ROOT, "public_html/" + folder).mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(PORT);
		factory.addListener("default", listener.createListener());

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		JSONArray servers = servers();
		for (int i = 0; i < servers.length(); i++) {
			JSONObject entry = servers.getJSONObject(i);
			BaseUser user = new BaseUser();
			user.setName(entry.getString("user"));
			user.setPassword(entry.getString("password"));
			user.setHomeDirectory(ROOT.getAbsolutePath());
			ArrayList<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			user.setAuthorities(authorities);
			users.save(user);
		}
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	// The servers of stubs/data/tools/ftpservers.json (the data folder beside the hosts file, as OutsideServer finds it).
	public static JSONArray servers() throws Exception {
		File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
		File list = new File(hosts.getAbsoluteFile().getParentFile(), "data/tools/ftpservers.json");
		return new JSONObject(new String(Files.readAllBytes(list.toPath()), "UTF-8")).getJSONArray("servers");
	}
}
