package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.util.FileUtil;

import stubs.OutsideServer;

// ToiletDataFetcher's job as its main runs it: the toilets of the three open-data APIs into toiletData/toilet.csv
public class ToiletDataFetcherTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String[] lines;

	@BeforeClass
	public static void runTool() throws Exception {
		OutsideServer.startOnce();
		String file = tmp.getRoot() + "/toiletData/toilet.csv";
		// Only the temporary root exists beforehand, so writeCsv has to make the toiletData
		// folder.
		new ToiletDataFetcher().writeCsv(file);
		lines = FileUtil.readLine(file);
	}

	@Test
	public void toiletsOfTaipeiNewTaipeiAndTheEpaAreWritten() {
		// The eight lines are the notice line, which has 0.0,0.0 coordinates, and seven toilets.
		assertEquals(8, lines.length);
		assertEquals("公共廁所查詢,目前提供的縣市如下@@基隆/台北/新北/桃園/竹南/苗栗/宜蘭/高雄/屏東/南投/花蓮,0.0,0.0", lines[0]);
		assertEquals("大安森林公園,臺北市大安區新生南路二段1號,25.03296,121.53532", lines[3]);
		assertEquals("板橋車站,新北市板橋區縣民大道二段7號,25.01426,121.46287", lines[4]);
		assertEquals("花蓮火車站,花蓮縣花蓮市國聯一路100號,23.99302,121.6015", lines[7]);
	}

	// a toilet that a second source lists again is kept once, as the first gave it; the features flagged go before the address
	@Test
	public void aToiletListedTwiceIsKeptOnceWithItsFeatures() {
		// Each flagged feature is prefixed "v", and "@@" parts the features from the address.
		assertEquals("臺北市政府,v行動不便者 v親子廁間 @@臺北市信義區市府路1號,25.03752,121.56442", lines[1]);
		assertEquals("捷運市政府站,v行動不便者 v貼心公廁 @@臺北市信義區忠孝東路五段2號,25.04108,121.56531", lines[2]);
		assertEquals("基隆火車站,基隆市仁愛區港西街5號,25.13188,121.73963", lines[6]);
	}
}
