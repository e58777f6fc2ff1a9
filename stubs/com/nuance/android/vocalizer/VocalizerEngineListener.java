/*
 * Stand-in for the listener interface of the Nuance Vocalizer TTS SDK (commercial, not served by
 * any registry). Only the members the suite implements.
 */
package com.nuance.android.vocalizer;

public interface VocalizerEngineListener {
	void onStateChanged(int oldState);

	void onSpeakElementStarted(String uttId);

	void onSpeakElementCompleted(String uttId);
}
