package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyQueryInfo;

// Taiwan parking lots (Taipei, Taoyuan, Kaohsiung) for the nearby map, and the Taipei parking-lot CSV.
public class GetParkingLot {

	public void getTpeParkingLot(String tmpDir, String outCsv) {
		throw new UnsupportedOperationException("not written yet: GetParkingLot.getTpeParkingLot");
	}

	public NearbyQueryInfo parseParkingLotTpe(String raw) {
		throw new UnsupportedOperationException("not written yet: GetParkingLot.parseParkingLotTpe");
	}

	public NearbyQueryInfo parseTaoParkingLot() {
		throw new UnsupportedOperationException("not written yet: GetParkingLot.parseTaoParkingLot");
	}

	public NearbyQueryInfo parseKsnParkingLot() {
		throw new UnsupportedOperationException("not written yet: GetParkingLot.parseKsnParkingLot");
	}
}
