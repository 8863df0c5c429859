package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import stubs.OutsideServer;

// Runs a tool's main as the README does: its own JVM in a working folder, the outside hosts pointed at this machine
// (the replacement server, started by the calling test, answers them); returns what it prints
public class ToolProcess {

	/**
	 * The hosts file sends the outside host names to this machine, and the trust store lets TLS to
	 * the replacement server verify. Extra properties go before -cp so they reach the JVM, not the
	 * tool.
	 */
	public static String run(Class tool, File workDir, String... properties) throws Exception {
		ArrayList<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(), "-Dbusquery.fixedIpHost=127.0.0.1",
				"-Djavax.net.ssl.trustStore=" + trustStore(), "-Djavax.net.ssl.trustStorePassword=" + OutsideServer.PASSWORD));
		command.addAll(Arrays.asList(properties));
		// target/classpath.txt must exist. Its entries are joined to target/classes with ":".
		command.addAll(Arrays.asList("-cp", new File("target/classes").getAbsolutePath() + ":" + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim(),
				tool.getName()));
		// Merging stderr into stdout lets one loop drain both, so the child cannot block on a full
		// error pipe.
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// This reads until the child closes its output, which normally happens on exit. waitFor
		// below then caps any remaining wait at 120 seconds.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		if (!process.waitFor(120, TimeUnit.SECONDS))
			process.destroyForcibly();
		// The tool's output is assumed to be UTF-8.
		return new String(out.toByteArray(), "UTF-8");
	}

	static File trustStore;

	// the certificate that the replacement server on port 443 shows, as a trust store of its own (the server's key store
	// file in /tmp may be made anew meanwhile by another server of this machine)
	static synchronized File trustStore() throws Exception {
		// The store is built once per JVM, and the method is synchronized so concurrent callers
		// share one file.
		if (trustStore != null)
			return trustStore;
		SSLContext trustAll = SSLContext.getInstance("TLS");
		// This context is used only to read the server's certificate. The store written below
		// holds that one certificate and nothing else.
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		SSLSocket socket = (SSLSocket) trustAll.getSocketFactory().createSocket("127.0.0.1", 443);
		socket.startHandshake();
		// Entry 0 of the chain is the server's own certificate.
		Certificate certificate = socket.getSession().getPeerCertificates()[0];
		socket.close();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null makes a new, empty store.
		store.load(null, null);
		store.setCertificateEntry("outside", certificate);
		trustStore = File.createTempFile("busquery-trust", ".p12");
		trustStore.deleteOnExit();
		FileOutputStream out = new FileOutputStream(trustStore);
		store.store(out, OutsideServer.PASSWORD.toCharArray());
		out.close();
		return trustStore;
	}

	// a copy of the shipped working folder's sub-folder into the test's working folder
	public static void copy(String shipped, File workDir) throws Exception {
		File from = new File("src/main/workdir", shipped);
		File to = new File(workDir, shipped);
		to.mkdirs();
		// The shipped folder must exist or listFiles gives null. Files.copy replaces nothing, so a
		// second copy into the same folder throws, and sub-folders arrive empty.
		for (File f : from.listFiles())
			Files.copy(f.toPath(), new File(to, f.getName()).toPath());
	}
}
