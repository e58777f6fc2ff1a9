/*
 * Binds to a speech server service in a package chosen by package name and signature, and forwards
 * speech requests to it over the ISpeechServer binder interface. connect() only starts an
 * asynchronous bind: MyServiceConnection later stores the remote interface in mService and reports
 * through SpeechConnectionListener, and every speak, stop and mute call does nothing until then.
 * Before each request the text passes through an optional TextProcessor, whose settings may be
 * swapped for the length of the call, and rate and pitch come from the caller or from values
 * loaded from shared preferences. speakNotify registers a listener under a generated id; the
 * server's completion callback posts that id to a Handler, so the listener runs on the thread that
 * built the client. release() unbinds and drops queued callbacks.
 */
package es.cylatro.android.lib.accessibility.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityManagerUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SpeechClient extends ISpeechCallback.Stub {

	/**
	 * Priority values are passed unchanged to the server's speak and stop calls.
	 */
	public static final int PRIORITY_BRAILLE = 21;
	public static final int PRIORITY_STANDARD = 1;
	public static final int PRIORITY_CONTROL_FOCUS = 10;
	public static final int PRIORITY_WINDOW_INFO = 15;
	public static final int PRIORITY_CONTROL_NAVIGATION = 20;
	public static final int PRIORITY_NOTIFICATION = 10000;
	public static final int PRIORITY_REVIEW_CURSOR_MOVE = 18;
	public static final int PRIORITY_REVIEW_CURSOR_ENTER = 40;
	public static final int PRIORITY_REVIEW_CURSOR_LEAVE = 19;
	public static final int PRIORITY_VIRTUAL_KEYBOARD = 21;

	public static final String SYSTEM_VOICE = "system";
	
	/**
	 * Null until the service connects and again after it disconnects or release() runs.
	 */
	private ISpeechServer mService;
	private SpeechConnectionListener connListener = null;
	private Handler handler = null;
	/**
	 * Maps ids handed out by speakNotify to the listeners waiting for those items to finish.
	 */
	private Hashtable<String, SpeechClientListener> callbackList = new Hashtable<String, SpeechClientListener>();
	/**
	 * Counter appended to generated ids so that each speakNotify call from this client gets a
	 * distinct id.
	 */
	private int idCount = 0;
	private TextProcessor textProcessor = null;
	private int speechRate = SpeechCommon.DEFAULT_RATE;
	private int speechPitch = SpeechCommon.DEFAULT_PITCH;
	/**
	 * Stays null until preferences are loaded; sent to the server before each plain speak call.
	 */
	private String voiceName = null;
	private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();

	private static final String TAG = "SpeechServer";

	private static final int MESSAGE_CALLBACK = 1;
	private static final int MAX_CALLBACK_LIST = 100;
	
	private Context context;
	private MyServiceConnection mConnection = null;
	
	/**
	 * Android calls these methods on the main thread once the bind started in connect() completes
	 * or the service goes away.
	 */
	final class MyServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				mService = ISpeechServer.Stub.asInterface(service);
				if (connListener != null) {
					connListener.onSpeechServerConnected();
				}
			} catch (Exception ex) {
				Log.v(TAG, "onServiceConnected EXCEPTION: " + ex);
			}
		}

		/**
		 * mConnection is kept here, so connect() keeps returning false until release() clears it.
		 */
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Client is disconnected from server");
			mService = null;
			if (connListener != null) {
				connListener.onSpeechServerLost();
			}
		}
	};
	
	
	public SpeechClient(Context context) {
		this.context = context;
		// A Handler made with no Looper argument uses the constructing thread's Looper, so this
		// thread must have one.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_CALLBACK)
					processCallback((String) msg.obj);
			}
		};
	}

	/**
	 * Returns true only when already connected; a new bind always returns false because the
	 * connection arrives later through MyServiceConnection.
	 */
	public boolean connect() {
		boolean res = true;
		if (mService == null) { 
			// A non-null mConnection without mService means a bind is already pending, so no
			// second bind is started.
			if (mConnection != null) {
				return false;
			}
			try {
				mConnection = new MyServiceConnection();
				
				// Bind explicitly to the preferred package that provides the speech server service.
				Intent i = new Intent();
				i.setClassName(resolvePreferredServicePackage(context, "es.cylatro.android.lib.accessibility.speech.SpeechServer"), 
							   "es.cylatro.android.lib.accessibility.speech.SpeechServer");
				i.setAction(ISpeechServer.class.getName());
				// When bindService refuses, the connection object is cleared and unbound so that a
				// later connect() can try again.
				if(!context.bindService(i, mConnection, Context.BIND_AUTO_CREATE)){
					Log.e(TAG, ">> Could not connect to speech server"); 
					MyServiceConnection failed = mConnection;
					mConnection = null;
					context.unbindService(failed);
				}
			} catch (Exception ex) {
				Log.v(TAG, "EXCEPTION CONNECTING TO NOTIFICATION SERVICE: " + ex);
				mConnection = null;
			}
			res = false;
		}
		return res;
	}
	

	  /**
	   * Method: resolvePreferredServicePackage
	   * 
	   * Finds the package that implements a service. If this application's own package
	   * implements it, that package is returned; otherwise the first package found is returned
	   * when it is signed like this application. If none are found null is returned.
	   * 
	   * @param context
	   * @param intentAction
	   * 
	   * @return - the package to use to implement the service.
	   */
		private String resolvePreferredServicePackage(Context context, String intentAction){
			String ret = null;
			try{
				String thisAppPackage = context.getApplicationContext().getPackageName();	
	            PackageManager pm = context.getPackageManager();
                List<ResolveInfo> list = pm.queryIntentServices(new Intent(intentAction), PackageManager.MATCH_DEFAULT_ONLY);   
                // The first match, when signed like this app, is the fallback; the loop below
                // overrides it when this app's own package provides the service.
                if(list.size() > 0 && pm.checkSignatures(thisAppPackage, list.get(0).serviceInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
                	ret = list.get(0).serviceInfo.packageName;
                }
                for(ResolveInfo info : list) {
                	if(info.serviceInfo.packageName.compareTo(thisAppPackage) == 0) {
                		ret = info.serviceInfo.packageName;
                		break;
                	}
                }
			}catch(Exception ex){}
			// Any exception from the package queries leaves whatever was found so far, which may
			// be null.
			return ret;
		}
	
	
	public boolean release() {
		if (mService != null || mConnection != null) {
			// Removing queued completion messages keeps listeners from firing after release.
			handler.removeMessages(MESSAGE_CALLBACK);
			mService = null;
			if(mConnection!=null) {
				try {
					context.unbindService(mConnection);
				} catch(Exception ex) {
					Log.e(TAG, "Exceptiong disconnecting from speech server: " + ex);
				}
				// The connection is dropped whether or not the unbind succeeded.
				mConnection = null;
			}
		}
		return true;
	}
	
	private void addToCallbackList(String id, SpeechClientListener listener) {
		if (id != null && listener != null) {
			// The check runs before the insert, so the table peaks at 101 entries; the entry
			// evicted is the first key the Hashtable enumeration yields, which need not be the
			// oldest.
			if (callbackList.size() > MAX_CALLBACK_LIST) {
				String id2 = callbackList.keys().nextElement();
				callbackList.remove(id2);
			}
			callbackList.put(id, listener);
		}
	}
	
	private void removeFromCallbackList(String id) {
		if (id != null)
			 callbackList.remove(id);
	}
	
	/**
	 * Runs on the handler thread; the entry is removed even when its listener is missing, so each
	 * id is reported at most once.
	 */
	private void processCallback(String id) {
		if (id != null) {
			SpeechClientListener listener = callbackList.get(id);
			if (listener != null) {
				listener.onSpeechCompleted(id);
			}
			removeFromCallbackList(id);
		}
	}
	
	
	/**
	 * Method: onHandleSharedPreferenceChanged
	 * Reloads speech rate, pitch and voice name from the shared preferences.
	 * A null key reloads all of them.
	 * 
	 * @param preferences
	 * @param key
	 */
	public void onHandleSharedPreferenceChanged(SharedPreferences preferences, String key){
		try {
			if (key == null || key.compareTo("access_commonprefs_speechrate") == 0
				|| key.compareTo("access_commonprefs_speechpitch") == 0) {
				// Rate and pitch are stored as strings and clamped to 0..10, so "15" gives 10; a
				// non-numeric value throws and the catch leaves the remaining values unchanged.
				String r = preferences.getString("access_commonprefs_speechrate", String.valueOf(SpeechCommon.DEFAULT_RATE));
				speechRate = new Integer(r);
				speechRate = SpeechCommon.checkSpeechPropRange(speechRate);
				
				String p = preferences.getString("access_commonprefs_speechpitch", String.valueOf(SpeechCommon.DEFAULT_PITCH));
				speechPitch = new Integer(p);
				speechPitch = SpeechCommon.checkSpeechPropRange(speechPitch);
			}
			if (key == null || key.compareTo("access_commonprefs_ttsvoice") == 0) {
				voiceName = preferences.getString("access_commonprefs_ttsvoice", null);
			}
		} catch(Exception ex) {}
	}
	
	
	public void setTextProcessor(TextProcessor tp) {
		this.textProcessor = tp;
	}
	
	public TextProcessor getTextProcessor() {
		return textProcessor;
	}
	
	/**
	 * Rate and pitch come from the current fields; textSettings come from the processor, or are
	 * fresh defaults when there is no processor.
	 */
	public Properties getDefaultSpeechProps() {
		Properties props = new Properties();
		props.rate = speechRate;
		props.pitch = speechPitch;
		if (textProcessor != null) {
			props.textSettings = textProcessor.getCopyOfSettings();
		} else { 
			props.textSettings = new TextProcessor.Settings();
		}
		return props;
	}
	
	public void stop(int priority) {
		if (mService != null) {
			try {
				mService.stop(priority);
			} catch(RemoteException ex) {
				ex.printStackTrace();
				Log.e(TAG, "Exception sending stop from client: "+ ex);
			}
		}
	}
	
	/**
	 * Reports false both when disconnected and when the remote call fails.
	 */
	public boolean isMuted() {
		if (mService != null)
			try { 
				return mService.isMuted();
			} catch(RemoteException ex) {}
		return false;
	}
	
	public void setMute(boolean f) {
		if (mService != null) {
			try {
				mService.setMute(f);
			} catch(RemoteException ex) {}
		}
	}
	
	/**
	 * Method: speakAnnounce
	 * Speaks an announcement. If a non-MA system accessibility service is active, the text is
	 * announced through AccessibilityManagerUtil.makeAnnouncement(); otherwise it is spoken normally.
	 *   @param s: Sentence to speak
	 */
	public void speakAnnounce(int priority,String s){
		speakAnnounce(priority, s, null);
	}

	/**
	 * On the announcement path, priority and props are ignored.
	 */
	public void speakAnnounce(int priority, final String text,final Properties props){

		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			accManagerUtil.makeAnnouncement(context,text);
		} else {
			speak(priority, text, props);
		}
	}

	public void speak(int priority, String s) {
		speak(priority, s, null);
	}

	public void speak(int priority, String s, Properties props) {

		// IMPORTANT:
		// Disabling speech if non-MA Accessibility service is active
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
			return;
		
		if (mService != null && s != null && s.length()!=0) {
			SpeechItemProperties itemProperties =  new SpeechItemProperties();
			// The processor's current settings are saved so that any per-call textSettings in
			// props last only for this translation.
			TextProcessor.Settings oldProcessorSettings = null;
			if (textProcessor != null) {
				oldProcessorSettings = textProcessor.getSettings();
			}
			if (props != null) {
				itemProperties.pitch = props.pitch;
				itemProperties.rate = props.rate;
 				if (textProcessor != null && props.textSettings != null) {
 					textProcessor.setSettings(props.textSettings);
				}
			} else {
				// With no props, the client-wide rate and pitch are used and the processor keeps
				// its own settings.
				itemProperties.pitch = speechPitch;
				itemProperties.rate = speechRate;
			}
			if (textProcessor != null) {
				s = textProcessor.translate(s);
			}
			if (textProcessor != null && oldProcessorSettings != null) {
				textProcessor.setSettings(oldProcessorSettings);
			}
			try {
				mService.setVoiceName(voiceName);
				mService.speak(priority, s, itemProperties, null);
			} catch(Exception ex) {
				Log.e(TAG, "Exception speaking in client: "+ ex);
			}
		}
	}
	
	
	public String speakNotify(int priority, String s, SpeechClientListener listener) {
		return speakNotify(priority, s, listener, null);
	}

	/**
	 * Returns "" when speech is disabled, and null when nothing was sent, no listener was given or
	 * the remote call failed; otherwise it returns the id later passed to the listener.
	 */
	public String speakNotify(int priority, String s, SpeechClientListener listener, Properties props) {

		// IMPORTANT:
		// Disabling speech if non-MA Accessibility service is active
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
			return "";

		String id = null;
		if (mService != null && s != null && s.length()!=0) {
			SpeechItemProperties itemProperties =  new SpeechItemProperties();
			TextProcessor.Settings oldProcessorSettings = null;
			if (textProcessor != null) {
				oldProcessorSettings = textProcessor.getSettings();
			}
			if (props != null) {
				itemProperties.pitch = props.pitch;
				itemProperties.rate = props.rate;
 				if (textProcessor != null && props.textSettings != null) {
 					Log.i(TAG, "Configuring text processor: " + props.textSettings.spellMode);
 					textProcessor.setSettings(props.textSettings);
				}
			} else {
				itemProperties.pitch = speechPitch;
				itemProperties.rate = speechRate;
			}
			if (textProcessor != null) {
				s = textProcessor.translate(s);
			}
			if (textProcessor != null && oldProcessorSettings != null) {
				textProcessor.setSettings(oldProcessorSettings);
			}
			if (listener != null) {
				// With idCount at 3, the id is this client's toString() followed by "_3".
				id = this.toString() + "_" + idCount;
				idCount++;
				addToCallbackList(id, listener);
			}
			itemProperties.textId = id;
			try {
				// Passing this as the callback lets the server call onSpeechItemComplete with the
				// textId set above.
				mService.speak(priority, s, itemProperties, this);
			} catch(RemoteException ex) {
				id = null;
				ex.printStackTrace();
				Log.e(TAG, "Exception speaking in client: "+ ex);
				
			}
		}
		return id;
	}
	
	/**
	 * Called by the server on a binder thread; it posts the id as a message so processCallback
	 * runs on the handler's thread.
	 */
	public void onSpeechItemComplete(String id) {
		if (id != null) {
			Message msg = Message.obtain();
			msg.what = MESSAGE_CALLBACK;
			msg.obj = id;
			handler.sendMessage(msg);
		}
	}

	public void setSpeechConnectionListener(SpeechConnectionListener listener) {
		this.connListener = listener;
	}
	
	public int getSpeechRate() {
		return speechRate;
	}
	
	public int getSpeechPitch() {
		return speechPitch;
	}

	/**
	 * Unlike the preference path, these setters store the value without clamping it.
	 */
	public void setSpeechRate(int rate) {
		speechRate = rate;
	}
	
	public void setSpeechPitch(int pitch) {
		speechPitch = pitch;
	}

	/**
	 * Per-call overrides; a null textSettings leaves the processor's settings as they are during
	 * speak.
	 */
	static public class Properties {
		public int rate=SpeechCommon.DEFAULT_RATE;
		public int pitch=SpeechCommon.DEFAULT_PITCH;
		public TextProcessor.Settings textSettings = null;
	}
}
