/*
 * Groups a place's name, address, phone and website with its PlaceDetailQuery; only owner is
 * final, so code in the package can change the other fields.
 */
package com.calretro.busquery.prepareData;

public class StopRecord2 {
	final PlaceDetailQuery owner;
	String name;
	String address;
	String phone;
	String website;
	public StopRecord2(PlaceDetailQuery owner, String name,String address, String phone, String website) {
		super();
		this.owner = owner;
		this.name = name;
		this.address = address;
		this.phone = phone;
		this.website = website;
	}
	
}
