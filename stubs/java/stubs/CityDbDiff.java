package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.calretro.busquery.prepareData.BusDataDiff;
import com.calretro.busquery.util.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's diff files /citydb5_diff/<db>_<routetag>.zip (made on his server by DataPreparer).
 * The diff is computed on request, with the maker's own BusDataDiff.writeDiff, from the client's version of the DB
 * (stubs/data/dbversions/<db>_<routetag>) to the newest one served (stubs/data/www/citydb5/<db>).
 */
public class CityDbDiff implements HttpHandler {

	File versions;
	File newest;

	public CityDbDiff(File data) {
		versions = new File(data, "dbversions");
		newest = new File(data, "www/citydb5");
	}

	// "busdb_20250101-000000" or "/citydb5_diff/busdb_20250101-000000.zip": an old version of a DB that is served
	public boolean has(String diff) {
		String name = new File(diff).getName().replaceFirst("\\.zip$", "");
		return !name.contains("..") && new File(versions, name).isDirectory() && new File(newest, name.replaceFirst("_[^_]*$", "")).isDirectory();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String name = new File(exchange.getRequestURI().getPath()).getName().replaceFirst("\\.zip$", "");
		File tmp = Files.createTempDirectory("citydb5_diff").toFile();
		File diff = new File(tmp, name);
		BusDataDiff.writeDiff(new File(versions, name).getPath(), new File(newest, name.replaceFirst("_[^_]*$", "")).getPath(), diff.getPath());
		byte[] zip = MakerServer.zip(diff);
		FileUtil.delete(tmp.getPath(), true);
		OutsideServer.reply(exchange, 200, "application/zip", zip);
	}
}
