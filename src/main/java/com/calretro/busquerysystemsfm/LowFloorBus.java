package com.calretro.busquerysystemsfm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;

// The low-floor buses (raw "lowfloorbus": one plate number a line) and the bus operators' names
// (raw "operatorinfo": "id,chinese name,english name" a line), read by DBResource when the DB is loaded
public class LowFloorBus {
	static HashSet<String> lowFloorPlates = new HashSet<String>();
	static HashMap<String, String> operatorName = new HashMap<String, String>();

	public static void readLowFloorBus(InputStream is) throws IOException {
		HashSet<String> plates = new HashSet<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.trim().isEmpty()) {
				plates.add(line.trim());
			}
		}
		lowFloorPlates = plates;
	}

	public static void readOperatorName(InputStream is, String lang) throws IOException {
		HashMap<String, String> names = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] terms = line.split(",");
			if (terms.length >= 3) {
				names.put(terms[0].trim(), (lang != null && lang.equals("En")) ? terms[2].trim() : terms[1].trim());
			}
		}
		operatorName = names;
	}

	public static boolean isLowFloorBus(String plateNum) {
		return plateNum != null && lowFloorPlates.contains(plateNum.trim());
	}
}
