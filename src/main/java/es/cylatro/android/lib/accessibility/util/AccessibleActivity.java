/*
 * Contract for an activity that exposes its accessibility helpers (text processing, sounds, input,
 * speech, braille and UI management) along with its shared preferences. It also receives callbacks
 * for preference changes and for the notification service connecting or disconnecting.
 */
package es.cylatro.android.lib.accessibility.util;

import android.content.SharedPreferences;

import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;

public interface AccessibleActivity{
	
	public TextProcessor getTextProcessor();
	public SoundManager getSoundManager();
	public AccessibilityInputManager getAccessibilityInputManager();
	public AccessibleActivityUtil getAccessibleActivityUtil();
	public SpeechClient getSpeechClient();
	public BrailleClient getBrailleClient();
	public AccessibleActivityUIManager getActivityUIManager();
	public SharedPreferences getSharedPreferences();
	public void onHandleSharedPreferenceChanged(SharedPreferences prefs, String key);
	public void onNotificationServiceConnected();
	public void onNotificationServiceDisconnected();
	

}
