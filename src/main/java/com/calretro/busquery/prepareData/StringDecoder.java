package com.calretro.busquery.prepareData;

// Decodes the obfuscated addresses: a 2-char marker ("EN"), then the text in every second character.
public class StringDecoder {
	public static String decode(String encoded) {
		StringBuilder builder = new StringBuilder();
		for (int i = 2; i < encoded.length(); i += 2)
			builder.append(encoded.charAt(i));
		return builder.toString();
	}
}
