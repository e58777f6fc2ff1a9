/*
 * Stand-in for the voice descriptor of the Nuance Vocalizer TTS SDK (commercial, not served by any
 * registry). Only the members the suite calls.
 */
package com.nuance.android.vocalizer;

public class VocalizerVoice {
	private final String voiceName;
	private final String language;

	VocalizerVoice(String voiceName, String language) {
		this.voiceName = voiceName;
		this.language = language;
	}

	public String getVoiceName() {
		return voiceName;
	}

	boolean matches(String name, String lang) {
		return (name == null || name.equalsIgnoreCase(voiceName)) && (lang == null || lang.equalsIgnoreCase(language));
	}
}
