/*
 * Holds a place's name, address, phone and website together with the MetroDataDownloader it is
 * bound to.
 */
package com.calretro.busquery.prepareData;

public class PendingRecord {
	String name;
	String address;
	String phone;
	String website;
	final MetroDataDownloader owner;

	public PendingRecord(MetroDataDownloader owner) {
		this.owner = owner;
	}
}
