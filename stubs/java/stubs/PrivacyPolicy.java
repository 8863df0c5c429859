package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's privacy page /policy/getPersonalPrivacy.pl?appname=<the app's title>: the page of
 * stubs/data/policy/privacy.html with the app's name filled in (in English when the name is an English one).
 */
public class PrivacyPolicy implements HttpHandler {

	File policy;

	public PrivacyPolicy(File data) {
		policy = new File(data, "policy");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		String app = query.get("appname") == null ? "" : query.get("appname");
		boolean english = app.matches("[\\p{ASCII}]*") && !app.isEmpty();
		String page = MakerServer.read(new File(policy, english ? "privacy_en.html" : "privacy.html"));
		OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", page.replace("{appname}", escape(app)).getBytes("UTF-8"));
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
