package stubs;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's scripts cgi-bin/getftpserver.pl (the FTP servers the tools upload to:
 * [{domain, ftpserver, user, password}]) and cgi-bin/getlog.pl (the runsh login of each, "user:password"),
 * both made from stubs/data/tools/ftpservers.json, the list stubs.FtpServerStart serves.
 */
public class FtpServerList implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		try {
			JSONArray servers = FtpServerStart.servers();
			JSONArray reply = new JSONArray();
			boolean log = exchange.getRequestURI().getPath().endsWith("/getlog.pl");
			for (int i = 0; i < servers.length(); i++) {
				JSONObject server = servers.getJSONObject(i);
				if (log)
					reply.put(server.getString("user") + ":" + server.getString("password"));
				else
					reply.put(new JSONObject().put("domain", server.getString("domain")).put("ftpserver", server.getString("ftpserver"))
							.put("user", server.getString("user")).put("password", server.getString("password")));
			}
			OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
