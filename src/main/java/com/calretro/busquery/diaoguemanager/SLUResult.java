package com.calretro.busquery.diaoguemanager;

import java.util.HashMap;

// what api.ai understood of one utterance: the intent, its slots and the reply template
public class SLUResult {
	private String inputSpeech;
	private String intentionId; // "" when no intent was recognised
	private String responseText; // may hold @@time, @@route and @@station
	private HashMap parameters = new HashMap(); // station, tostation, fromstation, routeid

	public SLUResult(String inputSpeech, String intentionId, String responseText) {
		this.inputSpeech = inputSpeech;
		this.intentionId = intentionId;
		this.responseText = responseText;
	}

	public String getInputSpeech() {
		return inputSpeech;
	}

	public String getIntentionId() {
		return intentionId;
	}

	public String getResponseText() {
		return responseText;
	}

	public String getParameter(String key) {
		return (String)parameters.get(key);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}
}
