package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerPoolTest {

	@Test
	public void choiceWrapsAroundTheServerList() {
		ServerPool.setServers(new String[] { "a/", "b/", "c/" });
		// Index 4 over three servers wraps to 1 ("b/"), so the next is 2, and 5 wraps to 2 as
		// well.
		ServerPool.setIndex(4);
		assertEquals("b/", ServerPool.current());
		assertEquals(2, ServerPool.nextIndex());
		assertEquals("c/", ServerPool.serverAt(5));
		assertEquals(2, ServerPool.indexOf("c/"));
		assertEquals(-1, ServerPool.indexOf("d/"));
		ServerPool.setIndex(2);
		// From the last index the next one goes back to 0.
		assertEquals(0, ServerPool.nextIndex());
	}
}
