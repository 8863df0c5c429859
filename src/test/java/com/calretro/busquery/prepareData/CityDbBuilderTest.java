package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import stubs.OutsideServer;

// A Taiwan city's DB rebuilt by the DB tool (DataPreparer.downloadAndDiffCity) from the transport API's stops of the
// routes, which the replacement server answers from the served Taichung DB: the same routes, stops and stop locations.
public class CityDbBuilderTest {

	// the file's lines: of a route only the destination, departure, name and company, and id (the API gives no
	// English names of a route's ends, the tool takes those of its end stops), the stop locations' lon and lat as numbers
	static HashSet<String> lines(File file) throws Exception {
		// A set, so neither line order nor duplicate lines count in the comparison.
		HashSet<String> lines = new HashSet<String>();
		for (String line : Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
			// split drops trailing empty fields, so "a,b,," gives 2 fields. copyOf then pads a
			// short route line with null, which join writes as "null".
			String[] f = line.split(",");
			if (file.getName().equals("stoplocation"))
				line = f[0] + "," + Double.parseDouble(f[1]) + "," + f[2] + "," + Double.parseDouble(f[3]) + "," + f[4] + "," + f[5];
			lines.add(file.getName().equals("route") ? String.join(",", Arrays.copyOf(f, 4)) : line);
		}
		return lines;
	}

	@Test
	public void taichungDbFromTransportApi() throws Exception {
		OutsideServer.startOnce();
		File work = Files.createTempDirectory("citydb").toFile();
		File old = new File("stubs/data/www/citydb5/bustaichungdb");
		new File(work, "citydb/bustaichungdb").mkdirs();
		for (String name : new String[] { "route", "stop", "stoplocation", "routecount.txt", "routetag" })
			Files.copy(new File(old, name).toPath(), new File(work, "citydb/bustaichungdb/" + name).toPath());
		// These are the tool's static paths, set before the run. The timestamp is what the built
		// routetag must hold.
		DataPreparer.cityDbDir = work + "/citydb";
		DataPreparer.todayDbDir = work + "/today";
		DataPreparer.diffDir = work + "/diff";
		DataPreparer.timestamp = "20261211-030000";
		// indexOf gives -1 for a code not in cityCodes.
		DataPreparer.downloadAndDiffCity(Arrays.asList(CityConstants.cityCodes).indexOf("tch"));
		File built = new File(work, "today/bustaichungdb");
		// routetag is left out here because it holds the timestamp, which is checked below.
		for (String name : new String[] { "route", "stop", "stoplocation", "routecount.txt" })
			assertEquals(name, lines(new File(old, name)), lines(new File(built, name)));
		assertEquals("20261211-030000", new String(Files.readAllBytes(new File(built, "routetag").toPath()), "UTF-8"));
	}

	// the app's "rinfo" setting: the route id length of the city by its index, -1 where the TDX RouteID is used whole
	@Test
	public void routeIdLengthByCityIndex() {
		assertEquals("5", BusQueryFacade.GetCityBusInfo(Arrays.asList(CityConstants.cityCodes).indexOf("hsn")));
		assertEquals("-1", BusQueryFacade.GetCityBusInfo(Arrays.asList(CityConstants.cityCodes).indexOf("tpe")));
	}
}
