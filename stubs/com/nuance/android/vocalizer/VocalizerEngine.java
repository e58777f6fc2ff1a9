/*
 * Stand-in for the engine of the Nuance Vocalizer TTS SDK (commercial, not served by any registry).
 * Plain stand-in with only the members the suite calls: one voice; speak writes the text as a line
 * "[speech] <text>" on standard output and reports the element started and completed to the
 * listener, from the looper of the thread that built the engine, as the engine's own thread would.
 */
package com.nuance.android.vocalizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VocalizerEngine {
	private static final VocalizerVoice VOICE = new VocalizerVoice("Default", "en-US");

	private final Handler handler;
	private VocalizerEngineListener listener;
	private VocalizerVoice currentVoice;
	private int volume, rate, pitch;	// kept for the voice; the stand-in writes text only
	private String speakingId;

	public VocalizerEngine(Context context) {
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : context.getMainLooper());
	}

	public void setListener(VocalizerEngineListener listener) {
		this.listener = listener;
	}

	public void initialize() {
	}

	public void release() {
		stop();
		currentVoice = null;
	}

	public VocalizerVoice[] getVoiceList() {
		return new VocalizerVoice[] { VOICE };
	}

	public VocalizerVoice[] getVoiceCandidateList(String name, String language, int flags) {
		return VOICE.matches(name, language) ? getVoiceList() : new VocalizerVoice[0];
	}

	public void loadVoice(VocalizerVoice voice) {
		if (voice != VOICE)
			throw new IllegalArgumentException("Unknown voice");
		currentVoice = voice;
	}

	public VocalizerVoice getCurrentVoice() {
		return currentVoice;
	}

	public void setSpeechVolume(int volume) {
		this.volume = volume;
	}

	public void setSpeechRate(int rate) {
		this.rate = rate;
	}

	public void setSpeechPitch(int pitch) {
		this.pitch = pitch;
	}

	/** Returns the utterance id when the element is accepted, null when no voice is loaded. */
	public synchronized String speak(final String text, boolean ssml, final String uttId) {
		if (currentVoice == null || text == null)
			return null;
		speakingId = uttId;
		System.out.println("[speech] " + text);
		handler.post(new Runnable() {
			public void run() {
				report(uttId);
			}
		});
		return uttId;
	}

	private void report(String uttId) {
		VocalizerEngineListener l = listener;
		synchronized (this) {
			if (uttId == null || !uttId.equals(speakingId))
				return;
			speakingId = null;
		}
		if (l != null) {
			l.onSpeakElementStarted(uttId);
			l.onSpeakElementCompleted(uttId);
		}
	}

	/** Drops the element being spoken: a stopped element is not reported as completed. */
	public synchronized void stop() {
		speakingId = null;
		handler.removeCallbacksAndMessages(null);
	}

	public synchronized boolean isSpeaking() {
		return speakingId != null;
	}
}
