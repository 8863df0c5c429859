package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * Host for the stand-in of the wikis whose page names the schedule crawler puts into its URLs unescaped
 * (hkferry.fandom.com/zh/wiki/港內線, hkrail.fandom.com/wiki/電車路線): Java's http client sends such a path as raw
 * UTF-8 bytes, which the JDK's HttpServer behind OutsideServer turns away as a bad request line. These hosts are
 * answered by this small HTTP/1.1 server on 127.0.0.2, port 80 and port 443 (TLS with OutsideServer's certificate;
 * stubs/hosts names them there, before their 127.0.0.1 line). It reads the request line as UTF-8 and hands the
 * request to HkWikiPages. Started by OutsideServer.start().
 */
public class WikiServer {

	static void start(final HkWikiPages wiki) throws Exception {
		InetAddress address = InetAddress.getByName("127.0.0.2");
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(OutsideServer.loadKeyStore(), OutsideServer.PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		ServerSocket http = new ServerSocket(80, 50, address);
		ServerSocket https = context.getServerSocketFactory().createServerSocket(443, 50, address);
		for (final ServerSocket server : new ServerSocket[] { http, https }) {
			Thread accept = new Thread() {
				public void run() {
					while (true) {
						try {
							final Socket socket = server.accept();
							new Thread() {
								public void run() {
									serve(wiki, socket, server != null && server.getLocalPort() == 443);
								}
							}.start();
						} catch (IOException e) {
							return;
						}
					}
				}
			};
			accept.setDaemon(true);
			accept.start();
		}
	}

	// one request a connection: "GET <path> HTTP/1.1", the headers, then the page and close
	static void serve(HkWikiPages wiki, Socket socket, boolean https) {
		try {
			InputStream in = socket.getInputStream();
			String[] request = line(in).split(" ");
			String host = null, header;
			while (!(header = line(in)).isEmpty())
				if (header.toLowerCase().startsWith("host:"))
					host = header.substring(5).trim();
			String path = URLDecoder.decode(request[1].replaceFirst("\\?.*", "").replace("+", "%2B"), "UTF-8");
			String[] reply = wiki.page(host, path, https);
			byte[] body = reply[2].getBytes("UTF-8");
			String head = "HTTP/1.1 " + reply[0] + (reply[0].equals("200") ? " OK" : reply[0].equals("301") ? " Moved Permanently" : " Not Found") + "\r\n"
					+ (reply[1] != null ? "Location: " + reply[1] + "\r\n" : "") + "Content-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(head.getBytes("UTF-8"));
			out.write(body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			bytes.write(c);
		return new String(bytes.toByteArray(), "UTF-8").replaceFirst("\r$", "");
	}
}
