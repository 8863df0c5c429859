package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's nearby-layer downloads /DownloadBusData/<name>.zip and <name>.zip.version (the camera,
 * bike, speed-camera, toilet and face-mask CSVs that the tools upload there): the zip holds the files of the
 * folder stubs/data/nearby/DownloadBusData/<name> at its root, zipped on request; the version is the time of the
 * newest of them (yyyyMMdd-HHmmss), as the tools write it, so it changes only when the data does.
 */
public class NearbyFiles implements HttpHandler {

	File folders;

	public NearbyFiles(File data) {
		folders = new File(data, "nearby/DownloadBusData");
	}

	// one path for each layer's zip and its version
	public static void register(HashMap<String, HttpHandler> scripts, File data) {
		NearbyFiles files = new NearbyFiles(data);
		File[] layers = files.folders.listFiles();
		for (int i = 0; layers != null && i < layers.length; i++) {
			scripts.put("/DownloadBusData/" + layers[i].getName() + ".zip", files);
			scripts.put("/DownloadBusData/" + layers[i].getName() + ".zip.version", files);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File folder = new File(folders, path.replaceFirst("^/DownloadBusData/", "").replaceFirst("\\.zip(\\.version)?$", ""));
		File[] files = folder.listFiles();
		Arrays.sort(files);
		if (path.endsWith(".version")) {
			long newest = 0;
			for (File file : files)
				newest = Math.max(newest, file.lastModified());
			OutsideServer.reply(exchange, 200, "text/plain", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(newest)).getBytes("UTF-8"));
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File file : files) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		zip.close();
		OutsideServer.reply(exchange, 200, "application/zip", bytes.toByteArray());
	}
}
