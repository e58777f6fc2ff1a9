/*
 * Callback interface through which SpeechClient reports that the speech server has been bound or
 * lost.
 */
package es.cylatro.android.lib.accessibility.speech;

public interface SpeechConnectionListener {
	public void onSpeechServerConnected();
	public void onSpeechServerLost();
}
