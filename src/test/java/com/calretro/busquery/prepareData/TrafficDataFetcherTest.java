package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import com.calretro.busquery.util.LocationInfo;

import stubs.OutsideServer;

public class TrafficDataFetcherTest {

	// TrafficDataFetcher.main's job: the shapes of the congested freeway and highway sections. The stand-in's data
	// keeps one freeway section jammed at every hour and the others too fast for the levels the fetcher asks.
	@Test
	public void congestedSectionsComeWithTheirShapeAsLatLng() throws Exception {
		OutsideServer.startOnce();
		ArrayList sections = new TrafficDataFetcher().fetchSectionPaths();
		// Only the jammed freeway section comes back; the faster ones are dropped.
		assertEquals(1, sections.size());
		ArrayList path = (ArrayList) sections.get(0);
		assertEquals(3, path.size());
		LocationInfo first = (LocationInfo) path.get(0);
		// Each point has its latitude first and its longitude second.
		assertEquals(25.0623, first.latitude, 1e-9);
		assertEquals(121.5312, first.longitude, 1e-9);
	}
}
