package es.cylatro.android.lib.accessibility.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Speech recognition facade; getInstance picks an implementation once, based on the platform API
 * level of the running device.
 */
public abstract class AccessibleASR {
	/*****************************************************
	 * ABSTRACT METHODS
	 *****************************************************/
	/**
	 * Start ASR
	 * @param context
	 * @param listener AccessibleASRListener to receive callback events
	 */
	public abstract boolean startVoiceRecognizer(Context context, AccessibleASRListener listener);

	/**
	 * Stop listening; results are still posted to the listener.
	 */
	public abstract boolean stopRecognizer();

	/**
	 * Cancel the current ASR processing if possible (onASRResults will not be invoked)
	 */
	public abstract boolean cancelRecognizer();
	
	/**
	 * Free ASR resources. After this, you'll have to call again startVoiceRecognizer
	 */
	public abstract void shutDown();
	
	
	private static class Holder {
		/**
		 * Initialized lazily on first access of Holder, so the API level check and construction
		 * run only when getInstance is first called, and the JVM class-initialization lock makes
		 * it happen once.
		 */
		private static final AccessibleASR sInstance;
		static {
			 // SpeechRecognizer only exists from API level 8, so older devices get a stub that
			 // never touches it.
			 if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				sInstance = new AccessibleASROld();	 
			 } else { // API level 8 or up
				sInstance = new AccessibleASRNew();
			 }
		}
	}
	
	
	/*****************************************************
	 * STATIC METHODS
	 *****************************************************/
	/**
	 *  Return an instance of AccessibleASR object
	 * @return AccessibleASR
	 */
	public static AccessibleASR getInstance() {
		return Holder.sInstance;
	}
	
	
	/*****************************************************
	 * API LEVEL 8- IMPLEMENTATION
	 *****************************************************/
	private static class AccessibleASROld extends AccessibleASR {
		// No ASR available, return always false
		public boolean startVoiceRecognizer(Context context, AccessibleASRListener listener) {
			// The stub reports failure through the listener as well as the return value, using -1,
			// which equals ERROR_CODE_NOTINSTALLED.
			if( null != listener ) {
				listener.onASRError(AccessibleASRListener.ERROR_CODE_NOTINSTALLED);
			}
			return false;
		}

		public boolean stopRecognizer() {
			return false;
		}
		
		public void shutDown() {			
		}

		public boolean cancelRecognizer() {			
			return false;
		}
	}
	
	
	/*****************************************************
	 * API LEVEL 8+ IMPLEMENTATION
	 *****************************************************/
	private static class AccessibleASRNew extends AccessibleASR {
		private SpeechRecognizer recognizer = null;
		private Context context = null;
		private AccessibleASRListener listener = null;
		
		/**
		 * Forwards only start, error and results to the current listener; exceptions thrown by the
		 * listener are swallowed so they never reach the recognizer's callback thread.
		 */
		private class NewRecognizerListener implements RecognitionListener {
			public void onBeginningOfSpeech() {
			}
			
			public void onBufferReceived(byte[] buffer) {
			}
			
			public void onEndOfSpeech() {
			}
			
			public void onError(int error) {
				
				try {		
					// listener is read at call time, so after cancelRecognizer clears it, later
					// errors and results are dropped.
					if( null != listener ) {				
						listener.onASRError(error);
					}
				}
				catch( Exception ex ) {
				}
			}
			
			public void onEvent(int eventType, Bundle params) {				
			}
			
			public void onPartialResults(Bundle partialResults) {
			}
			
			public void onReadyForSpeech(Bundle params) {
				try {					
					if( null != listener )
						listener.onASRStarted();
				}
				catch( Exception ex ) {
				}
			}

			public void onResults(Bundle results) {
				try {
					if( null != listener ) {
						// May be null if the bundle carries no results; the listener receives that
						// null as is.
						ArrayList<String> resultsList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
						listener.onASRResults(resultsList);
					}
				}
				catch( Exception ex ) {
				}
			}

			public void onRmsChanged(float rmsdB) {
			}
		}
		
		
		/**
		 * Returns true only when startListening was reached; a null listener returns false without
		 * any callback, while a missing recognizer is reported through onASRError and also returns
		 * false.
		 */
		public boolean startVoiceRecognizer(Context context, AccessibleASRListener listener) {
			boolean started = false;
			
			if( listener==null )
				return started;
			
			try {
				this.listener = listener;
				this.context = context;
				
				// Check if is an ASR Available in the device
				if( !SpeechRecognizer.isRecognitionAvailable(context) )
					listener.onASRError(AccessibleASRListener.ERROR_CODE_NOTINSTALLED); // Is not available at this point, return ERROR_CODE_NOTINSTALLED
				else {

					// Create toolkit for speech recognition
					if( recognizer==null ) {
						// The recognizer is created once and reused across starts until shutDown
						// clears it.
						recognizer = SpeechRecognizer.createSpeechRecognizer(context);
					}
					
					if( null == recognizer ) {
						// Internal error
						listener.onASRError(AccessibleASRListener.ERROR_CODE_NOTINSTALLED);
					}
					else {	
						// Create a new instance of speech recognizer listener
						recognizer.setRecognitionListener(new NewRecognizerListener());
						
						// Initialize an intent to provide start info
						Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Mobile Accessibility");
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						// Identifies the caller to the recognition service by this context's
						// package.
						intent.putExtra("calling_package", this.context.getPackageName());
						
						// Start listening
						Log.i("EDIT","Starting listening");
						recognizer.startListening(intent);
						started = true;
					}	
				}
			}
			catch( Exception ex ) {
				// Failures after the listener was stored leave it set, so a later callback from an
				// earlier session can still reach it.
				Log.e("EDIT", "startVoiceRecognizer EXCEPTION: " + ex);
			}
			
			return started;
		}
		
		public boolean stopRecognizer() {
			if( null != recognizer ) 
				recognizer.stopListening();
			
			// Returns true even when no recognizer exists.
			return true;
		}
		
		public boolean cancelRecognizer() {
			try {
				if( null != recognizer ) {
					// Clear listener reference because we don't want receive callback events when asr is shutting down
					listener = null;
					recognizer.cancel();
					return true;
				}
			}
			catch( Exception ex ) {				
			}
			return false;
		}

		public void shutDown() {
			// Destroy and clear recognizer
            try {
            	if( null != recognizer ) {
                    recognizer.destroy();
                    // Nulled so the next startVoiceRecognizer creates a new recognizer instead of
                    // reusing a destroyed one.
                    recognizer = null;
                }
            }
            catch( Exception ex ) {
            }
		}
	}
}
