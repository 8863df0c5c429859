package com.calretro.busquerysystemsfm.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

// Speaks a text with Android's TextToSpeech; the text given before the engine is ready is spoken once it is
public class TTS implements TextToSpeech.OnInitListener {
	TextToSpeech textToSpeech;
	String mLanguage;
	String pendingText;
	boolean bReady = false;

	// lang is the UI language ("Zh_tw"/"En") or a city code
	public TTS(Context context, String text, String lang) {
		mLanguage = lang == null ? "" : lang;
		pendingText = text;
		textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS)
			return;
		bReady = true;
		if (pendingText != null) {
			speak(pendingText);
			pendingText = null;
		}
	}

	public void speak(String text) {
		if (text == null || textToSpeech == null)
			return;
		if (!bReady) {
			pendingText = text;
			return;
		}
		textToSpeech.setLanguage(getLocale(text));
		textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "busquery" + System.currentTimeMillis());
	}

	// Chinese text is read in Chinese (Cantonese for Hong Kong), other text in the UI language or English
	Locale getLocale(String text) {
		String lang = mLanguage.toLowerCase();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 0x4e00 && c <= 0x9fff) || (c >= 0x3400 && c <= 0x4dbf)) {
				if (lang.startsWith("hk"))
					return new Locale("zh", "HK");
				return Locale.TAIWAN;
			}
		}
		return Locale.ENGLISH;
	}

	public void shutDown() {
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
		}
		bReady = false;
	}
}
