/*
 * Static pool of server names in which a shared index picks the current server; current, serverAt,
 * nextIndex and randomIndex reduce indices modulo the array length.
 */
package com.calretro.busquery.prepareData;

public class ServerPool {

	static int index = 0;
	
	static String[] servers = {
		"busxx*exampleyy*", "bus2xx*exampleyy*"
	};
	
	
	public static int indexOf(String domain) {
		try {
			for (int i = 0; i < servers.length; i++) {
				if (servers[i].equals(domain))
					return i;
			}
		} catch (Exception e) {
		}
		
		return -1;
	}
	public static String current() {

		
		return servers[index % servers.length];
	}

	public static void setIndex(int i) {
		index = i;
	}
	
	public static void setServers(String[] servs)
	{
		// Copies the given array so later changes to the caller's array do not alter the pool.
		servers = new String[servs.length];
		for (int i = 0; i < servers.length; ++i)
			servers[i] = servs[i];
	}

	public static int randomIndex() {
		return ((int) (Math.random()*servers.length))%servers.length;
	}
	public static String serverAt(int ind) {
		return servers[ind % servers.length];
	}
	public static int nextIndex() {
		// With two servers and index 1, this gives (1 + 1) % 2 = 0; index itself is not changed.
		return (index + 1) % servers.length;
	}
	public static int serverCount() {
	   return servers.length;
   }
}
