/*
 * Callback contract through which a speech recognizer reports its start, candidate matches and
 * errors.
 */
package es.cylatro.android.lib.accessibility.asr;

import java.util.ArrayList;

public interface AccessibleASRListener {
	int ERROR_CODE_NOTINSTALLED = -1;
	
	int ERROR_CODE_OTHER = -2;
	
	
	public void onASRStarted();
	
	public void onASRResults(ArrayList<String> matches);
	
	public void onASRError(int errorCode);
}
