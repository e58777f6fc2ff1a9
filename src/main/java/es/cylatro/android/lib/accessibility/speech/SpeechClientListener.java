/*
 * Callback interface that receives the id of a speakNotify item once the server reports that the
 * item has finished.
 */
package es.cylatro.android.lib.accessibility.speech;

public interface SpeechClientListener {
	public void onSpeechCompleted(String id);
}
