package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/*
 * Stand-in for the outside hosts that the app and the tools reach (the maker's servers first; the Taiwan
 * transport API, Google and the city APIs come with their jobs): one small server on 127.0.0.1, port 80 and
 * port 443 (TLS with a self-signed certificate made at start for every name in stubs/hosts), which hands each
 * request to the stand-in of the host named in its Host header. Runs and tests point the names here with
 * -Djdk.net.hosts.file=stubs/hosts; the server reads its data from the folder "data" beside that file.
 * Start (as root, for ports 80 and 443): java -Djdk.net.hosts.file=stubs/hosts -cp <classes>:<org.json jar> stubs.OutsideServer
 * Clients trust it by taking the key store it writes (KEYSTORE) as trust store:
 *   -Djavax.net.ssl.trustStore=/tmp/busquery-outside.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * Tests call OutsideServer.startOnce(), which also makes their JVM trust it.
 */
public class OutsideServer {

	public static final String PASSWORD = "changeit";
	public static final File KEYSTORE = new File(System.getProperty("java.io.tmpdir"), "busquery-outside.p12");
	static KeyStore own;
	static File ownFile;
	static HashMap<String, HttpHandler> services = new HashMap<String, HttpHandler>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Outside hosts answered on 127.0.0.1:80 and :443; trust store " + KEYSTORE);
	}

	// Starts the server once in this JVM, or uses the one that already listens here, and trusts its certificate.
	public static synchronized void startOnce() throws Exception {
		if (System.getProperty("busquery.outsideserver") != null)
			return;
		try {
			start();
		} catch (BindException e) {
			System.out.println("Port 80 or 443 is taken: using the outside server that runs there, " + KEYSTORE);
		}
		trust();
		System.setProperty("busquery.outsideserver", "started");
	}

	static void start() throws Exception {
		File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
		File data = new File(hosts.getAbsoluteFile().getParentFile(), "data");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		// The certificate is self-signed, so, unlike the real hosts' certificates, it is trusted
		// only by clients that take KEYSTORE as trust store, or by a JVM that has run trust().
		https.setHttpsConfigurator(new HttpsConfigurator(makeCertificate(hostNames(hosts))));

		MakerServer maker = new MakerServer(data);
		services.put("bus.example", maker);
		services.put("bus2.example", maker);
		services.put("calretro.tech", maker);
		for (int i = 2; i <= 10; i++)
			services.put("calretro" + i + ".tech", maker);
		TransportApi transport = new TransportApi(data);
		services.put("ptx.transportdata.tw", transport);
		services.put("tdx.transportdata.tw", transport);
		services.put("maps.googleapis.com", new GooglePlaces(data));
		services.put("www.lalalocker.com", new LalaLocker(data));
		services.put("datamall2.mytransport.sg", new LtaDataMall(data));
		services.put("www.traffic.taichung.gov.tw", new TaichungFarePages(data));
		services.put("web.metro.taipei", new MetroFares(data));
		services.put("data.taipei", new OpenDataToilets(data, services.get("data.taipei")));
		services.put("data.ntpc.gov.tw", new OpenDataToilets(data, services.get("data.ntpc.gov.tw")));
		services.put("data.ntpc.gov.tw", new NtpcBusEstimates(data, services.get("data.ntpc.gov.tw")));
		services.put("opendata.epa.gov.tw", new OpenDataToilets(data, services.get("opendata.epa.gov.tw")));
		services.put("m.metro.taipei", new TaipeiMetroPages(data));
		services.put("127.0.0.1", new OldTraTimetable(data));
		services.put("api.wmata.com", new WmataApi(data));
		services.put("api.transport.nsw.gov.au", new TfnswApi(data));
		services.put("api.metro.net", new LaMetroApi(data));
		services.put("api.tisseo.fr", new TisseoApi(data));
		services.put("tfeapp.com", new TfeApi(data));
		ChicagoApi chicago = new ChicagoApi(data);
		services.put("www.ctabustracker.com", chicago);
		services.put("lapi.transitchicago.com", chicago);
		services.put("api.octranspo1.com", new OcTranspoApi(data));
		DublinApi dublin = new DublinApi(data);
		services.put("data.smartdublin.ie", dublin);
		services.put("api.irishrail.ie", dublin);
		TflApi tfl = new TflApi(data);
		services.put("countdown.api.tfl.gov.uk", tfl);
		services.put("api.tfl.gov.uk", tfl);
		services.put("developer.trimet.org", new TriMetApi(data));
		services.put("bustime.mta.info", new MtaBusTimeApi(data));
		UmoIqApi umoIq = new UmoIqApi(data);
		services.put("retro.umoiq.com", umoIq);
		services.put("opendata.toronto.ca", umoIq);
		services.put("api.tmb.cat", new TmbApi(data));
		services.put("api.opendata.metlink.org.nz", new MetlinkApi(data));
		services.put("www.stib-mivb.be", new StibPages(data));
		services.put("muovi.roma.it", new MuoviRomaPages(data));
		services.put("static.data.gov.hk", new HkTrafficCameras(data));
		HkEtaApi hkEta = new HkEtaApi(data);
		for (String host : new String[] { "data.etabus.gov.hk", "rt.data.gov.hk", "data.etagmb.gov.hk", "www.hktramways.com" })
			services.put(host, hkEta);
		services.put("static.data.gov.hk", new HkTransportData(data, services.get("static.data.gov.hk")));
		services.put("rt.data.gov.hk", new HkTransportData(data, services.get("rt.data.gov.hk")));
		EbusApi ebus = new EbusApi(data);
		for (String[] host : EbusApi.HOSTS)
			services.put(host[0], ebus);
		services.put("www.sipa.gov.tw", new SipaBus(data));
		services.put("www.mapquestapi.com", new MapQuestApi());
		services.put("tcgbusfs.blob.core.windows.net", new TaipeiBusData(data));
		HkWikiPages wiki = new HkWikiPages(data);
		for (String host : new String[] { "hkbus.wikia.com", "hkbus.fandom.com" })
			services.put(host, wiki);

		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					dispatch(exchange);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		WikiServer.start(wiki); // hkferry.fandom.com, hkrail.fandom.com on 127.0.0.2
	}

	static void dispatch(HttpExchange exchange) throws IOException {
		String host = ("" + exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		HttpHandler service = services.get(host);
		try {
			if (service == null)
				reply(exchange, 404, "text/plain", ("No stand-in for " + host).getBytes("UTF-8"));
			else
				service.handle(exchange);
		} catch (Throwable e) { // an Error too (e.g. a JSON method that the android-all org.json lacks): the client gets 500, not a wait
			e.printStackTrace();
			reply(exchange, 500, "text/plain", ("" + e).getBytes("UTF-8"));
		}
	}

	// The names of the hosts file: every word after the address, up to a '#'.
	static ArrayList<String> hostNames(File hosts) throws IOException {
		ArrayList<String> names = new ArrayList<String>();
		for (String line : Files.readAllLines(hosts.toPath())) {
			String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
			for (int i = 1; i < words.length; i++)
				names.add(words[i]);
		}
		return names;
	}

	// A key pair and a self-signed certificate for all the names, made by the JDK's keytool into KEYSTORE.
	static SSLContext makeCertificate(ArrayList<String> names) throws Exception {
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String name : names)
			san.append(",dns:").append(name);
		// made under a name of this process and then moved into place, so that runs side by side keep their own
		File made = new File(KEYSTORE.getPath() + "." + ProcessHandle.current().pid());
		made.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", made.getPath(),
				"-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "outside", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=busquery outside hosts", "-ext", san.toString()).inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed to make " + made);
		FileInputStream in = new FileInputStream(made);
		own = KeyStore.getInstance("PKCS12");
		own.load(in, PASSWORD.toCharArray());
		in.close();
		made.deleteOnExit();
		ownFile = made;
		Files.copy(made.toPath(), KEYSTORE.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(loadKeyStore(), PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	// this process's own key store once it made one, else the one in KEYSTORE
	static KeyStore loadKeyStore() throws Exception {
		if (own != null)
			return own;
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(KEYSTORE);
		store.load(in, PASSWORD.toCharArray());
		in.close();
		return store;
	}

	// Makes this JVM's https clients trust the certificate in KEYSTORE (and nothing else).
	static void trust() throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(loadKeyStore());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		// for clients that build their own trust manager from the default trust store (LalaLockerClient)
		System.setProperty("javax.net.ssl.trustStore", (ownFile != null ? ownFile : KEYSTORE).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
	}

	public static HashMap<String, String> query(HttpExchange exchange) throws IOException {
		HashMap<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		return params;
	}

	// Gzipped when the client asks for it (Accept-Encoding: gzip), as the real hosts do.
	public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (body.length > 0 && ("" + exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(body);
			gzip.close();
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
